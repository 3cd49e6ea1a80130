/*
 * Checks the carer status light on home and the info line for texts from other numbers. light
 * reads the fill colour of the first carer view's left drawable, and resume pauses and resumes
 * home through Instrumentation so it reloads. IncomingSms.deliver hands in texts, one part or
 * several.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.IncomingSms;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

@RunWith(RobolectricTestRunner.class)
public class CarerSmsTest {

	private static int light(Activity home) {
		TextView carer = home.findViewById(home.getResources().getIdentifier("layout_launcher_tv_carer_0", "id", home.getPackageName()));
		// The left compound drawable must be a GradientDrawable, or the cast throws.
		return ((GradientDrawable) carer.getCompoundDrawables()[0]).getColor().getDefaultColor();
	}

	private static void resume(Activity home) {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(home);
		instrumentation.callActivityOnResume(home);
	}

	@Test
	public void carerTextsSwitchTheLightAndOtherTextsShowOnTheInfoLine() {
		Activity home = Screens.home();
		PhoneDataHelper.saveContact(home, new Contact(-1, 0, "ANA", "+38640111222", true, false, null, "ana"));
		// the carers' lights show in the operator's place once its setting is unticked
		Screens.setting(home, home.getString(R.string.setting_show_network_operator));
		resume(home);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_launcher_ll_carers).getVisibility());
		// 0xFFD50000 shows before any carer text and after "inactive"; 0xFF00C853 after "Active",
		// so the match ignores case, and the state survives a resume.
		assertEquals(0xFFD50000, light(home));

		IncomingSms.deliver("+38640111222", "Active");
		assertEquals(0xFF00C853, light(home));
		resume(home);
		assertEquals(0xFF00C853, light(home));

		IncomingSms.deliver("+38640111222", "inactive");
		resume(home);
		assertEquals(0xFFD50000, light(home));

		TextView info = home.findViewById(R.id.layout_launcher_tv_info);
		// Texts from a non-carer, even "active", go to the info line in upper case after the
		// sender, with parts joined in order, and leave the light as it was.
		IncomingSms.deliver("+38640999888", "active");
		assertEquals("MESSAGE FROM +38640999888\nACTIVE", info.getText().toString());
		IncomingSms.deliver("+38640999888", "see you at noon");
		assertEquals("MESSAGE FROM +38640999888\nSEE YOU AT NOON", info.getText().toString());
		IncomingSms.deliver("+38640999888", "a long text ", "in two parts");
		assertEquals("MESSAGE FROM +38640999888\nA LONG TEXT IN TWO PARTS", info.getText().toString());
		resume(home);
		assertEquals(0xFFD50000, light(home));
		home.findViewById(R.id.layout_launcher_ll_statusbar_root).performClick();
		assertEquals(MessagesRead.class, Screens.next().getClass());
	}
}

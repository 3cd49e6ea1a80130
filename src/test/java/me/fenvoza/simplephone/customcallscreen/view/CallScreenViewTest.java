/*
 * Inflates the call screen view into a plain activity and checks what an incoming call shows. It
 * shows the number, then the caller's name in the same text view, then a photo from a file that
 * replaces the background. It also checks that Answer starts the call screen activity. The photo
 * does not arrive at once, so the test alternates real sleeps with main-looper time until it does.
 */
package me.fenvoza.simplephone.customcallscreen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.customcallscreen.activity.CallScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.torvenia.common.ui.R;

@RunWith(RobolectricTestRunner.class)
public class CallScreenViewTest {

	private final Application app = Screens.app();

	@Test
	public void incomingCallShowsCallerAndPhotoAndAnswerOpensTheCallScreen() throws Exception {
		// The set-up host activity gives the inflater a themed context; the view is inflated
		// without a parent.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CallScreenView call = (CallScreenView) LayoutInflater.from(host).inflate(R.layout.call_screen, null);
		TextView caller = (TextView) call.findViewById(R.id.tv_caller_calling);
		call.setPhoneNumber("040111222");
		// Non-digits are stripped before comparing, since the shown number may be formatted.
		assertTrue(caller.getText().toString().replaceAll("\\D", "").equals("040111222"));
		call.setCallerName("Anna");
		assertEquals("Anna", caller.getText().toString());

		File photo = new File(app.getFilesDir(), "anna.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView image = (ImageView) call.findViewById(R.id.contact_image);
		call.setContactImage("file://" + photo.getAbsolutePath());
		assertNotNull(image.getBackground());
		// Thread.sleep gives work on other threads real time, and idleFor runs what they posted to
		// the main looper; after 100 rounds, about five seconds of sleep, the loop gives up and
		// the asserts below fail.
		for (int i = 0; i < 100 && image.getBackground() != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNull(image.getBackground());
		assertNotNull(image.getDrawable());

		call.setDismissButtonShown(false);
		// Hiding the dismiss button leaves it INVISIBLE, not GONE, so it keeps its space in the
		// layout.
		assertEquals(View.INVISIBLE, call.findViewById(R.id.btn_caller_dismiss).getVisibility());
		call.findViewById(R.id.btn_caller_answer).performClick();
		assertEquals(CallScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}

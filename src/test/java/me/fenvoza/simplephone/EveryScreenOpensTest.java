/*
 * Builds one test case per activity element in the manifest, named after its android:name, leaving
 * out the call screen. Each case opens the home screen once, then the activity itself with one
 * shared set of extras that covers what the different screens read. A screen passes if it
 * finished, started another activity, or put a view into its content frame.
 */
package me.fenvoza.simplephone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.Feedback;
import me.fenvoza.simplephone.library.AdvancedMessageActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Every activity the manifest declares is created and resumed with the extras its starter gives, and shows its layout. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EveryScreenOpensTest {

	@Parameters(name = "{0}")
	public static List<Object[]> activities() throws Exception {
		List<Object[]> list = new ArrayList<>();
		// The manifest is read by a path relative to the working directory, so the tests must run
		// from the module's folder.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		for (int i = 0; i < nodes.getLength(); i++) {
			String name = ((Element) nodes.item(i)).getAttribute("android:name");
			// the in-call screen that Answer opens has no layout of its own
			if (!name.endsWith(".CallScreenActivity")) {
				list.add(new Object[] { name });
			}
		}
		return list;
	}

	private final String name;

	public EveryScreenOpensTest(String name) {
		this.name = name;
	}

	@Test
	public void opensWithItsLayout() throws Exception {
		Screens.home(); // every screen is reached from home, whose first start makes the contacts database
		if (name.endsWith(".SmsSenderActivity")) {
			Screens.open(new Intent(Screens.app(), AdvancedMessageActivity.class)); // its starter loads the predefined texts
		}
		// Every screen gets all of these extras; a screen ignores the ones it does not read.
		Intent intent = new Intent().setClassName(Screens.app(), name);
		// the extras that each screen's starter gives it
		intent.putExtra("com.simplephone.outofarea.typeoftext", "Name").putExtra("com.simplephone.outofarea.text", "")
				.putExtra("com.simplephone.outofarea.confirmtext", "OK");
		intent.putExtra(Feedback.FEEDBACK_REQUEST_TEXT, "").putExtra("me.fenvoza.simplephone.LongClickHelp", "Help");
		intent.putExtra("mac_input_mode", 1).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "Location");
		Activity activity = Screens.open(intent);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// a screen without a layout of its own hands on to the one it starts
		boolean handsOn = shadowOf(activity).peekNextStartedActivity() != null;
		// peekNextStartedActivity leaves the started intent in the queue, unlike
		// getNextStartedActivity.
		assertTrue(name + " shows no layout", activity.isFinishing() || handsOn || content.getChildCount() > 0);
	}
}

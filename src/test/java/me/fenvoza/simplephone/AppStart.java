/*
 * Walks the app as a first-time user with nothing allowed, from its launch intent to the home
 * screen. After each spell of looper time the current screen is printed and drawn to a numbered
 * PNG. Quick-start pages are paged through and the permission screen is answered, then the next
 * started activity is opened. The walk stops at the home launcher and expects exactly four screens
 * on the way.
 */
package me.fenvoza.simplephone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as the launcher does (README: mvn -B test -Dtest=AppStart), plays the user through the quick
 * start and the permission screen, and prints and saves (target/screen-N.png) each screen reached until home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	/**
	 * Counts the screens shown so far; the count numbers both the printed lines and the image
	 * files.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		// device() installs the providers and a battery but grants nothing, so the permission
		// screen appears on the way.
		Screens.device();
		Activity screen = Screens.open(Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName()));
		while (true) {
			// Delayed main-looper work gets 1.5 seconds before the screen is checked; a screen
			// that has finished by then is neither shown nor counted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			if (!screen.isFinishing()) {
				show(screen);
				if (screen instanceof me.fenvoza.simplephone.library.HomeLauncher) {
					break;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			if (screen instanceof me.fenvoza.library.gui.QuickStartActivity) {
				// The second footer button is tapped until the quick start finishes, one page per
				// tap.
				while (!screen.isFinishing()) {
					click(screen, "footer_btn_2");
				}
			} else if (screen instanceof me.fenvoza.library.gui.PermissionsActivity) {
				allow(screen);
			}
			screen = next();
		}
		assertEquals(4, shots);
	}

	/** The next activity of the app that was started, skipping system screens. */
	private static Activity next() {
		Intent intent;
		// Intents with no component that resolve to no activity are dropped, and the queue is read
		// until one opens; an empty queue fails the test.
		while ((intent = shadowOf(Screens.app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null || Screens.app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				return Screens.open(intent);
			}
		}
		throw new AssertionError("no screen started");
	}

	/** Taps every permission on each page, allows it as the user would in the system dialog, then FINISH. */
	private static void allow(Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		ShadowActivity.PermissionsRequest handled = null;
		// Empties the queue of activities started for a result, so after each tap the queue holds
		// only what that tap started.
		while (shadow.getNextStartedActivityForResult() != null) {
		}
		// Visits three pages of four buttons each and skips buttons that are not shown; the first
		// footer button moves to the next page.
		for (int page = 0; page < 3; page++) {
			for (int i = 0; i < 4; i++) {
				View button = find(screen, "layout_four_button_settings_" + i);
				if (!button.isShown()) {
					continue;
				}
				button.performClick();
				ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
				if (settings != null) {
					// A tap that opened a screen for a result is treated as the overlay setting:
					// overlay drawing is allowed and that screen is answered with RESULT_OK.
					ShadowSettings.setCanDrawOverlays(true);
					shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
				}
				ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
				// The last request stays readable after it has been answered, so it is compared by
				// identity with the one already handled; each request is answered only once.
				if (request != null && request != handled) {
					handled = request;
					shadowOf(Screens.app()).grantPermissions(request.requestedPermissions);
					screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
				}
			}
			click(screen, "footer_btn_0");
		}
		click(screen, "footer_btn_2");
	}

	private static View find(Activity screen, String id) {
		// The id is looked up by name at run time; an unknown name gives id 0, findViewById
		// returns null, and the caller's click throws.
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	private static void click(Activity screen, String id) {
		find(screen, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the screen's activity and visible texts and saves its picture. */
	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		System.out.println("Screen " + (++shots) + ": " + screen.getClass().getName() + " " + texts);
		// The bitmap takes the decor view's laid-out size; the file path is relative to the
		// working directory, whose target folder must exist.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen-" + shots + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View view, List<String> texts) {
		// Only shown TextViews with text are kept, and a TextView that matches is not searched
		// further.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

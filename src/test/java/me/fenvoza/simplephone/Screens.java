/*
 * Opens the app's activities from intents, follows the activities they start, and prepares the
 * phone around them: permissions, providers and a battery state. home() calls phone() first, so
 * the providers and the battery state exist when the home screen starts. next() and setting() read
 * the application's queue of started activities, so each started intent is opened at most once.
 */
package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The host's part in the tests: opens screens the way Android starts them and follows what they start. */
public final class Screens {

	private Screens() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Resolves the intent (explicit, or by its action) to an activity of the app, then creates and resumes it. */
	public static Activity open(Intent intent) {
		try {
			String name;
			if (intent.getComponent() != null) {
				name = intent.getComponent().getClassName();
			} else {
				// With no component the intent is resolved by the package manager; if nothing
				// matches, info is null and the next line throws.
				ResolveInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				name = info.activityInfo.name;
			}
			Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
			// As Android does, an activity that finishes in onCreate is destroyed without being started.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
			// A finished activity is still returned, so callers check isFinishing; any other
			// activity is taken through start, post-create and resume to visible, which makes its
			// window visible so that isShown checks on its views can succeed.
			return screen.get().isFinishing() ? screen.destroy().get() : screen.start().postCreate(null).resume().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity that the app started, opened; null when none was started. */
	public static Activity next() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the queue, so a second call opens the
		// activity started after it.
		return intent == null ? null : open(intent);
	}

	/** Allows every permission the manifest asks for, as a user who tapped each one. */
	public static void allowAll() {
		try {
			// Grants exactly the permissions the manifest requests, plus the overlay setting,
			// which is not a runtime permission.
			String[] permissions = app().getPackageManager()
					.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app()).grantPermissions(permissions);
			ShadowSettings.setCanDrawOverlays(true);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** From home the way the user goes (Back, the menu's Settings), taps the setting with this title. */
	public static void setting(Activity home, String title) {
		// Back on home starts the menu for a result; the menu's settings button then starts the
		// preference screen, which is picked up as the next started activity.
		home.onBackPressed();
		Activity menu = open(shadowOf(home).getNextStartedActivityForResult().intent);
		menu.findViewById(menu.getResources().getIdentifier("btn_settings", "id", menu.getPackageName())).performClick();
		ListView list = ((PreferenceActivity) next()).getListView();
		// The first preference whose title equals the given text exactly is tapped; no match fails
		// the test.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((Preference) list.getItemAtPosition(i)).getTitle().toString())) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no setting " + title);
	}

	/** The home screen, as the start action opens it once the permissions are allowed. */
	public static Activity home() {
		phone();
		return open(new Intent(app().getPackageName() + ".START"));
	}

	/** A phone as the screens find it: permissions allowed, SMS and call-log providers, a battery. */
	public static void phone() {
		allowAll();
		device();
	}

	/** The phone before the user has allowed anything: its SMS and call-log providers and a battery. */
	public static void device() {
		PhoneProviders.install();
		// A sticky broadcast stays in place, so a receiver registered later for battery changes
		// still gets level 80 of 100, discharging.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}
}

/*
 * Tests the app's start flow and its menu screens under Robolectric: the splash and the
 * first-start tour, the permission gate, the password guard, links, the docs request, feedback,
 * the exit countdown and settings. Most tests open a screen, click views by id, then inspect the
 * intents the shadow application queued or the result the screen set. The start helper opens the
 * launcher intent, advances fake time 2.5 seconds until the splash finishes, and returns the next
 * screen. lastForResult drains every queued for-result start, so each call sees only newer
 * requests. A local CrashReportSink is started once for the class, and its address is placed in
 * the acra.formUri system property; the feedback test waits for a report to arrive there.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.crashreports.CrashReportSink;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.library.HomeLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import si.torvenia.phone.library.R;

@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

	/**
	 * Shared by every test in the class. It is created in startSink and stopped in stopSink.
	 */
	private static CrashReportSink sink;

	@BeforeClass
	public static void startSink() throws Exception {
		sink = new CrashReportSink();
		System.setProperty("acra.formUri", sink.uri());
	}

	@AfterClass
	public static void stopSink() {
		sink.stop();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Screens.app());
	}

	private static void idle(long millis) {
		// idleFor advances the fake clock and runs the delayed tasks that fall due within the
		// given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Activity start() {
		// The splash must finish within 2.5 seconds of fake time. The screen it started is then
		// returned.
		Activity splash = Screens.open(Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName()));
		idle(2500);
		assertTrue(splash.isFinishing());
		return Screens.next();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** The activity last started for a result by the screen; older ones are dropped. */
	private static Intent lastForResult(Activity screen) {
		Intent last = null;
		ShadowActivity.IntentForResult next;
		// Drains the queue and keeps only the newest request. Returns null if nothing was started
		// for a result.
		while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) {
			last = next.intent;
		}
		return last;
	}

	private static String toastText() {
		// Reads the text of the latest toast's custom view. This throws if no toast has been
		// shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	/** Menu opened from home the way the user opens it, with Back. */
	private static Activity menu(Activity home) {
		// Back on home starts the menu for a result. When password protection is on it starts the
		// password screen instead.
		home.onBackPressed();
		return Screens.open(lastForResult(home));
	}

	@Test
	public void firstStartShowsTheTourOnceThenGoesHome() {
		Screens.phone();
		Activity tour = start();
		assertEquals(QuickStartActivity.class, tour.getClass());
		// Ten clicks on Next leave the tour open. The eleventh closes it.
		for (int i = 1; i < 11; i++) {
			click(tour, R.id.footer_btn_2);
		}
		assertFalse(tour.isFinishing());
		click(tour, R.id.footer_btn_2);
		assertTrue(tour.isFinishing());
		// The default here is true, so a false result proves the flag was written.
		assertFalse(prefs().getBoolean("app_first_start", true));
		assertEquals(HomeLauncher.class, Screens.next().getClass());

		// A second start skips the tour and goes straight to home.
		assertEquals(HomeLauncher.class, start().getClass());
	}

	@Test
	public void resetSplashSkippedByATapPassesTheResetOn() {
		prefs().edit().putBoolean("app_first_start", false).commit();
		Activity splash = Screens.open(Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName())
				.putExtra("ForceResetExtra", true));
		// A tap skips the splash, and the screen it starts still carries the reset extra.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shadowOf(Screens.app()).getNextStartedActivity().getBooleanExtra("ForceResetExtra", false));
	}

	@Test
	public void tourStepsShowTheirOwnImages() {
		Locale locale = Locale.getDefault();
		// In German, the first tour step shows a German image and the second step a shared image.
		Locale.setDefault(Locale.GERMAN); // one German image, then the English steps
		try {
			Activity tour = Screens.open(new Intent(Screens.app(), QuickStartActivity.class));
			ImageView image = tour.findViewById(R.id.image_qs);
			assertEquals(R.drawable.qs_image_de_1, shadowOf(image.getDrawable()).getCreatedFromResId());
			click(tour, R.id.footer_btn_2);
			assertEquals(R.drawable.qs_image_2, shadowOf(image.getDrawable()).getCreatedFromResId());
		} finally {
			// Restores the default locale so later tests are not affected.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void permissionGateHoldsHomeUntilAllAreAllowed() {
		Screens.device();
		// Home finishes at once and starts the permission screen, whose list includes SEND_SMS.
		Activity home = Screens.open(new Intent("me.fenvoza.simplephone.START"));
		assertTrue(home.isFinishing());
		Intent gate = shadowOf(Screens.app()).getNextStartedActivity();
		assertTrue(gate.getStringArrayListExtra("permission_list").contains(Manifest.permission.SEND_SMS));
		Activity permissions = Screens.open(gate);
		click(permissions, R.id.footer_btn_2);
		// While any permission is missing, Next starts nothing and shows a toast instead.
		assertNull(Screens.next());
		assertEquals("Enable all permissions to use the app", toastText());

		Screens.allowAll();
		click(permissions, R.id.footer_btn_2);
		assertTrue(permissions.isFinishing());
		assertEquals(HomeLauncher.class, Screens.next().getClass());
	}

	@Test
	public void menuExitClosesTheApp() {
		Activity home = Screens.home();
		home.onBackPressed();
		Intent request = lastForResult(home);
		Activity menu = Screens.open(new Intent(request));
		assertTrue(menu.findViewById(R.id.btn_exit).isEnabled());
		click(menu, R.id.btn_exit);
		assertEquals(OptionsMenu.RESULT_APP_EXIT, shadowOf(menu).getResultCode());
		// Passes the menu's result back to home. The exit result code makes home finish.
		shadowOf(home).receiveResult(request, shadowOf(menu).getResultCode(), null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void passwordGuardsTheMenu() {
		// Turns protection on with a saved password of 2468.
		prefs().edit().putBoolean("password_protection_on_off", true)
				.putString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "2468").commit();
		Activity home = Screens.home();
		home.onBackPressed();
		Activity password = Screens.open(lastForResult(home));
		TextView input = password.findViewById(R.id.et_enter_mac);
		input.setText("1111");
		click(password, R.id.btn_sms_keyboard_2_3);
		// A wrong password starts no screen and shows the wrong-password toast.
		assertNull(lastForResult(password));
		assertEquals(password.getString(R.string.launcher_pw_menu_wrong_pw), toastText());

		input.setText("2468");
		click(password, R.id.btn_sms_keyboard_2_3);
		assertEquals(OptionsMenu.class, Screens.open(lastForResult(password)).getClass());
	}

	@Test
	public void rateWithoutAStoreAppKeepsTheLinks() {
		Activity links = Screens.open(new Intent(Screens.app(), Links.class));
		// With activity checking on, a start that no app can handle fails, yet the links screen
		// stays open.
		shadowOf(Screens.app()).checkActivities(true); // no store app on this phone
		click(links, links.getResources().getIdentifier("layout_eight_button_5", "id", links.getPackageName()));
		assertFalse(links.isFinishing());
	}

	private static void typeAndDone(Activity password, String typed) {
		((TextView) password.findViewById(R.id.et_enter_mac)).setText(typed);
		click(password, R.id.btn_sms_keyboard_2_3);
	}

	@Test
	public void newPasswordConfirmedAfterTheScreenTurns() {
		// setup runs the activity up to resumed, and recreate rebuilds it as a turn of the screen
		// would. The first entry must survive, so the screen asks for confirmation next.
		ActivityController<PasswordInputActivity> set = Robolectric.buildActivity(PasswordInputActivity.class).setup();
		typeAndDone(set.get(), "2468");
		set.recreate();
		assertEquals(set.get().getString(R.string.pwd_commit), ((TextView) set.get().findViewById(R.id.tv_mac_title)).getText().toString());
		typeAndDone(set.get(), "2468");
		assertEquals("2468", prefs().getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null));
		assertTrue(prefs().getBoolean("password_protection_on_off", false));
	}

	@Test
	public void developersModeAsksTheSavedPassword() {
		Intent developers = new Intent(Screens.app(), PasswordInputActivity.class).putExtra("developers_mode", true)
				.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
		Activity password = Screens.open(developers);
		typeAndDone(password, "1234");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(password).getResultCode());
		prefs().edit().putString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "2468").commit();
		password = Screens.open(developers);
		typeAndDone(password, "2468");
		// The right developer password sets result code 321654. A wrong one set RESULT_CANCELED.
		assertEquals(321654, shadowOf(password).getResultCode());
	}

	@Test
	public void menuOpensLinksAndMailsTheDocsRequest() {
		Activity menu = menu(Screens.home());
		click(menu, R.id.btn_links);
		Activity links = Screens.next();
		List<String> addresses = new ArrayList<String>();
		// Clicks buttons 4 to 7. Index 1 of the collected addresses is button 5, the store link.
		for (int i = 4; i < 8; i++) {
			click(links, links.getResources().getIdentifier("layout_eight_button_" + i, "id", links.getPackageName()));
			addresses.add(shadowOf(Screens.app()).getNextStartedActivity().getDataString());
		}
		assertEquals(4, addresses.size());
		assertEquals("market://details?id=me.fenvoza.simplephone", addresses.get(1));

		click(menu, R.id.btn_get_docs);
		Activity docs = Screens.next();
		((TextView) docs.findViewById(R.id.et_email_input_text)).setText("Please send the manual");
		click(docs, R.id.footer_btn_2);
		// The send intent is wrapped in EXTRA_INTENT of the started intent.
		Intent mail = shadowOf(Screens.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Please send the manual", mail.getStringExtra(Intent.EXTRA_TEXT));

		click(menu, R.id.btn_credits);
		assertEquals(menu.getString(R.string.credits_text), ((TextView) Screens.next().findViewById(R.id.tv_credits_text)).getText().toString());
		click(menu, R.id.btn_qstart);
		assertEquals(QuickStartActivity.class, Screens.next().getClass());
	}

	@Test
	public void feedbackReachesTheCrashReportAddress() {
		Activity feedback = Screens.open(new Intent(Screens.app(), Feedback.class));
		click(feedback, R.id.feedbackText);
		Activity write = Screens.open(lastForResult(feedback));
		((TextView) write.findViewById(R.id.et_email_input_text)).setText("Bigger clock please");
		click(write, R.id.footer_btn_2);
		// Hands the writing screen's result back to feedback as the system would, before feedback
		// sends.
		shadowOf(feedback).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		click(feedback, R.id.footer_btn_2);
		assertTrue(feedback.isFinishing());
		// Waits up to 20 seconds of real time, idling 100 ms per pass, for the report to reach the
		// sink.
		long end = System.currentTimeMillis() + 20000;
		while (sink.reports.isEmpty() && System.currentTimeMillis() < end) {
			idle(100);
		}
		assertTrue(sink.reports.toString(), sink.reports.get(0).contains("Feedback: = Bigger clock please"));
	}

	@Test
	public void exitScreenCountsDownThenLeavesTheApp() {
		// Turns in-car mode on. Leaving through the exit screen turns it off, as the last
		// assertion checks.
		prefs().edit().putBoolean("incar_is_incar_mode", true).commit();
		Activity exit = Screens.open(new Intent(Screens.app(), ExitScreen.class).putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_APP_EXIT));
		// After 2.5 seconds the countdown shows 2 seconds left. After 5.5 seconds in all, the
		// screen has finished with the exit result and started the home category.
		idle(2500);
		assertEquals("Closing in 2 seconds", ((TextView) exit.findViewById(R.id.helpText)).getText().toString());
		idle(3000);
		assertTrue(exit.isFinishing());
		assertEquals(OptionsMenu.RESULT_APP_EXIT, shadowOf(exit).getResultCode());
		assertTrue(shadowOf(Screens.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(prefs().getBoolean("incar_is_incar_mode", true));

		// The info line too long for home is shown whole, and stays until the user leaves.
		exit = Screens.open(new Intent(Screens.app(), ExitScreen.class).putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_DISPLAY_FULL)
				.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "MESSAGE FROM ANA\nSEE YOU AT NOON"));
		// The full-display type keeps its text, with no countdown, after 6 seconds.
		idle(6000);
		assertEquals("MESSAGE FROM ANA\nSEE YOU AT NOON", ((TextView) exit.findViewById(R.id.helpText)).getText().toString());
		assertFalse(exit.isFinishing());
	}

	@Test
	public void phoneKeyboardSettingReachesTheNameInputAndThePasswordScreen() {
		Activity home = Screens.home();
		Screens.setting(home, home.getString(R.string.setting_show_keyboard));
		Activity name = Screens.open(new Intent(home, me.fenvoza.simplephone.library.SingleLineInputActivity.class)
				.putExtra("com.simplephone.outofarea.typeoftext", home.getString(R.string.name)).putExtra("com.simplephone.outofarea.text", ""));
		// With the keyboard setting changed, the app's own keyboard is hidden on the name input
		// and on the password screen.
		assertEquals(View.GONE, name.findViewById(R.id.sp_keyboard).getVisibility());
		Screens.setting(home, home.getString(R.string.setting_set_password));
		assertEquals(View.GONE, Screens.next().findViewById(R.id.sp_keyboard).getVisibility());
	}

	@Test
	public void settingsHoldTheKeysAndOpenTheSetupScreens() {
		Activity menu = menu(Screens.home());
		click(menu, R.id.btn_settings);
		SettingsActivity settings = (SettingsActivity) Screens.next();
		ListAdapter items = settings.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			// The titles are collected so that items are clicked by their label. If a label is
			// missing, indexOf returns -1.
			titles.add(((android.preference.Preference) items.getItem(i)).getTitle().toString());
		}
		settings.getListView().performItemClick(null, titles.indexOf("Only carers' calls"), 0);
		assertTrue(prefs().getBoolean(settings.getString(R.string.preference_key_settings_only_carers_calls), false));
		settings.getListView().performItemClick(null, titles.indexOf("Speakerphone in calls"), 0);
		// This key is the package string plus the resource string. The default here is true, so a
		// false result proves the stored value is false.
		assertFalse(prefs().getBoolean("me.fenvoza.simplephone" + settings.getString(R.string.preference_key_settings_speakerphone), true));

		settings.getListView().performItemClick(null, titles.indexOf("Glucose sensor address"), 0);
		Intent mac = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(MACInputActivity.class.getName(), mac.getComponent().getClassName());
		// The glucose item opens the MAC input screen in mode 4.
		assertEquals(4, mac.getIntExtra("mac_input_mode", -1));
		for (String setup : new String[] { "Inactivity detection", "Carers", "In-car mode" }) {
			settings.getListView().performItemClick(null, titles.indexOf(setup), 0);
			// Each setup item must start an activity that the package manager can resolve.
			assertTrue(setup, Screens.app().getPackageManager().resolveActivity(shadowOf(Screens.app()).getNextStartedActivity(), 0) != null);
		}
	}
}

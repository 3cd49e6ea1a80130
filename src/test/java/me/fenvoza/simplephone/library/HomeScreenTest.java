/*
 * Covers home: the status bar fields, both pages of slots, the info line for missed calls and
 * unread texts, slots saved to SharedPreferences, long-press help, slots whose app is missing,
 * signal handling while paused, and paging the installed-apps list. Helpers read views by resource
 * name, slot joins a slot's two possible title views, and open starts a new home from the START
 * action so it loads saved state again.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.simplephone.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import si.torvenia.launcher.resources.R;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Extra key that carries a slot's LauncherAppData in a result for home.
	 */
	private static final String SLOT = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP";

	private static View view(Activity screen, String id) {
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	private static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	/** The title a slot shows, on its button or in its own title view. */
	private static String slot(Activity home, int i) {
		// Some slots show their title in a separate view; it is added only when shown, so either
		// layout gives one string.
		View title = view(home, "layout_launcher_button_" + i + "_tv");
		return text(home, "layout_launcher_button_" + i) + (title.isShown() ? ((TextView) title).getText() : "");
	}

	private static Activity open() {
		return Screens.open(new Intent("me.fenvoza.simplephone.START"));
	}

	@Test
	public void homeShowsStatusSlotsAndInfoLine() {
		// The operator name is set before home opens, so its first status update shows it.
		Screens.phone();
		shadowOf((TelephonyManager) Screens.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Fenvoza Mobile");
		Activity home = open();
		assertEquals("Fenvoza Mobile", text(home, "layout_launcher_tv_operater"));
		assertTrue(text(home, "layout_launcher_tv_clock").matches("\\d{1,2}:\\d\\d.*"));
		assertFalse(text(home, "layout_launcher_tv_date").isEmpty());
		assertEquals(R.drawable.bat_4, shadowOf(((ImageView) view(home, "layout_launcher_iv_battery")).getDrawable()).getCreatedFromResId());
		assertEquals("CALL TEXT LOCATE SOS", slot(home, 0) + " " + slot(home, 1) + " " + slot(home, 2) + " " + slot(home, 3));

		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5550100");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		Screens.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		home = open();
		// A new home picks up the inserted missed call and shows it on the info line; tapping the
		// status bar opens the diary with missedCalls set.
		assertTrue(text(home, "layout_launcher_tv_info").startsWith("MISSED CALL FROM 5550100 AT "));
		view(home, "layout_launcher_ll_statusbar_root").performClick();
		Intent diary = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(CallDiary.class.getName(), diary.getComponent().getClassName());
		assertTrue(diary.getBooleanExtra("missedCalls", false));

		ContentValues sms = new ContentValues();
		sms.put("address", "5550100");
		sms.put("body", "Call me");
		Screens.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		home = open();
		// The missed call is still in the log, yet an inbox text makes the info line show
		// unread_texts instead.
		assertEquals(home.getString(R.string.unread_texts).toUpperCase(), text(home, "layout_launcher_tv_info"));
		view(home, "layout_launcher_ll_statusbar_root").performClick();
		assertEquals(MessagesRead.class.getName(), shadowOf(Screens.app()).getNextStartedActivity().getComponent().getClassName());

		// Left alone, home stays: the idle timer that sends other screens home skips it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertFalse(home.isFinishing());
	}

	@Test
	public void slotPickedForAnEmptyPlaceIsSavedAndShown() {
		Activity home = Screens.home();
		view(home, "layout_launcher_btn_apps").performClick();
		assertEquals("ADD", slot(home, 0));
		view(home, "layout_launcher_button_0").performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		AppSelectionActivity selection = (AppSelectionActivity) Screens.open(new Intent(pick));
		view(selection, "layout_four_button_settings_0").performClick();
		Intent contacts = shadowOf(selection).getNextStartedActivityForResult().intent;
		assertEquals(CallOrRecipientActivity.class.getName(), contacts.getComponent().getClassName());
		// The contacts screen answers with contactData as name:number; AppSelectionActivity turns
		// it into result code 101 with the slot data, which is handed on to home.
		shadowOf(selection).receiveResult(contacts, 123456, new Intent().putExtra("contactData", "Ann:5550123"));
		assertEquals(101, shadowOf(selection).getResultCode());
		shadowOf(home).receiveResult(pick, 101, shadowOf(selection).getResultIntent());
		assertEquals("Ann", slot(home, 0));

		// The slot is kept: a new home loads it from the saved slots and it calls Ann.
		home = open();
		view(home, "layout_launcher_btn_apps").performClick();
		assertEquals("Ann", slot(home, 0));
		view(home, "layout_launcher_button_0").performClick();
		assertEquals(Uri.parse("tel:5550123"), shadowOf(Screens.app()).getNextStartedActivity().getData());

		// A peers app replaces SOS; once SOS is gone, adding one more looks past the contact slot.
		Intent peers = new Intent().putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", 5).putExtra(SLOT,
				new LauncherAppData(R.string.peers, "", R.drawable.launcher_app_icon_peers, R.string.help_no_help_available,
						"si.torvenia.senseview.serviceblebeacons.START", "si.torvenia.senseview.serviceblebeacons"));
		// The same peers result is delivered twice.
		shadowOf(home).receiveResult(pick, 101, peers);
		shadowOf(home).receiveResult(pick, 101, peers);
		home = open();
		// After that, the main page's last slot shows the contact, and the apps page holds two
		// PEERS slots before ADD.
		assertEquals("CALL TEXT LOCATE Ann", slot(home, 0) + " " + slot(home, 1) + " " + slot(home, 2) + " " + slot(home, 3));
		view(home, "layout_launcher_btn_apps").performClick();
		assertEquals("PEERS PEERS ADD", slot(home, 0) + " " + slot(home, 1) + " " + slot(home, 2));
	}

	@Test
	public void longPressShowsHelpWithoutPressing() {
		Activity home = Screens.home();
		View text = view(home, "layout_launcher_button_1");
		// Down, one second of looper time, then up: a long press rather than a tap.
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		text.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent help = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(LongClickHelp.class.getName(), help.getComponent().getClassName());
		// Only the help screen was started, so the press did not also trigger the button's own
		// action.
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		Activity shown = Screens.open(help);
		assertEquals(home.getString(R.string.btn_help_sms).toUpperCase(), text(shown, "helpText"));
	}

	@Test
	public void appSlotsWhoseAppIsGoneLeaveHomeWorking() {
		Activity home = Screens.home();
		view(home, "layout_launcher_btn_apps").performClick();
		view(home, "layout_launcher_button_0").performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		String index = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX";
		// The slot index is copied from the pick request so the result lands in the slot that
		// asked. The intent action names a package that is not installed.
		shadowOf(home).receiveResult(pick, 101, new Intent().putExtra(index, pick.getIntExtra(index, -1)).putExtra(SLOT, new LauncherAppData(0, "GONE", 0, R.string.btn_help_approved_app,
				"Launcher2.outer_approved_app:com.example.gone", home.getPackageName())));
		assertEquals("GONE", slot(home, 0));
		view(home, "layout_launcher_button_0").performClick();
		// Tapping that slot shows a toast instead of failing.
		assertEquals("APP NOT INSTALLED!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText());

		// a saved app without its package name is left out
		String key = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.";
		SharedPreferences apps = home.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		// Saved slots use numbered keys; the loop stops at the first index with no IntentAction
		// and removes PackageName from the outside-app slot.
		for (int i = 0; apps.contains(key + "IntentAction_" + i); i++)
			if (apps.getString(key + "IntentAction_" + i, "").startsWith("Launcher2.outer_approved_app"))
				apps.edit().remove(key + "PackageName_" + i).commit();
		home = open();
		view(home, "layout_launcher_btn_apps").performClick();
		// Without its package name the slot is dropped on load, and slot 0 is ADD again.
		assertEquals("ADD", slot(home, 0));
	}

	@Test
	public void unknownGsmStrengthAndNetworkChangesWhilePaused() {
		Activity home = Screens.home();
		TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		List<CellSignalStrength> cells = List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(CellInfo.UNAVAILABLE).build(),
				CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-80).setRsrq(-8).build());
		// No signal has been reported yet, so the operator line shows no_network.
		assertEquals(home.getString(R.string.no_network), text(home, "layout_launcher_tv_operater"));
		// the GSM strength is unknown on LTE: the platform's level, here full, counts
		shadowOf(phone).setNetworkOperatorName("Fenvoza Mobile");
		shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(cells).build());
		assertEquals("Fenvoza Mobile", text(home, "layout_launcher_tv_operater"));

		// a paused home asks for no location when the network changes
		LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// Home is paused before the connectivity broadcast, so any reaction comes from a paused
		// screen; no location listener may be registered.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void installedAppsPageBackShowsAFullPageAgain() {
		// Six launcher apps are added to the package manager's answer for MAIN/LAUNCHER before the
		// apps list opens.
		Screens.home();
		for (int i = 0; i < 6; i++) {
			ResolveInfo app = new ResolveInfo();
			app.nonLocalizedLabel = "App" + i;
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = "com.example.app" + i;
			app.activityInfo.name = "Main";
			shadowOf(Screens.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
		}
		Activity apps = Screens.open(new Intent(Screens.app(), FourButtonSettingsActivity.class));
		view(apps, "footer_btn_0").performClick();
		// footer_btn_0 moves to a short page whose fourth button is hidden; footer_btn_1 goes back
		// to a full page with APP3 shown there again.
		assertEquals(View.INVISIBLE, view(apps, "layout_four_button_settings_3").getVisibility());
		view(apps, "footer_btn_1").performClick();
		assertEquals("APP3", text(apps, "layout_four_button_settings_3"));
		assertEquals(View.VISIBLE, view(apps, "layout_four_button_settings_3").getVisibility());
	}
}

/*
 * Runs the in-car trigger service through each kind of trigger: a paired Bluetooth car kit, the
 * magnetic sensor against a stored threshold, and an NFC tag. It then checks the in-car flag in
 * the default shared preferences and the screens the service starts. Each test seeds those
 * preferences, creates the service and calls onStartCommand itself, then feeds it broadcasts,
 * sensor events or activities. The main looper is run before each assert, since delivery happens
 * only when the looper is idled. Boolean flags are read with the default opposite to the expected
 * value, so a key that was never written fails the assert.
 */
package me.fenvoza.library.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import me.fenvoza.library.core.LibConstants;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import si.torvenia.simplephone.library.R;

@RunWith(RobolectricTestRunner.class)
public class InCarModeTest {

	/**
	 * Prefix of the extra and action names passed between the service and its screens, such as the
	 * selected-trigger extra and the START action.
	 */
	private static final String PKG = "me.fenvoza.simplephone";
	private final android.app.Application app = Screens.app();
	/**
	 * The store that the service and the screens read the trigger choice, device, threshold and
	 * in-car flag from, and that the asserts inspect.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ShadowSensorManager sensors;
	private Sensor magnet;

	@Before
	public void setUp() {
		Screens.allowAll();
		// The magnetic sensor is registered before any service is created, because the shadow
		// sensor manager lists only sensors added to it; the readings are later sent through this
		// same object.
		magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(magnet);
	}

	/**
	 * Runs every task queued on the main looper, where broadcasts and posted work are delivered;
	 * without it the asserts would see the state from before the event.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private InCarTriggerService service(Intent intent) {
		// Creates the service and calls onStartCommand directly with flags 0 and start id 1, so a
		// null intent stands for a restart by the system that carries no intent.
		InCarTriggerService service = Robolectric.buildService(InCarTriggerService.class).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	private void reading(float microTesla) {
		// Only the first axis carries the value and the other two are zero, so a reading of 300
		// becomes the vector (300, 0, 0).
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] { microTesla, 0, 0 }).build());
		idle();
	}

	/**
	 * Depth-first search of the view tree for a TextView whose whole text equals the given text,
	 * ignoring case; the first match ends the walk.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A tag read while the trigger service runs: the detector asks the service, then closes. */
	private void nfcTag() {
		// The activity manager must list the trigger service as running before the tag activity
		// opens, because what the detector finds depends on that list.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, InCarTriggerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		Activity detector = Screens.open(new Intent("android.nfc.action.TAG_DISCOVERED"));
		idle();
		assertTrue(detector.isFinishing());
	}

	@Test
	public void pairedCarDeviceConnectingOpensHomeInCarMode() {
		// One bonded device is set up, so the picker's list holds exactly that device at position
		// 0.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(car).setName("Car kit");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));

		Activity select = Screens.open(new Intent(app, SelectInCarTrigger.class));
		select.findViewById(R.id.layout_four_button_settings_1).performClick();
		// Tapping the first setting starts the service with trigger 1; that intent is kept and
		// used later to create the service as the system would.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(1, start.getIntExtra(PKG + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1));

		// The footer button opens the device picker for a result; its first row is tapped and its
		// result is handed back to the selection screen, which stores the device's name and
		// address.
		select.findViewById(R.id.footer_btn_2).performClick();
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		Activity picker = Screens.open(pick);
		ListView list = (ListView) picker.findViewById(R.id.bluetooth_trigger_list);
		list.performItemClick(null, 0, 0);
		shadowOf(select).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Car kit", prefs.getString("incar_mode_bluetooth_chooser_name", null));
		assertEquals("00:11:22:33:44:55", prefs.getString("incar_mode_bluetooth_chooser", null));
		// leaving the app from the menu on this screen closes it too
		select.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Answering the menu's screen with the app-exit result code finishes the selection screen.
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, LibConstants.RESULT_APP_EXIT, null);
		assertTrue(select.isFinishing());

		service(start);
		// The scan ends without the car, then the car's kit connects.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		idle();

		// Connecting the stored device sets application mode 1 and the in-car flag, and starts the
		// home screen; phone() then prepares permissions and providers before that screen is
		// opened as the next started activity.
		assertEquals(1, prefs.getInt("toggle_application_mode", -1));
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
		Screens.phone();
		Activity home = Screens.next();
		assertEquals("me.fenvoza.simplephone.library.HomeLauncher", home.getClass().getName());
		assertTrue(shows(home.getWindow().getDecorView(), app.getString(R.string.music)));
	}

	@Test
	public void magnetThresholdEntersAndLeavesCarAfterStickyRestart() {
		// Trigger 3 is the magnet; the threshold is stored as 150 and the flag starts off.
		prefs.edit().putString("incar_mode_choose_trigger", "3").putInt("incar_mode_configure_triggers_magnetic", 150)
				.putBoolean("incar_is_incar_mode", false).commit();
		// restarted by the system without an intent: the stored trigger still runs
		service(null);

		// These readings fix the expected rule: with a threshold of 150, a reading of 240 and then
		// one of 1200 leave the flag off and start nothing, while 300 right after them turns it
		// on.
		reading(240);
		reading(1200);
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		assertNull(shadowOf(app).getNextStartedActivity());

		reading(300);
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
		assertEquals(PKG + ".START", shadowOf(app).getNextStartedActivity().getAction());

		// Dropping to 50 leaves in-car mode only after delayed main-looper work has run, which
		// five seconds of idle time allow; the home intent is started then.
		reading(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void magnetDefaultThresholdCanFire() {
		// No threshold is stored here, so the reading of 500 is judged against the service's
		// default.
		prefs.edit().putString("incar_mode_choose_trigger", "3").putBoolean("incar_is_incar_mode", false).commit();
		service(null);
		reading(500);
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
	}

	@Test
	public void switchingTriggersDropsTheOldOnesListeners() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		prefs.edit().putString("incar_mode_bluetooth_chooser", "00:11:22:33:44:55").putString("incar_mode_choose_trigger", "1").commit();
		InCarTriggerService service = service(new Intent().putExtra(PKG + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", 1));

		prefs.edit().putString("incar_mode_choose_trigger", "3").putBoolean("incar_is_incar_mode", true).commit();
		// The command broadcast switches to trigger 3, after which exactly one sensor listener
		// must be registered.
		app.sendBroadcast(new Intent(LibConstants.ACTION_COMMAND_TRIGGER_SERVICE).putExtra(PKG + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", 3));
		idle();
		assertEquals(1, sensors.getListeners().size());
		// the car kit going away no longer counts once the magnet is the trigger
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		// Six seconds of looper time give any delayed leaving of in-car mode the chance to run;
		// the flag must still be on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));

		// Trigger -1 in the command selects none: every sensor listener must be gone and the
		// service must have stopped itself.
		app.sendBroadcast(new Intent(LibConstants.ACTION_COMMAND_TRIGGER_SERVICE).putExtra(PKG + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1));
		idle();
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void inAppScreensHoldTheTriggerAndExitStopsIt() {
		prefs.edit().putString("incar_mode_choose_trigger", "3").putBoolean("incar_is_incar_mode", false).commit();
		InCarTriggerService service = service(null);

		// the threshold screen is in the app: it shows the live reading, the trigger holds
		ActivityController<SetMagnetTreshold> screen = Robolectric.buildActivity(SetMagnetTreshold.class).setup();
		idle();
		TextView label = (TextView) screen.get().findViewById(R.id.mValue);
		// The threshold label starts with 100 because no threshold is stored in this test.
		assertTrue(label.getText().toString().startsWith("100"));
		screen.pause().resume();
		idle();
		// After a pause and a resume the live reading still arrives: 300 is shown as 300.0 between
		// the two strings, and the flag stays off while the screen is in front.
		reading(300);
		assertEquals(app.getString(R.string.str_config_pref_curr_read_val) + " 300.0 " + app.getString(R.string.str_config_pref_micro_teslas),
				((TextView) screen.get().findViewById(R.id.readValue)).getText().toString());
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		((android.widget.SeekBar) screen.get().findViewById(R.id.mseek)).setProgress(400);
		// Moving the seek bar to 400 writes the threshold straight to the preferences, with no
		// confirm step.
		assertEquals(400, prefs.getInt("incar_mode_configure_triggers_magnetic", 0));
		// Once the screen is paused the trigger acts again: 600 is above the 400 just stored and
		// turns in-car mode on.
		screen.pause();
		idle();
		reading(600);
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));

		// Within six seconds of looper time, the exit screen with the app-exit type must remove
		// the sensor listener and stop the service.
		Robolectric.buildActivity(ExitScreen.class, new Intent(app, ExitScreen.class)
				.putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_APP_EXIT)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void thresholdScreenLeftWithoutOkStopsTheServiceWhenMagnetsAreOff() {
		// With magnets off, finishing the screen and taking it through pause, stop and destroy is
		// enough to stop the service.
		prefs.edit().putString("incar_mode_choose_trigger", "3").putBoolean("incar_mode_use_magnets", false).commit();
		InCarTriggerService service = service(null);
		ActivityController<SetMagnetTreshold> screen = Robolectric.buildActivity(SetMagnetTreshold.class).setup();
		// the menu's Back finishes the screen
		screen.get().finish();
		screen.pause().stop().destroy();
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void storedBluetoothTriggerHoldsAfterARestartAndNfcTagsDoNot() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		prefs.edit().putString("incar_mode_bluetooth_chooser", "00:11:22:33:44:55").putBoolean("incar_is_incar_mode", false).commit();
		// Tapping the Bluetooth setting stores the trigger; the service intent it starts is left
		// unused, and the service is created with a null intent as after a sticky restart.
		Screens.open(new Intent(app, SelectInCarTrigger.class)).findViewById(R.id.layout_four_button_settings_1).performClick();
		service(null);
		// While the stored trigger is Bluetooth, an NFC tag must not enter in-car mode, but the
		// stored device connecting must.
		nfcTag();
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		idle();
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
	}

	@Test
	public void nfcTagStartsInCarModeWhenTheServiceRuns() {
		// Trigger 2 is the NFC tag; with the service listed as running, a tag turns the flag on
		// and starts the START action.
		prefs.edit().putString("incar_mode_choose_trigger", "2").commit();
		service(null);
		nfcTag();
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
		assertEquals(PKG + ".START", shadowOf(app).getNextStartedActivity().getAction());
	}
}

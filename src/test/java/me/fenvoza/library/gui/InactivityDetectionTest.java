/*
 * Checks inactivity detection from its settings screens to the alarm it raises. The settings turn
 * the service on and store the interval and the hours when it must stay quiet. The service, fed
 * with accelerometer readings, starts the SMS reply service when it sees no movement outside those
 * hours. Every value goes through the default shared preferences, and window builds a fresh
 * service on each call, so each check sees the preferences as the test last left them.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

import me.fenvoza.library.core.AutoSMSReplyService;
import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import si.torvenia.app.res.R;

@RunWith(RobolectricTestRunner.class)
public class InactivityDetectionTest {

	private final Application app = Screens.app();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static int hourFromNow(int hours) {
		// Gives the hour of day some hours from now, wrapping past midnight: at 23:30,
		// hourFromNow(2) is 1 and hourFromNow(-1) is 22.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR_OF_DAY, hours);
		return now.get(Calendar.HOUR_OF_DAY);
	}

	private void setQuietHours(int from, int to) {
		Activity hours = Screens.open(new Intent(app, EnterIntervalOfNotDetectingInactivity2.class));
		((TimePicker) hours.findViewById(R.id.timePickerFrom)).setCurrentHour(from);
		((TimePicker) hours.findViewById(R.id.timePickerTo)).setCurrentHour(to);
		// footer_btn_2 saves both hours and closes the screen.
		hours.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(hours.isFinishing());
	}

	/** Runs the detection service over one window of accelerometer readings; true when it raised the reply service. */
	private boolean window(float... magnitudes) {
		// Each call adds a new accelerometer and builds a new service, feeds it 300 readings
		// cycling through the magnitudes, then destroys it before looking. getNextStartedService
		// takes from a queue, so any earlier start not yet taken would be read here instead.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		ServiceController<InactivityDetectionService> service = Robolectric.buildService(InactivityDetectionService.class).create().startCommand(0, 1);
		for (int i = 0; i < 300; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { 0, 0, magnitudes[i % magnitudes.length] }).build());
		}
		service.destroy();
		Intent reply = shadowOf(app).getNextStartedService();
		if (reply == null) {
			return false;
		}
		// The reply service is started by its action alone, so it is resolved through the package
		// manager to check the class.
		assertEquals(app.getPackageName() + ".ReplyService", reply.getAction());
		assertEquals(AutoSMSReplyService.class.getName(),
				app.getPackageManager().resolveService(reply, 0).serviceInfo.name);
		return true;
	}

	@Test
	public void settingsStartDetectionThatRaisesTheReplyServiceWhenStill() {
		Screens.allowAll();
		Activity settings = Screens.open(new Intent(app, DetectInactivity.class));
		settings.findViewById(R.id.layout_four_button_settings_0).performClick();
		assertTrue(prefs.getBoolean(DetectInactivity.PREFS_KEY_INACTIVITY_DETECTION_ONOFF, false));
		// Switching on stores the flag and starts the service; taking that start off the queue
		// here keeps window from reading it later.
		assertEquals(InactivityDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		settings.findViewById(R.id.layout_four_button_settings_1).performClick();
		Activity interval = Screens.next();
		// Labels are not tied to the key ids, so every digit key is read and the one showing 1 is
		// pressed; btn_sms_keyboard_2_3 then confirms.
		for (String id : new String[] { "0_0", "0_1", "0_2", "0_3", "0_4", "1_0", "1_1", "1_2", "1_3", "1_4" }) {
			Button key = (Button) interval.findViewById(app.getResources().getIdentifier("btn_sms_keyboard_" + id, "id", app.getPackageName()));
			if (key.getText().toString().equals("1")) {
				key.performClick();
			}
		}
		interval.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
		assertEquals(1, prefs.getInt("me.fenvoza.simplephone.interval", 0));

		settings.findViewById(R.id.layout_four_button_settings_2).performClick();
		assertEquals(EnterIntervalOfNotDetectingInactivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Quiet hours from one to two hours ahead leave the present outside them. The start is
		// stored as hour:minute with the minute unpadded, for example "14:0".
		setQuietHours(hourFromNow(1), hourFromNow(2));
		assertEquals(hourFromNow(1) + ":0", prefs.getString("me.fenvoza.simplephone.timeFrom", null));

		// A constant 9.81 means stillness, which raises the reply service.
		assertTrue(window(9.81f));
	}

	@Test
	public void intervalTooLongOrWithSymbolsIsNotSaved() {
		Activity interval = Screens.open(new Intent(app, DetectInactivityInterval2.class));
		// 3000000000 exceeds the int maximum 2147483647 and 5+ contains a symbol; each is refused
		// and the screen stays open.
		for (String typed : new String[] { "3000000000", "5+" }) {
			((EditText) interval.findViewById(R.id.et_enter_mac)).setText(typed);
			interval.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
			assertFalse(interval.isFinishing());
		}
		// Nothing was stored, so the default -1 comes back.
		assertEquals(-1, prefs.getInt("me.fenvoza.simplephone.interval", -1));
	}

	@Test
	public void movementOrQuietHoursRaiseNothing() {
		prefs.edit().putInt("me.fenvoza.simplephone.interval", 1).commit();
		setQuietHours(hourFromNow(1), hourFromNow(2));
		// Readings swinging between 9.81 and 14 count as movement.
		assertFalse(window(9.81f, 14f));
		setQuietHours(hourFromNow(-1), hourFromNow(1));
		// Quiet hours from an hour ago to an hour ahead contain now, so stillness raises nothing.
		assertFalse(window(9.81f));
		// From two hours ahead to two hours ago the range wraps past midnight and leaves now
		// outside. At 10:xx it runs from 12 to 8, so stillness raises the reply again.
		setQuietHours(hourFromNow(2), hourFromNow(-2));
		assertTrue(window(9.81f));
	}

	@Test
	public void toggleShowsTheStoredStateAndStopsTheService() {
		prefs.edit().putBoolean(DetectInactivity.PREFS_KEY_INACTIVITY_DETECTION_ONOFF, true).commit();
		Activity settings = Screens.open(new Intent(app, DetectInactivity.class));
		// The image-button part of the first setting also toggles, here from stored on to off; it
		// stops the service and starts nothing.
		settings.findViewById(R.id.layout_four_button_settings_0_ib).performClick();
		assertFalse(prefs.getBoolean(DetectInactivity.PREFS_KEY_INACTIVITY_DETECTION_ONOFF, true));
		assertEquals(InactivityDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}

/*
 * Tests three pieces of the core library on Robolectric. Fall detection is fed fake accelerometer
 * events and judged by its log lines, and the torch is driven on a shadow camera. Caller names are
 * looked up across carer preferences, other contacts and the phone book.
 */
package me.fenvoza.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import me.fenvoza.simplephone.PhoneBook;
import me.fenvoza.simplephone.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class FallTorchLookupTest {

	private final Application app = Screens.app();

	private int movementWindows() {
		// Counts the fallDetection log lines ending in " average", one per window judged as
		// movement; the count is cumulative over the whole log.
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fallDetection")) {
			count += item.msg.endsWith(" average") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void fallDetectionTellsMovementFromNoneInEachWindow() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		Robolectric.buildService(FallDetectionService.class).create().startCommand(0, 1);
		// Each window is 1500 readings cycling through its values. The first mixes 9.81 and 14,
		// the second holds 9.81, and the third has 12 once in every four. The running count goes
		// 1, 1, 2 because only windows with change add a line.
		float[][] windows = { { 9.81f, 14f }, { 9.81f }, { 9.81f, 9.81f, 9.81f, 12f } };
		int[] expected = { 1, 1, 2 };
		for (int w = 0; w < windows.length; w++) {
			for (int i = 0; i < 1500; i++) {
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
						new float[] { 0, 0, windows[w][i % windows[w].length] }).build());
			}
			assertEquals(expected[w], movementWindows());
		}
	}

	@Test
	public void torchTurnsOnAndOffAndSaysSoTruly() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		SetTheLight light = new SetTheLight(camera, app);
		assertTrue(light.turnOnLight());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		light.turnOFFLight();
		// Turning the light off also releases the camera.
		assertTrue(shadowOf(camera).isReleased());

		Camera noFlash = Camera.open(1);
		// With the flash-mode list removed no mode is supported, and turnOnLight reports false.
		noFlash.getParameters().remove("flash-mode-values");
		assertFalse(new SetTheLight(noFlash, app).turnOnLight());
	}

	@Test
	public void numberLookupAsksCarersThenContactsThenThePhoneBook() {
		SharedPreferences carers = app.getSharedPreferences(LibConstants.CARER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences contacts = app.getSharedPreferences(LibConstants.OTHER_CONTACT_PREFS, Context.MODE_PRIVATE);
		// Entries read name::number::active, with an optional photo path after. The same number
		// sits in carers and in contacts and resolves to the carer name Cara, so carers are
		// searched first.
		carers.edit().putString(LibConstants.CARER_PREF_NAME + 0, "Cara::040111222::active").commit();
		contacts.edit().putString(LibConstants.OTHER_CONTACT_PREF_NAME + 0, "Cara Two::040111222::active")
				.putString(LibConstants.OTHER_CONTACT_PREF_NAME + 1, "Dan::041555666::active::/sdcard/dan.jpg").commit();
		PhoneBook.install("Eve", "031222333");

		assertEquals("Cara", CheckNumber.checkNum(carers, contacts, "040111222", app));
		assertEquals("Dan", CheckNumber.checkNum(carers, contacts, "041555666", app));
		// Phone book names come back in upper case, unlike names from preferences, and an unknown
		// number is returned unchanged.
		assertEquals("EVE", CheckNumber.checkNum(carers, contacts, "031222333", app));
		assertEquals("070000000", CheckNumber.checkNum(carers, contacts, "070000000", app));
	}
}

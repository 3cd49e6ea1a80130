/*
 * Runs the launcher's weather feature under Robolectric against a local WeatherServer that serves
 * a stub forecast file. setUp points the weather_server preference at that server, and each test
 * stores the preferences it needs before building home with Screens.home(). locate then moves the
 * network location and pumps the main looper, so the download started by the new location can
 * finish and post its results. The tests check both the stored forecast (SSPWeatherLastData,
 * SSPWeatherLastCheck) and what the home button, a launcher slot and the details screen show.
 */
package com.selralio.android.sensemp.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.selralio.android.sensemp.weather.server.WeatherServer;

import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.library.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/**
	 * Two halves split by ':' hold the same four slots, first in Celsius and then in Fahrenheit.
	 * Each slot is split by '#' into a temperature, an icon letter and a digit. The tests read 21
	 * °C and icon a0 from the first slot, and 70 °F from the first Fahrenheit slot.
	 */
	private static final String FORECAST = "21;a;0#19;b;0#15;b;1#12;c;1:70;a;0#66;b;0#59;b;1#54;c;1";
	private WeatherServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = new WeatherServer(0, "stubs/com/selralio/android/sensemp/weather/server/forecast.txt");
		prefs = PreferenceManager.getDefaultSharedPreferences(Screens.app());
		// Not the first start (which turns the extra apps row on in place of the weather row).
		prefs.edit().putString("weather_server", server.address())
				.putBoolean("me.fenvoza.simplephone.library.LoadApps.FirstTime_Third", false).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The phone's network location moves to Ljubljana; then the weather download may run. */
	static void locate() throws InterruptedException {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(46.05);
		location.setLongitude(14.51);
		shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Up to 100 rounds of a 10 ms sleep and a main-looper idle give the background download
		// about a second, while its posts to the main thread still run.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The weather button in home's weather row. */
	static View button(Activity home) {
		ViewGroup row = home.findViewById(R.id.layout_launcher_ll_weather);
		// The button is taken as the row's last child, so a child added after it would make every
		// test read the wrong view.
		return row.getChildAt(row.getChildCount() - 1);
	}

	static String text(View parent) {
		return ((TextView) parent.findViewById(R.id.weather_txt)).getText().toString();
	}

	@Test
	public void homeWeatherButtonDownloadsTheForecastAndOpensDetails() throws Exception {
		// With temperature_on_off set, temperatures come from the Celsius half of the forecast;
		// without it, from the Fahrenheit half.
		prefs.edit().putBoolean("temperature_on_off", true).commit();
		Activity home = Screens.home();
		View button = button(home);
		// Before any location is known there is no forecast, so the button stays invisible.
		assertEquals(View.INVISIBLE, button.getVisibility());

		locate();
		assertEquals(FORECAST, prefs.getString("SSPWeatherLastData", null));
		// The check time must have been set to now by this download, not left at its default of 0.
		assertTrue(System.currentTimeMillis() - prefs.getLong("SSPWeatherLastCheck", 0) < 60000);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("21 \u00b0C", text(button));
		// Icon and temperature take turns every two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ImageView icon = button.findViewById(R.id.weather_pic);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, button.findViewById(R.id.weather_txt).getVisibility());
		// Icon letter a and digit 0 of the first slot give drawable a0.
		assertEquals(R.drawable.a0, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// A long press shows the button's help.
		button.performLongClick();
		assertEquals(home.getString(R.string.btn_help_weather), shadowOf(Screens.app()).getNextStartedActivity().getStringExtra("me.fenvoza.simplephone.LongClickHelp"));
		// A click opens the details screen, whose views weather_time0 to weather_time3 show the
		// four Celsius temperatures in forecast order.
		button.performClick();
		Activity details = Screens.next();
		String[] slots = { "21 \u00b0C", "19 \u00b0C", "15 \u00b0C", "12 \u00b0C" };
		for (int i = 0; i < 4; i++) {
			assertEquals(slots[i], text(details.findViewById(details.getResources().getIdentifier("weather_time" + i, "id", details.getPackageName()))));
		}
		// The current-weather view puts no space before the unit, unlike the button.
		assertEquals("21\u00b0C", text(details.findViewById(R.id.curr_weather)));
	}

	@Test
	public void keepsTheForecastSixHoursInTheChosenUnit() throws Exception {
		// Fahrenheit (the default), with a forecast fetched an hour ago: shown without asking the server.
		prefs.edit().putLong("SSPWeatherLastCheck", System.currentTimeMillis() - 3600 * 1000L)
				.putString("SSPWeatherLastData", "5;c;1:41;c;1").commit();
		Activity home = Screens.home();
		locate();
		// The stored data's Fahrenheit half gives 41 °F, and the stored string is unchanged, so no
		// download replaced it.
		assertEquals("41 \u00b0F", text(button(home)));
		assertEquals("5;c;1:41;c;1", prefs.getString("SSPWeatherLastData", null));

		// Seven hours old: the next location asks the server again.
		prefs.edit().putLong("SSPWeatherLastCheck", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		locate();
		assertEquals(FORECAST, prefs.getString("SSPWeatherLastData", null));
		// The button now shows the fresh forecast's first Fahrenheit slot.
		assertEquals("70 \u00b0F", text(button(home)));
	}

	@Test
	public void forecastForANewLocationOpensWithItsWeather() throws Exception {
		Activity home = Screens.home();
		// Clears the activities home started while loading, so the wait below sees only the one
		// that the Weather instance starts.
		shadowOf(home).clearNextStartedActivities();
		// A Weather bound to a throwaway layout asks for the forecast of the given coordinates
		// directly, with no location event.
		new Weather(new LinearLayout(home), home).updateCurrentWeather(46.05, 14.51);
		// Nothing is started synchronously: the details screen opens only after the background
		// download returns.
		assertNull(shadowOf(home).getNextStartedActivity());
		// Waits up to about a second and stops as soon as an activity start is recorded; peek
		// leaves that start queued for the read below.
		for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The details screen was started for a result, so its intent is taken from that queue and
		// opened by hand with Screens.open.
		Activity details = Screens.open(shadowOf(home).getNextStartedActivityForResult().intent);
		// temperature_on_off is not set here, so the first slot shows 70 in Fahrenheit.
		assertEquals("70 \u00b0F", text(details.findViewById(details.getResources().getIdentifier("weather_time0", "id", details.getPackageName()))));
	}

	@Test
	public void withoutAnAnswerTheButtonStaysEmpty() throws Exception {
		// The server is stopped before home is built, so the location's download gets no answer.
		server.stop();
		Activity home = Screens.home();
		locate();
		assertEquals(View.INVISIBLE, button(home).getVisibility());
		// Nothing was stored, so getString returns the default it was given.
		assertEquals("", prefs.getString("SSPWeatherLastData", ""));
	}

	@Test
	public void weatherSlotShowsTheStoredForecastAndOpensDetails() throws Exception {
		// Launcher slot data lives in its own preference file, under keys ending in the slot
		// index; slot 0 is given the weather start action.
		String key = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.";
		Screens.app().getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", 0).edit()
				.putString(key + "IntentAction_0", "me.fenvoza.weather.START").putString(key + "DrawableResStr_0", "0")
				.putString(key + "PackageName_0", Screens.app().getPackageName())
				.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", true).commit();
		// Never downloaded, nothing parsed: the slot says so, and its details screen closes at once.
		Weather.temperatureunit = null;
		// The static Weather.temperatureunit was cleared above because a static field can keep a
		// value from an earlier test in the same JVM.
		Activity home = Screens.home();
		// Slot 0 of the stored data appears on home as layout_launcher_button_1.
		TextView slot = home.findViewById(home.getResources().getIdentifier("layout_launcher_button_1", "id", home.getPackageName()));
		assertEquals(home.getString(R.string.no_data), slot.getText().toString());
		slot.performClick();
		// With no data, the details screen finishes during its own start-up.
		assertTrue(Screens.next().isFinishing());

		// A fresh check time keeps the stored forecast from being fetched again, and a new home is
		// built to read it.
		prefs.edit().putBoolean("temperature_on_off", true).putLong("SSPWeatherLastCheck", System.currentTimeMillis())
				.putString("SSPWeatherLastData", FORECAST).commit();
		home = Screens.home();
		// The slot's text view, launcher_button_1, shows the first Celsius slot.
		assertEquals("21 \u00b0C", text(home.findViewById(home.getResources().getIdentifier("launcher_button_1", "id", home.getPackageName()))));

		home.findViewById(home.getResources().getIdentifier("layout_launcher_button_1", "id", home.getPackageName())).performClick();
		Activity details = Screens.next();
		assertEquals(WeatherDetails.class, details.getClass());
		assertEquals("21\u00b0C", text(details.findViewById(R.id.curr_weather)));
	}
}

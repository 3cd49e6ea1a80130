/*
 * Robolectric tests for home's SOS and locate slots. They seed contacts and last known fixes in
 * the shadow LocationManager, tap a slot, and advance the main looper clock to run the countdown.
 * Then they check the SMS or broadcast sent and the status home shows once the screen's result
 * comes back. home() must run before tap(): tap() keeps the started intent so back() can deliver
 * the screen's result to home. LocationMessage is also tested on its own: how it chooses between
 * GPS and network fixes, and when it asks for a new search.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.GPSMessageService;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.LocationMessage;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

/** Issue 7: SOS and Locate send where the user is, from home's SOS and locate slots. */
@RunWith(RobolectricTestRunner.class)
public class SosAndLocateTest {

	/**
	 * Taken once, so a fix and its expected link carry the same time and the formatted seconds
	 * match.
	 */
	private static final long NOW = System.currentTimeMillis();
	private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;
	private Activity home;
	private Intent request;

	/** Home after the user added these contacts: "name:number", or "name:number:rabbitID" for a carer. */
	private void home(String... contacts) {
		// Cleared first so lastText() is null until this home's screens send something.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Screens.phone();
		PhoneDataHelper.migrateContactsToDb(Screens.app()); // the contacts database, as home's first start makes it
		for (String c : contacts) {
			String[] p = c.split(":");
			Contact contact = new Contact(p[0], p[1]);
			// A third field marks a carer and supplies its rabbitID; plain contacts get an empty
			// rabbitID.
			contact.setCarer(p.length > 2);
			contact.setRabbitID(p.length > 2 ? p[2] : "");
			PhoneDataHelper.saveContact(Screens.app(), contact);
		}
		home = Screens.home();
	}

	private static LocationManager gps() {
		return (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Every fix has the same coordinates, so expected links differ only in time and accuracy.
	 */
	private static Location fix(String provider, float accuracy, long time) {
		Location fix = new Location(provider);
		fix.setLatitude(46.05);
		fix.setLongitude(14.5);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		return fix;
	}

	/**
	 * The accuracy string matches the float's toString, for example 12f gives "12.0". kk formats
	 * the hour as 1 to 24.
	 */
	private static String link(long time, String accuracy) {
		return "\n\n Google Maps link: http://maps.google.com/maps?f=q&z=19&q=46.05+14.5 at "
				+ DateFormat.format("dd. MM. yyyy, kk:mm:ss", time) + " in " + accuracy + "m radius.";
	}

	/** Taps home's slot (0 call, 1 text, 2 locate, 3 SOS) and opens the screen it starts. */
	private Activity tap(int slot) {
		home.findViewById(home.getResources().getIdentifier("layout_launcher_button_" + slot, "id", home.getPackageName())).performClick();
		// peekNextStartedActivity does not consume the intent, so Screens.next() can still open
		// it. request stays null when the tap starts nothing.
		request = shadowOf(home).peekNextStartedActivity();
		return Screens.next();
	}

	private void back(Activity screen) {
		assertTrue(screen.isFinishing());
		// Delivers the screen's result code and intent to home as the result for request; this is
		// what changes home's info line.
		shadowOf(home).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private String info() {
		return ((TextView) home.findViewById(R.id.layout_launcher_tv_info)).getText().toString();
	}

	/** The last text the phone sent, as "number: text"; null when none since home opened. */
	private static String lastText() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
	}

	private static String toast() {
		// Throws if no toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	private static void seconds(int s) {
		// Advances the paused main looper's clock, running the countdown's delayed posts due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	@Test
	public void sosTextsTheFixToEveryCarer() {
		shadowOf(gps()).setLastKnownLocation(GPS, fix(GPS, 12, NOW));
		home("Ana:041111111:a1", "Bor:041222222:b2", "Cene:041333333");
		// Three contacts, of which only the first two are carers.
		Activity sos = tap(3);
		// Ten seconds lets the countdown run out.
		seconds(10);
		String text = "I have a problem. Please help me!" + link(NOW, "12.0");
		assertEquals("041222222: " + text, lastText()); // Ana, then Bor; not Cene
		back(sos);
		assertEquals("SOS MESSAGE SENT", info());
	}

	@Test
	public void locateTextsThePickedContact() {
		shadowOf(gps()).setLastKnownLocation(GPS, fix(GPS, 12, NOW));
		home("Ana:1:a1", "Bor:2", "Cene:3", "Dora:4", "Eva:5");
		Activity locate = tap(2);
		seconds(6);
		// The first page shows four contacts, so Next leads to the page holding the fifth.
		locate.findViewById(R.id.footer_btn_2).performClick(); // Next: Eva's page
		seconds(6);
		locate.findViewById(R.id.contact1).performClick();
		seconds(9);
		// Nine seconds after the pick nothing has gone out; the tenth second sends it. The picked
		// contact is not a carer, which locate allows.
		assertNull(lastText());
		seconds(1);
		assertEquals("5: Please pick me up." + link(NOW, "12.0"), lastText());
		back(locate);
		assertEquals("LOCATION SENT", info());
	}

	@Test
	public void countdownRestartsInFullAndCloseCancels() {
		home("Ana:041111111:a1");
		Activity sos = tap(3);
		seconds(4);
		// A configuration change restarts the countdown, so the count shown reflects only the five
		// seconds since the restart.
		sos.onConfigurationChanged(sos.getResources().getConfiguration()); // turned: the countdown starts again
		seconds(5);
		assertEquals("Sending SOS in 4 seconds", ((TextView) sos.findViewById(R.id.sos_text)).getText().toString());
		sos.findViewById(R.id.btn_sos_close).performClick();
		// Close cancels: even after ten more seconds nothing is sent.
		seconds(10);
		assertNull(lastText());
		back(sos);
		assertEquals("SOS CANCELLED", info());

		// The "peers" slot, which takes SOS's place, opens the same SOS countdown.
		ArrayList<LauncherAppData> slots = PhoneDataHelper.loadSavedLauncherApps(Screens.app());
		for (LauncherAppData app : PhoneDataHelper.parseLauncherAppsXml(Screens.app())) {
			if (app.btnTitle == R.string.peers) {
				// The peers entry replaces list index 2. home() then rebuilds home from the saved
				// slots, and slot 3 still opens the SOS countdown.
				slots.set(2, app);
			}
		}
		PhoneDataHelper.saveLauncherApps(Screens.app(), slots);
		home();
		sos = tap(3);
		sos.findViewById(R.id.btn_sos_close).performClick();
		back(sos);
		assertEquals("SOS CANCELLED", info());
	}

	@Test
	public void sosNeedsCarersAndWithUseRabbitGoesToTheMessagingService() {
		home();
		tap(3);
		// With no contacts the tap starts no screen and only shows the toast.
		assertNull(request);
		assertEquals("No contacts defined", toast());
		// the screen itself also opens with no contacts
		assertFalse(Screens.open(new Intent(Screens.app(), SosLocationActivity.class).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS")).isFinishing());
		home("Cene:041333333");
		tap(3);
		// A non-carer alone is not enough either; SOS needs a carer.
		assertNull(request);

		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit().putBoolean(Screens.app().getString(R.string.preference_key_use_rabbit), true)
				.putString("me.fenvoza.simplephone.library.rabbit.username", "me").commit();
		home("Ana:041111111:a1", "Cene:041333333");
		tap(3);
		seconds(10);
		// With use-rabbit on and a username set, SOS goes out as one "MQTTReceiver" broadcast to
		// the carer's rabbitID as topic, and no SMS is sent. The message joins the text, username
		// and topic with '|'.
		List<Intent> sent = shadowOf(Screens.app()).getBroadcastIntents().stream().filter(i -> "MQTTReceiver".equals(i.getAction())).collect(Collectors.toList());
		assertEquals(1, sent.size());
		assertEquals("@message I have a problem. Please help me!\n\nMy location is unknown.|me|a1|0", sent.get(0).getStringExtra("message"));
		assertEquals("a1", sent.get(0).getStringExtra("topic"));
		assertNull(lastText());
	}

	@Test
	public void withoutFixHomeWaitsForOneAndShowsItsStatus() throws PendingIntent.CanceledException {
		home("Ana:041111111:a1", "Bor:041222222:b2");
		Activity sos = tap(3);
		seconds(10);
		String unknown = "I have a problem. Please help me!\n\nMy location is unknown.";
		// With no fix, the countdown sends the "location unknown" text right away.
		assertEquals("041222222: " + unknown, lastText());
		back(sos);
		// home then starts the location service, whose follow-up text carries the new 8 m fix.
		assertEquals("041111111: I have a problem. Please help me!" + link(NOW, "8.0"), fixArrives());
		// Firing the SMS's sent intent with RESULT_OK makes home show "MESSAGE SENT".
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MESSAGE SENT", info());

		// Clearing the fix makes locate take the same wait-for-a-fix path.
		shadowOf(gps()).setLastKnownLocation(GPS, null);
		Activity locate = tap(2);
		seconds(10);
		back(locate);
		assertEquals("041111111: Please pick me up." + link(NOW, "8.0"), fixArrives());
	}

	/** Runs the service that home started until a fix arrives; returns the text it sent. */
	private static String fixArrives() {
		// Asserts home started GPSMessageService, then runs it with that same intent. The
		// simulated fix reaches its location listener, and idling lets it send before destroy.
		Intent start = shadowOf(Screens.app()).getNextStartedService();
		assertEquals(GPSMessageService.class.getName(), start.getComponent().getClassName());
		ServiceController<GPSMessageService> service = Robolectric.buildService(GPSMessageService.class, start).create().startCommand(0, 1);
		shadowOf(gps()).simulateLocation(fix(GPS, 8, NOW));
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		return lastText();
	}

	@Test
	public void locateNumberButtonTextsATypedNumberAndLocationOffIsSaid() {
		shadowOf(gps()).setLastKnownLocation(GPS, fix(GPS, 12, NOW));
		home("Ana:1:a1");
		Activity locate = tap(2);
		// footer_btn_1 opens the composer as "LOCATE". Dialing and calling there texts the
		// location to the typed number.
		locate.findViewById(R.id.footer_btn_1).performClick();
		Intent composer = shadowOf(locate).peekNextStartedActivity();
		assertEquals("LOCATE", composer.getStringExtra("me.fenvoza.simplephone.library.IsSOSScreen"));
		Activity dialer = Screens.next();
		for (int digit : new int[] { 0, 4, 1 }) {
			dialer.findViewById(dialer.getResources().getIdentifier("btn_dial_" + digit, "id", dialer.getPackageName())).performClick();
		}
		dialer.findViewById(R.id.btn_dial_call).performClick();
		assertEquals("041: Please pick me up." + link(NOW, "12.0"), lastText());

		// With location off, the number button only shows a toast. The countdown ends with
		// "LOCATION IS TURNED OFF." on home, and nothing is sent.
		shadowOf(gps()).setLocationEnabled(false);
		home();
		locate = tap(2);
		locate.findViewById(R.id.footer_btn_1).performClick();
		assertEquals("Location is turned off.", toast());
		locate = tap(2);
		seconds(10);
		back(locate);
		assertEquals("LOCATION IS TURNED OFF.", info());
		assertNull(lastText());
	}

	@Test
	public void locationMessageWithBothFixesSendsTheMoreAccurateOrBoth() {
		LocationManager lm = gps();
		// The network provider must be enabled, or its fix is not considered.
		shadowOf(lm).setProviderEnabled(NETWORK, true);
		long now = System.currentTimeMillis();
		String sos = "I have a problem. Please help me!";
		// 500 s and 600 s old count as about as old, so only the more accurate network fix, 10 m,
		// is sent.
		shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 30, now - 500000)); // about as old: the more accurate
		shadowOf(lm).setLastKnownLocation(NETWORK, fix(NETWORK, 10, now - 600000));
		assertEquals(sos + link(now - 600000, "10.0"), new LocationMessage(location -> { }, "SOS", lm, Screens.app()).getLocationMessage());
		// The network fix at 300 s is three times as old as GPS at 100 s, so both go out, the
		// older one first.
		shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 5, now - 100000)); // three times as old: both, older first
		shadowOf(lm).setLastKnownLocation(NETWORK, fix(NETWORK, 50, now - 300000));
		assertEquals(sos + link(now - 300000, "50.0") + "\n\n" + sos + link(now - 100000, "5.0"),
				new LocationMessage(location -> { }, "SOS", lm, Screens.app()).getLocationMessage());
	}

	@Test
	public void locationMessageAsksForANewSearchWhenTheFixIsOldOrCoarse() {
		LocationManager lm = gps();
		shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 5, NOW - 700000)); // GPS alone, over ten minutes old
		LocationMessage message = new LocationMessage(location -> { }, "SOS", lm, Screens.app());
		assertEquals("I have a problem. Please help me!" + link(NOW - 700000, "5.0"), message.getLocationMessage());
		// A single accurate fix over ten minutes old, 700 s here, still asks for a new search.
		assertTrue(message.searchAgain());

		shadowOf(lm).setProviderEnabled(NETWORK, true);
		shadowOf(lm).setLastKnownLocation(NETWORK, fix(NETWORK, 150, NOW));
		message = new LocationMessage(location -> { }, "SOS", lm, Screens.app());
		// Each case calls getLocationMessage before reading searchAgain.
		message.getLocationMessage();
		assertFalse(message.searchAgain());
		shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 120, NOW)); // both wider than 100 m
		message = new LocationMessage(location -> { }, "SOS", lm, Screens.app());
		message.getLocationMessage();
		// A fresh 150 m network fix alone did not ask for a search. Once a fresh GPS fix is also
		// wider than 100 m (120 m), it does.
		assertTrue(message.searchAgain());
	}
}

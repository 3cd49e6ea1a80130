/*
 * Drives the communication layer end to end under Robolectric. Commands arrive as broadcasts from
 * the MQTT service app, as SMS or as mail. The tests read the app's answers by filtering the
 * broadcast intents it emitted. Every helper works on the one application from Screens.app(), so
 * all broadcasts and started services of a test pile up in the same shadow queues, and mqtt and
 * stops re-scan the whole list on each call. SensorDataServer records the forms posted to it, and
 * GreenMail receives and serves mail. Time moves only through the main looper's idle and idleFor,
 * so timers in the app fire only when a test idles.
 */
package me.fenvoza.library.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSmsManager;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LibConstants;
import me.fenvoza.simplephone.IncomingSms;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.senseview.library.R;
import si.torvenia.senseview.server.SensorDataServer;

@RunWith(RobolectricTestRunner.class)
public class CarersAtDistanceTest {

	/** What the app told the outside MQTT service with the given command: the message, or for SendMessage "message>topic". */
	private static List<String> mqtt(String command) {
		// Scans every broadcast the app has sent since the test began, so results are cumulative
		// and in send order. An intent counts when its action is MQTTReceiver and its MQTTCommand
		// extra matches. Intents without a topic extra are listed as the bare command, so for
		// isOnline or Disconnect only the list's size matters.
		List<String> result = new ArrayList<String>();
		for (Intent i : shadowOf(Screens.app()).getBroadcastIntents()) {
			if ("MQTTReceiver".equals(i.getAction()) && command.equals(i.getStringExtra("MQTTCommand"))) {
				result.add(i.hasExtra("topic") ? i.getStringExtra("message") + ">" + i.getStringExtra("topic") : command);
			}
		}
		return result;
	}

	/** The MQTT service app handing on a message from the messaging server. */
	private static void fromService(String message) {
		// Idling runs the receivers the broadcast queued on the main looper, so the app's answer
		// is already in the broadcast list when this returns.
		Screens.app().sendBroadcast(new Intent(LibConstants.COMMUNICATION_MESSAGE_RECEIVED).putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void located() {
		// Sets a last known GPS location with longitude 14.5, latitude 46.05 and accuracy 8 m;
		// position answers render it as "14.5;46.05;8.0", longitude first.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(14.5);
		fix.setLatitude(46.05);
		fix.setAccuracy(8);
		shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static SensorDataServer sensorDataServer() throws Exception {
		// The port comes from the app's data URL, so requests the app makes to
		// LibConstants.SERVER_DATA_URL reach this server. It serves TLS from the bundled p12
		// keystore, opened with the app's own SSL password.
		return new SensorDataServer(URI.create(LibConstants.SERVER_DATA_URL).getPort(),
				CarersAtDistanceTest.class.getResourceAsStream("/sensordata-server.p12"), LibConstants.SERVER_SSL_PASS);
	}

	/** Records what MessageAPI hands to it. */
	private static class Recorder extends MessageRunnable {
		final List<String> got = new java.util.concurrent.CopyOnWriteArrayList<String>();
		/**
		 * Copies of what the setters received, kept because run reports them. severity stays 0
		 * unless MessageAPI calls setSeverity, so a -1 in a recorded line means the API set it.
		 */
		private int severity;
		private MessageAPI.Transport transport;

		Recorder() {
			super(null, null);
		}

		@Override
		public void setSeverity(int severity) {
			super.setSeverity(severity);
			this.severity = severity;
		}

		@Override
		public void setTransport_type(MessageAPI.Transport transport) {
			super.setTransport_type(transport);
			this.transport = transport;
		}

		public void run() {
			// Produces one line such as "position: refresh|+386|me|3|SMS", where the message keeps
			// the space that followed the keyword.
			got.add(getKeyword() + ":" + getMessage() + "|" + getSender() + "|" + getReceiver() + "|" + severity + "|" + transport);
		}
	}

	@Test
	public void positionRequestFromTheServiceIsAnsweredToACarerAndAcknowledged() {
		// ANA is saved with username ana, which the second command's sender field names; eve
		// matches no saved contact.
		PhoneDataHelper.saveContact(Screens.home(), new Contact(-1, 0, "ANA", "+38640111222", true, false, null, "ana"));
		located();
		fromService("@position refresh|eve|me|1");
		fromService("@position refresh|ana|me|2");
		// eve gets only the acknowledgment, while ana gets the position first and the
		// acknowledgment after. The position answer carries severity 0, and each acknowledgment
		// repeats its request's severity (1, then 2) with the request text between spaces.
		assertEquals(Arrays.asList("@received  refresh |me|eve|1>eve", "@position 14.5;46.05;8.0|me|ana|0>ana", "@received  refresh |me|ana|2>ana"),
				mqtt("SendMessage"));
	}

	@Test
	public void monitorFromACarerRegistersOneSessionStartsSensorsAndStopsThem() throws Exception {
		// Turning on the rabbit preference with credentials is what makes the registration post
		// carry username=phone and password=secret.
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
				.putBoolean(Screens.app().getString(R.string.preference_key_use_rabbit), true)
				.putString(LibConstants.PREF_KEY_RABBIT_USERNAME, "phone").putString(LibConstants.PREF_KEY_RABBIT_PASSWORD, "secret").commit();
		Activity home = Screens.home();
		// BOB differs from ANA only in the first boolean of Contact, and eve is not saved, so the
		// first two requests check that neither registers a session nor starts a service.
		PhoneDataHelper.saveContact(home, new Contact(-1, 0, "BOB", "+38640222333", false, false, null, "bob"));
		PhoneDataHelper.saveContact(home, new Contact(-1, 0, "ANA", "+38640111222", true, false, null, "ana"));
		SensorDataServer server = sensorDataServer();
		// Drops whatever opening the home screen started, so getNextStartedService below sees only
		// services the monitor command starts.
		shadowOf(Screens.app()).clearStartedServices();
		try {
			fromService("@monitor HR@Android|bob|me|0");
			fromService("@monitor HR@Android|eve|me|0");
			assertTrue(server.forms.isEmpty());
			assertEquals(null, shadowOf(Screens.app()).getNextStartedService());

			// One command may name several sensors joined with ';', and each becomes its own
			// boolean extra on the sensor service intent.
			fromService("@monitor HR@Android;Steps@Android|ana|me|0");
			assertEquals(Arrays.asList("username=phone&password=secret&database=sensordata"), server.forms);
			// The session id the server answered is kept in the default preferences and reused as
			// the transfer service's session extra.
			assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt(home.getString(R.string.preference_key_sensordata_session_id), -1));
			Intent sensors = shadowOf(Screens.app()).getNextStartedService();
			assertTrue(sensors.getBooleanExtra("si.torvenia.senseview.DataHR@Android", false));
			assertTrue(sensors.getBooleanExtra("si.torvenia.senseview.DataSteps@Android", false));
			Intent transfer = shadowOf(Screens.app()).getNextStartedService();
			assertEquals("si.torvenia.senseview.servicedatatransfer.SenseViewServiceSendData", transfer.getComponent().getClassName());
			assertEquals(1L, transfer.getLongExtra("si.torvenia.senseview.SessionExtra", -1));
			assertEquals(LibConstants.SERVER_DATA_URL + "android/", transfer.getStringExtra("ServerUrl"));

			// A repeat request from the same carer posts no second registration but is still
			// answered with the session number, hence two identical @monitor replies.
			fromService("@monitor HR@Android|ana|me|0");
			assertEquals(1, server.forms.size());
			assertEquals(Arrays.asList("@monitor 1|me|ana|0>ana", "@monitor 1|me|ana|0>ana"),
					mqtt("SendMessage").stream().filter(m -> m.startsWith("@monitor")).collect(java.util.stream.Collectors.toList()));
		} finally {
			server.stop();
		}
		// Sessions are stopped by broadcasting ConnectServiceCommand; counting from here isolates
		// the stops made by the timeout and by the stop command.
		int stops = stops();
		idle(100);
		fromService("@monitor keep-alive|ana|me|0");
		idle(100);
		assertEquals(stops, stops());
		// With the keep-alive sent at 100 s, the session survives to 200 s and is stopped by 230
		// s. The timeout therefore runs from the last keep-alive and ends between 100 and 130 s
		// after it.
		idle(30);
		assertEquals(stops + 1, stops());
		// An explicit stop broadcasts again at once, even though the timeout has already stopped
		// the session.
		fromService("@monitor stop|ana|me|0");
		assertEquals(stops + 2, stops());
	}

	private static int stops() {
		// Counts every ConnectServiceCommand broadcast sent so far, so callers compare the count
		// before and after an action.
		int n = 0;
		for (Intent i : shadowOf(Screens.app()).getBroadcastIntents()) {
			if ("si.torvenia.senseview.ConnectServiceCommand".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void onlineCheckRestartsTheMessagingServiceOnlyWhenItDoesNotAnswer() {
		Screens.home();
		shadowOf(Screens.app()).clearStartedServices();
		// Opening home starts the periodic online check. In 20 s steps: a query at 20 s is
		// answered, a second at 40 s is left unanswered, and at 60 s come a Disconnect and a
		// restart of the MQTT service.
		idle(20);
		assertEquals(1, mqtt("isOnline").size());
		// The answer comes on ONLINE_STATUS_RECEIVED with a boolean message extra; it settles the
		// pending query, so the next round sends a query instead of disconnecting.
		Screens.app().sendBroadcast(new Intent(LibConstants.ONLINE_STATUS_RECEIVED).putExtra("MQTTCommand", "isOnline").putExtra("message", true));
		idle(20);
		assertEquals(2, mqtt("isOnline").size());
		assertEquals(0, mqtt("Disconnect").size());
		idle(20);
		assertEquals(1, mqtt("Disconnect").size());
		Intent restart = shadowOf(Screens.app()).getNextStartedService();
		assertEquals("si.senlab.mqttservice.MQTTService", restart.getComponent().getClassName());
		assertEquals(LibConstants.SERVER_MQTT_URL, restart.getStringExtra("server"));
	}

	@Test
	public void smsCommandRunsOnceAfterHomeIsOpenedAgain() {
		Activity first = Screens.home();
		// Destroying the first home screen and opening a second checks that the SMS reaches the
		// command handler exactly once, not once per home screen created.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(first);
		PhoneDataHelper.saveContact(Screens.home(), new Contact(-1, 0, "ANA", "+38640111222", true, false, null, "ana"));
		located();
		IncomingSms.deliver("+38640111222", "@position refresh|ana|me|0");
		assertEquals(Arrays.asList("@position 14.5;46.05;8.0|me|ana|0>ana"), mqtt("SendMessage"));
	}

	@Test
	public void keywordsMetadataAndSeverityAreParsed() {
		// the contacts the home screen keeps name the senders
		Screens.home();
		Recorder recorder = new Recorder();
		// Only position is registered as a keyword. The receive results show that a message with
		// another @ keyword is still accepted but never reaches the recorder.
		MessageAPI api = new MessageAPI(new MessageRunnable[] { recorder }, Screens.app(), new String[] { "position" }, null);
		// In each recorded line the sender is the transport address +386, not the name in the
		// metadata; the receiver and severity come from the second and third metadata fields.
		assertTrue(api.receive("@position refresh|ana|me|3", "+386", MessageAPI.Transport.SMS));
		// Without metadata the receiver is empty and the severity is -1.
		assertTrue(api.receive("@position now", "+386", MessageAPI.Transport.MAIL));
		// Three fields are not taken as metadata, so the whole x|a|b stays in the message.
		assertTrue(api.receive("@position x|a|b", "+386", MessageAPI.Transport.SMS));
		assertTrue(api.receive("@weather today|ana|me|1", "+386", MessageAPI.Transport.SMS));
		// Four fields with a non-numeric severity are refused and nothing is recorded; so is text
		// without the leading @.
		assertFalse(api.receive("@position x|a|b|high", "+386", MessageAPI.Transport.SMS));
		assertFalse(api.receive("position", "+386", MessageAPI.Transport.SMS));
		assertEquals(Arrays.asList("position: refresh|+386|me|3|SMS", "position: now|+386||-1|MAIL", "position: x|a|b|+386||-1|SMS"), recorder.got);
		api.unregister();
	}

	@Test
	public void sendsBySmsWithStatusOnHomeByMessagingServiceAndByMail() throws Exception {
		Activity home = Screens.home();
		new MessageAPI(home).send("On my way", "+38640111222", MessageAPI.Transport.SMS);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+38640111222", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());
		// Firing the SMS's sent PendingIntent with RESULT_OK makes the home screen's info line
		// show the sms_sent text in upper case once the looper runs.
		sms.getSentIntent().send(home, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(me.fenvoza.simplephone.library.R.string.sms_sent).toUpperCase(),
				((TextView) home.findViewById(me.fenvoza.simplephone.library.R.id.layout_launcher_tv_info)).getText().toString());

		MessageAPI sender = new MessageAPI(home);
		sender.addObserver(status -> { });
		// The MSG transport hands the text to the MQTT service as SendMessage, with the receiver
		// as the topic.
		sender.send("@message hi|me|ana|0", "ana", MessageAPI.Transport.MSG);
		assertEquals(Arrays.asList("@message hi|me|ana|0>ana"), mqtt("SendMessage"));

		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			mail.setUser("phone@localhost", "phone@localhost", "secret");
			MessageAPI api = new MessageAPI(new MessageRunnable[0], home, new String[0], null);
			// The handler is not kept in a variable; the api.send that follows reaches GreenMail,
			// so constructing it with api links it to that api.
			new MailHandler(api, "localhost", String.valueOf(mail.getSmtp().getPort()), "phone@localhost", "secret", -1);
			api.send("@position 14.5;46.05;8.0", "carer@localhost", MessageAPI.Transport.MAIL);
			// No wait precedes this read, so the test relies on MAIL sends having finished by the
			// time send returns.
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("carer@localhost", got[0].getAllRecipients()[0].toString());
			assertEquals("@position 14.5;46.05;8.0", GreenMailUtil.getBody(got[0]).trim());
			api.unregister();
		} finally {
			mail.stop();
		}
	}

	/** Connections this machine holds open to the given server port. */
	private static int openConnectionsTo(int port) throws Exception {
		// Reads the kernel's IPv4 and IPv6 TCP tables, where column 2 is the remote address as hex
		// ip:port and column 3 the state, 01 meaning established. For port 3993 the suffix looked
		// for is ":0F99". The header row never matches because its third column is a title.
		int n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] columns = line.trim().split("\\s+");
				if (columns[2].endsWith(String.format(":%04X", port)) && columns[3].equals("01")) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void mailInboxHandsOnCommandMailsOnceAndMarksThem() throws Exception {
		// The previous default is saved so the finally block can restore it for later tests.
		SSLContext before = SSLContext.getDefault();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		ServerSetup imaps = ServerSetupTest.IMAPS.dynamicPort();
		// Allows up to 60000 ms for the IMAPS server to come up.
		imaps.setServerStartupTimeout(60000);
		GreenMail mail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), imaps });
		mail.start();
		// The default context is replaced only after GreenMail has started, and it is put back in
		// finally.
		SSLContext.setDefault(trustAll);
		try {
			mail.setUser("phone@localhost", "phone@localhost", "secret");
			// a command mail without a sender: the poll that reaches it fails
			MimeMessage noSender = new MimeMessage(Session.getInstance(new Properties()));
			noSender.setSubject("@position refresh");
			noSender.setText("now");
			mail.getUserManager().getUser("phone@localhost").deliver(noSender);
			// Inbox order follows delivery: 0 has no sender, 1 is plain chat, 2 is the position
			// command and 3 has no subject. The assertions below address the messages by these
			// indexes.
			GreenMailUtil.sendTextEmail("phone@localhost", "carer@localhost", "hello", "just saying hi", mail.getSmtp().getServerSetup());
			GreenMailUtil.sendTextEmail("phone@localhost", "carer@localhost", "@position refresh", "now", mail.getSmtp().getServerSetup());
			GreenMailUtil.sendTextEmail("phone@localhost", "carer@localhost", null, "no subject", mail.getSmtp().getServerSetup());
			Recorder recorder = new Recorder();
			MessageAPI api = new MessageAPI(new MessageRunnable[] { recorder }, Screens.app(), new String[] { "position" }, null);
			new MailHandler(api, "localhost", String.valueOf(mail.getImaps().getPort()), "phone@localhost", "secret", 3000);
			List<StoredMessage> inbox = mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("phone@localhost")).getMessages();
			// Polls are awaited in real time, so the test sleeps as well as idling the looper.
			idle(5);
			// Waits up to 300 × 100 ms = 30 s for the command mail to be flagged deleted, the sign
			// that it has been handed on.
			for (int i = 0; i < 300 && !inbox.get(2).isSet(Flags.Flag.DELETED); i++) {
				Thread.sleep(100);
			}
			// Then lets at least one more 3 s round pass, so a second hand-on of the same mail
			// would appear as a second recorded line.
			idle(3);
			Thread.sleep(3000);
			// The subject and body are joined with a space into the message, and the sender is the
			// From address. The chat mail, the mail without a sender and the mail without a
			// subject produce nothing.
			assertEquals(Arrays.asList("position: refresh now|carer@localhost||-1|MAIL"), recorder.got);
			// The chat mail is left unread and kept, while the command mail is marked seen and
			// deleted.
			assertArrayEquals(new boolean[] { false, false, true, true }, new boolean[] { inbox.get(1).isSet(Flags.Flag.SEEN),
					inbox.get(1).isSet(Flags.Flag.DELETED), inbox.get(2).isSet(Flags.Flag.SEEN), inbox.get(2).isSet(Flags.Flag.DELETED) });
			// polls that succeed and polls that fail leave no connection open
			assertEquals(0, openConnectionsTo(mail.getImaps().getPort()));
			api.unregister();
		} finally {
			SSLContext.setDefault(before);
			mail.stop();
		}
	}

	@Test
	public void formPostsOverHttpsAndHttpHandBackTheAnswer() throws Exception {
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("username", "ana"), new BasicNameValuePair("password", "p&w"));
		SensorDataServer https = sensorDataServer();
		// Port 0 with no keystore gives a plain HTTP server on a free port, read back through
		// port().
		SensorDataServer http = new SensorDataServer(0, null, null);
		try {
			// execute().get() blocks until the background call returns, and the answer body is
			// handed back unchanged.
			assertEquals("success:1", new AsyncSslCall<String, Void>(LibConstants.SERVER_SSL_PASS, LibConstants.SERVER_SSL_CERT,
					LibConstants.SERVER_SSL_TRUSTSTORE, LibConstants.SERVER_DATA_URL + "android/register.php", form, Screens.app()).execute().get());
			// The & inside the password arrives form-encoded as %26.
			assertEquals(Arrays.asList("username=ana&password=p%26w"), https.forms);
			assertEquals("success:1", new AsyncHttpCall<String, Void>("http://localhost:" + http.port() + "/android/register.php", form,
					Screens.app()).execute().get());
		} finally {
			https.stop();
			http.stop();
		}
	}
}

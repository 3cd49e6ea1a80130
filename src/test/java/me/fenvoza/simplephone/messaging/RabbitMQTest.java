/*
 * Runs the app's RabbitMQ consumer and publisher against a live broker under Robolectric and
 * checks that published "@message" texts reach a MessageAPI, including after the connections are
 * closed or dropped by the broker. consumer() wires a ReceiverConnection to a RabbitMessageHandler
 * whose MessageAPI holds a recording MessageRunnable, connects it through
 * RabbitMQConsumerConnectionTask and idles the main looper. Each test then publishes through a
 * PublisherConnection and polls the shared got list with waitFor. Delivery happens on other
 * threads, so the recording list and the polling loops both allow for late arrival. Each test
 * closes both connections and unregisters api at its end.
 */
package me.fenvoza.simplephone.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.rabbitmq.client.GetResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageRunnable;
import me.fenvoza.library.communication.RabbitMQConsumerConnectionTask;
import me.fenvoza.library.communication.RabbitMessageHandler;
import me.fenvoza.simplephone.Screens;
import si.torvenia.phone.common.R;

/** Needs the RabbitMQ server on this machine (.ci/run starts it) with the user the code connects as. */
@RunWith(RobolectricTestRunner.class)
public class RabbitMQTest {

	/**
	 * Entries are recorded as message text, a bar, then sender. It is a copy-on-write list because
	 * the consumer's thread adds to it while the test thread reads it.
	 */
	private final List<String> got = new CopyOnWriteArrayList<String>();

	/**
	 * Polls up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so work
	 * handed to it can run. It returns quietly on timeout, so callers assert the result
	 * themselves.
	 */
	private void waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !got.contains(text); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private final String host = Screens.app().getString(R.string.rabbit_server_address);
	/**
	 * A per-run stamp put into routing keys and texts, so messages left on the broker by earlier
	 * runs cannot satisfy the checks.
	 */
	private final String run = Long.toString(System.nanoTime());
	/**
	 * Set by consumer(); each test unregisters it at its end.
	 */
	private MessageAPI api;

	/** The app's consumer, connected, handing what it consumes to a MessageAPI that records it. */
	private ReceiverConnection consumer() throws Exception {
		// The recorder is built with null arguments; run() reads the message and sender that the
		// API sets on it before running it.
		MessageRunnable recorder = new MessageRunnable(null, null) {
			public void run() {
				got.add(getMessage() + "|" + getSender());
			}
		};
		// Registers the recorder under "message", the word after "@" in every text the tests
		// publish.
		api = new MessageAPI(new MessageRunnable[] { recorder }, Screens.app(), new String[] { "message" }, host);
		ReceiverConnection consumer = new ReceiverConnection(host, "test-10", "direct", "simplephone-tests");
		consumer.setListener(new RabbitMessageHandler(Screens.app(), api, "phone"));
		// get() blocks until the connection task has finished, so the connection attempt is over
		// before anything is published.
		new RabbitMQConsumerConnectionTask(Screens.app(), consumer, host, "phone").execute("phone").get();
		// the consumer thread starts from the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return consumer;
	}

	@Test
	public void publishedTextsReachMessageApiAlsoAfterAShutdown() throws Exception {
		ReceiverConnection consumer = consumer();
		PublisherConnection publisher = new PublisherConnection(host, "test-10", "direct");
		assertTrue(publisher.connect(true));

		// The no-argument queueDeclare gives a server-named exclusive, auto-delete queue. Binding
		// it to a key only this run uses means it receives just the audit publish.
		String audit = publisher.channel.queueDeclare().getQueue();
		publisher.channel.queueBind(audit, "test-10", "audit-" + run);
		publisher.publish("@message audit", "audit-" + run);
		GetResponse stored = null;
		// Polls up to 100 times at 20 ms intervals for the audit message, acking on get. If none
		// comes, stored stays null and the next check fails the test.
		for (int i = 0; i < 100 && stored == null; i++, Thread.sleep(20)) {
			stored = publisher.channel.basicGet(audit, true);
		}
		// Delivery mode 2 is AMQP's persistent mode: the publisher sends its texts persistent and
		// as plain text.
		assertEquals(Integer.valueOf(2), stored.getProps().getDeliveryMode());
		assertEquals("text/plain", stored.getProps().getContentType());

		// The recorder gets the text after "@message" with its leading space kept, plus the first
		// field after the bar as sender, so the entry is " hello <run>|" followed by that field.
		publisher.publish("@message hello " + run + "|ana|me|0", "phone");
		waitFor(" hello " + run + "|ana");
		// Exactly one copy is expected: the message must not be delivered twice.
		assertEquals(1, java.util.Collections.frequency(got, " hello " + run + "|ana"));

		// Both ends are closed by hand; the same ReceiverConnection is then reconnected through a
		// fresh connection task.
		publisher.connection.close();
		consumer.connection.close();
		// isConnected() is false once the connection is closed, and connect(true) can open a new
		// one on the same publisher object.
		assertFalse(publisher.isConnected());
		assertTrue(publisher.connect(true));
		new RabbitMQConsumerConnectionTask(Screens.app(), consumer, host, "phone").execute("phone").get();
		publisher.publish("@message again " + run + "|ana|me|0", "phone");
		waitFor(" again " + run + "|ana");
		assertTrue(got.contains(" again " + run + "|ana"));
		publisher.connection.close();
		consumer.connection.close();
		api.unregister();
	}

	@Test
	public void consumerReconnectsAfterTheBrokerDropsTheConnection() throws Exception {
		// Collects the "message" extra of every broadcast with action "MQTTReceiver", which is
		// where the handler's replies to published texts show up.
		final List<String> answers = new CopyOnWriteArrayList<String>();
		Screens.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter("MQTTReceiver"));
		ReceiverConnection consumer = consumer();

		// Runs rabbitmqctl on this machine to close every client connection on the broker; the
		// last argument is the explanation it logs, and exit code 0 means the command ran.
		assertEquals(0, new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").inheritIO().start().waitFor());
		// Waits up to 100 times 50 ms for the consumer to notice that its connection was dropped.
		for (int i = 0; i < 100 && consumer.isConnected(); i++) {
			Thread.sleep(50);
		}
		assertFalse(consumer.isConnected());
		// the next connection task comes later than the client's 5 s recovery interval
		Thread.sleep(6000);
		new RabbitMQConsumerConnectionTask(Screens.app(), consumer, host, "phone").execute("phone").get();
		PublisherConnection publisher = new PublisherConnection(host, "test-10", "direct");
		assertTrue(publisher.connect(true));
		// Two texts in a row check that the reconnected consumer keeps receiving after the first
		// one.
		publisher.publish("@message one " + run + "|ana|me|0", "phone");
		publisher.publish("@message two " + run + "|ana|me|0", "phone");
		waitFor(" one " + run + "|ana");
		waitFor(" two " + run + "|ana");
		assertTrue(got.contains(" one " + run + "|ana"));
		assertTrue(got.contains(" two " + run + "|ana"));
		// Each reply is "@received", then the text between spaces, then the two middle fields
		// swapped and the last one kept: "one <run>|ana|me|0" gives "@received  one <run>
		// |me|ana|0".
		assertTrue(answers.contains("@received  one " + run + " |me|ana|0"));
		assertTrue(answers.contains("@received  two " + run + " |me|ana|0"));
		publisher.connection.close();
		consumer.connection.close();
		api.unregister();
	}
}

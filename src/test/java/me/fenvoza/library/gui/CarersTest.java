/*
 * Exercises the whitelist of carers who may query the phone by SMS: the screens that add, pick,
 * edit and delete entries, and the auto-reply service that answers their keyword messages. Entries
 * live in a shared preference file as NAME::number::queries under keys numbered from 0, and the
 * tests read them back through stored. Input screens are driven by clicking a field, opening the
 * activity it started for a result and feeding that result back with receiveResult. Incoming SMS
 * are built as raw PDUs and broadcast as SMS_RECEIVED.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import me.fenvoza.library.core.AutoSMSReplyService;
import me.fenvoza.simplephone.PhoneBook;
import me.fenvoza.simplephone.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import si.torvenia.app.res.R;

@RunWith(RobolectricTestRunner.class)
public class CarersTest {

	private static final String ANNA = "+38640111222";
	private final Application app = Screens.app();
	/**
	 * The file name and every key carry the package name as prefix, so stored(k) reads
	 * <package>whitelistContact_k and gives null for an unused slot.
	 */
	private final SharedPreferences whitelist = app.getSharedPreferences(app.getPackageName() + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String stored(int k) {
		return whitelist.getString(app.getPackageName() + "whitelistContact_" + k, null);
	}

	/** Types text into the input screen a field of the contact opens and hands its result back. */
	private void enter(Activity contact, int field, String text) {
		// The click must start an activity for a result. footer_btn_2 confirms the input screen,
		// whose result code and intent are then handed to the contact screen as the system would
		// deliver them.
		contact.findViewById(field).performClick();
		Intent request = shadowOf(contact).getNextStartedActivityForResult().intent;
		Activity input = Screens.open(request);
		((EditText) input.findViewById(R.id.single_line_text_area)).setText(text);
		input.findViewById(R.id.footer_btn_2).performClick();
		shadowOf(contact).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	private ActivityController<ManageCarersScreen> carers() {
		return Robolectric.buildActivity(ManageCarersScreen.class).setup();
	}

	@Test
	public void carerAddedThroughTheContactScreenIsListed() {
		ActivityController<ManageCarersScreen> screen = carers();
		Button add = (Button) screen.get().findViewById(R.id.layout_four_button_0);
		// With no carers saved, the first button is the add button, labelled in upper case.
		assertEquals(app.getString(R.string.add_new_contact_plus).toUpperCase(), add.getText().toString());
		add.performClick();
		Activity contact = Screens.open(shadowOf(screen.get()).getNextStartedActivity());
		enter(contact, R.id.wc_et_name, "Anna");
		enter(contact, R.id.wc_et_number, ANNA);
		enter(contact, R.id.wc_et_queries, "3");
		contact.findViewById(R.id.footer_btn_0).performClick();
		assertTrue(contact.isFinishing());
		// The typed name is stored upper-cased, with the number as typed and the query count 3 as
		// the third field.
		assertEquals("ANNA::" + ANNA + "::3", stored(0));

		// Pausing and resuming reloads the list: ANNA takes button 0 and the add button moves to
		// button 1.
		screen.pause().resume();
		assertEquals("ANNA", ((Button) screen.get().findViewById(R.id.layout_four_button_0)).getText().toString());
		assertEquals(app.getString(R.string.add_new_contact_plus).toUpperCase(),
				((Button) screen.get().findViewById(R.id.layout_four_button_1)).getText().toString());
	}

	@Test
	public void phoneBookPickEditAndDelete() {
		PhoneBook.install("Bob Stone", "+38641999888");
		whitelist.edit().putString(app.getPackageName() + "whitelistContact_0", "Anna::" + ANNA + "::3").commit();
		// titleIndex 3 opens an empty contact screen, where footer_btn_2 starts a phone-book pick
		// instead of confirming.
		Activity contact = Screens.open(new Intent(app, DefineContactActivity.class).putExtra("titleIndex", 3));
		contact.findViewById(R.id.footer_btn_2).performClick();
		Intent pick = shadowOf(contact).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick answers with the first contact's URI, which the installed phone book resolves
		// to Bob Stone.
		shadowOf(contact).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("BOB STONE", ((TextView) contact.findViewById(R.id.wc_et_name)).getText().toString());
		contact.findViewById(R.id.footer_btn_0).performClick();
		// Saving appends at the first free slot, 1, since Anna holds 0. A picked contact gets 5
		// queries because no count was typed.
		assertEquals("BOB STONE::+38641999888::5", stored(1));

		// titleIndex 2 with contactIndex 0 opens Anna's entry for editing. footer_btn_1 deletes
		// it, and the later entry shifts down to slot 0, leaving slot 1 empty.
		Activity anna = Screens.open(new Intent(app, DefineContactActivity.class).putExtra("titleIndex", 2).putExtra("contactIndex", 0));
		assertEquals(ANNA, ((TextView) anna.findViewById(R.id.wc_et_number)).getText().toString());
		anna.findViewById(R.id.footer_btn_1).performClick();
		assertEquals("BOB STONE::+38641999888::5", stored(0));
		assertEquals(null, stored(1));
	}

	@Test
	public void phoneBookPickWithNoAnswerKeepsTheScreen() {
		Activity contact = Screens.open(new Intent(app, DefineContactActivity.class).putExtra("titleIndex", 3));
		contact.findViewById(R.id.footer_btn_2).performClick();
		Intent pick = shadowOf(contact).getNextStartedActivityForResult().intent;
		// no contacts provider here: the query answers null
		shadowOf(contact).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		// The name field stays empty and the screen keeps running.
		assertEquals("", ((TextView) contact.findViewById(R.id.wc_et_name)).getText().toString());
	}

	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sender loses its leading + and its digits are written two per byte with each pair
		// swapped, an odd count padded with F. For example "+386" becomes 386F and then bytes 0x83
		// and 0xF6, while the digit count written stays 3.
		String digits = from.substring(1);
		out.write(0);
		out.write(0x04);
		out.write(digits.length());
		out.write(0x91);
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		out.write(0);
		out.write(0x08);
		for (int i = 0; i < 7; i++) {
			out.write(i < 6 ? 0x11 : 0);
		}
		// The text is UTF-16BE with its byte length in front, so "hi" is preceded by 4.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private void sms(String from, String text) {
		// The pdus array and the format extra are what the SMS broadcast carries; idling then runs
		// the receivers.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp"));
		idle();
	}

	@Test
	public void replyServiceAnswersWhitelistedKeywordQueriesWhileTheyLast() throws Exception {
		whitelist.edit().putString(app.getPackageName() + "whitelistContact_0", "Anna::" + ANNA + "::2").commit();
		app.getSharedPreferences(app.getPackageName() + ".Prefs.Keywords", Context.MODE_PRIVATE).edit()
				.putString(app.getPackageName() + "keywordEntry_0", "status::All is well").commit();
		ActivityController<ManageCarersScreen> screen = carers();
		// The service is started through its action, which the app resolves to
		// AutoSMSReplyService.
		Robolectric.buildService(AutoSMSReplyService.class, new Intent(app.getPackageName() + ".ReplyService")).create().startCommand(0, 1);
		ShadowSmsManager sent = shadowOf(SmsManager.getDefault());

		// An unlisted number sending the keyword and a listed number sending other text both get
		// no reply.
		sms("+38641000000", "status");
		sms(ANNA, "hello");
		assertEquals(null, sent.getLastSentTextMessageParams());

		// Matching ignores case: Status is answered with the stored reply text and spends one
		// query, taking the count from 2 to 1.
		sms(ANNA, "Status");
		ShadowSmsManager.TextSmsParams reply = sent.getLastSentTextMessageParams();
		assertEquals(ANNA, reply.getDestinationAddress());
		assertEquals("All is well", reply.getText());
		assertEquals("Anna::" + ANNA + "::1", stored(0));

		// a reply that fails goes again, up to the attempt limit
		int attempts = 1;
		// Each failure report brings a resend with a new PendingIntent. When the last sent message
		// still carries the same PendingIntent, no resend happened and the loop ends. Counting the
		// first send, 10 attempts are made.
		PendingIntent status = reply.getSentIntent();
		while (status != null) {
			status.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
			idle();
			PendingIntent next = sent.getLastSentTextMessageParams().getSentIntent();
			status = next == status ? null : next;
			attempts += status == null ? 0 : 1;
		}
		assertEquals(10, attempts);

		// The resends spent no queries, so this request takes the count from 1 to 0.
		sms(ANNA, "status");
		assertEquals("Anna::" + ANNA + "::0", stored(0));
		sent.clearLastSentTextMessageParams();
		// With 0 left the request is ignored, the count doesn't go below 0, and the carer is still
		// listed.
		sms(ANNA, "status");
		assertEquals(null, sent.getLastSentTextMessageParams());
		assertEquals("Anna::" + ANNA + "::0", stored(0));
		assertEquals("ANNA", ((Button) screen.get().findViewById(R.id.layout_four_button_0)).getText().toString());
	}
}

/*
 * Builds one 3GPP SMS-DELIVER PDU per text part and sends all of them in a single SMS_RECEIVED
 * broadcast, so the parts arrive as one delivery. The main looper is then run, so receivers have
 * handled the text when deliver returns.
 */
package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The radio's part in the tests: delivers a text to the phone as the SMS_RECEIVED broadcast with a 3GPP PDU. */
public final class IncomingSms {

	private IncomingSms() {
	}

	/** Sends SMS_RECEIVED with one SMS-DELIVER PDU (UCS-2 text) per part from the given number, then runs the main looper. */
	public static void deliver(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int p = 0; p < parts.length; p++) {
			pdus[p] = pdu(from, parts[p]);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp");
		Screens.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: for 5551234 it is 7, the digits are padded
		// with F to 5551234F, and each pair is written low digit first, giving 55 15 32 F4.
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x51, 0x22, 0x00, 0x00, 0x00 }); // time stamp
		// The length byte counts UCS-2 bytes, two per character, so the text Hi gives 4.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		return pdu.toByteArray();
	}
}

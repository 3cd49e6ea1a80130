/*
 * Resolves a phone number to a display name and tells whether a number belongs to a carer.
 * checkNum rebuilds the shared static contacts list from numbered carer and contact preference
 * entries and returns the name of the first entry whose number matches. Only when none matches
 * does it fall back to checkContactList, which asks the system contacts provider. isCarer scans
 * the carer entries directly and never fills the list.
 */
package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckNumber {

	/**
	 * Shared by all calls; checkNum replaces it with a new list each time, and isCarer resets it
	 * to empty.
	 */
	static List<Contact> contacts;

	public static String checkNum(SharedPreferences carerSettings, SharedPreferences contactSettings, String num, Context context) {
		contacts = new ArrayList<Contact>();

		int k = 0;
		// Entries are read by index from 0 upward until the first missing key, whose default
		// "null" ends the loop, so a gap in the indexes stops the scan.
		while (!carerSettings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + k, "null").equals("null")) {
			String readLine = carerSettings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + k, "null");
			String[] tokens = readLine.split("::");
			// A carer entry must split into exactly three "::" tokens, e.g. "A::0664123::x" gives
			// Contact("A", "0664123"); a literal "null" name or number is skipped.
			if (tokens.length == 3) {
				if (!tokens[0].equals("null") && !tokens[1].equals("null")) {
					contacts.add(new Contact(tokens[0], tokens[1]));
				}
			}
			k++;

		}

		k = 0;

		while (!contactSettings.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + k, "null").equals("null")) {
			String readLine = contactSettings.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + k, "null");
			String[] tokens = readLine.split("::");

			// A contact entry needs at least two tokens and only the first two are used; an empty
			// name or number is skipped.
			if (tokens.length >= 2) {
				if (!tokens[0].equals("") && !tokens[1].equals("")) {
					contacts.add(new Contact(tokens[0], tokens[1]));
				}
			}
			k++;

		}
		boolean isNum = false;
		String newNum = "null";
		// Carers are added before contacts, so for a number stored in both lists the carer name
		// wins; PhoneNumberUtils.compare matches loosely, not by exact text.
		for (int i = 0; i < contacts.size(); i++) {
			if (PhoneNumberUtils.compare(contacts.get(i).getNumber(), num)) {
				isNum = true;
			} else {
				isNum = false;
			}
			if (isNum) {
				newNum = contacts.get(i).getName();
				break;
			}
		}

		if (isNum == false) {
			newNum = checkContactList(context, num);
		}

		return newNum;
	}


	public static boolean isCarer(SharedPreferences settings, String num) {
		contacts = new ArrayList<Contact>();
		boolean presult = false;

		int k = 0;
		while (!settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + k, "null").equals("null")) {
			String readLine = settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + k, "null");
			String[] tokens = readLine.split("::");
			if (tokens.length == 3) {
				if (!tokens[0].equals("null") && !tokens[1].equals("null")) {
					if (PhoneNumberUtils.compare(tokens[1], num)) {
						presult = true;
						break;
					}
				}
			}
			k++;
		}

		return presult;
	}

	static String stringBack(String str) {
		String s = "";
		for (int z = str.length() - 1; z >= 0; z--) {
			char c = str.charAt(z);
			s += c;
		}
		return s;
	}

	public static String checkContactList(Context context, String number) {
		String contactName = "";
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

		try {
			// Column 2 is DISPLAY_NAME because of its place in the projection; the name is
			// upper-cased in the default locale, and with no matching row the number itself is
			// returned, so callers always get text to show.
			if (cur.moveToFirst()) {
				contactName = cur.getString(2);
				contactName = contactName.toUpperCase(Locale.getDefault());
			} else {
				contactName = number;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return contactName;
	}
}

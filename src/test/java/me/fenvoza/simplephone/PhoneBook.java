/*
 * Answers contacts queries with the single person set by install. A phone lookup returns that
 * person's row only when the looked-up number matches, a data query always returns the number, and
 * any other path returns the name. Inserts, updates and deletes change nothing.
 */
package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/** The phone book's provider as the tests' host, holding one person with one number. */
public class PhoneBook extends ContentProvider {

	/**
	 * These are static because Robolectric creates the provider object when it is registered;
	 * install sets them first, and they keep their values until the next install.
	 */
	private static String name;
	private static String number;

	public static void install(String personName, String personNumber) {
		name = personName;
		number = personNumber;
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String kind = uri.getPathSegments().get(0);
		MatrixCursor cursor;
		if (kind.equals("phone_lookup")) {
			cursor = new MatrixCursor(new String[] { "_id", "number", "display_name" });
			// The last path segment is matched against the stored number with the platform's
			// number comparison rather than string equality; no match gives an empty cursor with
			// the same columns.
			if (PhoneNumberUtils.compare(uri.getLastPathSegment(), number)) {
				cursor.addRow(new Object[] { 1, number, name });
			}
		} else if (kind.equals("data")) {
			cursor = new MatrixCursor(new String[] { "data1" });
			cursor.addRow(new Object[] { number });
		} else {
			cursor = new MatrixCursor(new String[] { "display_name" });
			cursor.addRow(new Object[] { name });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

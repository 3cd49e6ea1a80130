/*
 * Serves the SMS, call-log and media URIs from an in-memory SQLite database that each provider
 * object creates in onCreate, with all four tables. Each call picks its table from the URI and
 * builds its WHERE clause from the caller's selection plus conditions taken from the path. A media
 * insert without a file path gets a placeholder path built from the new row id.
 */
package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own SMS, call-log and media providers, as the tests' host: one SQLite table per authority. A path
 * segment inbox or sent stands for the SMS type 1 or 2, as on the phone.
 */
public class PhoneProviders extends ContentProvider {

	private SQLiteDatabase db;

	/**
	 * The application that the SMS and call-log providers were last registered for; a different
	 * application object means a new test, so they are registered again.
	 */
	private static Object installedFor;

	/** Registers the media store (images and audio); a row inserted without a file gets one under DCIM/Camera. */
	public static void installMedia() {
		Robolectric.setupContentProvider(PhoneProviders.class, "media");
	}

	/** Registers the SMS and call-log providers once per test (a test may fill them before the screens open). */
	public static void install() {
		if (installedFor == RuntimeEnvironment.getApplication()) {
			return;
		}
		installedFor = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneProviders.class, "sms");
		Robolectric.setupContentProvider(PhoneProviders.class, "call_log");
	}

	@Override
	public boolean onCreate() {
		// create(null) gives a database that exists only in memory, so its rows go when the
		// provider object goes.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER, type INTEGER, body TEXT)");
		db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
				+ " type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, name TEXT)");
		for (String table : new String[] { "images", "audio" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
					+ " date_added INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT)");
		}
		return true;
	}

	private static String table(Uri uri) {
		// For sms and call_log the authority is the table name; under media, an audio segment in
		// the path picks the audio table and any other path picks images.
		return !uri.getAuthority().equals("media") ? uri.getAuthority() : uri.getPathSegments().contains("audio") ? "audio" : "images";
	}

	private static String where(Uri uri, String selection) {
		String type = uri.getPathSegments().contains("inbox") ? "type=1" : uri.getPathSegments().contains("sent") ? "type=2" : null;
		String id = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") ? "_id=" + uri.getLastPathSegment() : null;
		String result = selection;
		for (String part : new String[] { type, id }) {
			if (part != null) {
				result = result == null || result.isEmpty() ? part : "(" + result + ") AND " + part;
			}
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows inserted through the inbox get type 1 unless the caller set a type.
		if (uri.getPathSegments().contains("inbox") && !values.containsKey("type")) {
			values.put("type", 1);
		}
		long id = db.insert(table(uri), null, values);
		// The path is filled in after the insert because it is built from the new row id, such as
		// DCIM/Camera/7.jpg for id 7; audio rows get the same jpg path.
		if (uri.getAuthority().equals("media") && !values.containsKey("_data")) {
			ContentValues data = new ContentValues();
			data.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + id + ".jpg").getPath());
			db.update(table(uri), data, "_id=" + id, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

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

/**
 * The phone's media store, as the tests' host: one SQLite table for images and one for audio (path segment
 * images or audio). A row inserted without a file gets one under DCIM/Camera, as on the phone.
 */
public class MediaProviders extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the media store; call once per test before the screens query it. */
	public static void install() {
		Robolectric.setupContentProvider(MediaProviders.class, "media");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "audio" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
					+ " date_added INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT)");
		}
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().contains("audio") ? "audio" : "images";
	}

	private static String where(Uri uri, String selection) {
		String id = uri.getLastPathSegment().matches("\\d+") ? "_id=" + uri.getLastPathSegment() : null;
		return id == null ? selection : selection == null || selection.isEmpty() ? id : "(" + selection + ") AND " + id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		if (!values.containsKey("_data")) {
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

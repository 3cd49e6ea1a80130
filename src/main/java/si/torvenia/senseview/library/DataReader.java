/*
 * Opens one sensor's SQLite file read-only and walks its rows through a single cursor. The
 * constructor opens the file, query builds the selection and replaces the cursor, moveToFirst and
 * moveToNext step through it, and getTimestamp and getValue read the current row. close releases
 * both the cursor and the database. query must run before any cursor method, and nothing may be
 * called after close.
 */
package si.torvenia.senseview.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import si.torvenia.senseview.library.exceptions.SeriesException;

/**
 * Reads the samples a sensor stored in <dataDir>/<sensorId>.sqlite (table "data", columns "time"
 * and "val"), oldest first.
 */
public class DataReader {

	// Long windows read one averaged row per minute
	private static final String LONG_WINDOW_BUCKET = "60000";

	private SQLiteDatabase db;
	private Cursor cursor;

	public DataReader(String sensorId, File dataDir) throws SeriesException {
		try {
			db = SQLiteDatabase.openDatabase(new File(dataDir, sensorId + ".sqlite").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			throw new SeriesException("Cannot open data of " + sensorId, e);
		}
	}

	public void query(String where, String extra, boolean longWindow) {
		// Only one cursor is live at a time, so a new query ends any iteration still in progress.
		if (cursor != null) {
			cursor.close();
		}
		String selection = where;
		// extra must not be null. When it is non-empty, both parts are wrapped in parentheses so
		// an OR inside either cannot escape the AND: "a OR b" with "c" gives "(a OR b) AND (c)".
		if (extra.length() > 0) {
			selection = "(" + where + ") AND (" + extra + ")";
		}
		if (longWindow) {
			// Time divided by the bucket length and cast to an integer gives a bucket index, for
			// example 125000 -> 2. Each bucket yields its earliest time and its average value, in
			// the same column order as the plain query.
			cursor = db.rawQuery("SELECT MIN(time), AVG(val) FROM data WHERE " + selection
					+ " GROUP BY CAST(time / ? AS INTEGER) ORDER BY MIN(time)", new String[] { LONG_WINDOW_BUCKET });
		} else {
			cursor = db.query("data", new String[] { "time", "val" }, selection, null, null, null, "time");
		}
	}

	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public double getValue() {
		// In both query forms, column 0 is the time and column 1 is the value.
		return cursor.getDouble(1);
	}

	public long getTimestamp() {
		return cursor.getLong(0);
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
		}
		db.close();
	}

}

/*
 * Reads the newest value from SQLite files kept under SeniorsPhone on external storage, each with
 * a data table of val and time columns. Both methods open the file read-only, sort by time
 * descending and take the first row's val. They return 0 when the file is missing or unreadable or
 * the table is empty.
 */
package me.fenvoza.simplephone.sense;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

public class SenseDbReader {
    public static int getLastHeartRate() {
        SQLiteDatabase mydb = null;
        Cursor cursor = null;
        try {

            // open the database read-only
            mydb = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString() + "/SeniorsPhone/LEHHRMHR.sqlite", null, SQLiteDatabase.OPEN_READONLY);

            // time DESC puts the most recent reading in the first row.
            cursor = mydb.query("data", new String[]{"val"}, null, null, null, null, "time DESC");

            // On a fresh cursor isAfterLast is true only when the result has no rows, so an empty
            // table skips to the 0 result.
            if (cursor != null && !cursor.isAfterLast()) {
                cursor.moveToFirst();
                double res = cursor.getDouble(0);
                Log.w("SeniorsPhone-SenseViewDBFun", "Last HR:" + res);
                cursor.close();
                cursor.close();
                mydb.close();
                // The cast truncates, so a stored 72.9 returns 72.
                return (int) res;
            }

            cursor.close();
            mydb.close();
            Log.w("SeniorsPhone-SenseViewDBFun", "No steps today - cursor after last or null");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cursor.close();
            } catch (Exception e1) {
            }
            try {
                mydb.close();
            } catch (Exception e1) {
            }
            // A failure returns 0, the same value as an empty table.
            return 0;
        }
    }

    public static double getLatestValue(String service) {
        SQLiteDatabase mydb = null;
        Cursor cursor = null;

        try {
            // open the database read-only
            mydb = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString() + "/SeniorsPhone/" + service + ".sqlite", null, SQLiteDatabase.OPEN_READONLY);

            cursor = mydb.query("data", new String[]{"val"}, null, null, null, null, "time DESC");

            if (cursor != null && !cursor.isAfterLast()) {
                cursor.moveToFirst();
                double res = cursor.getDouble(0);
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return; exceptions from closing, including
            // on a null cursor or database, are ignored.
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                mydb.close();
            } catch (Exception e) {
            }
        }
        return 0;
    }


}

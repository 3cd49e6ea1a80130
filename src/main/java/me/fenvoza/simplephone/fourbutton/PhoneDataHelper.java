package me.fenvoza.simplephone.fourbutton;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.common.R;

/**
 * The class has no fields; all shared state lives in SharedPreferences files and in
 * Contacts.sqlite. Each database method opens and closes its own connection, so calls do not
 * depend on one another, but each one pays the cost of opening the file.
 */
@TargetApi(11)
public class PhoneDataHelper {

    //
    // UI HELPERS
    //
    public static int getButtonColorId(int index, Context context) {

        // Indices 0 to 3 pick the green, yellow, blue and red button attributes in that order. Any
        // other index, negatives included, falls through to the placeholder attribute.
        // SetTheme.getAttributeID resolves the attribute against the context's current theme, so
        // the same index can give a different id under a different theme.
        if (index == 0) {
            return SetTheme.getAttributeID(context.getTheme(), R.attr.btngreen);
        } else if (index == 1) {
            return SetTheme.getAttributeID(context.getTheme(), R.attr.btnyellow);
        } else if (index == 2) {
            return SetTheme.getAttributeID(context.getTheme(), R.attr.btnblue);
        } else if (index == 3) {
            return SetTheme.getAttributeID(context.getTheme(), R.attr.btnred);
        } else
            return SetTheme.getAttributeID(context.getTheme(), R.attr.btnplaceholder);
    }


    //
    // CHECK FUNCTIONS
    //


    public static boolean isServiceRunning(Context context, String serviceName) {
        // Scans every running service the ActivityManager reports; Integer.MAX_VALUE lifts the
        // count limit. It matches on the fully qualified class name, so serviceName must be the
        // full class name, not the simple one.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(final Context context, final String pkgName) {
        if (pkgName != null) {
            final PackageManager pm = context.getPackageManager();
            try {
                // The returned PackageInfo is not used: reaching the return below means the lookup
                // did not throw NameNotFoundException, so the package exists.
                pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            } catch (final PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        } else {
            // a missing package name counts as installed
            return true;
        }
    }


    /**
     * Builds the catalogue of launchable apps from the applications XML resource. Every <app>
     * start tag becomes one LauncherAppData, in document order, with an empty title string.
     */
    public static ArrayList<LauncherAppData> parseLauncherAppsXml(Context context) {
        ArrayList<LauncherAppData> result = new ArrayList<LauncherAppData>();
        XmlResourceParser xmlResourceParser;

        xmlResourceParser = context.getResources().getXml(R.xml.applications);
        try {
            // The first next() moves past the start of the document. The loop then walks events
            // until END_DOCUMENT, advancing at the bottom so that each event is looked at exactly
            // once.
            xmlResourceParser.next();
            int eventType = xmlResourceParser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    String name = xmlResourceParser.getName();
                    if (name.equalsIgnoreCase("app")) {
                        // access attribute name
                        String titleStr = xmlResourceParser.getAttributeValue(null, "title");
                        // The title, launcher_image and help attributes hold resource names, not
                        // ids. getIdentifier turns each name into an id in this package's string
                        // or drawable space and gives 0 when nothing matches, so an unknown name
                        // yields a 0 id rather than an error.
                        int title = context.getResources().getIdentifier(titleStr, "string", context.getPackageName());

                        String drawableResStr = xmlResourceParser.getAttributeValue(null, "launcher_image");
                        int drawableRes = context.getResources().getIdentifier(drawableResStr, "drawable", context.getPackageName());

                        String helpStr = xmlResourceParser.getAttributeValue(null, "help");
                        int help = context.getResources().getIdentifier(helpStr, "string", context.getPackageName());

                        String intentAction = xmlResourceParser.getAttributeValue(null, "intent_action");
                        // intent_action and package are kept as raw strings; an attribute missing
                        // from the tag gives null here.
                        String packageName = xmlResourceParser.getAttributeValue(null, "package");

                        LauncherAppData launcherAppData = new LauncherAppData(title, "", drawableRes, help, intentAction, packageName);
                        result.add(launcherAppData);
                    }
                }
                eventType = xmlResourceParser.next();
            }
        } catch (Exception e) {
            // Any parse or lookup failure ends the walk, but the entries parsed before it are
            // still returned, so a bad tag midway shortens the list instead of emptying it.
            Log.e("SimplePhone", "getApps() failed! " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the button list as parallel indexed keys (BtnTitle_i, BtnTitleStr_i,
     * DrawableResStr_i, IntentAction_i, PackageName_i, BtnHelp_i) and returns whether the commit
     * succeeded.
     */
    public static boolean saveLauncherApps(Context context, ArrayList<LauncherAppData> launchApps) {
        SharedPreferences prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
        // The putDefaults flag lives in this same preferences file, so it is read before clear()
        // wipes the file and written back afterwards. Without that, the next
        // setDefaultLauncherApps call would replace the saved buttons with the defaults.
        final boolean putDefaults = prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);
        SharedPreferences.Editor editor = prefs.edit();

        // Clearing first removes slots left over from a longer earlier list; otherwise
        // loadSavedLauncherApps would go on reading stale entries past the new end.
        editor.clear();

        // i counts only the entries actually saved, so the indices stay contiguous even when
        // entries are skipped, and the loader stops at the first missing index. Example: [call,
        // sms, add_app, maps] is stored as slot 0 = sms and slot 1 = maps.
        int i = 0;

        for (LauncherAppData launchApp : launchApps) {
            // Entries with the Launcher2.call or Launcher2.add_app action are never stored. An
            // entry whose intentAction is null throws NullPointerException here.
            if (!(launchApp.intentAction.equals("Launcher2.call") || launchApp.intentAction.equals("Launcher2.add_app") ) ) {
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + i, launchApp.btnTitle);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + i, launchApp.titleString);

                if (launchApp.drawableResId != 0) {
                    // The drawable is stored by its full resource name rather than its numeric id,
                    // and getIdentifier in loadSavedLauncherApps maps the name back to an id. A 0
                    // id is stored as the string "0".
                    String drawableString = context.getResources().getResourceName(launchApp.drawableResId);
                    editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, drawableString);
                } else
                    editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, "0");

                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, launchApp.intentAction);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + i, launchApp.packageName);
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + i, launchApp.btnHelp);

                Log.e("SimplePhone", "SAVING title: " + launchApp.btnTitle + " titleStr: " + launchApp.titleString + ", action: " + launchApp.intentAction + ", resId: " + launchApp.drawableResId);

                i++;
            }
        }

        editor.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", putDefaults);


        // commit() writes synchronously and reports success, and that boolean is what the method
        // returns.
        return editor.commit();
    }

    /**
     * Writes the three default buttons once: text, locate, and either sos or music in slot 2.
     * After the first run the putDefaults flag turns every later call into a no-op apart from
     * logging.
     */
    public static void setDefaultLauncherApps(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        final boolean putDefaults = prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);

        Log.e("SimplePhone", "putDefaults: " + putDefaults);

        if (!(putDefaults)) {
            // The clear is committed on its own before the defaults are added, so any earlier
            // slots are gone even if the later commit fails. The same editor is then reused for
            // the new values.
            editor.clear().commit();

            // The defaults store the short entry name from getResourceEntryName, while
            // saveLauncherApps stores the full name; getIdentifier in the loader accepts both
            // forms. No BtnTitleStr_ key is written, so loaded defaults get an empty title string.
            editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 0, R.string.text);
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 0,context.getResources().getResourceEntryName(R.drawable.sms_launcher));
            editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 0, R.string.btn_help_sms);
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 0, "Launcher2.text");
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 0, context.getPackageName());

            editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 1, R.string.locate);
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 1,context.getResources().getResourceEntryName(R.drawable.locate_launcher));
            editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 1, R.string.btn_help_locate);
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 1, "Launcher2.locate");
            editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 1, context.getPackageName());

            // Slot 2 depends on toggle_application_mode in the default preferences, and only the
            // value 1 selects music. A missing key reads as -1, so a fresh install gets the sos
            // button.
            boolean musicModeEnabled = PreferenceManager.getDefaultSharedPreferences(context).getInt("toggle_application_mode", -1) == 1;

            if (!musicModeEnabled) {
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.sos);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2,context.getResources().getResourceEntryName(R.drawable.sos_launcher));
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_sos);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.sos");
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, context.getPackageName());
            } else { // music mode set
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.music);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2,context.getResources().getResourceEntryName(R.drawable.play_launcher));
                editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_music);
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.music");
                editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, context.getPackageName());
            }


            // The flag goes into the same commit as the three slots, so either all of them are
            // stored or none are. If that commit fails, the next call tries again.
            editor.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", true);

            editor.commit();
        }

        Log.d("SimplePhone", "putDefaults: " + putDefaults);
    }


    /**
     * Reads slots from index 0 upward and stops at the first index with no IntentAction_ key,
     * returning the entries in slot order.
     */
    public static ArrayList<LauncherAppData> loadSavedLauncherApps(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);

        ArrayList<LauncherAppData> launchApps = new ArrayList<LauncherAppData>();

        int i = 0;

        while (true) {
            // This first read only decides whether slot i exists; the same key is read again below
            // for use.
            String action = prefs.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, null);
            if (action != null) {
                String save_str = context.getResources().getString(R.string.save);
                String intentAction = prefs.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, null);
                int title = prefs.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + i, 0);
                // For Launcher2.text the stored title id is ignored and R.string.text is used
                // instead.
                if (intentAction.equals("Launcher2.text")) title = R.string.text;
                String titleStr = prefs.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + i, "");

                String drawableResStr = prefs.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, null);
                // Turns the stored drawable name back into an id; a name that no longer matches
                // any drawable gives 0.
                int drawableRes = context.getResources().getIdentifier(drawableResStr, "drawable", context.getPackageName());

                int help = prefs.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + i, 0);
                String packageName = prefs.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + i, null);
                // A slot with no PackageName_ value is skipped, but i still advances, so the slots
                // after it are still read.
                if (!save_str.equals(null) && !intentAction.equals(null) && packageName != null) {
                    LauncherAppData launcherAppData = new LauncherAppData(title, titleStr, drawableRes, help, intentAction, packageName);
                    launchApps.add(launcherAppData);
                }
            } else break;

            i++;
        }

        for (LauncherAppData launchApp : launchApps) {
            Log.d("SimplePhone", "LOADING title: " + launchApp.btnTitle + " titleStr:" + launchApp.titleString + ", action: " + launchApp.intentAction + ", resId: " + launchApp.drawableResId);
        }
        return launchApps;
    }

    //
    // DATABASE
    //

    public static boolean isCharging(Context context) {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // broadcast without subscribing to later ones.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int usbCharge = BatteryManager.BATTERY_PLUGGED_USB;
        // True only when the battery is charging or full and the plug is USB; charging from an AC
        // adapter gives false. Example: status CHARGING with plugged AC gives false, while status
        // FULL with plugged USB gives true.
        return isCharging ? plugged == usbCharge : false;
    }

    /**
     * Probes external storage: creates the SimplePhone folder if needed, then creates, closes and
     * deletes a throwaway SQLite file. Any exception along the way shows a toast and returns
     * false.
     */
    public static boolean isStorageWritable(Context context) {

        try {
            File dbDir = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
            if (!dbDir.exists()) {
                // The result of mkdir is ignored; if the folder cannot be created, the database
                // open below throws and the catch handles it.
                dbDir.mkdir();
            }

            SQLiteDatabase mydatabase =
                    SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts_temp.sqlite", null);

            mydatabase.close();
            new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts_temp.sqlite").delete();

        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.db_error_file_system_locked), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public static boolean migrateContactsToDb(Context context) {
        // This is the same gate the other database methods use. The storage probe runs only while
        // isCharging reports USB charging, and a failed probe returns false; at any other time the
        // method goes straight on.
        if (isCharging(context) && !isStorageWritable(context)) return false;
        boolean migrated = true;

        File dbDir = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
        if (!dbDir.exists()) {
            dbDir.mkdir();
        }
        File dbFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite");

        // Whether the database file exists decides the path. If it is absent, this is the first
        // migration: the preference contacts are copied in and the method returns true. If it is
        // present, only the table is ensured and the method returns false, so contacts are copied
        // at most once per file.
        if (!dbFile.exists()) {

            Toast.makeText(context, "Updating contacts", Toast.LENGTH_LONG).show();

            SQLiteDatabase mydatabase =
                    SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);
            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");
        // Carers come first, then contacts, each in preference index order. AUTOINCREMENT assigns
        // the ids in that order, and rabbitID is left NULL.
        ArrayList<Contact> contacts = loadContactsFromPrefs(context, true, true);
        for (int i = 0; i < contacts.size(); i++) {
            mydatabase.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath) VALUES (?,?,?,?,?,?) ",
                    new Object[]{contacts.get(i).getContactID(), contacts.get(i).getName(), String.valueOf(contacts.get(i).getNumber()),
                            (contacts.get(i).isCarer() ? 1 : 0), (contacts.get(i).isActive() ? 1 : 0), contacts.get(i).getPicPath()}
            );
        }
        mydatabase.close();
        } else {
            SQLiteDatabase mydatabase =
                    SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);
            // CREATE TABLE IF NOT EXISTS leaves an existing table and its rows alone; it only has
            // an effect when the file exists without the table.
            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");
            mydatabase.close();
            migrated = false;
        }

        return migrated;
    }

    /**
     * Looks up one row by its primary key id. Returns null when no row matches or the storage gate
     * fails.
     */
    public static Contact getContactById(Context context, int id) {
        if (isCharging(context) && !isStorageWritable(context)) return null;
        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);
        Cursor c = mydatabase.rawQuery("SELECT * FROM contacts WHERE id=" + id, null);

        Contact contact = null;

        // moveToFirst is false for an empty result, which leaves contact null.
        if (c.moveToFirst()) {
            long contactID = c.getLong(c.getColumnIndex("contactID"));
            String name = c.getString(c.getColumnIndex("contactName"));
            String number = c.getString(c.getColumnIndex("contactNumber"));
            String picPath = c.getString(c.getColumnIndex("picPath"));
            String rabbitID = c.getString(c.getColumnIndex("rabbitID"));
            // isCarer and isActive are stored as 0 or 1, and any value other than 1 reads as
            // false.
            boolean isCarer = c.getShort(c.getColumnIndex("isCarer")) == 1 ? true : false;
            boolean isActive = c.getShort(c.getColumnIndex("isActive")) == 1 ? true : false;
            Log.d("Contact name", name + "  " + number);
            // The Contact gets the requested id, which equals the row's id because the id was the
            // match key.
            contact = new Contact(id, contactID, name, number, isCarer, isActive, picPath, rabbitID);
        }

        c.close();
        mydatabase.close();

        return contact;

    }

    /**
     * Needs an exact, case-sensitive match on both name and number, and only the first matching
     * row is used. String.valueOf turns a null argument into the text "null", which matches only a
     * row that stores that literal text.
     */
    public static Contact getContactByNumberAndName(Context context, String number, String name) {
        if (isCharging(context) && !isStorageWritable(context)) return null;
        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);
        Cursor c = mydatabase.rawQuery("SELECT * FROM contacts WHERE contactName=? AND contactNumber=?",
                new String[]{String.valueOf(name), String.valueOf(number)});

        Contact contact = null;

        if (c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex("id"));
            long contactID = c.getLong(c.getColumnIndex("contactID"));
            String picPath = c.getString(c.getColumnIndex("picPath"));
            String rabbitID = c.getString(c.getColumnIndex("rabbitID"));
            boolean isCarer = c.getShort(c.getColumnIndex("isCarer")) == 1 ? true : false;
            boolean isActive = c.getShort(c.getColumnIndex("isActive")) == 1 ? true : false;
            // The returned contact carries the caller's name and number, which equal the stored
            // values because the match was exact.
            contact = new Contact(id, contactID, name, number, isCarer, isActive, picPath, rabbitID);
        }

        c.close();
        mydatabase.close();

        return contact;

    }

    /**
     * Returns the first row whose rabbitID equals the argument, or null when none does or the
     * storage gate fails.
     */
    public static Contact getContactByRabbitId(Context context, String rabbitID) {
        if (isCharging(context) && !isStorageWritable(context)) return null;
        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);
        Cursor c = mydatabase.rawQuery("SELECT * FROM contacts WHERE rabbitID=?", new String[]{String.valueOf(rabbitID)});

        Contact contact = null;

        if (c.moveToFirst()) {
            String name = c.getString(c.getColumnIndex("contactName"));
            String number = c.getString(c.getColumnIndex("contactNumber"));

            int id = c.getInt(c.getColumnIndex("id"));
            long contactID = c.getLong(c.getColumnIndex("contactID"));
            String picPath = c.getString(c.getColumnIndex("picPath"));
            String rabbitID_ = c.getString(c.getColumnIndex("rabbitID"));
            boolean isCarer = c.getShort(c.getColumnIndex("isCarer")) == 1 ? true : false;
            boolean isActive = c.getShort(c.getColumnIndex("isActive")) == 1 ? true : false;
            contact = new Contact(id, contactID, name, number, isCarer, isActive, picPath, rabbitID_);
        }

        c.close();
        mydatabase.close();

        return contact;

    }

    /**
     * Counts carers, non-carers or both, depending on the two flags. Returns 0 when the storage
     * gate fails or the cursor has no row.
     */
    public static int countContacts(Context context, boolean carers, boolean contacts) {
        if (isCharging(context) && !isStorageWritable(context)) return 0;
        int count = 0;

        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        String query = "";

        if (carers && contacts)
            query = "SELECT COUNT(id) as num FROM contacts ORDER BY isCarer DESC, contactName ASC";
        else if (carers)
            query = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
        else if (contacts)
            query = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";

        Cursor c = mydatabase.rawQuery(query, null);


        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("num"));
        }

        c.close();
        mydatabase.close();

        return count;
    }

    public static ArrayList<Contact> getContacts(Context context, boolean carers, boolean contacts) {
        // Always applies the storage gate; calling queryContacts with checkWritable false is the
        // way to skip it.
        return queryContacts(context, carers, contacts, true);
    }

    /**
     * index refers to the combined ordering from getContacts: carers first, then non-carers, each
     * sorted by name. Example: with 2 carers and 3 contacts, index 2 is the alphabetically first
     * non-carer, and index 5 gives null.
     */
    public static Contact fetchContactByOrder(Context context, int index) {
        ArrayList<Contact> contacts = getContacts(context, true, true);
        if (index >= 0 && index < contacts.size())
            return contacts.get(index);
        return null;
    }

    public static ArrayList<Contact> queryContacts(Context context, boolean carers, boolean contacts, boolean checkWritable) {
        // With checkWritable false the gate is skipped entirely, so the database is opened even
        // during USB charging, without a probe.
        if (checkWritable && (isCharging(context) && !isStorageWritable(context))) return new ArrayList<Contact>();
        ArrayList<Contact> result = new ArrayList<Contact>();

        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        String query = "";

        // With both flags set, isCarer DESC puts carers (isCarer 1) before everyone else, with
        // names ascending within each group.
        if (carers && contacts)
            query = "SELECT * FROM contacts ORDER BY isCarer DESC, contactName ASC";
        else if (carers)
            query = "SELECT * FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
        else if (contacts)
            query = "SELECT * FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";

        Cursor c = mydatabase.rawQuery(query, null);


        // Walks every row and turns each into a Contact with all its columns, including the
        // database id that saveContact and deleteContact later key on.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex("id"));
                long contactID = c.getLong(c.getColumnIndex("contactID"));
                String name = c.getString(c.getColumnIndex("contactName"));
                String number = c.getString(c.getColumnIndex("contactNumber"));
                String picPath = c.getString(c.getColumnIndex("picPath"));
                String rabbitID = c.getString(c.getColumnIndex("rabbitID"));
                boolean isCarer = c.getShort(c.getColumnIndex("isCarer")) == 1 ? true : false;
                boolean isActive = c.getShort(c.getColumnIndex("isActive")) == 1 ? true : false;
                Log.d("Contact name", name + "  " + number);

                result.add(new Contact(id, contactID, name, number, isCarer, isActive, picPath, rabbitID));

                c.moveToNext();
            }
        }

        c.close();
        mydatabase.close();

        return result;


    }

    /**
     * Works like queryContacts but adds a substring filter on contactName, and always applies the
     * storage gate.
     */
    public static ArrayList<Contact> searchContacts(Context context, boolean carers, boolean contacts, String searchText) {
        if (isCharging(context) && !isStorageWritable(context))
            return new ArrayList<Contact>();
        ArrayList<Contact> result = new ArrayList<Contact>();

        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        String query = "";

        if (carers && contacts)
            query = "SELECT * FROM contacts WHERE contactName LIKE '%" + searchText.replace("'", "''") + "%' ORDER BY isCarer DESC, contactName ASC";
        else if (carers)
            query = "SELECT * FROM contacts WHERE isCarer = 1 AND contactName LIKE '%" + searchText.replace("'", "''") + "%' ORDER BY contactName ASC";
        else if (contacts)
            query = "SELECT * FROM contacts WHERE isCarer = 0 AND contactName LIKE '%" + searchText.replace("'", "''") + "%' ORDER BY contactName ASC";

        Cursor c = mydatabase.rawQuery(query, null);


        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex("id"));
                long contactID = c.getLong(c.getColumnIndex("contactID"));
                String name = c.getString(c.getColumnIndex("contactName"));
                String number = c.getString(c.getColumnIndex("contactNumber"));
                String picPath = c.getString(c.getColumnIndex("picPath"));
                String rabbitID = c.getString(c.getColumnIndex("rabbitID"));
                boolean isCarer = c.getShort(c.getColumnIndex("isCarer")) == 1 ? true : false;
                boolean isActive = c.getShort(c.getColumnIndex("isActive")) == 1 ? true : false;
                Log.d("Contact name", name + "  " + number);

                result.add(new Contact(id, contactID, name, number, isCarer, isActive, picPath, rabbitID));

                c.moveToNext();
            }
        }

        c.close();
        mydatabase.close();

        return result;


    }

    /**
     * Reads the pre-database store: each entry is one string of fields joined by "::", kept under
     * Carer_i or Contact_i keys in two separate preferences files. Carers are added before
     * contacts, and each list is in index order.
     */
    public static ArrayList<Contact> loadContactsFromPrefs(Context context, boolean carers, boolean contacts) {
        SharedPreferences prefs;

        ArrayList<Contact> result = new ArrayList<Contact>();

        if (carers == true) {
            prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE);
            int i = 0;
            while (true)
            {
            // A missing key comes back as the text "null", which ends the loop; a stored entry
            // that is exactly "null" ends it too.
            String data = prefs.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, "null");
            if (!data.equals("null")) {
                // split drops trailing empty fields, so "A::B::active::" gives three parts and is
                // treated like "A::B::active".
                String[] carer = data.split("::");

                // Entries with fewer than three fields, or whose first or second field is the text
                // "null", are skipped, but i still advances to the next key.
                if (carer.length >= 3 && !carer[0].equals("null")   && !carer[1].equals("null")) {
                    Contact carerContact;
                    // The number of parts picks the constructor. Three parts pass an empty fourth
                    // value, four parts pass field 3, and five or more also parse field 4 as a
                    // long; that parse throws NumberFormatException out of the method when the
                    // field is not numeric.
                    if (carer.length == 3) carerContact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, carer[0], carer[1], "");
                    else if (carer.length == 4) carerContact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, carer[0], carer[1], carer[3]);
                    else carerContact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, carer[0], carer[1], carer[3], Long.parseLong(carer[4]));
                    carerContact.setCarer(true);
                    // Only the exact text "active" in field 2 marks a carer active; any other
                    // value leaves setActive uncalled.
                    if (carer[2].equals("active")) {
                        carerContact.setActive(true);
                    }
                    result.add(carerContact);
                }
            } else {
                break;
            }
                i++;
            }
        }

        if (contacts == true) {
            prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.Contacts", Context.MODE_PRIVATE);
            int i = 0;
            while (true)
            {
                String data = prefs.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, "null");
                if (!data.equals("null")) {
                    String[] contact = data.split("::");

                    // Contacts use the same format and skip rules, but field 2 is never checked,
                    // so their active state is not set here.
                    if (contact.length >= 3 && !contact[0].equals("null")   && !contact[1].equals("null")) {
                        Contact contactContact;
                        if (contact.length == 3) contactContact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, contact[0], contact[1], "");
                        else if (contact.length == 4) contactContact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, contact[0], contact[1], contact[3]);
                        else contactContact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, contact[0], contact[1], contact[3], Long.parseLong(contact[4]));
                        contactContact.setCarer(false);
                        result.add(contactContact);
                    }
                } else {
                    break;
                }
                i++;
            }
        }

        return result;

    }

    /**
     * Opens the full-size display photo of a system contact as a stream, which the caller owns and
     * must close. Returns null when opening fails with an IOException; this includes
     * FileNotFoundException when the contact has no display photo.
     */
    @SuppressLint("InlinedApi")
    public static InputStream openDisplayPhotoStream(long contactId, Context context) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Log.i("SimplePhone", "contact uri " + contactUri.getPath());
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        Log.i("SimplePhone", "photo uri " + photoUri.getPath());
        FileInputStream photoStream = null;
        try {
            photoStream = context.getContentResolver().openAssetFileDescriptor(photoUri, "r").createInputStream();
        } catch (IOException ignored) {
            // no display photo; null is returned
        }
        return photoStream;

    }

    /**
     * Reads the contact's thumbnail photo blob and wraps it in an in-memory stream, so the cursor
     * can be closed before returning. Returns null when the query gives no cursor, no row or no
     * blob.
     */
    public static InputStream openContactPhotoStream(long contactId, Context context) {
        InputStream photoInputStream = null;

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);

                if (data != null) {
                    photoInputStream = new ByteArrayInputStream(data);
                }
            }
        } finally {
            // finally closes the cursor even if reading the blob throws.
            cursor.close();
        }

        return photoInputStream;
    }

    /**
     * Inserts or overwrites a contact, depending on its id. An id of 0 or more is written with
     * REPLACE, which overwrites the row with that primary key or inserts it. An id of -1 or below
     * inserts a new row and lets AUTOINCREMENT choose the id, which is not read back onto
     * editContact.
     */
    public static void saveContact(Context context, Contact editContact) {
        if (isCharging(context) && !isStorageWritable(context)) return ;
        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        if (editContact.getID() > -1) {
            mydatabase.execSQL("REPLACE INTO contacts (id, contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES (?,?,?,?,?,?,?,?) ",
                    new Object[]{editContact.getID(), editContact.getContactID(), editContact.getName(), String.valueOf(editContact.getNumber()),
                            (editContact.isCarer() ? 1 : 0), (editContact.isActive() ? 1 : 0), editContact.getPicPath(), String.valueOf(editContact.getRabbitID())}
            );
        } else {
            mydatabase.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES (?,?,?,?,?,?,?) ",
                    new Object[]{editContact.getContactID(), editContact.getName(), String.valueOf(editContact.getNumber()),
                            (editContact.isCarer() ? 1 : 0), (editContact.isActive() ? 1 : 0), editContact.getPicPath(), String.valueOf(editContact.getRabbitID())}
            );

        }

        mydatabase.close();

    }


    /**
     * Deletes the row matching the contact's database id and returns true; it returns false only
     * when the storage gate fails. A contact whose id matches no row still returns true.
     */
    public static boolean deleteContact(Context context, Contact editContact) {
        if (isCharging(context) && !isStorageWritable(context)) return false;
        SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        mydatabase.execSQL("DELETE FROM contacts WHERE id = " + editContact.getID());

        mydatabase.close();
        return true;
    }

    public static void updateCarerMode(Context context, boolean isActive) {
    }

    public static void updateContactMode(Context context, boolean isActive) {
    }

    /**
     * Reads PredefinedMessage_0, _1 and so on until the first missing key, wrapping each text in a
     * PredefinedMessage.
     */
    public static ArrayList<PredefinedMessage> loadPredefinedMessages(Context context, boolean reversed) {
        SharedPreferences prefs = context.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE);
        ArrayList<PredefinedMessage> predefinedMessages = new ArrayList<PredefinedMessage>();

        int i = 0;

        while (true) {
            String predefinedMessage = prefs.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, "null");
            if (!predefinedMessage.equals("null")) {
                PredefinedMessage message = new PredefinedMessage(predefinedMessage);
                predefinedMessages.add(message);
            } else {
                break;
            }
            i++;
        }

        ArrayList<PredefinedMessage> predefinedMessagesReversed;

        // When reversed is set, a new list is built from last to first; for example, stored a, b,
        // c gives c, b, a. Otherwise the list as read is returned itself.
        if (reversed) {
            predefinedMessagesReversed = new ArrayList<PredefinedMessage>();
            for (i = predefinedMessages.size() - 1; i >= 0; i--) {
                predefinedMessagesReversed.add(predefinedMessages.get(i));
            }
        } else
            predefinedMessagesReversed = predefinedMessages;

        return predefinedMessagesReversed;
    }

    /**
     * Seeds the predefined messages once from the predefined_sms_entries array: while editedPrefs
     * is false, each array entry i is written to PredefinedMessage_i.
     */
    public static void initPredefinedMessages(SharedPreferences prefs, Resources resources) {
        // Predefined Messages


        Log.d("SimplePhone", "contains edited prefs? " + prefs.contains("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs"));
        Log.d("SimplePhone", "edited prefs? " + prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false));

        if (!prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            String[] defaultMessages = resources.getStringArray(R.array.predefined_sms_entries);
            for (int i = 0; i < defaultMessages.length; i++) {
                Log.e("SimplePhone", "putting string: " + defaultMessages[i]);
                editor.putString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, defaultMessages[i]);
            }
            editor.commit();
            // The flag is committed only after the messages, so an interruption between the two
            // commits means the defaults are written again, not that the flag is set with no
            // messages stored.
            prefs.edit().putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", true).commit();
        }
    }

    /**
     * Plain recursion: 0, 1 and any negative n are returned unchanged, and larger n sums the two
     * previous values, e.g. fibonacci(5) = 5 and fibonacci(6) = 8. The number of calls grows
     * exponentially with n.
     */
    public static int fibonacci(int n) {
        if (n > 1)
            return fibonacci(n - 1) + fibonacci(n - 2);
        else
            return n;
    }


    /**
     * Checks carers only, since the contacts flag is false. PhoneNumberUtils.compare treats
     * numbers that differ only in formatting as equal. The list comes from getContacts, so a
     * failed storage gate gives an empty list and false.
     */
    public static boolean hasContactWithNumber(Context context, String number) {
        for (Contact contact : getContacts(context, true, false)) {
            if (PhoneNumberUtils.compare(contact.getNumber(), number))
                return true;
        }
        return false;
    }

    /**
     * Returns null when showHelp is false, so passing the result to setOnLongClickListener removes
     * any earlier listener.
     */
    public static View.OnLongClickListener createHelpLongClickListener(MainPhoneActivity mainPhoneActivity, int btnHelp, boolean showHelp) {
        View.OnLongClickListener listener = null;
        if (showHelp) {

                // The generic no-help text is the fallback when btnHelp is not a string resource
                // (for example 0), because getString then throws NotFoundException.
                String helpText = mainPhoneActivity.getString(R.string.help_no_help_available);
                try {
                    helpText = mainPhoneActivity.getString(btnHelp);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                listener = new HelpLongClickListener(mainPhoneActivity, helpText);
        }

        return listener;
    }


    /**
     * Resolves a dialled number in up to three stages and never returns null. First it looks for a
     * database contact whose number compares equal; then, when searchInPhonebook is set, for the
     * first system phonebook match; otherwise it returns a Contact holding only the number.
     */
    public static Contact lookupContactByNumber(Context context, String dialedNumber, boolean searchInPhonebook) {
        Contact result = null;
        // getContacts applies the storage gate, so a failed probe leaves this list empty and the
        // search goes straight to the phonebook or the number-only result.
        List<Contact> contactsAvailableInSimpleCaller = getContacts(context, true, true);

        // search internal list
        for (Contact contact : contactsAvailableInSimpleCaller) {
            if (PhoneNumberUtils.compare(contact.getNumber(), dialedNumber))
                return contact;
        }

        if (searchInPhonebook) {
            // search phone book;
            Cursor c = null;
            try {
                // The number is URI-encoded and appended to the phone filter URI, so the provider
                // does the number matching itself.
                Uri filter = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(dialedNumber));
                String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY};
                c = context.getContentResolver().query(filter, projection, null, null, null);
                if (c != null && c.moveToFirst()) {
                    long contactId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY));
                    // The phonebook result keeps the dialled number, not the stored one, and
                    // copies only the display name and the contact id.
                    result = new Contact(name, dialedNumber);
                    result.setContactID(contactId);
                    return result;
                }
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from the query is logged, and the method falls
                // through to the number-only result; the cursor is closed in finally either way.
                ex.printStackTrace();
            } finally {
                if (c != null)
                    c.close();
            }
        }

        // return new object with number only
        result = new Contact(null, dialedNumber);
        // Reached only when nothing matched, so the name here is null.
        return result;
    }


    /**
     * Returns the name when it is known and otherwise the number. lookupContactByNumber never
     * returns null, so no null check is needed before getName.
     */
    public static String getContactDisplayName(Context context, String dialedNumber, boolean searchInPhonebook) {
        Contact contact = lookupContactByNumber(context, dialedNumber, searchInPhonebook);
        if (TextUtils.isEmpty(contact.getName()))
            return contact.getNumber();
        else
            return contact.getName();
    }

    /**
     * Applies the storage gate by passing checkWritable true. Returns the first database contact
     * (carers first) whose number compares equal, or null.
     */
    public static Contact findContact(Context context, String number) {
        return findContactInContacts(context, number, true);
    }

    /**
     * Passing checkWritable false searches without the storage probe. An empty table or a failed
     * gate gives null.
     */
    public static Contact findContactInContacts(Context context, String phoneNumber, boolean checkWritable) {
        List<Contact> contacts = queryContacts(context, true, true, checkWritable);
        for (Contact dbContact : contacts) {
            if (PhoneNumberUtils.compare(dbContact.getNumber(), phoneNumber)) {
                return dbContact;
            }
        }
        return null;
    }

    /**
     * Long-press handler that opens the LongClickHelp screen showing its help text.
     */
    private static class HelpLongClickListener implements View.OnLongClickListener {
        /**
         * Held weakly, so a listener still attached to a view does not keep a finished activity in
         * memory; once the activity is collected, a long press starts nothing.
         */
        private WeakReference<MainPhoneActivity> activityRef;
        private String helpText;

        public HelpLongClickListener(MainPhoneActivity mainPhoneActivity, String helpText) {
            this.activityRef = new WeakReference<>(mainPhoneActivity);
            this.helpText = helpText;
        }

        @Override
        public boolean onLongClick(View v) {
            MainPhoneActivity mainPhoneActivity = activityRef.get();

            if (mainPhoneActivity != null) {
                Intent intent = new Intent(mainPhoneActivity.getApplicationContext(), LongClickHelp.class);

                // LongClickHelp receives the help text under this extra key.
                intent.putExtra("me.fenvoza.simplephone.LongClickHelp", helpText);

                mainPhoneActivity.startActivity(intent);
            }

            // Returning true consumes the long press even when the activity is gone, so the view
            // does not go on to treat it as a normal click.
            return true;
        }
    }
}

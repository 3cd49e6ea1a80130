/*
 * Holds one contact's name, number and remaining query count; subtractQuery lowers the count and
 * rewrites the matching stored entry. The entry is found by comparing whole strings, so toString()
 * must produce exactly the text that was saved.
 */
package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A whitelisted contact with the number of queries it has left. Stored as "name::number::queries"
 * under "<package>whitelistContact_<k>" in "<package>.Prefs.WhitelistContacts".
 */
public class WhitelistContact {

    private String name;
    private String number;
    private int queries;
    private Context context;

    public WhitelistContact(String name, String number, int queries, Context context) {
        this.name = name;
        this.number = number;
        this.queries = queries;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getQueries() {
        return queries;
    }

    /**
     * Takes one query off and saves the stored entry of this contact.
     */
    public void subtractQuery() {
        String old = toString();
        // No lower bound: at 0 queries the count becomes -1.
        queries--;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + LibConstants.WL_PREFS, Context.MODE_PRIVATE);
        String key = context.getPackageName() + LibConstants.WL_PREF_NAME;
        int k = 0;
        // Scans keys with suffix 0, 1, 2… until the first missing one, read back as "null"; an
        // entry after a gap is never reached, and if nothing matches, the count drops in memory
        // only.
        while (!prefs.getString(key + k, "null").equals("null")) {
            // Example: with 3 queries, the entry "X::1::3" is replaced by "X::1::2"; among
            // identical entries only the first is updated.
            if (prefs.getString(key + k, "null").equals(old)) {
                prefs.edit().putString(key + k, toString()).commit();
                return;
            }
            k++;
        }
    }

    @Override
    public String toString() {
        return name + "::" + number + "::" + queries;
    }

}

/*
 * Keeps typed values in one private SharedPreferences file, as a process-wide singleton that
 * stores ints, strings, booleans and dates under string keys. getInstance(Context) must run once
 * before the no-argument getInstance is used, which otherwise returns null. Every put writes
 * through the one shared editor and commits synchronously. Dates are stored as text in the
 * dateFormat pattern and parsed back on read.
 */
package com.jalredex.prizebondwallet.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LocalDataStore {
    private static LocalDataStore instance;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Minute precision with a 12-hour clock and AM/PM marker, so seconds are dropped on storage.
     * putDate and getDate share it, so changing the pattern makes earlier stored dates
     * unparseable, and getDate then returns null.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa");

    public static LocalDataStore getInstance(){
        return instance;
    }

    public static LocalDataStore getInstance(Context context){
        if(instance == null){
            // Only the first caller's context is kept; contexts passed later are ignored.
            instance = new LocalDataStore(context);
        }

        return instance;
    }

    private LocalDataStore(Context context){
        this.context = context;

        prefs = context.getSharedPreferences("JalreDexLocalData", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public final void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public final void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public final void putDate(String key, Date value) {
        editor.putString(key, dateFormat.format(value));
        editor.commit();
    }

    public final void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public final String getString(String key) {
        return prefs.getString(key, null);
    }

    public final int getInt(String key) {
        // A missing key reads as 0, just as getBoolean reads one as false, so an absent value
        // cannot be told apart from a stored zero.
        return prefs.getInt(key, 0);
    }

    public final boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public final Date getDate(String key) {
        String dateValue = prefs.getString(key, null);
        Date date = null;

        if(dateValue != null){
            try {
                date = dateFormat.parse(dateValue);
            }
            catch (Exception error){
                error.printStackTrace();
            }
        }

        return date;
    }
}

/*
 * Saves and reads one string, the stored live station, in the app's default SharedPreferences
 * under a single fixed key. getStoredLiveStation returns null until a value is set.
 */
package com.dormelin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {
    private static String PREF_STORED_LIVE_STATION = "PREF_STORED_LIVE_STATION";

    public static String getStoredLiveStation(Context con) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPreferences.getString(PREF_STORED_LIVE_STATION, null);
    }

    public static void setStoredLiveStation(Context con, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the new value.
        sharedPreferences.edit().putString(PREF_STORED_LIVE_STATION, value).apply();
    }
}

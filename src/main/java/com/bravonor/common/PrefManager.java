/*
 * Every accessor reads or writes one private preferences file opened in the constructor. Puts use
 * apply(), so a value can be read back at once while the disk write finishes in the background.
 */
package com.bravonor.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings in one private SharedPreferences file. Every put is applied at once.
 */
public class PrefManager {

    private static final String PREF_NAME = "app_preferences";
    /**
     * This key is absent on a new install, which is why isFirstTimeLaunch defaults to true.
     */
    private static final String IS_FIRST_TIME_LAUNCH = "is_first_time_launch";

    private SharedPreferences pref;

    public PrefManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until setFirstTimeLaunch(false) has been stored.
     */
    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        // apply() updates memory right away and writes to disk asynchronously, with no result to
        // check.
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public void putString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return pref.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return pref.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    /**
     * Returns a copy, so the caller may change the set and put it back.
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        // Android requires that the set returned by getStringSet is not modified, so a copy is
        // handed out. The default must not be null when the key may be missing, because the copy
        // needs a set.
        return new HashSet<>(pref.getStringSet(key, defValues));
    }

    public void putStringSet(String key, Set<String> values) {
        pref.edit().putStringSet(key, values).apply();
    }
}

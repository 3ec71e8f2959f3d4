/*
 * Wraps one private SharedPreferences file with static typed getters and setters keyed by string.
 * Every call resolves the file through the application context, so all callers read and write the
 * same store whatever Context they pass. Each setter opens its own editor, so separate calls are
 * separate writes. Most setters use commit, which writes to disk before returning, while the
 * string-set setter and clearAll use apply, which updates memory at once and writes in the
 * background.
 */
package com.cyvotor.eventphotos.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SettingsHelper {
    // constant variable to determine what shared preference is used throughout the app
    private static final String APP_PREFERENCES = "com.cyvotor.eventphotos.PREFERENCES";

    // get the shared preferences
    private static SharedPreferences getPreferences(final Context context) {
        return context.getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    // get the editor
    private static SharedPreferences.Editor getEditor(final Context context) {
        return getPreferences(context).edit();
    }

    // get a string using a key
    public static String getString(final Context context, final String key, final String defaultValue) {
        // Returns the default when the key is absent; if the key holds a value of another type,
        // SharedPreferences throws ClassCastException, and this holds for every typed getter here.
        return getPreferences(context).getString(key, defaultValue);
    }

    // put a string in shared preferences using a key
    public static void setString(final Context context, final String key, final String value) {
        // commit blocks the calling thread until the write finishes, and the success flag it
        // returns is discarded here.
        getEditor(context).putString(key, value).commit();
    }

    public static boolean getBoolean(final Context context, final String key, final boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(final Context context, final String key, final boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    public static long getLong(final Context context, final String key, final long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void setLong(final Context context, final String key, final long value) {
        getEditor(context).putLong(key, value).commit();
    }

    public static int getInt(final Context context, final String key, final int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(final Context context, final String key, final int value) {
        getEditor(context).putInt(key, value).commit();
    }

    public static float getFloat(final Context context, final String key, final float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    public static void setFloat(final Context context, final String key, final float value) {
        getEditor(context).putFloat(key, value).commit();
    }

    public static void setStringSet(final Context context, final String key, final Set<String> values) {
        getEditor(context).putStringSet(key, values).apply();
    }

    public static Set<String> getStringSet(final Context context, final String key, final Set<String> defaultValues) {
        return getPreferences(context).getStringSet(key, defaultValues);
    }

    public static void remove(final Context context, final String key) {
        getEditor(context).remove(key).commit();
    }

    public static void clearAll(final Context context) {
        // Removes every key in this preferences file, not only the ones a single caller wrote.
        getEditor(context).clear().apply();
    }



}

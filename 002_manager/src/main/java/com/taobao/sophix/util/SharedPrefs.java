/*
 * Typed get and put over one private preferences file. Each put, remove or clear opens its own
 * editor, so one call changes one key or all of them, and get returns defValue for a key never
 * written.
 */
package com.taobao.sophix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The manager's state, kept in one SharedPreferences file of the app. Writes are committed at
 * once, so they outlive a process that is killed straight after.
 */
public class SharedPrefs {
    private static final String NAME = "hotpatch_state";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key stored under another type throws ClassCastException, so each key must keep a
     * single type.
     */
    public static int get(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * Empties only this file, removing every key of the manager at once.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}

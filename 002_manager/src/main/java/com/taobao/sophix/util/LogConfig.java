/*
 * A shared per-tag threshold map that SophixLogger consults on every call, plus a check of the
 * device's API level.
 */
package com.taobao.sophix.util;

import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Levels set for single log tags, and whether this device can load patches.
 */
public class LogConfig {
    private static final Map<String, Integer> TAG_LEVELS = new ConcurrentHashMap<>();

    /**
     * The tag logs from this android.util.Log priority on (2 VERBOSE to 6 ERROR), whatever the
     * level set for all tags.
     */
    public static void set(String name, int level) {
        // ConcurrentHashMap rejects null, so a null name or level throws NullPointerException; a
        // later set replaces the level.
        TAG_LEVELS.put(name, level);
    }

    /**
     * null means no level is set for the tag, so the global level applies.
     */
    static Integer get(String name) {
        return TAG_LEVELS.get(name);
    }

    /**
     * Patches are loaded on ART, Android 5.0 (API 21) and later.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

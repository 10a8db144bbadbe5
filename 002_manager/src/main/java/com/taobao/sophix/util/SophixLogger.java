/*
 * Filters and formats log calls. Each level method goes through log, which checks the switch and
 * threshold, joins the parts and hands one line to android.util.Log. enabled and level are
 * volatile, so a changed setting applies at once on all threads.
 */
package com.taobao.sophix.util;

import android.util.Log;

/**
 * The manager's log. Off until enabled; then a message goes to android.util.Log when its level is
 * at or above the level set for its tag (LogConfig) or, without one, for all tags.
 */
public class SophixLogger {

    public enum LogLevel {
        V(Log.VERBOSE), D(Log.DEBUG), I(Log.INFO), W(Log.WARN), E(Log.ERROR);

        /**
         * The android.util.Log priority, 2 to 6, that log compares with thresholds and passes to
         * println.
         */
        final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    private static volatile boolean enabled = false;
    private static volatile LogLevel level = LogLevel.I;

    public static void setEnabled(boolean enabled) {
        SophixLogger.enabled = enabled;
    }

    public static void setLevel(LogLevel level) {
        SophixLogger.level = level;
    }

    public static void verbose(String tag, Object... parts) {
        log(LogLevel.V, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        log(LogLevel.D, tag, parts);
    }

    public static void info(String tag, Object... parts) {
        log(LogLevel.I, tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        log(LogLevel.W, tag, parts);
    }

    public static void error(String tag, Object... parts) {
        log(LogLevel.E, tag, parts);
    }

    private static void log(LogLevel messageLevel, String tag, Object... parts) {
        Integer tagLevel = LogConfig.get(tag);
        // A tag level from LogConfig replaces the global one. With the global level I (4), a tag
        // set to 2 logs debug (3) lines, and a tag set to 6 drops warn (5) lines.
        if (!enabled || messageLevel.priority < (tagLevel != null ? tagLevel : level.priority)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            if (message.length() > 0) {
                message.append(' ');
            }
            // Parts are joined with single spaces; a Throwable becomes its full stack trace, and a
            // null part prints as "null".
            message.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : part);
        }
        Log.println(messageLevel.priority, tag, message.toString());
    }
}

/*
 * A process-wide one-way flag: mark sets it and nothing here clears it. It is volatile, so every
 * thread sees the mark as soon as it is made.
 */
package com.taobao.sophix.manager;

/**
 * Whether this process marked its launch as one that may yet crash (see prepareCrashHandler).
 */
class CrashFlags {
    private static volatile boolean marked = false;

    static void mark() {
        marked = true;
    }

    static boolean isCrashed() {
        return marked;
    }

    static boolean isClean() {
        return !marked;
    }
}

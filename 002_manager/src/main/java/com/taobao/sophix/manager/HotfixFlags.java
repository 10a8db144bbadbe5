/*
 * Holds two volatile booleans, so a write made on one thread is seen by readers on other threads
 * at once.
 */
package com.taobao.sophix.manager;

/**
 * Two process-wide switches of the patch loader; initialize turns both off.
 */
class HotfixFlags {
    static volatile boolean flagOne;
    static volatile boolean flagTwo;

    static void setFlagOne(boolean value) {
        flagOne = value;
    }

    static void setFlagTwo(boolean value) {
        flagTwo = value;
    }
}

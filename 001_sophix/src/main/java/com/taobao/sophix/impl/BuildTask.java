/*
 * Named build steps that log their start and duration. enter stores the start time in the
 * constant, and complete prints the elapsed milliseconds and resets it. Each constant is one
 * shared instance, so a step can't be timed twice at once.
 */
package com.taobao.sophix.impl;

public enum BuildTask {
    prepare,
    unzip,
    copyResource,
    compareLib,
    zipResource,
    scanBaseApk,
    scanFixApk,
    parseFilter,
    compareClasses,
    checkApplication,
    judgeHotfix,
    baksmaliDiffClasses,
    checkReference,
    smaliDiffClasses,
    buildPatchDex,
    aesEncrypt
    ;

    private long enterNode;

    public void enter() {
        enterNode = System.currentTimeMillis();
        System.out.println(getTask());
    }

    public void complete() {
        // Zero means enter was not called or complete already ran, so only the name goes to
        // stderr.
        if (enterNode == 0) {
            System.err.println(getTask());
        } else {
            System.out.println(getTask() + " " + (System.currentTimeMillis() - enterNode) + "ms");
            enterNode = 0;
        }
    }

    public void fail() {
        System.err.println(getTask() + " FAILED");
    }

    public String getTask() {
        return ":" + name();
    }
}

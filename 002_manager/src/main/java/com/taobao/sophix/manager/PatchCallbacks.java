/*
 * Small static helpers shared by the manager classes: the main-process test, the single route that
 * every outcome report takes, and the device text sent in queries.
 */
package com.taobao.sophix.manager;

import android.app.Application;
import android.os.Build;

import com.taobao.sophix.aidl.IPatchListener;
import com.taobao.sophix.util.SophixLogger;

class PatchCallbacks {

    /**
     * This process is the app's main one when it runs under the app's package name.
     */
    static boolean isMainProcess(Application application) {
        return application != null && application.getPackageName().equals(Application.getProcessName());
    }

    /**
     * Every outcome is first logged at debug level under the tag SophixManager; with a null
     * listener the report is only logged.
     */
    static void report(IPatchListener listener, int code, String info) {
        SophixLogger.debug("SophixManager", "report", code, info);
        if (listener != null) {
            listener.onLoad(code, info);
        }
    }

    /**
     * The kind of device (maker and model) that a request comes from.
     */
    static String getDeviceId() {
        // For example, maker X and model Y give "X-Y".
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }
}

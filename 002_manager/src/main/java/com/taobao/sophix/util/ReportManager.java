/*
 * Sends a one-shot GET to the server's /report path with the app id, the utdid and optional event
 * data, and reads the application meta-data used here and by PatchFetcher. The class is a
 * singleton without state, and report turns every failure into a log line.
 */
package com.taobao.sophix.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ta.utdid2.device.UTDevice;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the patch server that this install is active.
 */
public class ReportManager {
    /**
     * The app's meta-data that names the patch server, e.g. "http://127.0.0.1:8080".
     */
    public static final String SERVER_META = "com.taobao.android.hotfix.SERVER";
    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queries the package manager on each call. A missing key gives null, while an app with no
     * meta-data gives a null bundle and a NullPointerException.
     */
    public static String meta(Context context, String key) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
    }

    /**
     * Sends the app id and the install's utdid, with the event and its detail when given. A
     * failure is only logged.
     */
    public void report(String event, String detail, Context context) {
        try {
            // Parameters go in the order id, utdid, event, detail, each URL-encoded; a null id or
            // utdid throws inside encode and ends in the catch.
            String query = "id=" + URLEncoder.encode(meta(context, "com.taobao.android.hotfix.IDSECRET"), "UTF-8")
                    + "&utdid=" + URLEncoder.encode(UTDevice.getUtdid(context), "UTF-8")
                    + (event == null ? "" : "&event=" + URLEncoder.encode(event, "UTF-8"))
                    + (detail == null ? "" : "&detail=" + URLEncoder.encode(detail, "UTF-8"));
            // getResponseCode is what sends the request; the body is never read, and only the
            // status is logged.
            HttpURLConnection connection = (HttpURLConnection) new URL(meta(context, SERVER_META) + "/report?" + query).openConnection();
            SophixLogger.debug("ReportManager", "report", connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            SophixLogger.warn("ReportManager", "report", e);
        }
    }
}

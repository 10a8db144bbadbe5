// Stand-in for the device activity report service that the runtime library calls (not the service
// itself): it records each report in REPORTS and does nothing else.
package com.alibaba.sdk.android.utils;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMSDevReporter {

    public enum AMSSdkTypeEnum {
        AMS_HOTFIX
    }

    public enum AMSSdkExtInfoKeyEnum {
        AMS_EXTINFO_KEY_VERSION
    }

    /**
     * One entry a report: the sdk type and the extra info.
     */
    public static final List<Object[]> REPORTS = new CopyOnWriteArrayList<>();

    public static void asyncReport(Context context, AMSSdkTypeEnum type, Map<String, String> extInfo) {
        REPORTS.add(new Object[]{type, extInfo});
    }
}

/*
 * Coordinates hot-patch loading, querying and cleanup for an Android application. Setters supply
 * the application, version, secrets and listener, then initialize() reads manifest secrets,
 * creates patch directories, drops patches after an app-version change or repeated launch crashes,
 * and loads saved patches through PatchStore. Query methods run on TaskExecutor, check the
 * initialized flag, persist the patch type in SharedPrefs and hand off to PatchFetcher, which
 * calls back through applyPatchInfo, loadPatch and createConfig. prepareCrashHandler counts
 * launches in "happ_crash_num"; clearCrashFlag resets the count three seconds after loading or
 * before a deliberate kill, so launches that keep crashing lead to a forced clean.
 */
package com.taobao.sophix.manager;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.utils.AMSDevReporter;
import com.ta.utdid2.device.UTDevice;
import com.taobao.sophix.aidl.IPatchListener;
import com.taobao.sophix.aidl.PatchListenerProxy;
import com.taobao.sophix.model.PatchConfig;
import com.taobao.sophix.core.dex.fix.DexFixer;
import com.taobao.sophix.util.LogConfig;
import com.taobao.sophix.util.ReportManager;
import com.taobao.sophix.util.SharedPrefs;
import com.taobao.sophix.util.SophixLogger;
import com.taobao.sophix.util.TaskExecutor;
import com.taobao.sophix.listener.PatchLoadStatusListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

public class SophixManagerImpl {

    /**
     * Where the current patch came from, persisted by ordinal under "hpatch_type" and read back
     * with fromValue during initialize.
     */
    public enum PatchType {
        PATCH_NORMAL, PATCH_SCAN, PATCH_LOCAL;

        /**
         * Any value other than 0 or 1 maps to PATCH_LOCAL, so 2 and also an unexpected stored 7 or
         * -1 all give PATCH_LOCAL.
         */
        public static PatchType fromValue(int value) {
            switch (value) {
                case 0:
                    return PATCH_NORMAL;
                case 1:
                    return PATCH_SCAN;
                default:
                    return PATCH_LOCAL;
            }
        }
    }

    private static final String TAG = "SophixManager";
    /**
     * Volatile because initialize writes it under the instance lock, while TaskExecutor runnables
     * read it without that lock.
     */
    private volatile boolean initialized;
    private boolean debuggable = false;
    /**
     * Starts at 0, so the first queryNewHotPatch always passes the 3 s throttle; only accepted
     * queries update it.
     */
    private long lastQueryTime;
    private String appVersion;
    /**
     * Filled only from manifest metadata in readMetaSecrets and copied into every PatchConfig;
     * applySecret does not touch this field.
     */
    private String idSecret;
    /**
     * URL-encoded device id, fetched lazily by the first queryNewHotPatch and left null if that
     * fails.
     */
    private String utdid;
    private String deviceId;
    /**
     * Patch version read from "hpatch_version"; loadLocalPatch sets it to -1.
     */
    private int patchVersion = 0;
    /**
     * Stays true until initialize asks PatchCallbacks, so calls made before initialize behave as
     * main-process calls.
     */
    private boolean mainProcess = true;
    private PatchType patchType = PatchType.PATCH_NORMAL;
    private Settings hotfixConfig;
    public Application application;
    public IPatchListener loadListener;
    private PatchFetcher patchFetcher = new PatchFetcher(this);
    private PatchStore patchStore = new PatchStore(this);

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Passes the secret to the fetcher and store only.
     */
    public void applySecret(String idSecret) {
        this.patchFetcher.setIdSecret(idSecret);
        this.patchStore.setIdSecret(idSecret);
    }

    /**
     * Besides the log level, this flag gates loadLocalPatch, which refuses to run while it is
     * false.
     */
    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
        if (this.debuggable) {
            SophixLogger.setLevel(SophixLogger.LogLevel.D);
        } else {
            SophixLogger.setLevel(SophixLogger.LogLevel.I);
        }

    }

    /**
     * A later setDebuggable call replaces the V level with D or I.
     */
    public void enableLogging() {
        SophixLogger.setEnabled(true);
        SophixLogger.setLevel(SophixLogger.LogLevel.V);
    }

    public void setLoadListener(PatchLoadStatusListener listener) {
        this.loadListener = new PatchListenerProxy(listener);
    }

    /**
     * Must run after setApplication and setAppVersion. Every failure path returns with initialized
     * still false, so a later call retries; after success, repeat calls do nothing.
     */
    public synchronized void initialize() {
        if (!this.initialized) {
            SophixLogger.info(TAG, "initialize", "Sophix 3.0.3 starting....");
            this.mainProcess = PatchCallbacks.isMainProcess(this.application);
            if (this.application != null && !TextUtils.isEmpty(this.appVersion)) {
                if (!LogConfig.isSupported()) {
                    SophixLogger.warn(TAG, "initialize", "current device does't support hotfix.");
                    // Code 4 goes to loadListener, which is null unless setLoadListener ran first.
                    PatchCallbacks.report(this.loadListener, 4, "current device does't support hotfix.");
                } else {
                    long startTime = System.currentTimeMillis();

                    // Missing metadata or any empty secret throws here, and initialization stops
                    // with only a debug log.
                    try {
                        this.readMetaSecrets();
                    } catch (Throwable e) {
                        SophixLogger.debug(TAG, "initialize error", e);
                        return;
                    }

                    try {
                        this.patchStore.makeDirs();
                    } catch (Exception e) {
                        SophixLogger.debug(TAG, "initialize make patch file dir failed ", e);
                        return;
                    }

                    SophixLogger.debug(TAG, "initialize", "appVersion", this.appVersion, "hotfixSdkVersion", "3.0.3", "android sdk", Build.VERSION.SDK_INT);
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        SophixLogger.warn(TAG, "SophixManagerImpl initialize not in main thread but recommend to best call in main thread");
                    }

                    HotfixFlags.setFlagOne(false);
                    HotfixFlags.setFlagTwo(false);
                    this.deviceId = PatchCallbacks.getDeviceId();
                    // Runs before the patch type is read, because a clean rewrites SharedPrefs
                    // without "hpatch_type" and the type then falls back to PATCH_NORMAL.
                    this.checkAppUpdate();
                    this.patchType = PatchType.fromValue(SharedPrefs.get(this.application, "hpatch_type", PatchType.PATCH_NORMAL.ordinal()));
                    this.loadLocalPatches();
                    // Set only after saved patches have loaded, so queries started earlier report
                    // code 2.
                    this.initialized = true;
                    SophixLogger.debug(TAG, "initialize", "time consumed(ms)", System.currentTimeMillis() - startTime);
                }
            } else {
                SophixLogger.error(TAG, "initialize", "error, illegal arguments", "app", this.application, "appVersion", this.appVersion);
            }

        }
    }

    private void loadLocalPatches() {
        // Too many consecutive launch crashes: drop all patches before loading
        if (SharedPrefs.get(this.application, "happ_crash_num", 0) >= 3) {
            SophixLogger.warn(TAG, "initialize", "judge continuous launch crash more than three times, just force clean patch");
            this.cleanPatches();
        }
        // Loads from the saved patch directory with saved=true, using the patchVersion that
        // checkAppUpdate just read.
        this.patchStore.loadPatches(this.patchStore.getSavedPatchDir(), true, this.patchVersion, this.loadListener);
        // If the process dies within these 3 s, the count added by prepareCrashHandler remains;
        // three such launches push it to 3 and trigger the clean above.
        TaskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    SophixLogger.warn(TAG, "loadLocalPatch", "InterruptedException in sleep");
                }

                // Only the main process clears the count, matching prepareCrashHandler, which
                // counts only in the main process.
                if (SophixManagerImpl.this.mainProcess) {
                    SophixManagerImpl.this.clearCrashFlag();
                }
            }
        });
    }

    private void clearCrashFlag() {
        // The count is removed only when CrashFlags reports crashed and not clean; otherwise it is
        // kept.
        if (CrashFlags.isCrashed() && !CrashFlags.isClean()) {
            SharedPrefs.remove(this.application, "happ_crash_num");
            SophixLogger.debug(TAG, "loadLocalPatch", "clear crash flag");
        }
    }

    private void readMetaSecrets() throws PackageManager.NameNotFoundException {
        if (null != this.application) {
            // Without GET_META_DATA metaData would not be filled. A null metaData throws here and
            // initialize stops.
            ApplicationInfo applicationInfo = this.application.getPackageManager().getApplicationInfo(this.application.getPackageName(), PackageManager.GET_META_DATA);
            String idSecretValue = applicationInfo.metaData.getString("com.taobao.android.hotfix.IDSECRET");
            String appSecretValue = applicationInfo.metaData.getString("com.taobao.android.hotfix.APPSECRET");
            String rsaSecretValue = applicationInfo.metaData.getString("com.taobao.android.hotfix.RSASECRET");
            // All three values are required. The id secret stays here for PatchConfig, and the RSA
            // and app secrets go to the fetcher.
            if (!TextUtils.isEmpty(idSecretValue) && !TextUtils.isEmpty(appSecretValue) && !TextUtils.isEmpty(rsaSecretValue)) {
                this.idSecret = idSecretValue;
                this.patchFetcher.setRsaSecret(rsaSecretValue);
                this.patchFetcher.setAppSecret(appSecretValue);
            } else {
                throw new RuntimeException("Meta of manifest has empty value!");
            }
        }
    }

    private void checkAppUpdate() {
        // The sentinel default never equals a real version, so the first run also cleans. Example:
        // saved "1.0", current "1.1" leads to cleanPatches, which stores "1.1", so the next launch
        // matches.
        String savedVersion = SharedPrefs.get(this.application, "happ_version", "NO_FOUND_SOPHIX_APP_VERSION");
        if (!savedVersion.equals(this.appVersion)) {
            SophixLogger.debug(TAG, "app is updated. clean old patch.");
            this.cleanPatches();
        }

        // Read after any clean; a clean stores the in-memory value, which is still 0 here, so a
        // fresh install starts at version 0.
        this.patchVersion = SharedPrefs.get(this.application, "hpatch_version", 0);
    }

    /**
     * Checks run in order: initialized (code 2), utdid (log only, no callback), main process (code
     * 3), throttle (code 19). Example: accepted at t=10000 ms, retried at 12000 ms gives 2000 <
     * 3000 and code 19, and lastQueryTime stays 10000.
     */
    public void queryNewHotPatch() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    SophixLogger.error(TAG, "queryNewHotPatch", "didn't initialize hotfix sdk or initialize fail.");
                    PatchCallbacks.report(SophixManagerImpl.this.loadListener, 2, "didn't initialize hotfix sdk or initialize fail.");
                } else if (!(utdid != null || fetchUtdid())) {
                    SophixLogger.error(TAG, "queryNewHotPatch", "you should include utdid in build.gradle!");
                } else if (!mainProcess) {
                    SophixLogger.debug(TAG, "queryNewHotPatch", "only allow query in main process.");
                    PatchCallbacks.report(loadListener, 3, "only allow query in main process.");
                } else if (System.currentTimeMillis() - lastQueryTime < 3000L) {
                    PatchCallbacks.report(loadListener, 19, "two consecutive request should not short then 3s.");
                } else {
                    lastQueryTime = System.currentTimeMillis();
                    // The type is persisted before the fetch starts, even if the fetch then fails.
                    setPatchType(PatchType.PATCH_NORMAL);
                    PatchCallbacks.report(loadListener, 0, "ready to start.");
                    SophixManagerImpl.this.patchFetcher.queryNewPatch(loadListener);
                }
            }
        });
    }

    /**
     * Unlike queryNewHotPatch, this skips the utdid, main-process and throttle checks and reports
     * to the given listener, not loadListener.
     */
    public void queryPatchByQr(final String qrContent, final IPatchListener listener) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!SophixManagerImpl.this.initialized) {
                    SophixLogger.error(TAG, "queryPatchByQR", "didn't initialize hotfix sdk or initialize fail.");
                    PatchCallbacks.report(listener, 2, "didn't initialize hotfix sdk or initialize fail.");
                } else {
                    setPatchType(PatchType.PATCH_SCAN);
                    PatchCallbacks.report(listener, 0, "ready to start.");
                    SophixManagerImpl.this.patchFetcher.queryPatchByQr(qrContent, listener);
                }
            }
        });
    }

    private void resetSharedPreferences() {
        if (this.application == null) {
            SophixLogger.warn(TAG, "resetSharePreferences", "fail!");
        } else {
            // Read before clear() so the flag survives. Every other key, including the crash count
            // and patch type, is erased.
            boolean isHotfix = SharedPrefs.get(this.application, "happ_ishotfix", false);
            SharedPrefs.clear(this.application);
            SharedPrefs.put(this.application, "hpatch_version", this.patchVersion);
            SharedPrefs.put(this.application, "happ_version", this.appVersion);
            SharedPrefs.put(this.application, "happ_ishotfix", isHotfix);
        }
    }

    public void cleanPatches() {
        SophixLogger.warn(TAG, "cleanPatches");
        // Both clean methods reset preferences the same way and differ only in the flag passed to
        // PatchStore.clean.
        this.patchStore.clean(true);
        this.resetSharedPreferences();
    }

    public void cleanPatchesBeforeUpdate() {
        SophixLogger.debug(TAG, "cleanPatchesBeforeUpdate");
        this.patchStore.clean(false);
        this.resetSharedPreferences();
    }

    public void loadLocalPatch(final String patchPath, final IPatchListener listener) {
        // Refused synchronously with code 21 when not debuggable; the remaining checks run on the
        // executor.
        if (!this.debuggable) {
            PatchCallbacks.report(listener, 21, "debuggable is false! forbid loading local patch for secure reason!");
        } else {
            TaskExecutor.execute(new Runnable() {
                public void run() {
                    // An empty path returns with no callback at all.
                    if (TextUtils.isEmpty(patchPath)) {
                        return;
                    }

                    if (!SophixManagerImpl.this.initialized) {
                        PatchCallbacks.report(listener, 2, "didn't initialize hotfix sdk or initialize fail.");
                        return;
                    }

                    setPatchType(PatchType.PATCH_LOCAL);
                    PatchCallbacks.report(listener, 0, "ready to start.");
                    // Version -1 with saved=false; patchVersion and "hpatch_version" are then set
                    // to -1 once loadPatch returns, whatever it reported.
                    SophixManagerImpl.this.loadPatch(patchPath, -1, listener, false);
                    SophixManagerImpl.this.patchVersion = -1;
                    SharedPrefs.put(SophixManagerImpl.this.application, "hpatch_version", -1);
                }
            });
        }
    }

    private void setPatchType(PatchType patchType) {
        this.patchType = patchType;
        SharedPrefs.put(this.application, "hpatch_type", patchType.ordinal());
    }

    /**
     * Any exception from the id lookup, URL encoding or the report call returns false and leaves
     * utdid null, so the next query retries.
     */
    private boolean fetchUtdid() {
        String encodedUtdid;

        try {
            encodedUtdid = URLEncoder.encode(UTDevice.getUtdid(this.application.getApplicationContext()), "UTF-8");
            ReportManager.getInstance().report(null, null, this.application);
        } catch (Exception e) {
            SophixLogger.verbose(TAG, "initialize getUtdid", e);
            return false;
        }

        this.utdid = encodedUtdid;
        return true;
    }

    /**
     * Sends the SDK version "3.0.3" with an asynchronous hotfix activity report.
     */
    public void reportDeviceActive() {
        SophixLogger.debug(TAG, "device is active...");
        HashMap<String, String> map = new HashMap<>();
        map.put(AMSDevReporter.AMSSdkExtInfoKeyEnum.AMS_EXTINFO_KEY_VERSION.toString(), "3.0.3");
        AMSDevReporter.asyncReport(this.application, AMSDevReporter.AMSSdkTypeEnum.AMS_HOTFIX, map);
    }

    /**
     * Called back by collaborators; forwards the patch info and version to the fetcher.
     */
    void applyPatchInfo(String info, int version) {
        this.patchFetcher.fetchPatch(info, version);
    }

    void loadPatch(String patchPath, int version, IPatchListener listener, boolean saved) {
        this.patchStore.loadPatch(patchPath, version, listener, saved);
    }

    File getPatchDirectory() {
        return this.patchStore.patchDirectory;
    }

    public File getPatchCacheDir() {
        return this.patchStore.patchCacheDir;
    }

    /**
     * utdid may still be null here, because queryPatchByQr never calls fetchUtdid.
     */
    PatchConfig createConfig(int version) {
        PatchConfig config = new PatchConfig();
        config.idSecret = this.idSecret;
        config.utdid = this.utdid;
        config.deviceId = this.deviceId;
        config.appVersion = this.appVersion;
        config.patchVersion = version;
        return config;
    }

    void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getPatchVersion() {
        return this.patchVersion;
    }

    public boolean isMainProcess() {
        return this.mainProcess;
    }

    PatchType getPatchType() {
        return this.patchType;
    }

    boolean isDebuggable() {
        return this.debuggable;
    }

    public static void fixClass(Class c) {
        DexFixer.fixClass(c);
    }

    public void setLogLevel(String name, int level) {
        LogConfig.set(name, level);
    }

    void clearDexCache() {
        // Skipped entirely when "happ_ishotfix" is true; otherwise fixClass runs on this class, on
        // every class DexFixer lists and on the runtime class of loadListener.
        boolean isHotfix = SharedPrefs.get(this.application, "happ_ishotfix", false);
        if (isHotfix) {
            SophixLogger.debug(TAG, "skip clear at hot...");
        } else {
            fixClass(this.getClass());
            for (Class clazz : DexFixer.listClasses()) {
                fixClass(clazz);
            }

            if (this.loadListener != null) {
                fixClass(this.loadListener.getClass());
            }

        }
    }

    public void prepareCrashHandler() {
        if (!this.mainProcess) {
            SophixLogger.verbose(TAG, "prepareCrashHandler", "skip");
        } else {
            // Example: a stored count of 2 becomes 3, and the next initialize cleans all patches
            // unless clearCrashFlag removed the count first.
            int crashCount = SharedPrefs.get(this.application, "happ_crash_num", 0);
            ++crashCount;
            SharedPrefs.put(this.application, "happ_crash_num", crashCount);
            CrashFlags.mark();
        }
    }

    public void killProcessOnCrash() {
        SophixLogger.info(TAG, "killProcessSafely");
        // Tries to clear the crash count before the kill, so a deliberate kill is not counted as a
        // crash when CrashFlags allows the clear.
        this.clearCrashFlag();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void setFixWhenJit(boolean enable) {
        SophixLogger.info(TAG, "setEnableFixWhenJit", String.valueOf(enable));
        // Static DexFixer field, so the setting applies across all manager instances.
        DexFixer.enableFixWhenJit = enable;
    }

    public Settings getSettings() {
        return this.hotfixConfig;
    }

    /**
     * Parameter order differs from field order: the first argument goes to quaternaryFlag. Only
     * the first call has effect, and later calls are ignored.
     */
    void initSettings(boolean quaternaryFlag, boolean primaryFlag, boolean secondaryFlag, boolean tertiaryFlag) {
        if (this.hotfixConfig == null) {
            this.hotfixConfig = new Settings();
            this.hotfixConfig.primaryFlag = primaryFlag;
            this.hotfixConfig.secondaryFlag = secondaryFlag;
            this.hotfixConfig.tertiaryFlag = tertiaryFlag;
            this.hotfixConfig.quaternaryFlag = quaternaryFlag;
        }

    }

}

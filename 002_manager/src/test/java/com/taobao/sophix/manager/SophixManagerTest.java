/*
 * Drives SophixManagerImpl end to end under Robolectric. meta writes the secrets and server url
 * into the app's meta-data. launch builds and initializes a manager whose reports land in heard as
 * "code text" strings. patch builds a jar holding only the manifest, and serve starts a local
 * PatchServer. Reports arrive from other threads, so next waits up to ten seconds and gives null
 * on timeout. The tests compare exact strings in arrival order.
 */
package com.taobao.sophix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.sdk.android.utils.AMSDevReporter;
import com.taobao.sophix.builder.PatchBuilder;
import com.taobao.sophix.core.dex.fix.DexFixer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import patchserver.PatchServer;

/**
 * The manager as an app calls it, with Robolectric as the host and patches written by the tool's
 * PatchBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class SophixManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Unbounded queue that listener threads fill and the test thread drains, one "code info" entry
     * per report.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    PatchServer server;

    /**
     * Stops a server that serve started, freeing its port; tests without serve leave server null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Replaces the app's whole meta-data bundle, so keys passed as null read back as absent, such
     * as the server url in tests that never query.
     */
    void meta(String idSecret, String appSecret, String rsaSecret, String serverUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("com.taobao.android.hotfix.IDSECRET", idSecret);
        bundle.putString("com.taobao.android.hotfix.APPSECRET", appSecret);
        bundle.putString("com.taobao.android.hotfix.RSASECRET", rsaSecret);
        bundle.putString("com.taobao.android.hotfix.SERVER", serverUrl);
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
    }

    /**
     * Each call models one app launch: a new manager over the same files and preferences, so
     * initialize sees the state left by the previous launch.
     */
    SophixManagerImpl launch(String appVersion) {
        SophixManagerImpl manager = new SophixManagerImpl();
        manager.setApplication(app);
        manager.setAppVersion(appVersion);
        manager.setLoadListener((code, info) -> heard.add(code + " " + info));
        manager.setDebuggable(true);
        manager.initialize();
        return manager;
    }

    /**
     * The jar holds only the manifest, with Support-Hot taken from hot, which PatchStore.loadPatch
     * reads.
     */
    File patch(boolean hot) throws Exception {
        File file = File.createTempFile("patch", ".jar");
        PatchBuilder builder = new PatchBuilder(file, null);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Support-Hot", String.valueOf(hot));
        builder.writeMeta(manifest);
        builder.sealPatch();
        return file;
    }

    String next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A load that starts reports "0 ready to start." and then its outcome, and both are joined
     * with "|". A refusal reports once, for example with code 2 or 21, and is returned alone.
     */
    String loadLocal(SophixManagerImpl manager, File patch) throws Exception {
        manager.loadLocalPatch(patch.getPath(), manager.loadListener);
        String first = next();
        return first.startsWith("0 ") ? first + "|" + next() : first;
    }

    /**
     * The single kept jar, patch.jar in the "app" folder that PatchStore uses while it has no id
     * secret.
     */
    File kept(SophixManagerImpl manager) {
        return new File(manager.getPatchDirectory(), "app/patch.jar");
    }

    @Test
    public void initializeNeedsSecretsApplicationAndVersion() throws Exception {
        // An empty app secret makes initialize fail, so the load is refused with code 2 and no "0"
        // report comes first.
        meta("id", "", "rsa", null);
        assertEquals("2 didn't initialize hotfix sdk or initialize fail.", loadLocal(launch("1.0"), patch(true)));
        meta("id", "app", "rsa", null);
        // An empty app version fails the same way.
        assertEquals("2 didn't initialize hotfix sdk or initialize fail.", loadLocal(launch(""), patch(true)));

        SophixManagerImpl manager = launch("1.0");
        // Only a successful initialize made both hotpatch directories.
        assertTrue(manager.getPatchCacheDir().isDirectory() && manager.getPatchDirectory().isDirectory());
        assertTrue(loadLocal(manager, patch(true)).endsWith("1 load patch success."));
    }

    @Test
    public void localPatchIsLoadedKeptAndLoadedAgain() throws Exception {
        meta("id", "app", "rsa", null);
        SophixManagerImpl manager = launch("1.0");
        File patch = patch(false);
        // A local patch carries no version, so getPatchVersion stays -1 while the jar is still
        // copied to the kept folder.
        assertEquals("0 ready to start.|1 load patch success.", loadLocal(manager, patch));
        assertEquals(-1, manager.getPatchVersion());
        assertTrue(Files.isRegularFile(kept(manager).toPath()));

        // The next launch loads the kept patch by itself, reports only the outcome, and records
        // that the patch came from a local load.
        SophixManagerImpl next = launch("1.0");
        assertEquals("1 load patch success.", next());
        assertEquals(-1, next.getPatchVersion());
        assertEquals(SophixManagerImpl.PatchType.PATCH_LOCAL, next.getPatchType());

        next.setDebuggable(false);
        // With debuggable off, a local load is refused with code 21 before any "0" report.
        assertEquals("21 debuggable is false! forbid loading local patch for secure reason!", loadLocal(next, patch));
        next.setDebuggable(true);
        File notPatch = File.createTempFile("plain", ".jar");
        // An empty file is no zip, so ZipFile fails inside PatchStore.loadPatch and code 10
        // follows the ready report.
        assertTrue(loadLocal(next, notPatch).startsWith("0 ready to start.|10 load patch failed"));
    }

    @Test
    public void newAppVersionAndCleaningDropKeptPatches() throws Exception {
        meta("id", "app", "rsa", null);
        SophixManagerImpl manager = launch("1.0");
        loadLocal(manager, patch(true));
        assertTrue(kept(manager).exists());
        // Launching with another app version drops the patch kept for the old one.
        launch("2.0");
        assertFalse(kept(manager).exists());

        loadLocal(manager, patch(true));
        // A one-byte file in the cache shows which clean call removes downloads:
        // cleanPatchesBeforeUpdate leaves it and cleanPatches removes it too, matching
        // PatchStore.clean's withCache.
        File cached = new File(manager.getPatchCacheDir(), "patch-1.jar");
        Files.write(cached.toPath(), new byte[1]);
        manager.cleanPatchesBeforeUpdate();
        assertFalse(kept(manager).exists());
        assertTrue(cached.exists());
        loadLocal(manager, patch(true));
        manager.cleanPatches();
        assertFalse(kept(manager).exists() || cached.exists());
    }

    @Test
    public void threeUnclearedLaunchesDropPatchesUnlessKilledCleanly() throws Exception {
        meta("id", "app", "rsa", null);
        SophixManagerImpl manager = launch("1.0");
        loadLocal(manager, patch(true));
        // Three prepareCrashHandler calls without a clean end. With killProcessOnCrash afterwards
        // the next launch keeps the patch; without it, as in the second round, the next launch
        // deletes it.
        for (int i = 0; i < 3; i++) {
            manager.prepareCrashHandler();
        }
        manager.killProcessOnCrash();
        launch("1.0");
        assertTrue(kept(manager).exists());
        for (int i = 0; i < 3; i++) {
            manager.prepareCrashHandler();
        }
        launch("1.0");
        assertFalse(kept(manager).exists());
    }

    @Test
    public void loggingFollowsEnableDebuggableAndTagLevel() throws Exception {
        meta("id", "app", "rsa", null);
        // No initialize here, so only logging, debuggable and the tag level decide what reaches
        // ShadowLog.
        SophixManagerImpl manager = new SophixManagerImpl();
        manager.setApplication(app);
        manager.enableLogging();
        manager.cleanPatchesBeforeUpdate();
        manager.setDebuggable(false);
        manager.cleanPatchesBeforeUpdate();
        manager.setLogLevel("SophixManager", Log.ERROR);
        manager.cleanPatches();
        manager.setLogLevel("SophixManager", Log.VERBOSE);
        manager.cleanPatches();
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SophixManager")) {
            logged.append(item.type).append(item.msg).append(';');
        }
        // Expected: the debug (3) line while debuggable, nothing once debuggable is off, and the
        // warn (5) line dropped under tag level ERROR but kept under VERBOSE.
        assertEquals("3cleanPatchesBeforeUpdate;5cleanPatches;", logged.toString());
    }

    @Test
    public void deviceActiveReportAndClassFixing() {
        SophixManagerImpl manager = launch("1.0");
        manager.reportDeviceActive();
        // The last recorded report holds the sdk type and an extra-info map carrying the sdk
        // version.
        Object[] report = AMSDevReporter.REPORTS.get(AMSDevReporter.REPORTS.size() - 1);
        assertEquals(AMSDevReporter.AMSSdkTypeEnum.AMS_HOTFIX, report[0]);
        assertEquals("3.0.3", ((Map<?, ?>) report[1]).get("AMS_EXTINFO_KEY_VERSION"));
        // fixClass only has to return without throwing; setFixWhenJit passes its value to
        // DexFixer's static switch.
        SophixManagerImpl.fixClass(String.class);
        manager.setFixWhenJit(true);
        assertTrue(DexFixer.enableFixWhenJit);
    }

    /**
     * Both apps share the app secret but each gets its own RSA key. rightKey false hands the
     * client the other app's key, so the signature check fails, and a client app secret other than
     * "secret" makes the server refuse the signed query.
     */
    String serve(String appSecretOfClient, boolean rightKey) throws Exception {
        stopServer();
        server = new PatchServer(0);
        String rsa = server.addApp("id", "secret");
        String otherRsa = server.addApp("other", "secret");
        // The url ends with whatever start returns, the port the server listens on.
        String url = "http://127.0.0.1:" + server.start();
        meta("id", appSecretOfClient, rightKey ? rsa : otherRsa, url);
        return url;
    }

    @Test
    public void queryNewHotPatchLoadsTheNewestPatch() throws Exception {
        serve("secret", true);
        // Versions 1 and 3 are for app version 1.0 and version 4 for 2.0, so a 1.0 client gets 3,
        // the highest for its app version.
        server.publish("id", "1.0", 1, patch(true));
        server.publish("id", "1.0", 3, patch(true));
        server.publish("id", "2.0", 4, patch(true));
        SophixManagerImpl manager = new SophixManagerImpl();
        manager.setApplication(app);
        manager.setLoadListener((code, info) -> heard.add(code + " " + info));
        manager.queryNewHotPatch();
        // Without initialize, the query is refused with code 2.
        assertEquals("2 didn't initialize hotfix sdk or initialize fail.", next());

        manager = launch("1.0");
        manager.queryNewHotPatch();
        assertEquals("0 ready to start.", next());
        assertEquals("1 load patch success.", next());
        assertEquals(3, manager.getPatchVersion());
        assertTrue(kept(manager).exists());
        // The first report the server logged starts with the app id and then the utdid, in
        // ReportManager.report's parameter order.
        assertTrue(server.reports.get(0).startsWith("id=id&utdid="));
        manager.queryNewHotPatch();
        // A query within three seconds of the last one is refused with code 19. After the wait the
        // client sends patch version 3, and the server has nothing newer for 1.0.
        assertEquals("19 two consecutive request should not short then 3s.", next());
        Thread.sleep(3000);
        manager.queryNewHotPatch();
        assertEquals("0 ready to start.", next());
        assertEquals("6 there is no new patch.", next());

        // In a process named after the package plus ":remote", isMainProcess is false: the kept
        // patch still loads at launch, but the query is refused with code 3.
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        launch("1.0").queryNewHotPatch();
        assertEquals("1 load patch success.", next());
        assertEquals("3 only allow query in main process.", next());
    }

    @Test
    public void queryPatchByQrLoadsThePatchItNames() throws Exception {
        serve("secret", true);
        // publish returns the QR content for version 2. The QR query loads exactly that patch
        // although version 5 is newer, and the next launch reports the patch type as scanned.
        String content = server.publish("id", "1.0", 2, patch(true));
        server.publish("id", "1.0", 5, patch(true));
        SophixManagerImpl manager = launch("1.0");
        manager.queryPatchByQr(content, (code, info) -> heard.add("qr " + code + " " + info));
        assertEquals("qr 0 ready to start.", next());
        assertEquals("qr 1 load patch success.", next());
        assertEquals(2, manager.getPatchVersion());
        assertEquals(SophixManagerImpl.PatchType.PATCH_SCAN, launch("1.0").getPatchType());
    }

    @Test
    public void wrongAppSecretAndWrongSignatureAreReported() throws Exception {
        // A wrong app secret gives a wrong sign. The server answers 403 with the body code=denied,
        // and PatchFetcher.get turns that into the exception text behind code 7.
        serve("wrong", true);
        server.publish("id", "1.0", 1, patch(true));
        SophixManagerImpl manager = launch("1.0");
        manager.queryNewHotPatch();
        assertEquals("0 ready to start.", next());
        assertEquals("7 query patch failed: server answered 403: code=denied", next());

        // With the other app's RSA key verification fails with code 9, and since fetchPatch
        // returns before writing, nothing becomes the kept patch.
        serve("secret", false);
        server.publish("id", "1.0", 1, patch(true));
        manager = launch("1.0");
        manager.queryNewHotPatch();
        assertEquals("0 ready to start.", next());
        assertEquals("9 patch signature does not match, not loaded.", next());
        assertFalse(kept(manager).exists());
    }
}

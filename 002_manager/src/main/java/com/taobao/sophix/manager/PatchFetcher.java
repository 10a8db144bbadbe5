/*
 * Runs the manager's two server queries. queryNewPatch and queryPatchByQr build a parameter
 * string; query signs it, sends it through get and parses the properties answer, and on code=ok
 * hands the url and sign to fetchPatch. fetchPatch downloads through the same get, verifies the
 * signature, writes the jar to the cache and passes it to SophixManagerImpl.loadPatch as a new
 * patch. The three secrets must be set before a query. The listener field carries the caller's
 * listener from query into fetchPatch, and failures inside either method end as one report rather
 * than a thrown exception.
 */
package com.taobao.sophix.manager;

import com.taobao.sophix.aidl.IPatchListener;
import com.taobao.sophix.model.PatchConfig;
import com.taobao.sophix.util.ReportManager;
import com.taobao.sophix.util.SophixLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Asks the patch server (the app's meta-data SERVER) for patches. Each request names the app by its
 * id secret and is signed with the app secret (HMAC-SHA256 of its query, hex, as the last
 * parameter "sign"). The server answers in properties form: code=none, or code=ok with the patch's
 * version, its download url and sign, its SHA256withRSA signature that the RSA secret (a base64
 * X.509 public key) checks.
 */
class PatchFetcher {
    private static final String TAG = "PatchFetcher";
    private final SophixManagerImpl manager;
    private String idSecret;
    private String appSecret;
    private String rsaSecret;
    /**
     * Written by query and read by fetchPatch, possibly on another thread, hence volatile;
     * fetchPatch reports to the listener of the last query.
     */
    private volatile IPatchListener listener;

    PatchFetcher(SophixManagerImpl manager) {
        this.manager = manager;
    }

    void setIdSecret(String idSecret) {
        this.idSecret = idSecret;
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    void setRsaSecret(String rsaSecret) {
        this.rsaSecret = rsaSecret;
    }

    /**
     * The newest patch above the version that this app runs.
     */
    void queryNewPatch(IPatchListener listener) {
        // patchVersion is the version now kept, -1 in the tests before any download, so the server
        // offers only something newer.
        PatchConfig config = manager.createConfig(manager.getPatchVersion());
        // encode turns a null field into the text "null" through String.valueOf instead of
        // failing.
        query(listener, config, "query", "appVersion=" + encode(config.appVersion) + "&patchVersion=" + config.patchVersion
                + "&utdid=" + encode(config.utdid) + "&deviceId=" + encode(config.deviceId));
    }

    /**
     * The patch that a QR content names.
     */
    void queryPatchByQr(String qrContent, IPatchListener listener) {
        // Only the QR content is sent; the config is built here for the id fallback in query.
        query(listener, manager.createConfig(manager.getPatchVersion()), "qr", "content=" + encode(qrContent));
    }

    private void query(IPatchListener listener, PatchConfig config, String path, String query) {
        this.listener = listener;
        try {
            // An id set through setIdSecret wins over the config's.
            String id = idSecret != null ? idSecret : config.idSecret;
            // The id goes first and sign goes last, and sign covers exactly the text before it.
            // For example, "id=id&content=x" is sent as "/qr?id=id&content=x&sign=" followed by 64
            // hex characters.
            String signed = "id=" + encode(id) + "&" + query;
            Properties answer = new Properties();
            // The answer is read as UTF-8 properties text; an answer without code counts as no new
            // patch and gives 6.
            answer.load(new StringReader(new String(get("/" + path + "?" + signed + "&sign=" + sign(signed)), StandardCharsets.UTF_8)));
            if ("ok".equals(answer.getProperty("code"))) {
                // url and sign are repacked as properties text, so fetchPatch parses one format
                // whoever calls it. A missing or non-numeric version throws NumberFormatException
                // and ends as code 7.
                fetchPatch("url=" + answer.getProperty("url") + "\nsign=" + answer.getProperty("sign"),
                        Integer.parseInt(answer.getProperty("version")));
            } else {
                PatchCallbacks.report(listener, 6, "there is no new patch.");
            }
        } catch (Exception e) {
            SophixLogger.warn(TAG, path, e);
            PatchCallbacks.report(listener, 7, "query patch failed: " + e.getMessage());
        }
    }

    /**
     * Downloads the patch that info (url and sign) names into the cache, checks its signature and
     * loads it.
     */
    void fetchPatch(String info, int version) {
        try {
            Properties patch = new Properties();
            patch.load(new StringReader(info));
            // url is a path on the patch server, since get puts the server meta-data in front of
            // it.
            byte[] data = get(patch.getProperty("url"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            // rsaSecret is decoded as base64 X.509 public key data; the signature covers the whole
            // downloaded body.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rsaSecret))));
            verifier.update(data);
            // On a mismatch nothing is written, so neither the cache nor the kept patch changes.
            if (!verifier.verify(Base64.getDecoder().decode(patch.getProperty("sign")))) {
                PatchCallbacks.report(listener, 9, "patch signature does not match, not loaded.");
                return;
            }
            // For example, version 3 gives patch-3.jar in the cache folder; an existing file of
            // that name is overwritten.
            File file = new File(manager.getPatchCacheDir(), "patch-" + version + ".jar");
            Files.write(file.toPath(), data);
            // saved false makes PatchStore copy the jar into the kept folder and record version.
            manager.loadPatch(file.getPath(), version, listener, false);
        } catch (Exception e) {
            SophixLogger.warn(TAG, "fetchPatch", e);
            PatchCallbacks.report(listener, 7, "fetch patch failed: " + e.getMessage());
        }
    }

    /**
     * Sends a GET to the server base plus path and returns the whole body. Any status other than
     * 200 throws an IOException with the status and body, for example "server answered 403:
     * code=denied".
     */
    private byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ReportManager.meta(manager.application, ReportManager.SERVER_META) + path).openConnection();
        try {
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // getErrorStream may return null; try-with-resources and the loop's null check both
            // allow that, leaving an empty body.
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; in != null && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                if (!ok) {
                    throw new IOException("server answered " + connection.getResponseCode() + ": " + out);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * HMAC-SHA256 keyed with the UTF-8 app secret. Each of the 32 result bytes becomes two
     * lowercase hex digits, 64 characters in all, and %02x keeps leading zeros, so 0x0a gives
     * "0a".
     */
    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch does not run in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

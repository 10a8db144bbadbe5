// Stand-in for the patch server that the runtime library (002_manager) queries; not the real
// service. It holds the patches published to it per app (id secret) and app version, answers a
// query with the newest patch above the client's version, serves its download, answers a QR content
// with the patch that it names, and records the device reports it gets. Requests are signed with
// the app secret (HMAC-SHA256 of the query before "&sign=", hex); each app gets an RSA key pair
// whose private key signs its patches (SHA256withRSA) and whose public key is the app's RSA secret.
package patchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PatchServer {

    private static class App {
        String appSecret;
        KeyPair keys;
        List<Patch> patches = new CopyOnWriteArrayList<>();
    }

    private static class Patch {
        String appVersion;
        int version;
        byte[] data;
        String sign;
        String token;
    }

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Patch> byToken = new ConcurrentHashMap<>();
    /**
     * The query of each device report received.
     */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * Listens on 127.0.0.1 at the port (0 for a free one) once started.
     */
    public PatchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers an app and returns its RSA secret, the base64 public key that checks its patches.
     */
    public String addApp(String idSecret, String appSecret) throws Exception {
        App app = new App();
        app.appSecret = appSecret;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        app.keys = generator.generateKeyPair();
        apps.put(idSecret, app);
        return Base64.getEncoder().encodeToString(app.keys.getPublic().getEncoded());
    }

    /**
     * Publishes a patch file for one app version and returns the QR content that names it.
     */
    public String publish(String idSecret, String appVersion, int version, File patchFile) throws Exception {
        App app = apps.get(idSecret);
        Patch patch = new Patch();
        patch.appVersion = appVersion;
        patch.version = version;
        patch.data = Files.readAllBytes(patchFile.toPath());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(app.keys.getPrivate());
        signer.update(patch.data);
        patch.sign = Base64.getEncoder().encodeToString(signer.sign());
        patch.token = UUID.randomUUID().toString();
        app.patches.add(patch);
        byToken.put(patch.token, patch);
        return patch.token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parse(query);
            if (path.equals("/report")) {
                reports.add(query);
                send(exchange, 200, "code=ok");
            } else if (path.equals("/download")) {
                Patch patch = byToken.get(params.get("token"));
                send(exchange, patch == null ? 404 : 200, patch == null ? "no such patch".getBytes(StandardCharsets.UTF_8) : patch.data);
            } else if (!signed(apps.get(params.get("id")), query)) {
                send(exchange, 403, "code=denied");
            } else if (path.equals("/query")) {
                Patch newest = null;
                for (Patch patch : apps.get(params.get("id")).patches) {
                    if (patch.appVersion.equals(params.get("appVersion")) && patch.version > Integer.parseInt(params.get("patchVersion"))
                            && (newest == null || patch.version > newest.version)) {
                        newest = patch;
                    }
                }
                send(exchange, 200, answer(newest));
            } else if (path.equals("/qr")) {
                send(exchange, 200, answer(byToken.get(params.get("content"))));
            } else {
                send(exchange, 404, "code=unknown");
            }
        } catch (Exception e) {
            send(exchange, 500, "code=error\nmessage=" + e);
        }
    }

    private static boolean signed(App app, String query) throws Exception {
        int sign = query == null ? -1 : query.lastIndexOf("&sign=");
        if (app == null || sign < 0) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(query.substring(0, sign).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
                query.substring(sign + 6).getBytes(StandardCharsets.UTF_8));
    }

    private static String answer(Patch patch) {
        return patch == null ? "code=none" : "code=ok\nversion=" + patch.version + "\nurl=/download?token=" + patch.token + "\nsign=" + patch.sign;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * java -jar patch-server.jar PORT ID_SECRET APP_SECRET [APP_VERSION PATCH_VERSION PATCH_FILE]...
     * registers one app, publishes the patches given, prints the app's RSA secret and each patch's
     * QR content, and serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        PatchServer server = new PatchServer(Integer.parseInt(args[0]));
        System.out.println("RSASECRET " + server.addApp(args[1], args[2]));
        for (int i = 3; i + 2 < args.length; i += 3) {
            System.out.println("QR " + args[i + 2] + " " + server.publish(args[1], args[i], Integer.parseInt(args[i + 1]), new File(args[i + 2])));
        }
        System.out.println("serving on http://127.0.0.1:" + server.start());
    }
}

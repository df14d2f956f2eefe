/*
 * Stand-in HTTPS server for the hosts Ulemi talks to, run on this machine. It answers
 * workspace.example: /liveui/ asks for HTTP Basic credentials (realm "Ulemi") and accepts only the
 * user and password given on the command line; signed in, it serves a workspace page with a
 * message field and a same-origin file to download. For the model host (huggingface.co) it serves
 * a generated file of MODEL_SIZE bytes (byte i is i % 251) at any path, honouring Range requests,
 * so downloads can pause and resume. For updates.example it serves /android/latest.json describing
 * the APK file given on the command line as VERSION_CODE, with its real size and SHA-256, and the
 * APK itself under /android/releases/. Run through stubs/start, which makes the
 * certificate and points the host names at this machine.
 *
 * Usage: java stubs/StubServer.java KEYSTORE STOREPASS PORT USER PASSWORD [MODEL_SIZE [APK VERSION_CODE]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PAGE = "<!doctype html><html><head><meta charset=utf-8><title>Ulemi</title></head>"
        + "<body><h1>Your apps</h1><a href=\"/liveui/files/notes.txt\" download>notes.txt</a>"
        + "<form><textarea name=message maxlength=4000 rows=6 cols=40></textarea></form></body></html>";

    public static void main(String[] args) throws Exception {
        char[] secret = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { keys.load(input, secret); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String expected = "Basic " + Base64.getEncoder().encodeToString(
            (args[3] + ":" + args[4]).getBytes(StandardCharsets.UTF_8));
        long modelSize = args.length > 5 ? Long.parseLong(args[5]) : 3659530240L;
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                if (host.equals("huggingface.co")) model(exchange, modelSize);
                else if (host.equals("updates.example")) updates(exchange, args.length > 7 ? args[6] : null,
                    args.length > 7 ? Long.parseLong(args[7]) : 0);
                else workspace(exchange, expected);
            }
        });
        server.start();
        System.out.println("stub server listening on port " + args[2]);
    }

    static void workspace(HttpExchange exchange, String expected) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/liveui/")) { send(exchange, 404, "text/plain", "not found"); return; }
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Ulemi\", charset=\"UTF-8\"");
            send(exchange, 401, "text/plain", "sign in required");
        } else if (path.equals("/liveui/files/notes.txt")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"notes.txt\"");
            send(exchange, 200, "text/plain", "Reading list\n- finished books\n");
        } else if (path.equals("/liveui/")) {
            send(exchange, 200, "text/html; charset=utf-8", PAGE);
        } else send(exchange, 404, "text/plain", "not found");
    }

    static void updates(HttpExchange exchange, String apk, long version) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = "ulemi-" + version + ".apk";
        if (apk == null) { send(exchange, 404, "text/plain", "no release"); return; }
        byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(apk));
        if (path.equals("/android/latest.json")) {
            StringBuilder hash = new StringBuilder();
            try {
                for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes))
                    hash.append(String.format("%02x", b & 255));
            } catch (java.security.NoSuchAlgorithmException ex) { throw new IOException(ex); }
            send(exchange, 200, "application/json", "{\"schemaVersion\":1,\"packageName\":\"com.example.liveui\","
                + "\"versionCode\":" + version + ",\"versionName\":\"1." + version + "\",\"size\":" + bytes.length
                + ",\"minSdk\":26,\"url\":\"https://updates.example/android/releases/" + name + "\","
                + "\"sha256\":\"" + hash + "\",\"notes\":\"Stand-in release\"}");
        } else if (path.equals("/android/releases/" + name)) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } else send(exchange, 404, "text/plain", "not found");
    }

    static void model(HttpExchange exchange, long size) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = 0;
        if (range != null && range.matches("bytes=\\d+-")) start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= size) { exchange.sendResponseHeaders(416, -1); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, size - start);
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] buffer = new byte[64 * 1024];
            for (long position = start; position < size;) {
                int count = (int) Math.min(buffer.length, size - position);
                for (int i = 0; i < count; i++) buffer[i] = (byte) ((position + i) % 251);
                output.write(buffer, 0, count);
                position += count;
            }
        }
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}

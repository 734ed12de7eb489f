/*
 * Stand-in for the app's server, which is not to be had here: a small plain-JDK HTTP server with
 * just the endpoints the app calls. Files it serves (task databases, the APK and its version number)
 * live in its data folder; uploads go to data/uploads, devices are recorded in data/devices.txt.
 *
 *   java -cp target/classes appserver.AppServer [port] [data folder]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {
    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;
    private final AtomicInteger uploads = new AtomicInteger();

    public AppServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, "uploads");
        uploadDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/offlineinspection/databases/", this::serveFile);
        server.createContext("/offlineinspection/api/TaskUpload", this::taskUpload);
        server.createContext("/offlineinspection/api/TaskUpdate", this::taskUpdate);
        server.createContext("/Users/updatemsg", this::updateDevice);
        server.createContext("/Users/appversion", this::appVersion);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The domain URL the app is pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void taskUpload(HttpExchange ex) throws IOException {
        byte[] part = filePart(ex);
        if (part == null || part.length == 0) {
            send(ex, 200, "{\"state\":false,\"msg\":\"no file uploaded\"}");
            return;
        }
        String name = query(ex).getOrDefault("curUserId", "") + "_" + uploads.incrementAndGet() + "_" + System.currentTimeMillis() + ".db";
        Files.write(new File(uploadDir, name).toPath(), part);
        send(ex, 200, "{\"state\":true,\"url\":\"" + name + "\"}");
    }

    private void taskUpdate(HttpExchange ex) throws IOException {
        String name = query(ex).get("FileName");
        boolean known = name != null && !name.contains("/") && new File(uploadDir, name).isFile();
        send(ex, 200, "{\"state\":\"" + (known ? 1 : 0) + "\"}");
    }

    private void updateDevice(HttpExchange ex) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dataDir, "devices.txt"), true)) {
            out.write((ex.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        send(ex, 200, "{\"state\":\"1\"}");
    }

    private void appVersion(HttpExchange ex) throws IOException {
        File version = new File(dataDir, "version.txt");
        if (!version.isFile() || !new File(dataDir, "app.apk").isFile()) {
            send(ex, 200, "{\"state\":\"0\"}");
            return;
        }
        String code = new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim();
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/offlineinspection/databases/app.apk";
        send(ex, 200, "{\"state\":\"1\",\"versionCode\":" + Long.parseLong(code) + ",\"url\":\"" + url + "\"}");
    }

    /** The bytes of the multipart/form-data part named "file", or null when there is none; an empty one counts as none above. */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps every byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                String content = part.substring(headersEnd + 4, part.length() - 2); // drops the CRLF before the next delimiter
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "data");
        AppServer server = new AppServer(port, data);
        server.start();
        System.out.println("App server on " + server.getUrl() + ", data in " + data.getAbsolutePath());
    }
}

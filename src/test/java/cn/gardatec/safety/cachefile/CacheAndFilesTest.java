/*
 * Exercises the app's URL cache (MyUrlCache), and XRNetwork's zip extraction, GET and POST calls
 * and SD-card file helpers, using the server and data folder that AppTestBase provides. Where a
 * test needs a reply that server does not give, it starts its own HttpServer on a loopback port
 * the system picks. It then points XRNetwork at that server with the static setDomainUrl, so each
 * test that calls the server sets the domain first. The cache test shows the order the cache
 * needs: register a URL, then poll load until the background download is stored.
 */
package cn.gardatec.safety.cachefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import cn.gardatec.safety.AppTestBase;
import cn.gardatec.safety.XRNetwork;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CacheAndFilesTest extends AppTestBase {

    @Test
    public void cachesARegisteredUrlUntilItExpires() throws Exception {
        // The file exists before register, so the first fetch the cache makes finds it.
        Files.write(new File(data, "site.css").toPath(), "body{}".getBytes());
        String url = server.getUrl() + "/offlineinspection/databases/site.css";
        Context context = RuntimeEnvironment.getApplication();
        MyUrlCache cache = new MyUrlCache(context);
        cache.register(url, "site.css", "text/css", "UTF-8", MyUrlCache.ONE_HOUR);

        // A fresh registration has nothing stored, so the first load gives null and the test polls
        // with waitFor until the download lands.
        assertNull(cache.load(url, null));
        waitFor(() -> cache.load(url, null) != null);
        WebResourceResponse response = cache.load(url, null);
        assertEquals("text/css", response.getMimeType());
        assertEquals("body{}", new String(response.getData().readAllBytes()));

        File stored = new File(context.getExternalCacheDir(), url.substring(7).replace(':', '_'));
        // Backdating by two hours puts the copy past ONE_HOUR, so the next load must give null and
        // delete it.
        assertTrue(stored.setLastModified(System.currentTimeMillis() - 2 * MyUrlCache.ONE_HOUR));
        assertNull(cache.load(url, null));
        assertFalse(stored.exists());

        AtomicInteger requests = new AtomicInteger();
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropping.createContext("/", ex -> {
            requests.incrementAndGet();
            // Declares 100 bytes but sends 4 before closing, so every download ends short.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("body".getBytes());
            ex.close();
        });
        dropping.start();
        try {
            String cut = "http://127.0.0.1:" + dropping.getAddress().getPort() + "/cut.css";
            cache.register(cut, "cut.css", "text/css", "UTF-8", MyUrlCache.ONE_HOUR);
            // Stops waiting when the cut file is served or after a third request; the assert fails
            // in the first case, since a short download must be fetched again rather than served.
            waitFor(() -> cache.load(cut, null) != null || requests.get() > 2);
            assertTrue("a cut-off download is fetched again, not served", requests.get() > 2);
        } finally {
            dropping.stop(0);
        }
    }

    /**
     * Entries are written in the given order; names ending in "/" become directory entries with no
     * body, and each other entry holds its own name as content, so a file's bytes show which entry
     * it came from.
     */
    private static File zip(String... entries) throws IOException {
        File zip = File.createTempFile("test", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
            }
        }
        return zip;
    }

    @Test
    public void unzipsNestedEntriesAndRefusesOnesThatClimbOut() throws Exception {
        File out = Files.createTempDirectory("unzip").toFile();
        XRNetwork.upZipFile(zip("a/", "a/b/", "a/b/c.txt", "top.txt"), out.getPath());
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(out, "a/b/c.txt").toPath())));
        assertTrue(new File(out, "top.txt").isFile());
        // The output path with "a" glued on would be a sibling folder; its absence shows entries
        // land inside out.
        assertFalse(new File(out.getPath() + "a").exists());

        // An entry that climbs out with "../" must throw IOException and write nothing into out's
        // parent.
        assertThrows(IOException.class, () -> XRNetwork.upZipFile(zip("../evil.txt"), out.getPath()));
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void getRequestsAnswerOnlyStateOne() throws Exception {
        XRNetwork.setDomainUrl(server.getUrl());
        // A path the server does not answer gives null rather than throwing.
        assertNull(XRNetwork.getResponseFromURL(server.getUrl() + "/missing?", new ArrayList<BasicNameValuePair>(), true));
        // A file name never uploaded gives false, while the device update gives true and its id
        // reaches devices.txt in the query.
        assertFalse(XRNetwork.updateTask("u1", "unit1", "never-uploaded.db"));
        assertTrue(XRNetwork.updateDevice("u1", "dev1", "C5U"));
        assertTrue(new String(Files.readAllBytes(new File(data, "devices.txt").toPath())).contains("deviceid=dev1"));
    }

    @Test
    public void postRequestsKeepTheSessionCookie() throws Exception {
        List<String> cookies = new ArrayList<>();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/Users/login", ex -> {
            // String.valueOf records a missing Cookie header as "null", so cookies.get(0) is
            // "null" and cookies.get(1) shows what the second call sent.
            cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            byte[] body = "{\"code\":\"success\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        portal.start();
        try {
            XRNetwork.setDomainUrl("http://127.0.0.1:" + portal.getAddress().getPort());
            // The first call passes null parameters and the second an empty list; both must reach
            // /Users/login from the name "login".
            JSONObject first = XRNetwork.getPostResponseFromURL("login", null);
            assertEquals("success", first.getString("code"));
            XRNetwork.getPostResponseFromURL("login", new ArrayList<BasicNameValuePair>());
            // The second request carries the sid set by the first reply, so XRNetwork keeps the
            // session cookie across calls.
            assertEquals("sid=42", cookies.get(1));
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void sdCardFileHelpers() {
        XRNetwork.writeFileToSD("note.txt", "巡查 1");
        // Non-ASCII text must come back unchanged, so writing and reading must agree on the
        // charset.
        assertEquals("巡查 1", XRNetwork.readFileFromSD("note.txt"));

        File root = new File(Environment.getExternalStorageDirectory(), "tree");
        new File(root, "x/y").mkdirs();
        XRNetwork.writeFileToSD("tree/x/y/z.txt", "z");
        XRNetwork.writeFileToSD("tree/top.txt", "t");
        // Nested folders and files are removed, but root itself stays as an empty directory.
        XRNetwork.deleteAllFiles(root);
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
    }
}

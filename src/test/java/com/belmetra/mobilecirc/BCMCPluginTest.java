/*
 * Robolectric tests that run BCMCPlugin actions through CordovaTestBase.exec and check each answer
 * the web app would get. The download tests start a loopback HTTP server with serve, which answers
 * from the served map and counts fetches of /app.zip in zipFetches. zip and sha1 build the archive
 * and its hex signature that the tests publish there. Together the tests cover the information
 * answers and the keyboard state judged from the web view's height. They also cover downloading
 * into numbered directories only when the signature changes, the error answers, and the removal of
 * older application directories.
 */
package com.belmetra.mobilecirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

public class BCMCPluginTest extends CordovaTestBase {
    /**
     * Response bodies by request path; the server's thread reads the map while the test thread
     * replaces entries, so it is a concurrent map.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    /**
     * Counts /app.zip responses, so a test can prove that an unchanged signature skips the
     * download.
     */
    private final AtomicInteger zipFetches = new AtomicInteger();

    @Test
    public void answersItsInformationActions() throws Exception {
        assertEquals("1.2.0", exec("BCMCPlugin", "getApiLevel").text());
        // Two registered cameras make hasCamera answer their count, "2".
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertEquals("2", exec("BCMCPlugin", "hasCamera").text());
        assertEquals("file:///android_asset/www/index.html", exec("BCMCPlugin", "loadAppIndex").text());
        assertEquals("1.2.0 (10200)", exec("BCMCPlugin", "getVersionAndBuild").text());
        // An action the plug-in doesn't know makes execute return false.
        assertFalse(plugin("BCMCPlugin").execute("noSuchAction", new JSONArray(), (CallbackContext) null));
    }

    @Test
    public void showsAndHidesTheKeyboard() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View web = appView().getView();
        View root = web.getRootView();
        // Robolectric never sizes a web view: give it the height that Android would.
        web.setBottom(root.getHeight() - 50);
        // With the web view 50 pixels short of the root the keyboard counts as hidden, and with
        // 300 pixels short it counts as showing.
        assertEquals("0", exec("BCMCPlugin", "isKeyboardShowing").text());
        // toggleKeyboard answers the state it leaves: "1" after showing the keyboard, "0" after
        // hiding it.
        assertEquals("1", exec("BCMCPlugin", "toggleKeyboard").text());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        web.setBottom(root.getHeight() - 300);
        assertEquals("1", exec("BCMCPlugin", "isKeyboardShowing").text());
        assertEquals("0", exec("BCMCPlugin", "toggleKeyboard").text());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("", exec("BCMCPlugin", "showKeyboard").text());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("", exec("BCMCPlugin", "hideKeyboard").text());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void downloadsTheApplicationWhenItsSignatureChanges() throws Exception {
        byte[] zip = zip("index.html", "<h1>v1</h1>", "js/app.js", "start();");
        served.put("/app.zip", zip);
        // The signature file has the sha1sum layout: hex digest, two spaces, then the file name.
        // The replacement served later is a bare 40-character string.
        served.put("/app.zip.sha1", (sha1(zip) + "  app.zip\n").getBytes("UTF-8"));
        HttpServer server = serve();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.zip";
            // The first download unpacks into directory 1 of the files directory and answers its
            // file URL with a trailing slash.
            String appUrl = "file://" + activity.getFilesDir() + "/1/";
            // Without a URL, downloadApplication answers the current application's URL, and ""
            // while none has been downloaded.
            assertEquals("", exec("BCMCPlugin", "downloadApplication").text());
            Results update = exec("BCMCPlugin", "downloadApplication", url, "Updating");
            // The download ends before the UI thread gets to the alert that it asked for.
            assertEquals(appUrl, update.queue.poll(10, TimeUnit.SECONDS).getStrMessage());
            // Running the UI queue after the answer must leave no alert behind.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("<h1>v1</h1>", read(new File(activity.getFilesDir(), "1/index.html")));
            assertEquals("start();", read(new File(activity.getFilesDir(), "1/js/app.js")));

            // With the same signature again, the same URL comes back while the fetch count stays
            // at 1.
            assertEquals(appUrl, exec("BCMCPlugin", "downloadApplication", url).text());
            assertEquals(1, zipFetches.get());

            // A signature the archive can't match, so the next download is refused.
            served.put("/app.zip.sha1", "0123456789012345678901234567890123456789".getBytes("UTF-8"));
            PluginResult bad = exec("BCMCPlugin", "downloadApplication", url).next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), bad.getStatus());
            assertTrue(bad.getStrMessage(), bad.getStrMessage().contains("expected signature 0123456789012345678901234567890123456789"));
            // The refused update leaves directory 1 as the current application.
            assertEquals(appUrl, exec("BCMCPlugin", "downloadApplication").text());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void answersAnErrorWhenTheDownloadOrTheUnpackingFails() throws Exception {
        // A zip cut short inside its first entry, published with its own signature.
        byte[] damaged = Arrays.copyOf(zip("index.html", "<h1>v2</h1>"), 45);
        // Only the signature is served at first, so /app.zip answers 404.
        served.put("/app.zip.sha1", sha1(damaged).getBytes("UTF-8"));
        HttpServer server = serve();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.zip";
            PluginResult missing = exec("BCMCPlugin", "downloadApplication", url, "Updating").next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // After the failure no alert may be left showing.
            assertTrue(alert == null || !alert.isShowing());

            served.put("/app.zip", damaged);
            // Each try fetches the archive again, 1 then 2, since a failed unpacking doesn't
            // become the current application.
            for (int fetches = 1; fetches <= 2; fetches++) {
                PluginResult unpacked = exec("BCMCPlugin", "downloadApplication", url).next();
                assertEquals(PluginResult.Status.ERROR.ordinal(), unpacked.getStatus());
                assertEquals(fetches, zipFetches.get());
            }
            // Both failures leave no application, so the call without a URL still answers "".
            assertEquals("", exec("BCMCPlugin", "downloadApplication").text());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removesTheTwoApplicationsBeforeTheCurrentOne() throws Exception {
        // Makes application directories 1 to 4, each with a js subdirectory; appDir in the
        // "com.belmetra.mobilecirc" preferences marks 4 as current.
        for (int i = 1; i <= 4; i++)
            assertTrue(new File(activity.getFilesDir(), i + "/js").mkdirs());
        activity.getSharedPreferences("com.belmetra.mobilecirc", Context.MODE_PRIVATE).edit().putInt("appDir", 4).commit();
        // Only the two directories before the current one go: 2 and 3 are removed, while 1 and the
        // current 4 stay.
        assertEquals("", exec("BCMCPlugin", "removePreviousApplication").text());
        assertTrue(new File(activity.getFilesDir(), "1").exists());
        assertFalse(new File(activity.getFilesDir(), "2").exists());
        assertFalse(new File(activity.getFilesDir(), "3").exists());
        assertTrue(new File(activity.getFilesDir(), "4/js").exists());
    }

    /** Serves the files in served on the loopback address, counting the fetches of /app.zip. */
    private HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            if (body != null && path.equals("/app.zip"))
                zipFetches.incrementAndGet();
            // A length of -1 tells HttpServer there is no body; paths missing from served get 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Arguments alternate entry name and text, so an odd count throws on the missing last text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which has to happen before
        // toByteArray.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x turns each byte, negative ones included, into two lowercase hex digits, so a SHA-1
        // digest gives 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}

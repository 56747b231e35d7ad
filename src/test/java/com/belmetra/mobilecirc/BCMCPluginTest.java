package com.belmetra.mobilecirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class BCMCPluginTest extends CordovaTestBase {
    @Test
    public void answersItsInformationActions() throws Exception {
        assertEquals("1.2.0", exec("BCMCPlugin", "getApiLevel").text());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertEquals("2", exec("BCMCPlugin", "hasCamera").text());
        assertEquals("file:///android_asset/www/index.html", exec("BCMCPlugin", "loadAppIndex").text());
        assertEquals("1.2.0 (10200)", exec("BCMCPlugin", "getVersionAndBuild").text());
        assertFalse(plugin("BCMCPlugin").execute("noSuchAction", new JSONArray(), (CallbackContext) null));
    }

    @Test
    public void showsAndHidesTheKeyboard() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View web = appView().getView();
        View root = web.getRootView();
        // Robolectric never sizes a web view: give it the height that Android would.
        web.setBottom(root.getHeight() - 50);
        assertEquals("0", exec("BCMCPlugin", "isKeyboardShowing").text());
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
        Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
        served.put("/app.zip", zip);
        served.put("/app.zip.sha1", (sha1(zip) + "  app.zip\n").getBytes("UTF-8"));
        AtomicInteger zipFetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/app.zip"))
                zipFetches.incrementAndGet();
            byte[] body = served.get(path);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.zip";
            String appUrl = "file://" + activity.getFilesDir() + "/1/";
            assertEquals("", exec("BCMCPlugin", "downloadApplication").text());
            assertEquals(appUrl, exec("BCMCPlugin", "downloadApplication", url, "Updating").text());
            assertEquals("<h1>v1</h1>", read(new File(activity.getFilesDir(), "1/index.html")));
            assertEquals("start();", read(new File(activity.getFilesDir(), "1/js/app.js")));

            assertEquals(appUrl, exec("BCMCPlugin", "downloadApplication", url).text());
            assertEquals(1, zipFetches.get());

            served.put("/app.zip.sha1", "0123456789012345678901234567890123456789".getBytes("UTF-8"));
            PluginResult bad = exec("BCMCPlugin", "downloadApplication", url).next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), bad.getStatus());
            assertTrue(bad.getStrMessage(), bad.getStrMessage().contains("expected signature 0123456789012345678901234567890123456789"));
            assertEquals(appUrl, exec("BCMCPlugin", "downloadApplication").text());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removesTheTwoApplicationsBeforeTheCurrentOne() throws Exception {
        for (int i = 1; i <= 4; i++)
            assertTrue(new File(activity.getFilesDir(), i + "/js").mkdirs());
        activity.getSharedPreferences("com.belmetra.mobilecirc", Context.MODE_PRIVATE).edit().putInt("appDir", 4).commit();
        assertEquals("", exec("BCMCPlugin", "removePreviousApplication").text());
        assertTrue(new File(activity.getFilesDir(), "1").exists());
        assertFalse(new File(activity.getFilesDir(), "2").exists());
        assertFalse(new File(activity.getFilesDir(), "3").exists());
        assertTrue(new File(activity.getFilesDir(), "4/js").exists());
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}

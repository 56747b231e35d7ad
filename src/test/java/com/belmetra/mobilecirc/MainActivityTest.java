/*
 * Checks that the first start copies the bundled web app into the files directory, with an
 * index.html mentioning "MobileCirc" and css/app.css. It also checks that Cordova loads that
 * index.html by file URL. After index.html is deleted, a second full start doesn't restore it, so
 * the copy runs only when the saved stamp differs.
 */
package com.belmetra.mobilecirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends CordovaTestBase {
    @Test
    public void startCopiesTheBundledAppOnceAndLoadsIt() throws Exception {
        File index = new File(activity.getFilesDir(), "index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("MobileCirc"));
        assertTrue(new File(activity.getFilesDir(), "css/app.css").isFile());
        String loaded = shadowOf((WebView) appView().getView()).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertEquals("file://" + index.getPath(), loaded);

        // The saved stamp equals the T line, so a second start copies nothing.
        assertTrue(index.delete());
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertFalse(index.exists());
    }
}

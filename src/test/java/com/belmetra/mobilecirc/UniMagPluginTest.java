/*
 * Robolectric tests of UniMagPlugin's swipeMagStripe action; they call the plug-in's card reader
 * callbacks by hand and read the reader's state by reflection. The first test follows a swipe from
 * the dialog's opening texts, through the connection and failure messages, to the card data
 * answer. After that answer the dialog closes and the reader is released. The other tests cover a
 * refused microphone permission and a press of the dialog's button. listeningReader waits until
 * the plug-in has set its reader up and it listens, since that happens off the test thread.
 */
package com.belmetra.mobilecirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import IDTech.MSR.uniMag.uniMagReader;

public class UniMagPluginTest extends CordovaTestBase {
    private UniMagPlugin plugin() {
        return (UniMagPlugin) plugin("UniMagPlugin");
    }

    /** The reader that the plug-in set up on Cordova's thread pool, once it listens. */
    private uniMagReader listeningReader() throws Exception {
        // Both the field and its listening flag are checked, with await running the UI queue for
        // up to ten seconds.
        await(() -> ReflectionHelpers.getField(plugin(), "myUniMagReader") != null
                && (Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(plugin(), "myUniMagReader"), "listening"));
        return ReflectionHelpers.getField(plugin(), "myUniMagReader");
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void readsACardOnceAndClosesTheDialog() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first argument titles the dialog and the third labels its positive button.
        Results results = exec("UniMagPlugin", "swipeMagStripe", "Card reader", "OK", "Stop");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Card reader", shadowOf(dialog).getTitle().toString());
        assertEquals("Connecting to UniMag.", dialogText());
        assertEquals("Stop", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        uniMagReader reader = listeningReader();
        // The reader's configuration file lives in the files directory.
        assertEquals(new File(activity.getFilesDir(), "umcfg.5.0.1.xml").getPath(), ReflectionHelpers.getField(reader, "xmlFileName"));
        assertTrue((Boolean) ReflectionHelpers.getField(reader, "configurationLoaded"));

        // Callbacks are called directly, as the reader would call them; once connected, the dialog
        // asks for a swipe and swiping begins.
        plugin().onReceiveMsgConnected();
        assertEquals("Please swipe card.", dialogText());
        assertTrue((Boolean) ReflectionHelpers.getField(reader, "swiping"));
        plugin().onReceiveMsgFailureInfo(2, "no such device");
        assertEquals("This device is not supported.", dialogText());
        // Failure code 3 appends the reader's message and the code in parentheses to the fixed
        // text, which code 2 does not.
        plugin().onReceiveMsgFailureInfo(3, "bad swipe");
        assertEquals("Failed to read a valid swipe. Please try again.: bad swipe (3)", dialogText());

        // The card bytes come back as the success text.
        plugin().onReceiveMsgCardData((byte) 0, "%B4111111111111111^DOE/JANE^?".getBytes());
        assertEquals("%B4111111111111111^DOE/JANE^?", results.text());
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Closing the dialog after the answer adds no second result.
        assertTrue(results.queue.isEmpty());
        assertTrue((Boolean) ReflectionHelpers.getField(reader, "released"));
    }

    @Test
    public void answersError20WhenTheMicrophoneIsRefused() throws Exception {
        // Without RECORD_AUDIO granted, the action first asks for it.
        Results results = exec("UniMagPlugin", "swipeMagStripe");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denying it answers error "20", and no reader is made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        PluginResult result = results.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("20", result.getMessage());
        assertNull(ReflectionHelpers.getField(plugin(), "myUniMagReader"));
    }

    @Test
    public void cancelAnswersEmptyAndReleasesTheReader() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Results results = exec("UniMagPlugin", "swipeMagStripe");
        uniMagReader reader = listeningReader();
        // The positive button cancels: the answer is empty, the reader is released and stops
        // listening, and the plug-in drops it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", results.text());
        assertTrue((Boolean) ReflectionHelpers.getField(reader, "released"));
        assertFalse((Boolean) ReflectionHelpers.getField(reader, "listening"));
        assertNull(ReflectionHelpers.getField(plugin(), "myUniMagReader"));
    }
}

/*
 * Drives ScannerActivity under Robolectric through its camera, permission and result paths. The
 * preview test grants the camera permission, registers a fake camera, hands the live view its
 * surface by hand, then pushes NV21 frames through the shadow camera's preview callback. The
 * activity's outcome is read back from its result code and its SCAN_RESULT extra. The last test
 * calls notifyBarcodeFound directly to check how decoded text is rewritten for each symbology
 * type.
 */
package com.valnorix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.belmetra.mobilecirc.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * The frame size used by frameShowing: an NV21 frame of 640 by 480 takes 640 * 480 * 3 / 2 =
     * 460800 bytes.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /**
     * Tests that skip this call leave the CAMERA permission ungranted for the activity's checks.
     */
    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A preview frame (NV21, the camera's default) that shows the Codabar code across its middle. */
    private static byte[] frameShowing(String codabar) {
        // A height of 0 gives a one-row matrix, so only row 0 is read below.
        BitMatrix bars = new CodaBarWriter().encode(codabar, BarcodeFormat.CODABAR, 560, 0);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 0x80 leaves the chroma bytes after the luminance plane neutral; every luminance byte is
        // overwritten by the loop.
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                // Centres the code: with a 560-wide matrix the offset is (640 - 560) / 2 = 40, so
                // x = 40 reads column 0.
                int column = x - (WIDTH - bars.getWidth()) / 2;
                // Bars fill only rows 141 to 339, a band across the middle; everything else is
                // light.
                boolean bar = y > 140 && y < 340 && column >= 0 && column < bars.getWidth() && bars.get(column, 0);
                frame[y * WIDTH + x] = (byte) (bar ? 0x10 : 0xF0);
            }
        return frame;
    }

    @Test
    public void scansACodabarCodeFromThePreview() throws Exception {
        grantCamera();
        // Without this camera entry the activity takes the no-camera path tested below.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        ScannerLiveView liveView = activity.findViewById(R.id.scanner_live_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(liveView).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so the callbacks are fired here to let the live
        // view start its camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);

        // The orientation listener switches the simulated portrait mode.
        OrientationEventListener orientation = ReflectionHelpers.getField(activity, "mOrientationListener");
        // Orientation 0 turns the simulated portrait mode on, and 290 turns it off again.
        orientation.onOrientationChanged(0);
        assertTrue(activity.isInSimulatedPortraitMode());
        orientation.onOrientationChanged(290);
        assertFalse(activity.isInSimulatedPortraitMode());

        Camera camera = ReflectionHelpers.getField(liveView, "mCamera");
        // A frame with no code in it must leave the activity running.
        shadowOf(camera).invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);
        // Idling the main looper runs any work the callback posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The decoded text keeps its A and B start and stop characters, and the activity strips
        // them, so 40156 is the result.
        shadowOf(camera).invokePreviewCallback(frameShowing("A40156B"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("40156", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void cancelsWhenTheCameraIsRefused() {
        // The camera is not granted, and the refusal is delivered straight to the activity.
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        activity.onRequestPermissionsResult(ScannerActivity.CAMERA_REQUEST_CODE, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The cancel result still sets an intent, but with no SCAN_RESULT extra.
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void showsTheCameraIssueWhenNoCameraCanBeUsed() {
        grantCamera();
        // The permission is granted but no camera is registered, so the activity shows the
        // camera-issue dialog instead of scanning.
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.camera_issue_msg), shadowOf(dialog).getMessage().toString());
        // The positive button leads to a cancelled finish once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static String found(String barcode, boolean reliable, int type) {
        // Only create() runs, so no camera or surface is involved; the result intent comes
        // straight from notifyBarcodeFound.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).create();
        controller.get().notifyBarcodeFound(barcode, reliable, type);
        return shadowOf(controller.get()).getResultIntent().getStringExtra("SCAN_RESULT");
    }

    @Test
    public void turnsReliableTelepenIntoDigitsAndStripsReliableCodabar() {
        // Type 512 (Telepen) text that is reliable is turned into digits; text it can't turn, as
        // on the third line, and unreliable text come back unchanged.
        assertEquals("38397300", found("ABd\u001b", true, 512));
        assertEquals("38393X", found("AB\u0014", true, 512));
        assertEquals("A\u0014B", found("A\u0014B", true, 512));
        assertEquals("AB", found("AB", false, 512));
        // Reliable type 64 (Codabar) loses its first and last characters; unreliable Codabar and
        // other types such as 4 keep theirs.
        assertEquals("123", found("A123B", true, 64));
        assertEquals("A123B", found("A123B", false, 64));
        assertEquals("A123B", found("A123B", true, 4));
    }
}

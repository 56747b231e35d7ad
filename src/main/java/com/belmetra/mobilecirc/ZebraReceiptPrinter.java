/*
 * Prints text on a Zebra printer over Bluetooth by drawing it into a bitmap and sending that
 * bitmap as a CPCL image. simplePrint reads the JSON parameters on the calling thread and shows a
 * progress dialog. A worker thread then connects, prints, and in its finally block closes the
 * connection and dismisses the dialog. The connection and printer fields are shared between these
 * threads, and the fair semaphore makes each new connect wait until the previous close thread has
 * released the connection.
 */
package com.belmetra.mobilecirc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class ZebraReceiptPrinter {
    /**
     * Fair, so a waiting connect and any later close get the permit in the order they asked for
     * it. A close takes it on the printing thread, and its close thread gives it back.
     */
    private final Semaphore connectionClosing = new Semaphore(1, true);
    /**
     * Printer dots per inch, used to size the bitmap, so the default width of 2 inches gives 384
     * pixels.
     */
    private static final float PIXELS_PER_INCH = 192.0f;
    private static final float POINTS_PER_INCH = 72.0f;
    private static final String LOG_TAG = "ZebraReceiptPrinter";

    private Connection connection;
    private ZebraPrinter mPrinter;
    private Activity activity;

    public ZebraReceiptPrinter(Activity activity) {
        this.activity = activity;
    }

    public void simplePrint(final JSONObject parameters) {
        if (parameters == null) {
            return;
        }

        final String address, altText;
        final float width, fontSize;
        try {
            String printer = parameters.getString("printer");
            // The "text" key is read even when altText is present, so a missing "text" throws and
            // ends the call through the catch below.
            altText = parameters.optString("altText", parameters.getString("text"));
            width = Float.parseFloat(parameters.optString("width", "2"));
            fontSize = Float.parseFloat(parameters.optString("fontSize", "11"));

            // For a value like "name|mac" the last part is taken as the address; split drops
            // trailing empty strings, so a value made only of separators yields zero parts.
            String[] parts = printer.split("\\|");
            if (parts.length == 0) {
                return;
            }
            address = parts[parts.length - 1]; // the address is the last "|"-separated part
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Shown before the worker starts; the worker's finally block dismisses it on every path.
        final ProgressDialog dialog = PrintMessages.showPrinting(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    establishBluetoothConnection(address);

                    // A null printer means the open failed, and establishBluetoothConnection has
                    // already reported that and closed the connection.
                    if (mPrinter != null) {
                        printImage(altText, fontSize, width);
                    }
                } catch (Exception e) {
                    showError(e);
                } finally {
                    closeBluetoothConnection();
                    dialog.dismiss();
                }

            }
        }).start();
    }

    private void showError(final String message) {
        PrintMessages.showError(activity, message);
    }

    private void showError(String prefix, Exception e) {
        showError(prefix + ": " + e.getLocalizedMessage());
    }

    private void showError(Exception e) {
        showError(PrintMessages.errorOccurred(), e);
    }

    private void establishBluetoothConnection(String mac) {
        Log.d(LOG_TAG, "Connecting to " + mac + "...");

        // Wait for disconnection from previous printing.
        connectionClosing.acquireUninterruptibly();
        connectionClosing.release(); // don't need it anymore

        try {
            connection = new BluetoothConnection(mac);
            connection.open();
            mPrinter = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection);
        } catch (Exception e) {
            showError(PrintMessages.openFailure(), e);
            // Leaves mPrinter null, so the caller skips printing.
            closeBluetoothConnection();
        }
    }

    private void closeBluetoothConnection() {
        mPrinter = null;

        // Closing runs on its own thread. The permit is taken here, before the print ends, so the
        // next connect waits for the close to finish.
        connectionClosing.acquireUninterruptibly();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connection field is read on the close thread, after the printing thread has
                // already moved on.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } finally {
                        connection = null;
                    }
                }

                connectionClosing.release();
            }
        }).start();
    }

    private void printImage(String text, float fontSize, float maxWidth) {
        Bitmap bitmap = textAsBitmap(text, fontSize, maxWidth);

        try {
            // A CPCL utilities block is written on the raw connection before the image is sent.
            connection.write("! UTILITIES\r\nIN-MILLIMETERS\r\nSETFF 0 0\r\nPRINT\r\n".getBytes());

            ZebraImageI image = ZebraImageFactory.getImage(bitmap);
            // Passing -1 for the width and height keeps the bitmap's own size, placed at the
            // origin.
            mPrinter.printImage(image, 0, 0, -1, -1, false);
        } catch (Exception e) {
            showError(PrintMessages.errorOccurred(), e);
        }
    }

    /**
     * Renders the text as black-on-white, word-wrapped to the given width in inches.
     */
    public Bitmap textAsBitmap(String text, float textSizePoints, float widthInches) {
        // With the defaults, 2 inches becomes 384 pixels, and 11 points becomes 11 * 192 / 72 ≈
        // 29.3 pixels.
        int maxWidth = (int) (widthInches * PIXELS_PER_INCH);
        float textSizeInPixels = (textSizePoints * PIXELS_PER_INCH) / POINTS_PER_INCH;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSizeInPixels);
        paint.setTextAlign(Paint.Align.LEFT);

        // The layout wraps lines at maxWidth, with normal line spacing and no extra padding, and
        // its height sets the bitmap's height.
        StaticLayout staticLayout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Draw the text to a new bitmap
        Bitmap image = Bitmap.createBitmap(maxWidth, staticLayout.getHeight(), Bitmap.Config.RGB_565);
        // A new RGB_565 bitmap starts with all-zero pixels, which is black, so it is filled white
        // before drawing.
        image.eraseColor(Color.WHITE);
        Canvas c = new Canvas(image);
        staticLayout.draw(c);

        return image;
    }
}

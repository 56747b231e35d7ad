/*
 * Sends plain text to a Bluetooth printer whose address follows the last "|" of the "printer"
 * parameter. simplePrint shows a progress dialog on the calling thread. A worker thread then
 * connects an RFCOMM socket to that device, writes the text and flushes. Any exception on the way
 * is shown through PrintMessages.showError; the socket, once created, is closed and the dialog
 * dismissed whatever happens. Null parameters return before any dialog or thread.
 */
package com.belmetra.mobilecirc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Prints plain text on an IPC receipt printer over Bluetooth's serial port profile.
 */
public class IpcPrinter {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Activity activity;

    public IpcPrinter(Activity activity) {
        this.activity = activity;
    }

    public void simplePrint(final JSONObject parameters) {
        if (parameters == null) {
            return;
        }
        // optString gives "" for a missing key, and with no "|" lastIndexOf is -1, so the whole
        // value is taken: "00:11:22:33:44:01" stays as it is.
        String printer = parameters.optString("printer");
        // The address is the last "|"-separated part of "ipc-bt|MAC".
        final String address = printer.substring(printer.lastIndexOf('|') + 1);
        final String text = parameters.optString("text");

        final ProgressDialog dialog = PrintMessages.showPrinting(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(text.getBytes());
                    out.flush();
                } catch (Exception e) {
                    PrintMessages.showError(activity, PrintMessages.errorOccurred() + ": " + e.getLocalizedMessage());
                } finally {
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        }).start();
    }
}

/*
 * Robolectric tests of the plug-in's receipt printer actions over Bluetooth. Each test starts with
 * Bluetooth on and the connect permission granted, RecordingBluetoothSocket's shared WRITTEN
 * buffer emptied, and BCMCPlugin's static printer fields cleared. bond then pairs a named device
 * with an address and a device class. The tests list printers and print to a Zebra printer as a
 * CPCL image, to an IPC printer as raw text, and to a Star printer through StarIO. WRITTEN fills
 * on a background thread, so the tests poll it with await.
 */
package com.belmetra.mobilecirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Every BluetoothSocket in these tests is the recording shadow, whichever code opens it.
 */
@Config(shadows = RecordingBluetoothSocket.class)
public class PrintingTest extends CordovaTestBase {
    private static final int IMAGING_PRINTER = 0x680;
    private static final int UNCATEGORIZED = 0x1F00;

    private BluetoothAdapter adapter;
    /**
     * The set grows with each bond, because setBondedDevices replaces the whole bonded list.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();

    @Before
    public void enableBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RecordingBluetoothSocket.WRITTEN.setLength(0);
        // The plug-in keeps its printers across starts; each test starts anew.
        ReflectionHelpers.setStaticField(BCMCPlugin.class, "ipcPrinter", null);
        ReflectionHelpers.setStaticField(BCMCPlugin.class, "zebraReceiptPrinter", null);
    }

    private void bond(String name, String address, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // BluetoothClass has no public constructor that takes the class value, so it is built by
        // reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void listsBondedPrintersAndTheCachedOnesWhenBluetoothIsOff() throws Exception {
        bond("IPC PP-55", "00:11:22:33:44:01", UNCATEGORIZED);
        bond("RW420", "00:11:22:33:44:02", IMAGING_PRINTER);
        bond("Star SM-S220i", "00:11:22:33:44:03", IMAGING_PRINTER);
        String answer = exec("BCMCPlugin", "printReceiptPrinters").text();
        JSONObject printers = new JSONObject(answer);
        assertEquals(1, printers.getInt("version"));
        Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
        JSONArray models = printers.getJSONArray("models");
        for (int i = 0; i < models.length(); i++)
            byName.put(models.getJSONObject(i).getString("name"), models.getJSONObject(i));
        // Five models: the bonded IPC and Zebra printers plus three Star models listed without
        // being bonded. The bonded Star device is not listed under its own name.
        assertEquals(5, byName.size());
        // Ids join a kind prefix and the device address with "|", the form that IpcPrinter splits.
        assertEquals("ipc-bt|00:11:22:33:44:01", byName.get("IPC PP-55").getString("id"));
        assertEquals("zebra-bt|00:11:22:33:44:02", byName.get("RW420").getString("id"));
        assertEquals("2,3,4", byName.get("RW420").getString("width"));
        assertFalse(byName.containsKey("Star SM-S220i"));
        assertEquals("star-sm-s220", byName.get("Star SM-S220").getString("id"));
        assertEquals("star-sm-t300", byName.get("Star SM-T300").getString("id"));
        assertEquals("star-sm-t400", byName.get("Star SM-T400").getString("id"));

        // With Bluetooth off the answer is the same text as before, so the list is kept from the
        // last call.
        shadowOf(adapter).setEnabled(false);
        assertEquals(answer, exec("BCMCPlugin", "printReceiptPrinters").text());
    }

    @Test
    public void printsOnAZebraPrinterAsACpclImage() throws Exception {
        bond("RW420", "00:11:22:33:44:02", IMAGING_PRINTER);
        JSONObject info = new JSONObject().put("printer", "zebra-bt|00:11:22:33:44:02").put("text", "Due 24 Dec")
                .put("width", "2").put("messages", new JSONArray("['Printing now', 'Close', 'Trouble', 'Failed', 'No printer']"));
        assertEquals("", exec("BCMCPlugin", "printReceipt2", info.toString()).text());
        assertEquals("Printing now", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Captures the image command's row count and its hex data.
        Pattern image = Pattern.compile("EG 48 (\\d+) 0 0 ([0-9A-F]*)\r\nPRINT\r\n");
        await(() -> image.matcher(RecordingBluetoothSocket.WRITTEN).find());
        String sent = RecordingBluetoothSocket.WRITTEN.toString();
        // The sent bytes start with a utilities job and then a label job header.
        assertTrue(sent, sent.startsWith("! UTILITIES\r\nIN-MILLIMETERS\r\nSETFF 0 0\r\nPRINT\r\n! 0 200 200 "));
        Matcher matcher = image.matcher(sent);
        assertTrue(matcher.find());
        // 2 inches are 384 dots, 48 bytes a row, each byte as two hex digits.
        assertEquals(Integer.parseInt(matcher.group(1)) * 96, matcher.group(2).length());
    }

    @Test
    public void printsOnAnIpcPrinterAndRefusesAnUnknownOne() throws Exception {
        bond("IPC PP-55", "00:11:22:33:44:01", UNCATEGORIZED);
        // An empty messages array keeps the current print texts.
        JSONObject info = new JSONObject().put("printer", "ipc-bt|00:11:22:33:44:01").put("text", "Receipt 42\n")
                .put("messages", new JSONArray());
        assertEquals("", exec("BCMCPlugin", "printReceipt2", info.toString()).text());
        // The IPC path sends the text unchanged.
        await(() -> RecordingBluetoothSocket.WRITTEN.toString().equals("Receipt 42\n"));

        // An unknown printer kind in the id answers an error.
        info.put("printer", "acme-bt|00:11:22:33:44:01");
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("BCMCPlugin", "printReceipt2", info.toString()).next().getStatus());
    }

    @Test
    public void printsOnAStarPrinterThroughStarIO() throws Exception {
        // StarIO takes the first bonded device whose address is one of Star's.
        bond("Star SM-S220i", "00:12:F3:33:44:03", IMAGING_PRINTER);
        // With no arguments, printReceipt answers success with an empty text.
        assertEquals("", exec("BCMCPlugin", "printReceipt").text());
        // StarIO refuses the "mini" settings that the plug-in gives, whatever the device.
        PluginResult refused = exec("BCMCPlugin", "printReceipt", "Receipt", "Printing", "OK", "Printer error", "Could not print").next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not print: "));

        // A direct StarPrinter call releases its port, which closes at least one more socket.
        int closed = RecordingBluetoothSocket.CLOSED.get();
        StarPrinter.simplePrint(activity, "BT:", "Portable", "Star receipt");
        assertTrue(RecordingBluetoothSocket.CLOSED.get() > closed);
        await(() -> RecordingBluetoothSocket.WRITTEN.toString().contains("Star receipt"));
    }
}

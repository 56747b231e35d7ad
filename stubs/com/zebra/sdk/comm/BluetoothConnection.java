// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** A connection to the printer at a Bluetooth address, over an RFCOMM socket (serial port profile). */
public class BluetoothConnection implements Connection {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private BluetoothSocket socket;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Could not connect to " + macAddress, e);
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Could not write to " + macAddress, e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            throw new ConnectionException("Could not close " + macAddress, e);
        } finally {
            socket = null;
        }
    }
}

package com.belmetra.mobilecirc;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Keeps what the printers were sent over every socket connected, whoever opened it. */
@Implements(BluetoothSocket.class)
public class RecordingBluetoothSocket extends ShadowBluetoothSocket {
    static final StringBuffer WRITTEN = new StringBuffer();
    static final AtomicInteger CLOSED = new AtomicInteger();

    @Override
    @Implementation
    protected void connect() throws IOException {
        super.connect();
        final InputStream sink = getOutputStreamSink();
        // The sink holds 1 KiB, so it is drained as the printer would read it.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    WRITTEN.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                }
            } catch (IOException e) {
                // the writer is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        CLOSED.incrementAndGet();
    }
}

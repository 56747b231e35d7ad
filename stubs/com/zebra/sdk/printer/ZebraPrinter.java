// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.StandardCharsets;

/** A CPCL printer on a connection. */
public class ZebraPrinter {
    private final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }

    /**
     * Prints the image at x, y as one CPCL label holding an EG (expanded graphics) command: each
     * row is widthBytes bytes in hex, the most significant bit the leftmost dot, 1 a printed dot.
     * A width or height of -1 or less keeps the image's own; insideFormat is not supported.
     */
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
        int dotsWide = Math.min(width > 0 ? width : image.getWidth(), image.getWidth());
        int dotsHigh = Math.min(height > 0 ? height : image.getHeight(), image.getHeight());
        int widthBytes = (dotsWide + 7) / 8;
        StringBuilder label = new StringBuilder();
        label.append("! 0 200 200 ").append(dotsHigh).append(" 1\r\n");
        label.append("EG ").append(widthBytes).append(' ').append(dotsHigh).append(' ').append(x).append(' ').append(y).append(' ');
        for (int row = 0; row < dotsHigh; row++) {
            for (int column = 0; column < widthBytes * 8; column += 8) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (column + bit < dotsWide && image.isDark(column + bit, row)) {
                        dots |= 0x80 >> bit;
                    }
                }
                label.append(String.format("%02X", dots));
            }
        }
        label.append("\r\nPRINT\r\n");
        connection.write(label.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(PrinterLanguage language, Connection connection) {
        return new ZebraPrinter(connection);
    }
}

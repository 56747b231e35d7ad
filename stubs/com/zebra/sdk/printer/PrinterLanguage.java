// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    CPCL
}

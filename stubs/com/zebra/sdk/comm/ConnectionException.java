// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.comm;

/** A link to a printer that takes bytes. */
public interface Connection {
    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}

// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.graphics;

/** An image as dots for the printer. */
public interface ZebraImageI {
    int getWidth();

    int getHeight();

    /** Whether the dot at x, y is printed (dark). */
    boolean isDark(int x, int y);
}

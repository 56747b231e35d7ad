// Stand-in for the Zebra printer SDK, which no registry serves: only what ZebraReceiptPrinter calls.
package com.zebra.sdk.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ZebraImageFactory {
    /** Wraps the bitmap; a pixel darker than mid-grey is a printed dot. */
    public static ZebraImageI getImage(final Bitmap bitmap) {
        return new ZebraImageI() {
            public int getWidth() {
                return bitmap.getWidth();
            }

            public int getHeight() {
                return bitmap.getHeight();
            }

            public boolean isDark(int x, int y) {
                int pixel = bitmap.getPixel(x, y);
                return Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000;
            }
        };
    }
}

// Stand-in for the VSBarcodeReader decoder library, which no registry serves: only what the scanner
// calls, handing the decoding to ZXing core. It never reports Telepen, which ZXing can't read.
package com.valnorix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class VSBarcodeReader {
    /** The symbology numbers that the scanner reads. */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_CODABAR = 64;

    private static MultiFormatReader reader;

    public static synchronized void VSinit() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Codabar keeps its A-D start/stop characters, as the scanner expects them.
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, Boolean.TRUE);
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    /**
     * Looks for a barcode in a camera frame whose first width * height bytes are its luminance
     * (as in NV21). Returns the code's text, or null when there is none, and puts its symbology in
     * type[0].
     */
    public static synchronized String VSdecode(byte[] frame, int width, int height, int[] type) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            type[0] = result.getBarcodeFormat() == BarcodeFormat.CODABAR ? TYPE_CODABAR : TYPE_OTHER;
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}

// Stand-in for Play Services Vision's BarcodeDetector (not served by a registry): it hands the
// frame to zxing, which does the decoding.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {
    // Vision's format bits, in the order of Barcode's constants (1, 2, 4, ... 4096)
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final MultiFormatReader _reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((formats & (1 << i)) != 0) possible.add(FORMATS[i]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        _reader.setHints(hints);
    }

    /**
     * Always true in this stub, unlike Vision, whose detector reports false until its native
     * decoding libraries are available on the device.
     */
    public boolean isOperational() {
        return true;
    }

    /** The code found in the frame under key 0, or no entry. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            Result result = _reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            Barcode barcode = new Barcode();
            for (int i = 0; i < FORMATS.length; i++) {
                if (FORMATS[i] == result.getBarcodeFormat()) barcode.format = 1 << i;
            }
            barcode.rawValue = result.getText();
            barcode.displayValue = ResultParser.parseResult(result).getDisplayResult();
            // At most one code is returned, under key 0, whereas Vision can return several codes
            // found in one frame.
            barcodes.put(0, barcode);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            _reader.reset();
        }
        return barcodes;
    }

    /**
     * Empty here, while Vision's release frees the detector's native resources.
     */
    public void release() {
    }

    public static class Builder {
        private int _formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            _formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(_formats);
        }
    }
}

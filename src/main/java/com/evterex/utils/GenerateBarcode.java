/*
 * Turns text into a barcode with ZXing, then paints each module of the result as a black or white
 * pixel of an Android bitmap.
 */
package com.evterex.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws barcodes (black bars on white) as bitmaps.
 */
public class GenerateBarcode {

    /**
     * Encodes contents in the given format at width by height pixels. Contents the format cannot
     * hold, such as an EAN-13 that is not 13 digits ending in the right check digit, throw
     * WriterException like any other encoding failure.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e);
        }
        // The bitmap takes the matrix's own size, which the writer decides from the requested
        // width and height.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            // Pixels are laid out row by row: with matrixWidth 300, the cell at x 5, y 2 goes to
            // index 2 * 300 + 5 = 605, which is where setPixels reads it with a stride of
            // matrixWidth.
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps the two opaque colors exactly.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}

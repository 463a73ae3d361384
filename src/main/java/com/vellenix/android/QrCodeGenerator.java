/*
 * Turns a text into a square QR code bitmap of the given pixel size with ZXing. Two styles are
 * offered: black on white, or white on transparent. Both trim the input and return null for blank
 * text or when encoding or bitmap creation fails.
 */
package com.vellenix.android;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();

    private QrCodeGenerator() {
    }

    // Black modules on a white background.
    public static final Bitmap createQrBitmap(String content, int size) {
        // Whitespace-only content returns null instead of encoding an empty code.
        String trimmed = StringsKt.trim(content).toString();
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            // A margin of 1 keeps a one-module quiet zone around the code inside the requested
            // size.
            Map hints = MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 1));
            BitMatrix matrix = new QRCodeWriter().encode(trimmed, BarcodeFormat.QR_CODE, size, size, hints);
            // Pixels are stored row by row, so the pixel at (x, y) is at y * size + x, e.g. (2, 1)
            // in a 10-pixel code is index 12.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // -16777216 is opaque black (0xFF000000) and -1 is opaque white in ARGB.
                    pixels[(y * size) + x] = matrix.get(x, y) ? -16777216 : -1;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
            return null;
        }
    }

    // White modules on a transparent background.
    public static final Bitmap createInvertedQrBitmap(String content, int size) {
        String trimmed = StringsKt.trim(content).toString();
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            Map hints = MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 1));
            BitMatrix matrix = new QRCodeWriter().encode(trimmed, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Dark modules become opaque white (-1) and the rest become fully transparent
                    // (0), so the code takes on the colour of whatever is behind it.
                    pixels[(y * size) + x] = matrix.get(x, y) ? -1 : 0;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
            return null;
        }
    }
}

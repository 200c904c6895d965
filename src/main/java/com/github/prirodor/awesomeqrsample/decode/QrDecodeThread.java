/*
 * Decodes a barcode from a still bitmap on a background thread and reports the text, or null, to a
 * callback. The run method shrinks the image so its longer side is at most 800 pixels and converts
 * it to grayscale once. It then walks a rising threshold, turning each pass into a pure
 * black-and-white image that ZXing tries to decode as is and then inverted. Another thread can set
 * the public cancelled flag to stop the search and suppress its report; it is polled between
 * passes and before each callback. The decoded flag turns true before a successful result is
 * delivered.
 */
package com.github.prirodor.awesomeqrsample.decode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class QrDecodeThread extends Thread {
    /**
     * Other threads write this flag. It is read only between passes and before callbacks, so a
     * pass already running finishes first.
     */
    public boolean cancelled = false;
    /**
     * Set just before a found text goes to the callback, so callers can tell a finished decode
     * from one that is still running or has failed.
     */
    public boolean decoded = false;
    private Bitmap bitmap;
    private ResultCallback callback;

    /**
     * The callback may be null; decoding then still runs but nothing is reported. When set, it is
     * called on this thread, not the caller's.
     */
    public QrDecodeThread(Bitmap bitmap, ResultCallback callback) {
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public final void run() {
        super.run();

        // The hints allow all formats and extra effort. PURE_BARCODE is off, so the reader
        // searches the whole image instead of expecting the code to fill it.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.FALSE);

        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        final double resizeBase = 800;
        // Example: 1600x1200 gives ratio 2 and an 800x600 copy, and 1000x500 gives ratio 1.25 and
        // 800x400. An image whose longer side is at most 800 keeps its size, and the Math.min caps
        // stop rounding from pushing a side past 800.
        double ratio = Math.max(bitmap.getWidth(), bitmap.getHeight()) / resizeBase;
        if (ratio > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.min(resizeBase, Math.round(bitmap.getWidth() / ratio)), (int) Math.min(resizeBase, Math.round(bitmap.getHeight() / ratio)), true);
        }

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The gray array is computed once and copied for each threshold, because applyThreshold
        // and invert overwrite the array they are given.
        int[] grayPixels = Arrays.copyOf(pixels, pixels.length);
        toGrayscale(grayPixels, bitmap.getWidth(), bitmap.getHeight());

        // Thresholds run 15, 30, ... 240, so there are at most 16 passes and 32 decode attempts
        // before giving up.
        int threshold = 15;
        while (threshold < 255 && !cancelled) {
            int[] thresholdPixels = Arrays.copyOf(grayPixels, grayPixels.length);
            applyThreshold(thresholdPixels, threshold, bitmap.getWidth(), bitmap.getHeight());
            LuminanceSource luminanceSource = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), thresholdPixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
            try {
                Result rawResult = multiFormatReader.decode(binaryBitmap);
                decoded = true;
                if (callback != null && !cancelled) callback.onReturn(rawResult.getText());
                return;
            } catch (NotFoundException ignored) {
                // When the plain image yields a NotFoundException, the same array is retried
                // inverted, which covers light codes on dark backgrounds.
                invert(thresholdPixels, bitmap.getWidth(), bitmap.getHeight());
                LuminanceSource invertedLuminanceSource = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), thresholdPixels);
                BinaryBitmap invertedBinaryBitmap =
                        new BinaryBitmap(new HybridBinarizer(invertedLuminanceSource));
                try {
                    Result rawResult = multiFormatReader.decode(invertedBinaryBitmap);
                    decoded = true;
                    if (callback != null && !cancelled) callback.onReturn(rawResult.getText());
                    return;
                } catch (NotFoundException ignored2) {
                }
                threshold += 15;
            }
        }
        // This point is reached when every threshold failed or the search was cancelled. A
        // cancelled search reports nothing and a failed one reports null.
        if (callback != null && !cancelled) callback.onReturn(null);
    }

    /**
     * Reads the low byte, which equals the gray level after toGrayscale. A pixel at or below the
     * level becomes opaque black, anything above becomes opaque white; with level 15, gray 10
     * turns black and gray 200 turns white.
     */
    private static void applyThreshold(int[] pixels, int thresholdLevel, int width, int height) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int index = j * width + i;
                int r = pixels[index] & 255;
                int value = r <= thresholdLevel ? 0 : 255;
                pixels[index] = 255 << 24 | value << 16 | value << 8 | value;
            }
        }
    }

    /**
     * Mirrors the low byte around 255 into all three channels with full alpha, so black and white
     * swap.
     */
    private static void invert(int[] pixels, int width, int height) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int index = j * width + i;
                int r = pixels[index] & 255;
                r = Math.abs(255 - r);
                pixels[index] = 255 << 24 | r << 16 | r << 8 | r;
            }
        }
    }

    /**
     * Weights red, green and blue by 0.3, 0.59 and 0.11 and keeps each pixel's alpha. Pure red
     * (255, 0, 0) gives 76.5, which rounds to 77 and is written into all three channels.
     */
    private static void toGrayscale(int[] pixels, int width, int height) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int index = j * width + i;
                int r = ((pixels[index] >> 16) & 255);
                int g = ((pixels[index] >> 8) & 255);
                int b = (pixels[index] & 255);
                int grayscale = Math.min(255, Math.max(0, Math.round(0.3f * r + 0.59f * g + 0.11f * b))) & 0xFF;
                pixels[index] &= 0xFF000000;
                pixels[index] = grayscale | grayscale << 16 | grayscale << 8 | pixels[index];
            }
        }
    }

    /**
     * Receives the decoded text, or null when no threshold succeeded. It is invoked on the
     * decoding thread.
     */
    public interface ResultCallback {
        void onReturn(String result);
    }
}

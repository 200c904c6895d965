/*
 * Blurs a bitmap with a stack blur, in which each pixel becomes a weighted average of the 17
 * pixels around it along a line. The weights rise linearly from 1 at the window's ends to 9 at its
 * centre. A horizontal pass writes per-channel results into r1, g1 and b1, and a vertical pass
 * over those arrays writes the final colour back into the pixel buffer. The buffer is then copied
 * into the bitmap, and alpha is kept from the source pixels.
 */
package com.github.prirodor.awesomeqrsample.rx;

import android.graphics.Bitmap;

public final class StackBlur {
    /**
     * Stack blur with a radius of 8, applied in place.
     */
    public static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] currentPixels = new int[w * h];
        bitmap.getPixels(currentPixels, 0, w, 0, 0, w, h);
        int x;
        int y;
        int p;
        int yp;
        int yi;
        int i;
        int sir[];
        int[] r1 = new int[w * h];
        int[] g1 = new int[w * h];
        int[] b1 = new int[w * h];
        // vmin is shared by both passes, so it is sized for the longer side.
        int[] vmin = new int[Math.max(w, h)];
        int rsum, gsum, bsum, routsum, goutsum, boutsum, rinsum, ginsum, binsum, stackpointer, stackstart, rbs;
        int yw;
        // Weighted sums reach at most 255 × 81 (the weights total 9 + 2 × 36 = 81), so div[s] = s
        // / 81 replaces a division per channel per pixel; a sum of 20655 (all 255) maps to 255.
        int[] div = new int[256 * (8 + 1) * (8 + 1)];
        for (i = 0; i < 256 * (8 + 1) * (8 + 1); ++i)
            div[i] = (i / ((8 + 1) * (8 + 1)));
        // Ring buffer of the 17 pixels currently in the window, three channels each.
        int[][] stack = new int[8 * 2 + 1][3];
        yw = yi = 0;
        for (y = 0; y < h; ++y) {
            rsum = gsum = bsum = rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;
            for (i = -8; i <= 8; ++i) {
                // Seeds the row's window with clamped edges: positions left of 0 repeat the first
                // pixel and positions past the row's end repeat the last one.
                p = currentPixels[yi + Math.min(w - 1, Math.max(i, 0))];
                sir = stack[i + 8];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                rbs = 8 + 1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                // outsum holds the centre and left half, whose weights drop as the window moves
                // on; insum holds the right half, whose weights will rise.
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            // The window's centre starts at ring index 8.
            stackpointer = 8;

            for (x = 0; x < w; ++x) {

                r1[yi] = div[rsum];
                g1[yi] = div[gsum];
                b1[yi] = div[bsum];

                // Sliding right lowers every weight on the leaving side by one; the oldest pixel
                // is then removed from the out-sum, and its ring slot is reused for the incoming
                // pixel.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                // Adding 17 keeps the index non-negative before the modulo; the result points 8
                // slots behind the centre, at the pixel leaving the window.
                stackstart = stackpointer - 8 + (8 * 2 + 1);
                sir = stack[stackstart % (8 * 2 + 1)];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // vmin holds the clamped index of the pixel entering from the right; it depends
                // only on x, so it is filled once on the first row.
                if (y == 0) {
                    vmin[x] = Math.min(x + 8 + 1, w - 1);
                }
                p = currentPixels[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                // Adding the in-sum raises each right-side weight by one.
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // The new centre moves from the in half to the out half.
                stackpointer = (stackpointer + 1) % (8 * 2 + 1);
                sir = stack[(stackpointer) % (8 * 2 + 1)];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                ++yi;
            }
            yw += w;
        }
        for (x = 0; x < w; ++x) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
            // Starts the column 8 rows above the top, and Math.max clamps those rows to row 0.
            yp = -8 * w;
            for (i = -8; i <= 8; ++i) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + 8];
                sir[0] = r1[yi];
                sir[1] = g1[yi];
                sir[2] = b1[yi];
                rbs = 8 + 1 - Math.abs(i);
                rsum += r1[yi] * rbs;
                gsum += g1[yi] * rbs;
                bsum += b1[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // yp stops advancing once i reaches h - 1, so with h = 3 every window row beyond 2
                // reads row 2.
                if (i < h - 1) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = 8;
            for (y = 0; y < h; ++y) {
                // Keeps the source alpha byte and replaces RGB with the averaged channels.
                currentPixels[yi] = (currentPixels[yi] & 0xff000000) | (div[rsum] << 16) | (div[gsum] << 8)
                        | div[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                stackstart = stackpointer - 8 + (8 * 2 + 1);
                sir = stack[stackstart % (8 * 2 + 1)];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                // Here vmin stores the row offset (row × w) of the pixel entering from below; it
                // is filled on the first column and reused for the rest.
                if (x == 0) {
                    vmin[y] = Math.min(y + 8 + 1, h - 1) * w;
                }
                p = x + vmin[y];
                sir[0] = r1[p];
                sir[1] = g1[p];
                sir[2] = b1[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % (8 * 2 + 1);
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi += w;
            }
        }
        // setPixels requires a mutable bitmap; the returned object is the same one that was passed
        // in.
        bitmap.setPixels(currentPixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}

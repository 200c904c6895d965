/*
 * Produces a dimmed overlay image the same size as the source, with a clear window where the
 * rectangle lies. The layers are drawn in a fixed order onto one canvas: a grayscale copy, then a
 * translucent black wash, then the cutout. The cutout must come last so it erases both earlier
 * layers.
 */
package com.github.prirodor.awesomeqrsample.rx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public final class BitmapMask {
    /**
     * Draws a desaturated, darkened copy of the bitmap with the masking rect cut out.
     */
    public static Bitmap maskOutside (Bitmap originalBitmap, Rect maskingRect) {
        // The result always matches the source size; with a null rect it is returned fully
        // transparent, since nothing has been drawn on it yet.
        Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        if (maskingRect == null) {
            return resultBitmap;
        }


        Canvas canvas = new Canvas(resultBitmap);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 turns each pixel to grayscale as it is drawn.
        colorMatrix.setSaturation(0);
        Paint grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(originalBitmap, 0, 0, grayPaint);

        // Black at alpha 0x82 (130 of 255, about 51%) over the grey copy dims it.
        canvas.drawColor(Color.argb(0x82, 0, 0, 0));

        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.YELLOW);
        // DST_OUT keeps the destination only where the source is transparent, so the opaque rect
        // erases those pixels; the yellow colour matters only for its full alpha.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawRect(maskingRect, clearPaint);

        return resultBitmap;
    }
}

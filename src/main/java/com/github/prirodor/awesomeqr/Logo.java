/*
 * Holds a logo bitmap and the pixel measures for its frame, corners and share of the code area,
 * which the renderer scales by k for previews and centres in the code.
 */
package com.github.prirodor.awesomeqr;

import android.graphics.Bitmap;

/**
 * A logo drawn in the centre of the code. Getters read, setters set and return this.
 */
public class Logo {
    private Bitmap bitmap;
    /**
     * Full-size px; at a preview k of 0.5 this gives a 5 px frame.
     */
    private int borderWidth = 10;
    private int borderRadius = 8;
    /**
     * 0.2 of a 560 px code area gives a 112 px logo.
     */
    private float scale = 0.2f;

    public Logo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap bitmap() {
        return bitmap;
    }

    public Logo bitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /** Width in px of the light frame around the logo. */
    public int borderWidth() {
        return borderWidth;
    }

    public Logo borderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    /** Corner radius in px of the logo and its frame. */
    public int borderRadius() {
        return borderRadius;
    }

    public Logo borderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        return this;
    }

    /** Side of the logo as a fraction of the code area's side. */
    public float scale() {
        return scale;
    }

    public Logo scale(float scale) {
        this.scale = scale;
        return this;
    }

    /** Recycles the bitmap and drops it, so bitmap() returns null afterwards. */
    public void recycle() {
        // The check keeps a second call from recycling twice.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        // Once dropped, the renderer's usable check skips this logo entirely.
        bitmap = null;
    }
}

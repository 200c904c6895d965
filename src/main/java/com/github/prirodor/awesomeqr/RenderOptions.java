/*
 * Holds every setting for one render in mutable fields. The sample app keeps one instance in
 * App.app.renderOptions, which the editors change and the renderer reads. Pixel measures are for
 * the full-size output and are scaled down for previews. Some values are checked only at render
 * time: the correction level and pattern scale are clamped there, and empty content or too wide a
 * border throws there.
 */
package com.github.prirodor.awesomeqr;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

/**
 * Options for AwesomeQrRenderer. Getters read, setters set and return this.
 */
public class RenderOptions {
    /**
     * An empty or null content is stored as given; only render refuses it.
     */
    private String content = "Hello, QR";
    private int size = 600;
    private int borderWidth = 20;
    private float patternScale = 1.0f;
    /**
     * 1 selects M; values outside 0 to 3 are clamped at render time.
     */
    private int errorCorrectionLevelInt = 1;
    /**
     * Only has an effect when a still background or GIF is drawn under the code.
     */
    private boolean clearBorder = true;
    private boolean roundedPatterns = false;
    private Logo logo;
    private int colorDark = Color.BLACK;
    /**
     * Colours are ARGB ints; the light colour's alpha also caps the overlay drawn over a
     * background.
     */
    private int colorLight = Color.WHITE;
    private Bitmap background;
    /**
     * Setting this does not clear background; each editor clears the other source itself.
     */
    private File backgroundGif;

    public String content() {
        return content;
    }

    public RenderOptions content(String content) {
        this.content = content;
        return this;
    }

    /** Side of the output in px. */
    public int size() {
        return size;
    }

    public RenderOptions size(int size) {
        this.size = size;
        return this;
    }

    /** Width in px of the border around the code area. */
    public int borderWidth() {
        return borderWidth;
    }

    public RenderOptions borderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    /** Side of a data dot as a fraction of the module, 0.3 to 1.0. */
    public float patternScale() {
        return patternScale;
    }

    public RenderOptions patternScale(float patternScale) {
        this.patternScale = patternScale;
        return this;
    }

    /** 0 to 3 for L, M, Q and H. */
    public int errorCorrectionLevelInt() {
        return errorCorrectionLevelInt;
    }

    public RenderOptions errorCorrectionLevelInt(int errorCorrectionLevelInt) {
        this.errorCorrectionLevelInt = errorCorrectionLevelInt;
        return this;
    }

    /** True fills the border with the light colour instead of showing the background. */
    public boolean clearBorder() {
        return clearBorder;
    }

    public RenderOptions clearBorder(boolean clearBorder) {
        this.clearBorder = clearBorder;
        return this;
    }

    public boolean roundedPatterns() {
        return roundedPatterns;
    }

    public RenderOptions roundedPatterns(boolean roundedPatterns) {
        this.roundedPatterns = roundedPatterns;
        return this;
    }

    public Logo logo() {
        return logo;
    }

    public RenderOptions logo(Logo logo) {
        this.logo = logo;
        return this;
    }

    public int colorDark() {
        return colorDark;
    }

    public RenderOptions colorDark(int colorDark) {
        this.colorDark = colorDark;
        return this;
    }

    public int colorLight() {
        return colorLight;
    }

    public RenderOptions colorLight(int colorLight) {
        this.colorLight = colorLight;
        return this;
    }

    /** Still background, scaled to the whole output. */
    public Bitmap background() {
        return background;
    }

    public RenderOptions background(Bitmap background) {
        this.background = background;
        return this;
    }

    /** GIF background file. When set, it wins over the still background. */
    public File backgroundGif() {
        return backgroundGif;
    }

    public RenderOptions backgroundGif(File backgroundGif) {
        this.backgroundGif = backgroundGif;
        return this;
    }

    /** Recycles the logo and the background bitmaps and drops them. */
    public void recycle() {
        // The logo recycles its own bitmap; the field is then dropped so a later render draws no
        // logo.
        if (logo != null) logo.recycle();
        logo = null;
        // The GIF file is not touched; only bitmaps are released.
        if (background != null && !background.isRecycled()) background.recycle();
        background = null;
    }
}

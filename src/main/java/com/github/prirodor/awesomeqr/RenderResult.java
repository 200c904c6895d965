/*
 * An immutable record of one render: its output type, the bitmap to show, the GIF file when there
 * is one, and whether it came from a preview.
 */
package com.github.prirodor.awesomeqr;

import android.graphics.Bitmap;

import java.io.File;

/**
 * The output of a render. A GIF result has both the animated file and its first frame.
 */
public class RenderResult {
    /**
     * Still has no background, Blend is drawn over a still background or is a GIF preview's first
     * frame, and GIF also has the file.
     */
    public enum OutputType { Still, Blend, GIF }

    private final OutputType type;
    private final Bitmap bitmap;
    private final File gifOutputFile;
    /**
     * GIF results are always false here, since GIF previews come back as Blend.
     */
    private final boolean preview;

    public RenderResult(OutputType type, Bitmap bitmap, File gifOutputFile, boolean preview) {
        this.type = type;
        this.bitmap = bitmap;
        this.gifOutputFile = gifOutputFile;
        this.preview = preview;
    }

    public OutputType getType() {
        return type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The animated GIF for GIF results, else null. */
    public File getGifOutputFile() {
        return gifOutputFile;
    }

    public boolean isPreview() {
        return preview;
    }
}

/*
 * Turns the content into a QR module matrix with ZXing, then paints it through draw: once over a
 * plain colour or a still background, or once per decoded frame of a GIF, which renderGif streams
 * into a GIF encoder. render checks the content, picks the correction level and the output side,
 * and derives k, the factor that scales the full-size pixel measures down for a preview. draw is
 * the only painting path. It paints the light base, the background and its light overlay, the
 * modules and then the logo, each layer over the last. Recycled bitmaps count as absent through
 * usable.
 */
package com.github.prirodor.awesomeqr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Renders a QR code as a bitmap, over a still background, or over every frame of a GIF.
 */
public final class AwesomeQrRenderer {
    /** A preview is at most this many px wide; the borders scale with it. */
    private static final int PREVIEW_SIZE = 300;
    /** Alpha of the light area laid over a background behind the code. */
    private static final int LIGHT_ALPHA_OVER_BACKGROUND = 0xC0;

    private AwesomeQrRenderer() {
    }

    /**
     * Throws on empty content or a bad GIF. A GIF background gives a GIF result whose file is
     * written to cacheDir; a GIF preview gives only its first frame, as a Blend result.
     */
    public static RenderResult render(RenderOptions options, boolean preview, File cacheDir) throws Exception {
        String content = options.content();
        // Both null and "" throw here, before the encoder runs.
        if (content == null || content.isEmpty()) throw new IllegalArgumentException("Empty content");
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Without this hint ZXing encodes byte mode as ISO-8859-1, which cannot hold most
        // non-Latin text.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Out-of-range levels are clamped, not refused: 5 becomes 3 and -1 becomes 0, so values()
        // indexing cannot overflow.
        int level = Math.max(0, Math.min(3, options.errorCorrectionLevelInt()));
        ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.values()[level], hints).getMatrix();

        // Previews are capped, not scaled: a size of 600 gives 300, while 200 stays 200.
        int size = preview ? Math.min(options.size(), PREVIEW_SIZE) : options.size();
        if (size <= 0) throw new IllegalArgumentException("Bad size " + size);
        // For size 600 in preview, k is 300 / 600 = 0.5, so a 20 px border is drawn 10 px wide;
        // outside previews k is 1.
        float k = size / (float) options.size();
        // A set GIF file wins even when a still background is also set.
        if (options.backgroundGif() != null) {
            return renderGif(options, matrix, size, k, preview, cacheDir);
        }
        Bitmap background = usable(options.background());
        // A null or recycled background gives a Still result over the plain light colour.
        return new RenderResult(background == null ? RenderResult.OutputType.Still : RenderResult.OutputType.Blend,
                draw(options, matrix, size, k, background), null, preview);
    }

    /**
     * Decodes the whole GIF up front, then draws and encodes one frame at a time, so only the kept
     * first frame and the current frame are held at once.
     */
    private static RenderResult renderGif(RenderOptions options, ByteMatrix matrix, int size, float k,
                                          boolean preview, File cacheDir) throws IOException {
        StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        File gif = options.backgroundGif();
        try (InputStream in = new FileInputStream(gif)) {
            // The length is cast to int, so the decoder is told the file's size in bytes; a failed
            // status or zero frames both throw.
            if (decoder.read(in, (int) gif.length()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                throw new IOException("Cannot decode " + gif);
            }
        }
        // The decoder starts before the first frame, so it must advance before getNextFrame
        // returns anything.
        decoder.advance();
        Bitmap first = draw(options, matrix, size, k, decoder.getNextFrame());
        if (preview) return new RenderResult(RenderResult.OutputType.Blend, first, null, true);

        // nanoTime keeps successive renders in the same cacheDir from overwriting each other.
        File file = new File(cacheDir, "render_" + System.nanoTime() + ".gif");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            GifEncoder encoder = new GifEncoder(out, size, size, 0);
            // One pixel buffer is reused for every frame; at 600 px it holds 360,000 ints.
            int[] pixels = new int[size * size];
            Bitmap frame = first;
            // With 3 frames: i = 1 encodes the first, then advances and draws the second; i = 2
            // encodes it and draws the third; i = 3 encodes the third and breaks.
            for (int i = 1; ; i++) {
                frame.getPixels(pixels, 0, size, 0, 0, size, size);
                // A delay of zero or less becomes 100 ms, so no frame is shown for no time at all.
                int delay = decoder.getNextDelay();
                // Nearest-colour mapping keeps the modules crisp, which dithering would not.
                encoder.addImage(pixels, size, new ImageOptions()
                        .setDelay(delay > 0 ? delay : 100, TimeUnit.MILLISECONDS)
                        .setDitherer(NearestColorDitherer.INSTANCE));
                // The first frame is never recycled, because the result returns it as its bitmap.
                if (frame != first) frame.recycle();
                if (i >= decoder.getFrameCount()) break;
                decoder.advance();
                frame = draw(options, matrix, size, k, decoder.getNextFrame());
            }
            // This writes the GIF trailer; without it the file is incomplete.
            encoder.finishEncoding();
        } finally {
            // Runs whether encoding succeeded or threw, so the decoder's buffers are released
            // either way.
            decoder.clear();
        }
        return new RenderResult(RenderResult.OutputType.GIF, first, file, false);
    }

    /**
     * Draws one size x size image. The matrix sits in the code area inside the border with a
     * quiet zone of one module, so it decodes whatever the border settings are.
     */
    private static Bitmap draw(RenderOptions options, ByteMatrix matrix, int size, float k, Bitmap background) {
        // For size 600, a border of 20 and k = 1, inner is 560.
        float border = options.borderWidth() * k;
        float inner = size - 2 * border;
        // A border of half the size or more would leave no code area, so it throws rather than
        // draw a negative square.
        if (inner <= 0) throw new IllegalArgumentException("Border too wide");
        int light = options.colorLight();
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The light colour is the base, so without a background the quiet zone and border are
        // plain light.
        canvas.drawColor(light);
        if (background != null) {
            // The background is stretched to the whole square, border included.
            canvas.drawBitmap(background, null, new RectF(0, 0, size, size), paint);
            paint.setColor(light);
            if (options.clearBorder() && border > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(border);
                // The stroke is centred on a line border/2 in from the edge, so at width border it
                // covers exactly 0 to border.
                canvas.drawRect(border / 2, border / 2, size - border / 2, size - border / 2, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // setAlpha overrides the alpha that setColor just set: opaque light gives 0xC0, and a
            // light colour of alpha 0x80 keeps 0x80.
            paint.setAlpha(Math.min(LIGHT_ALPHA_OVER_BACKGROUND, light >>> 24));
            canvas.drawRect(border, border, size - border, size - border, paint);
        }

        // Square edges are snapped to whole pixels, so neighbouring modules leave no seams that
        // a local-threshold binarizer would read as light.
        Paint square = new Paint();
        square.setColor(options.colorDark());
        // setColor replaces the whole ARGB, which also resets the overlay alpha left on paint.
        paint.setColor(options.colorDark());
        int n = matrix.getWidth();
        // The 2 adds one module of quiet zone per side: a 25-module code in 560 px gives modules
        // of 560 / 27 ≈ 20.7 px, and origin is about 40.7.
        float module = inner / (n + 2);
        float origin = border + module;
        // The scale is clamped to 0.3 to 1, so with a 20 px module the dot is 6 to 20 px.
        float dot = Math.max(0.3f, Math.min(1f, options.patternScale())) * module;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Only dark modules are drawn; light ones show the layer below.
                if (matrix.get(x, y) != 1) continue;
                float left = origin + x * module, top = origin + y * module;
                // && binds before ||, so this marks the 7 x 7 corners top-left, top-right and
                // bottom-left, which are always drawn as full squares.
                boolean finder = (x < 7 || x >= n - 7) && y < 7 || x < 7 && y >= n - 7;
                if (!finder && options.roundedPatterns()) {
                    canvas.drawCircle(left + module / 2, top + module / 2, dot / 2, paint);
                } else {
                    // Finder modules get no pad; a scale of 0.5 on a 20 px module gives a pad of
                    // 5, so the square spans 5 to 15.
                    float pad = finder ? 0 : (module - dot) / 2;
                    canvas.drawRect(Math.round(left + pad), Math.round(top + pad),
                            Math.round(left + module - pad), Math.round(top + module - pad), square);
                }
            }
        }

        Logo logo = options.logo();
        if (logo != null && usable(logo.bitmap()) != null) {
            // With inner 560 and scale 0.2 the logo is 112 px; start is (600 - 112) / 2 = 244, the
            // centre of the whole output.
            float side = inner * logo.scale();
            float frame = logo.borderWidth() * k, radius = logo.borderRadius() * k;
            float start = (size - side) / 2;
            RectF rect = new RectF(start, start, start + side, start + side);
            // The frame is a rounded square in the light colour with the light colour's own alpha,
            // grown by frame px on every side.
            paint.setColor(light);
            canvas.drawRoundRect(new RectF(start - frame, start - frame, start + side + frame, start + side + frame),
                    radius, radius, paint);
            Path clip = new Path();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // save and restore keep the rounded clip from touching anything drawn later.
            canvas.save();
            canvas.clipPath(clip);
            // The logo bitmap is drawn fully opaque, whatever alpha the frame left on paint.
            paint.setAlpha(0xFF);
            canvas.drawBitmap(logo.bitmap(), null, rect, paint);
            canvas.restore();
        }
        return out;
    }

    /**
     * Drawing a recycled bitmap throws, so a recycled background or logo is treated as if none
     * were set.
     */
    private static Bitmap usable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
    }

    /** Plain allocations for the GIF decoder; released buffers are left to the GC. */
    private static final class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            // Every request gets a new bitmap; nothing is pooled.
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}

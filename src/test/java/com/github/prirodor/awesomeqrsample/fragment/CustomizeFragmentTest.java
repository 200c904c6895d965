/*
 * Robolectric tests of the customize screen in MainActivity. Each test sets App.app.renderOptions,
 * launches the activity through start, and then checks App.app.results.lastResult against the
 * preview views. The decode helper runs QrDecodeThread on the test thread, so rendered previews,
 * saved PNGs and GIF frames can be checked for the content that went in. start has to run before
 * any view or result lookup, because it clears the first-run preference and waits for the first
 * render. The save and share tests grant or deny WRITE_EXTERNAL_STORAGE on the shadow activity,
 * then take the saved file's path from the snackbar text.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.github.prirodor.awesomeqr.Logo;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqr.RenderResult;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.AppDriver;
import com.github.prirodor.awesomeqrsample.activity.ImagePreviewActivity;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.customize.ContentFragment;
import com.github.prirodor.awesomeqrsample.decode.QrDecodeThread;
import com.github.prirodor.cappuccino.util.DateTimeHelper;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.zgm.bzdq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomizeFragmentTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The v51_first_run preference is cleared and the shared renderOptions are set before launch,
     * so the activity renders from these options at startup. The wait ends when a result appears,
     * or at once for empty content, which never produces a result (see
     * emptyContentShowsFailIndicator). The extra settle gives the previews time to update.
     */
    private MainActivity start(RenderOptions options) {
        PreferenceManager.getDefaultSharedPreferences(App.app.context).edit().putBoolean("v51_first_run", false).commit();
        App.app.renderOptions = options;
        MainActivity a = AppDriver.start(new Intent(App.app.context, MainActivity.class));
        AppDriver.await(() -> App.app.results.lastResult != null || options.content().isEmpty());
        AppDriver.settle(400);
        return a;
    }

    /**
     * Calls run() directly rather than starting a thread, so decoding finishes on the test thread
     * and the one-element array is filled before it is read. out[0] stays null if the callback is
     * never called.
     */
    private static String decode(Bitmap bitmap) {
        String[] out = new String[1];
        new QrDecodeThread(bitmap, r -> out[0] = r).run();
        return out[0];
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast, and a null
     * one throws.
     */
    private static Bitmap preview(MainActivity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * An opaque square of one colour, used below as a plain background or as a logo.
     */
    private static Bitmap solid(int color, int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Searches the whole window for the snackbar text. null means no snackbar is shown right now,
     * which the callers poll on.
     */
    private static String snackbar(MainActivity a) {
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Checks the state after a successful render. The detailed preview must hold the very bitmap
     * of the last result (same object, not equal content), and that bitmap must decode back to
     * content. A blurred copy must be set, the fail indicator must be fully transparent, and the
     * fullscreen toggle must appear only for Blend output.
     */
    private static void assertShown(MainActivity a, RenderResult.OutputType type, String content) {
        RenderResult r = App.app.results.lastResult;
        assertEquals(type, r.getType());
        Bitmap shown = preview(a, R.id.custom_preview_detailed);
        assertSame(r.getBitmap(), shown);
        assertEquals(content, decode(shown));
        assertNotNull(((ImageView) a.findViewById(R.id.custom_preview_blurred)).getDrawable());
        assertEquals(0f, a.findViewById(R.id.custom_preview_fail_indicator).getAlpha(), 0f);
        assertEquals(type == RenderResult.OutputType.Blend ? View.VISIBLE : View.GONE,
                a.findViewById(R.id.custom_toggle_fullscreen).getVisibility());
    }

    @Test
    public void stillPreviewDecodesAndShowsBlur() {
        MainActivity a = start(new RenderOptions().content("still code"));
        assertShown(a, RenderResult.OutputType.Still, "still code");
    }

    @Test
    public void blendOpensFullScreen() {
        // A 100×100 solid background makes the output a Blend, so assertShown also expects the
        // fullscreen toggle to be visible.
        MainActivity a = start(new RenderOptions().content("blend code").background(solid(Color.rgb(240, 200, 120), 100)));
        assertShown(a, RenderResult.OutputType.Blend, "blend code");
        // Clicking the toggle must start ImagePreviewActivity, read back from the shadow's queue
        // of started activities.
        a.findViewById(R.id.custom_toggle_fullscreen).performClick();
        assertEquals(ImagePreviewActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoWithRoundedDotsDecodes() {
        // Rounded dots at pattern scale 0.3 plus a 50×50 red logo must still decode. The
        // error-correction level is set through its int form.
        MainActivity a = start(new RenderOptions().content("logo code").roundedPatterns(true).patternScale(0.3f)
                .errorCorrectionLevelInt(3).logo(new Logo(solid(Color.RED, 50))));
        assertShown(a, RenderResult.OutputType.Still, "logo code");
    }

    @Test
    public void gifBackgroundGivesAnimatedGif() throws Exception {
        // Builds a three-frame 8×8 GIF of pale solid colours, each frame being 64 pixels of one
        // ARGB value. The try block closes the stream after finishEncoding, before the renderer
        // reads the file.
        File in = new File(App.app.context.getCacheDir(), "bkg.gif");
        try (FileOutputStream out = new FileOutputStream(in)) {
            GifEncoder encoder = new GifEncoder(out, 8, 8, 0);
            for (int color : new int[]{0xFFFFE0E0, 0xFFE0FFE0, 0xFFE0E0FF}) {
                int[] px = new int[64];
                Arrays.fill(px, color);
                encoder.addImage(px, 8, new ImageOptions());
            }
            encoder.finishEncoding();
        }
        // A GIF background switches the output to GIF with one frame per background frame, so the
        // header parser must count 3.
        MainActivity a = start(new RenderOptions().content("gif code").size(300).backgroundGif(in));
        RenderResult r = App.app.results.lastResult;
        assertEquals(RenderResult.OutputType.GIF, r.getType());
        assertEquals(3, new GifHeaderParser().setData(Files.readAllBytes(r.getGifOutputFile().toPath())).parseHeader().getNumFrames());
        // BitmapFactory decodes only the first frame of the GIF, so the code must already be
        // readable there.
        assertEquals("gif code", decode(BitmapFactory.decodeFile(r.getGifOutputFile().getPath())));
        assertEquals("gif code", decode(preview(a, R.id.custom_preview_detailed_gif)));
        // With permission granted, saving reports "Image saved to <path>". Stripping that prefix
        // gives the path, and the saved file's bytes must equal the rendered GIF file exactly.
        shadowOf(a).grantPermissions(WRITE);
        a.findViewById(R.id.custom_save).performClick();
        AppDriver.await(() -> snackbar(a) != null);
        File saved = new File(snackbar(a).substring("Image saved to ".length()));
        assertArrayEquals(Files.readAllBytes(r.getGifOutputFile().toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void emptyContentShowsFailIndicator() {
        // Empty content gives no result at all and a fully opaque fail indicator, the reverse of
        // the alpha check in assertShown.
        MainActivity a = start(new RenderOptions().content(""));
        assertNull(App.app.results.lastResult);
        assertEquals(1f, a.findViewById(R.id.custom_preview_fail_indicator).getAlpha(), 0f);
    }

    @Test
    public void saveWritesPngOrReportsDenial() {
        MainActivity a = start(new RenderOptions());
        a.findViewById(R.id.custom_save).performClick();
        // Delivers a denial under request code 4044 directly, so the snackbar must report the save
        // failure with the permission-denied reason.
        a.onRequestPermissionsResult(4044, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.settle(100);
        assertEquals(a.getString(R.string.failed_to_save_image, a.getString(R.string.permission_denied)), snackbar(a));
        // After the grant, the save goes through. The PNG must sit two levels below a directory
        // ending in Pictures, as in .../Pictures/x/name.png, and decode to the current content.
        shadowOf(a).grantPermissions(WRITE);
        a.findViewById(R.id.custom_save).performClick();
        AppDriver.await(() -> snackbar(a) != null && snackbar(a).startsWith("Image saved"));
        File file = new File(snackbar(a).substring("Image saved to ".length()));
        assertTrue(file.getPath().endsWith(".png") && file.getParentFile().getParent().endsWith("Pictures"));
        assertEquals(App.app.renderOptions.content(), decode(BitmapFactory.decodeFile(file.getPath())));
        // The screen is left while the save is still naming its file: it is saved and reported.
        synchronized (DateTimeHelper.class) {
            // While this block holds the monitor of DateTimeHelper.class, any code synchronized on
            // that class stays blocked until the activity has been paused, stopped and destroyed.
            a.findViewById(R.id.custom_save).performClick();
            AppDriver.controller.pause().stop().destroy();
        }
        // The earlier message may time out and leave no snackbar until the new one shows.
        String earlier = a.getString(R.string.image_saved_to_s, file.getPath());
        // Waits for a message other than the first save's, then checks that the path it names is
        // an existing file.
        AppDriver.await(() -> snackbar(a) != null && !snackbar(a).equals(earlier));
        assertTrue(new File(snackbar(a).substring("Image saved to ".length())).isFile());
    }

    @Test
    public void shareStartsChooserWithProviderUri() {
        MainActivity a = start(new RenderOptions());
        shadowOf(a).grantPermissions(WRITE);
        a.findViewById(R.id.custom_share).performClick();
        AppDriver.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. Its stream must be a content URI
        // under the provider authority, not a file URI.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zgm.bzdq.FileProvider", uri.getAuthority());
    }

    @Test
    public void realTimeRendersPreviewThenFullOnCollapse() {
        // With real-time rendering on and the content page open, a requested render first gives a
        // preview result. Closing the page with showPage(null) replaces it with a full result 600
        // pixels wide.
        PreferenceManager.getDefaultSharedPreferences(App.app.context).edit().putBoolean("real_time_render", true).commit();
        start(new RenderOptions());
        CustomizeFragment f = (CustomizeFragment) App.app.fragmentCache.get(CustomizeFragment.class);
        f.showPage(ContentFragment.class);
        // Cleared so the wait below can only end on a result from this requestRender call.
        App.app.results.lastResult = null;
        f.requestRender();
        AppDriver.await(() -> App.app.results.lastResult != null);
        assertTrue(App.app.results.lastResult.isPreview());
        f.showPage(null);
        AppDriver.await(() -> !App.app.results.lastResult.isPreview());
        assertEquals(600, App.app.results.lastResult.getBitmap().getWidth());
    }
}

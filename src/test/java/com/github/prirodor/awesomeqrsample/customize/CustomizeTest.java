/*
 * End-to-end checks of the customize screen on Robolectric. start launches MainActivity and waits
 * for the first render. open shows the menu and clicks one item. render applies an edit, closes
 * the page and waits for a new result in App.app.results. edit runs ImageEditorActivity on a file
 * and hands its result to MainActivity. Tests then check the shown page, App.app.renderOptions or
 * the rendered bitmap. image() generates every input in the cache directory.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqr.RenderResult;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.AppDriver;
import com.github.prirodor.awesomeqrsample.activity.ImageEditorActivity;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.decode.QrDecodeThread;
import com.github.prirodor.awesomeqrsample.fragment.CustomizeFragment;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.zgm.bzdq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    /**
     * Prefix of the intent actions used to start MainActivity in the share case.
     */
    private static final String ACTION = "com.github.prirodor.awesomeqrsample.action.";
    private MainActivity activity;
    private CustomizeFragment fragment;

    private void start(Intent intent) {
        // commit() writes synchronously, so the value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(App.app.app).edit().putBoolean("v51_first_run", false).commit();
        activity = AppDriver.start(intent);
        fragment = (CustomizeFragment) App.app.fragmentCache.get(CustomizeFragment.class);
        // Waits until the launch render has both finished and stored a result, so every case
        // starts from a rendered state.
        AppDriver.await(() -> App.app.results.lastResult != null && App.app.results.activeTask == null);
    }

    private Fragment page() {
        // Runs pending child transactions, so the page that was just shown can be found.
        shadowOf(getMainLooper()).idle();
        return fragment.getChildFragmentManager().findFragmentById(R.id.main_backdrop_back_inner_container);
    }

    private View open(int menuId) {
        // Selecting home shows the page that holds the menu items. The item with menuId is then
        // clicked, and the view returned is the page that click opened.
        fragment.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        page().getView().findViewById(menuId).performClick();
        return page().getView();
    }

    private RenderResult render(Runnable edit) {
        // The wait compares by identity, not equality: it ends only when a new RenderResult object
        // is stored.
        RenderResult old = App.app.results.lastResult;
        edit.run();
        // showPage(null) closes the current page, which starts a render of the edited options.
        fragment.showPage(null);
        // If the render fails, lastResult keeps the old object and the wait runs out after about
        // ten seconds. The caller's assertions then see the old result.
        AppDriver.await(() -> App.app.results.lastResult != old && App.app.results.activeTask == null);
        return App.app.results.lastResult;
    }

    private static void seek(View page, int id, int progress) {
        View view = page.findViewById(id);
        // SeekBarWrapper keeps its SeekBar as child 0; a plain SeekBar is used as found.
        SeekBar bar = view instanceof SeekBar ? (SeekBar) view : (SeekBar) ((ViewGroup) view).getChildAt(0);
        // Calling the listener with fromUser set to true reports the change as a user drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * Writes the given junk bytes when there are any. Otherwise the file extension chooses the
     * kind of encoded image.
     */
    private static Uri image(String name, byte[] junk) {
        File file = new File(App.app.context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (junk != null) {
                out.write(junk);
            } else if (name.endsWith(".gif")) {
                // An 8 by 8 GIF with two solid frames; the share case later expects two frames in
                // the output.
                GifEncoder encoder = new GifEncoder(out, 8, 8, 0);
                for (int c : new int[]{0x336699, 0x996633}) {
                    int[] rgb = new int[64];
                    Arrays.fill(rgb, c);
                    encoder.addImage(rgb, 8, new ImageOptions());
                }
                encoder.finishEncoding();
            } else {
                // A 200 by 100 PNG in a single color.
                Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(200, 150, 100));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(file);
    }

    private void edit(Intent request, Uri uri) {
        // The editor gets a copy of the request intent, with the file set as data.
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, new Intent(request).setData(uri)).setup().get();
        View confirm = editor.findViewById(R.id.editor_confirm);
        // When no confirm view is found, the editor's result is passed on as it stands.
        if (confirm != null) confirm.performClick();
        // Delivers the editor's result code and intent to MainActivity, which routes them to the
        // fragment that asked.
        shadowOf(activity).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void homeOpensEachPageWithItsTitleAndBackCollapses() {
        start(AppDriver.launcherIntent());
        int[] items = {R.id.customize_menu_item_content, R.id.customize_menu_item_size_and_components,
                R.id.customize_menu_item_color, R.id.customize_menu_item_background, R.id.customize_menu_item_logo};
        int[] titles = {R.string.content, R.string.size_and_components, R.string.color, R.string.background, R.string.logo};
        // Each page must set the action bar title to its own string.
        for (int i = 0; i < items.length; i++) {
            open(items[i]);
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
        }
        // Back with a page open collapses the customize screen instead of leaving it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(fragment.expanded);
    }

    @Test
    public void contentEditDecodesFromTheRender() {
        start(AppDriver.launcherIntent());
        // Typing the text is the edit; closing the page inside render starts the render.
        RenderResult result = render(() -> ((EditText) open(R.id.customize_menu_item_content)
                .findViewById(R.id.content_text)).setText("edited content"));
        String[] decoded = new String[1];
        // run() instead of start() decodes on this thread, so decoded[0] is already set when the
        // assertion reads it.
        new QrDecodeThread(result.getBitmap(), text -> decoded[0] = text).run();
        assertEquals("edited content", decoded[0]);
    }

    @Test
    public void sizeBorderPatternScaleAndLevelChangeTheRender() {
        start(AppDriver.launcherIntent());
        // Sets the 0x100 bit of the flags before any edit is made.
        App.app.flags |= 0x100;
        Bitmap last = App.app.results.lastResult.getBitmap();
        int[][] edits = {{R.id.size_and_comp_size, 4}, {R.id.size_and_comp_border_seek_bar, 40},
                {R.id.size_and_comp_data_pattern_scale_seek_bar, 2}, {R.id.size_and_comp_ecl, 3}};
        for (int[] edit : edits) {
            // Each of the four edits must change the pixels, while the width stays at 300.
            Bitmap bitmap = render(() -> seek(open(R.id.customize_menu_item_size_and_components), edit[0], edit[1])).getBitmap();
            assertFalse(bitmap.sameAs(last));
            assertEquals(300, bitmap.getWidth());
            last = bitmap;
        }
    }

    @Test
    public void colorPresetChangesPixelsAndUnusableColorsAreRefused() {
        start(AppDriver.launcherIntent());
        // Clicking the third dark preset sets the dark color the render uses.
        Bitmap bitmap = render(() -> ((ViewGroup) open(R.id.customize_menu_item_color)
                .findViewById(R.id.color_dark_presets)).getChildAt(2).performClick()).getBitmap();
        int w = bitmap.getWidth(), pixels[] = new int[w * w];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, w);
        // The preset color must appear among the pixels, and plain black must be gone.
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p == 0xFFB71C1C));
        assertFalse(Arrays.stream(pixels).anyMatch(p -> p == Color.BLACK));

        View page = open(R.id.customize_menu_item_color);
        EditText hex = page.findViewById(R.id.color_dark_text);
        TextView error = page.findViewById(R.id.color_error);
        // "zz" is not a hex color, and "#EEEEEE" is refused as too close. Both leave the error
        // visible and keep the preset color.
        for (String bad : new String[]{"zz", "#EEEEEE"}) {
            hex.setText(bad);
            hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(0xFFB71C1C, App.app.renderOptions.colorDark());
        }
        // Only the last message is checked, which is the one for "#EEEEEE".
        assertEquals(activity.getString(R.string.colors_too_close), error.getText().toString());
    }

    @Test
    public void logoFromThePickedImageShowsEditControlsAndResetRemovesIt() {
        start(AppDriver.launcherIntent());
        View page = open(R.id.customize_menu_item_logo);
        page.findViewById(R.id.logo_add_logo_button).performClick();
        // The add button started the editor; its intent is taken from the activity's list of
        // started activities.
        Intent request = shadowOf(activity).getNextStartedActivity();
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, request).setup().get();
        // The editor in turn starts an image picker, which is answered here with a generated PNG.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals("image/*", picker.getType());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image("logo.png", null)));
        editor.findViewById(R.id.editor_confirm).performClick();
        // No result data is passed, so the logo must already be stored in the shared options.
        shadowOf(activity).receiveResult(request, shadowOf(editor).getResultCode(), null);
        // The 200-pixel-wide source image ends up as a logo 100 pixels wide.
        assertEquals(100, App.app.renderOptions.logo().bitmap().getWidth());
        assertEquals(View.VISIBLE, page.findViewById(R.id.logo_edit_container).getVisibility());

        // Reset must clear the logo and bring back the hint.
        page.findViewById(R.id.logo_reset_button).performClick();
        assertNull(App.app.renderOptions.logo());
        assertEquals(View.VISIBLE, page.findViewById(R.id.logo_hint_container).getVisibility());
    }

    @Test
    public void unreadableLogoShowsTheFailedSnackbar() {
        start(AppDriver.launcherIntent());
        open(R.id.customize_menu_item_logo).findViewById(R.id.logo_add_logo_button).performClick();
        // Bytes that do not form an image make the editor report a failure.
        edit(shadowOf(activity).getNextStartedActivity(), image("junk.png", "no image".getBytes()));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar text combines the failure template with the image_unreadable message.
        assertEquals(activity.getString(R.string.failed_to_add_image, activity.getString(R.string.image_unreadable)), text.getText().toString());
        assertNull(App.app.renderOptions.logo());
    }

    @Test
    public void stillBackgroundRendersBlendAndGifRendersGif() {
        start(AppDriver.launcherIntent());
        // Size 200 is set once, before both renders.
        App.app.renderOptions.size(200);
        // A still background gives Blend output, and a GIF background gives GIF output.
        assertEquals(RenderResult.OutputType.Blend, render(() -> background(R.id.background_still_button, "bkg.png")).getType());
        assertEquals(RenderResult.OutputType.GIF, render(() -> background(R.id.background_gif_button, "bkg.gif")).getType());

        View page = open(R.id.customize_menu_item_background);
        // Remove clears the GIF that the last render used.
        page.findViewById(R.id.background_remove_button).performClick();
        assertNull(App.app.renderOptions.backgroundGif());
        assertEquals(View.VISIBLE, page.findViewById(R.id.background_hint).getVisibility());
    }

    private void background(int button, String name) {
        open(R.id.customize_menu_item_background).findViewById(button).performClick();
        edit(shadowOf(activity).getNextStartedActivity(), image(name, null));
    }

    @Test
    public void resetAllRestoresTheDefaults() {
        start(AppDriver.launcherIntent());
        App.app.renderOptions.content("changed").size(300).colorDark(Color.BLUE);
        open(R.id.customize_menu_item_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        RenderOptions o = App.app.renderOptions, defaults = new RenderOptions();
        // Joining the values into one string checks content, size and dark color in a single
        // assertion.
        assertEquals(defaults.content() + defaults.size() + defaults.colorDark(), o.content() + o.size() + o.colorDark());
        // Resetting also collapses the screen.
        assertFalse(fragment.expanded);
    }

    @Test
    public void sharedTextStillAndGifEachEndAsTheFullRender() throws IOException {
        // The share action opens the content page filled with EXTRA_TEXT.
        start(new Intent(ACTION + "SHARE_TEXT_CREATE_QR_ACTION").putExtra(Intent.EXTRA_TEXT, "shared text"));
        assertEquals("shared text", ((EditText) page().getView().findViewById(R.id.content_text)).getText().toString());
        // Back closes the page and renders at the full set size.
        RenderResult result = back();
        assertEquals(App.app.renderOptions.size(), result.getBitmap().getWidth());
        String[] decoded = new String[1];
        new QrDecodeThread(result.getBitmap(), text -> decoded[0] = text).run();
        assertEquals("shared text", decoded[0]);

        // onNewIntent delivers a shared still image, as a second share would.
        activity.onNewIntent(new Intent(ACTION + "SHARE_BKG_STILL_CREATE_QR_ACTION").setData(image("shared.png", null)));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("STILL", request.getStringExtra("OPEN_TYPE"));
        // The editor runs on the URI that the request carries.
        edit(request, request.getData());
        // After the edit, the background page is shown.
        assertEquals(ImageSessionCache.class, page().getClass());
        result = back();
        assertEquals(RenderResult.OutputType.Blend, result.getType());
        assertEquals(App.app.renderOptions.size(), result.getBitmap().getWidth());

        activity.onNewIntent(new Intent(ACTION + "SHARE_BKG_GIF_CREATE_QR_ACTION").setData(image("shared.gif", null)));
        request = shadowOf(activity).getNextStartedActivity();
        edit(request, request.getData());
        result = back();
        assertEquals(RenderResult.OutputType.GIF, result.getType());
        byte[] gif = Files.readAllBytes(result.getGifOutputFile().toPath());
        // Two frames in the output match the two frames of the input GIF.
        assertEquals(2, new GifHeaderParser().setData(gif).parseHeader().getNumFrames());
    }

    private RenderResult back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The settle gives the render time to start. Without it, activeTask could still be null
        // after the previous render, and the wait would end at once with the old result.
        AppDriver.settle(200);
        AppDriver.await(() -> App.app.results.activeTask == null);
        return App.app.results.lastResult;
    }
}

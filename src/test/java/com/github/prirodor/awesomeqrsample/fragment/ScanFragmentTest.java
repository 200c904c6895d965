/*
 * Robolectric tests of the scan screen: live camera frames, the photo-library picker, images
 * shared into the app, failed decodes, and result sheets that survive activity recreation. start
 * grants the listed permissions, then launches MainActivity with an action made of ACTION plus a
 * suffix. The helpers reach the ScanFragment through App.app.fragmentCache. Test images come from
 * qr, which centres a rendered code on a white canvas, and are then written as PNG files or turned
 * into NV21 bytes for the shadow camera. sheet waits for the result bottom sheet by its fragment
 * tag and returns its dialog.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.github.prirodor.awesomeqr.AwesomeQrRenderer;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.AppDriver;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.customize.ContentFragment;
import com.github.prirodor.awesomeqrsample.dialog.ScanPendingSheet;
import com.zgm.bzdq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    /**
     * Prefix for the launch actions; the tests append CODE_SCANNER or SHARE_SCAN_QR.
     */
    private static final String ACTION = "com.github.prirodor.awesomeqrsample.action.";
    private MainActivity activity;

    @Test
    public void cameraFrameOpensResultSheetWithOpenForUrl() throws Exception {
        start("CODE_SCANNER", null, Manifest.permission.CAMERA);
        assertEquals(View.VISIBLE, view(R.id.scan_view_finder_container).getVisibility());
        // The scanner's private camera field is read by reflection, to check previewing and to
        // push a frame.
        Camera camera = ReflectionHelpers.getField(scanner(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Bitmap frame = qr("https://example.com/a", 640, 480, 400);
        // The preview size is set to the frame's 640×480, so the scanner reads the NV21 bytes with
        // matching dimensions.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(nv21(frame));
        Dialog sheet = sheet();
        assertEquals("https://example.com/a", text(sheet, R.id.scan_result_text));
        // A URL result shows the open button, which starts ACTION_VIEW on that same URL.
        sheet.findViewById(R.id.scan_result_open_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void refusedCameraShowsHintAndContinueAsksAgain() {
        start("CODE_SCANNER", null);
        // Without camera permission, the screen asks at once with code 3310. A denial shows the
        // hint, and its continue button issues a new request with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3310, request.requestCode);
        activity.onRequestPermissionsResult(3310, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.scan_hint_container).getVisibility());
        view(R.id.scan_hint_continue_button).performClick();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(3310, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void photoLibraryDecodesPickedImageAndToastsWithoutCode() throws Exception {
        start("CODE_SCANNER", null, Manifest.permission.CAMERA);
        ScanFragment fragment = fragment();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_scan_open_from_photo_library, 0);
        // The photo-library menu item first asks for a permission under code 3195. Granting it
        // starts an ACTION_OPEN_DOCUMENT picker for a result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3195, request.requestCode);
        activity.onRequestPermissionsResult(3195, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The camera is stopped by hand, so the preview check below shows that handling the picked
        // image leaves the camera previewing again.
        scanner().stopCamera();
        // A blank 200×200 image (size 0 draws no code) gives only a failed-to-decode toast, with
        // no sheet.
        fragment.onActivityResult(3707, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(qr("", 200, 200, 0)))));
        AppDriver.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.failed_to_decode), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(scanner(), "camera")).isPreviewing());
        // A 2000×1000 picture with a 600-pixel code must still decode and open the result sheet.
        fragment.onActivityResult(3707, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(qr("Large picked", 2000, 1000, 600)))));
        assertEquals("Large picked", text(sheet(), R.id.scan_result_text));
    }

    @Test
    public void sharedImageDecodesAndSheetSharesAndCreatesCode() throws Exception {
        // The content resolver shadow serves a 700×700 PNG for this URI. The read permission is
        // then granted by answering request code 3196.
        Uri uri = Uri.parse("content://com.zgm.bzdq.test/shared.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(png(qr("Shared text", 700, 700, 600))));
        start("SHARE_SCAN_QR", uri);
        activity.onRequestPermissionsResult(3196, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog sheet = sheet();
        assertEquals("Shared text", text(sheet, R.id.scan_result_text));
        // Plain text hides the open button. Share wraps the text in a chooser, and create-QR sets
        // the renderOptions content, expands CustomizeFragment and adds ContentFragment.
        assertEquals(View.GONE, sheet.findViewById(R.id.scan_result_open_button).getVisibility());
        sheet.findViewById(R.id.scan_result_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Shared text", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        sheet.findViewById(R.id.scan_result_create_qrcode).performClick();
        AppDriver.settle(800);
        assertEquals("Shared text", App.app.renderOptions.content());
        assertTrue(((CustomizeFragment) App.app.fragmentCache.get(CustomizeFragment.class)).expanded);
        assertTrue(App.app.fragmentCache.get(ContentFragment.class).isAdded());
    }

    @Test
    public void unreadableImageShowsFailureWithoutButtons() {
        start("CODE_SCANNER", null, Manifest.permission.CAMERA);
        // Nothing is registered for this URI, so reading it fails. The sheet shows the failure
        // text, and all three action buttons are gone.
        fragment().onActivityResult(3707, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.zgm.bzdq.test/missing.png")));
        Dialog sheet = sheet();
        assertTrue(text(sheet, R.id.scan_result_text).startsWith(activity.getString(R.string.failed_to_decode)));
        for (int id : new int[]{R.id.scan_result_open_button, R.id.scan_result_share_button, R.id.scan_result_create_qrcode})
            assertEquals(View.GONE, sheet.findViewById(id).getVisibility());
    }

    @Test
    public void sheetsAreRebuiltWhenActivityIsRecreated() throws Exception {
        start("CODE_SCANNER", null, Manifest.permission.CAMERA);
        // A blank 2000×2000 image is picked and the activity recreated; the pending sheet must
        // come back under its tag. A later pick then shows a result that survives another
        // recreation, with the share button still working.
        fragment().onActivityResult(3707, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(qr("", 2000, 2000, 0)))));
        recreate();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ScanPendingBottomSheetDialogFragment") instanceof ScanPendingSheet);
        fragment().onActivityResult(3707, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(qr("Kept", 400, 400, 300)))));
        sheet();
        recreate();
        Dialog sheet = sheet();
        assertEquals("Kept", text(sheet, R.id.scan_result_text));
        sheet.findViewById(R.id.scan_result_share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void recreate() {
        // Replaces activity with the recreated instance; older references would still point to the
        // destroyed one.
        activity = AppDriver.controller.recreate().get();
        AppDriver.settle(100);
    }

    private void start(String action, Uri data, String... granted) {
        // Permissions are granted on the application before launch, so they already hold when the
        // fragment starts. An empty list grants nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = AppDriver.start(new Intent(ACTION + action, data));
        AppDriver.settle(400);
    }

    private ScanFragment fragment() {
        return (ScanFragment) App.app.fragmentCache.get(ScanFragment.class);
    }

    private View view(int id) {
        return fragment().requireView().findViewById(id);
    }

    private ZXingScannerView scanner() {
        // The scanner view is the first child of the finder container.
        return (ZXingScannerView) ((ViewGroup) view(R.id.scanner_view_finder)).getChildAt(0);
    }

    private Dialog sheet() {
        // Waits until the result fragment exists and its dialog is showing, then looks the
        // fragment up again to return that dialog.
        AppDriver.await(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScanResultBottomSheetDialogFragment");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScanResultBottomSheetDialogFragment")).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A white w×h image with the code for text (size px, none when 0) in its middle. */
    private static Bitmap qr(String text, int w, int h, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (size > 0) {
            Bitmap code = AwesomeQrRenderer.render(new RenderOptions().content(text).size(size), false, App.app.context.getCacheDir()).getBitmap();
            // The offsets centre the code: a code 400 pixels wide on a 640×480 canvas lands at
            // (120, 40).
            canvas.drawBitmap(code, (w - code.getWidth()) / 2f, (h - code.getHeight()) / 2f, null);
        }
        return bitmap;
    }

    private static File png(Bitmap bitmap) throws Exception {
        // Each call gets a unique file name in the cache dir, so several images in one test don't
        // overwrite each other.
        File file = File.createTempFile("scan", ".png", App.app.context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is passed, but PNG is lossless, so the pixels read back unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Builds an NV21 frame: a full-resolution luma plane followed by w·h/2 bytes of interleaved
     * chroma, all set to 128 for no colour. For 640×480 that is 307200 luma bytes in a 460800-byte
     * array.
     */
    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, w * h, data.length, (byte) 128);
        // Luma uses the 0.299/0.587/0.114 weights in integer thousandths. White gives
        // (255·1000)/1000 = 255, which casts to byte -1 but reads back as 255 unsigned.
        for (int i = 0; i < w * h; i++)
            data[i] = (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
        return data;
    }
}

/*
 * Gets an image either from the intent's data or from a system picker, then open checks it and,
 * for a GIF, stores a copy at once. Other images are decoded at a reduced sample size and shown
 * with a centred square marked by BitmapMask. The bitmap and cropRect that open sets are what
 * onConfirmClick cuts from and stores into App.app.renderOptions, so confirm is only wired after
 * they exist.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.prirodor.awesomeqr.Logo;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.rx.BitmapMask;
import com.github.prirodor.cappuccino.util.ContentHelper;
import com.zgm.bzdq.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * OPEN_TYPE LOGO or STILL crops the image to its centred square and stores it as the logo (result
 * 3073) or the still background (RESULT_OK); GIF stores a copy of the file as the GIF background
 * (RESULT_OK). The image is the intent's data, or is picked here. An unreadable image gives 3075
 * with ERROR_MESSAGE; cancelling changes nothing.
 */
public class ImageEditorActivity extends AppCompatActivity {
    private static final int REQUEST_PICK = 1;

    private String openType;
    private Bitmap bitmap;
    private Rect cropRect;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing OPEN_TYPE is neither GIF nor LOGO, so it follows the still-background path.
        openType = getIntent().getStringExtra("OPEN_TYPE");
        if (getIntent().getData() != null) {
            open(getIntent().getData());
        } else {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("GIF".equals(openType) ? "image/gif" : "image/*");
            startActivityForResult(picker, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_PICK) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            open(data.getData());
        } else {
            // Finishing without setResult leaves the default RESULT_CANCELED.
            finish();
        }
    }

    private void open(Uri uri) {
        String path = null;
        try {
            path = ContentHelper.absolutePathFromUri(this, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decodes only the header, with no pixel memory, filling outWidth, outHeight and
            // outMimeType; outWidth is -1 when the file cannot be read.
            BitmapFactory.decodeFile(path, options);
            boolean gif = "GIF".equals(openType);
            // && binds before ||: any undecodable file fails, and in GIF mode so does any file
            // that is not image/gif.
            if (options.outWidth <= 0 || gif && !"image/gif".equals(options.outMimeType)) {
                throw new IOException(getString(R.string.image_unreadable));
            }
            if (gif) {
                // The file is copied into the cache dir because the finally block may delete the
                // path it was read from.
                File copy = new File(getCacheDir(), "background_" + System.nanoTime() + ".gif");
                try (FileChannel in = new FileInputStream(path).getChannel();
                     FileChannel out = new FileOutputStream(copy).getChannel()) {
                    in.transferTo(0, in.size(), out);
                }
                // background is cleared so the options hold only one background source.
                App.app.renderOptions.backgroundGif(copy).background(null);
                setResult(RESULT_OK);
                finish();
                return;
            }
            // Large photos are decoded at a fraction of their size; the code is at most 1600 px.
            options.inJustDecodeBounds = false;
            // Without resetting inJustDecodeBounds the decode below would return no bitmap.
            options.inSampleSize = 1;
            // For 5000 x 3000: 5000 > 2048 gives 2, 2500 > 2048 gives 4, and 1250 stops the loop,
            // so about 1250 x 750 is decoded.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) throw new IOException(getString(R.string.image_unreadable));
        } catch (IOException e) {
            // Both an IOException from the helper and the unreadable messages above reach the
            // caller through ERROR_MESSAGE.
            setResult(3075, new Intent().putExtra("ERROR_MESSAGE", e.getMessage()));
            finish();
            return;
        } finally {
            // A content URI was read through a temporary copy, which is no longer needed.
            if (path != null && !path.equals(uri.getPath())) new File(path).delete();
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 1250 x 750, side is 750, left is 250 and top is 0, giving the rect 250, 0, 1000,
        // 750.
        int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
        cropRect = new Rect(left, top, left + side, top + side);
        setContentView(R.layout.activity_image_editor);
        ((ImageView) findViewById(R.id.editor_image)).setImageBitmap(bitmap);
        ((ImageView) findViewById(R.id.editor_mask)).setImageBitmap(BitmapMask.maskOutside(bitmap, cropRect));
        findViewById(R.id.editor_confirm).setOnClickListener(this::onConfirmClick);
        findViewById(R.id.editor_cancel).setOnClickListener(v -> finish());
    }

    private void onConfirmClick(View view) {
        Bitmap square = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        if ("LOGO".equals(openType)) {
            // A new Logo starts from the default frame, radius and scale, so settings of an
            // earlier logo are not kept.
            App.app.renderOptions.logo(new Logo(square));
            setResult(3073);
        } else {
            // The GIF is cleared because a set GIF would win over this still background at render
            // time.
            App.app.renderOptions.background(square).backgroundGif(null);
            setResult(RESULT_OK);
        }
        finish();
    }
}

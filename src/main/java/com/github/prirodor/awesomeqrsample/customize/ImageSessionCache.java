/*
 * Edits the background of the shared App.app.renderOptions from one page of the customize screen.
 * The two choose buttons start ImageEditorActivity for a result under request code 3707, and the
 * remove button clears both kinds of background. refreshBackgroundViews redraws the preview from
 * the options after each of these and on every resume. After a change lands, whether a new image
 * was added or the background was removed, the page calls FragmentHelper.notifyHostDone.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.activity.ImageEditorActivity;
import com.github.prirodor.awesomeqrsample.rx.FragmentHelper;
import com.google.android.material.snackbar.Snackbar;
import com.zgm.bzdq.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * The background page: shows the still or GIF background of App.app.renderOptions, chooses a new
 * one through ImageEditorActivity, or removes it.
 */
public class ImageSessionCache extends Fragment {
    private View rootView;
    private View hintText;
    private View removeButton;
    private GifImageView previewImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields; every later method assumes
        // onCreateView has already run.
        rootView = inflater.inflate(R.layout.vf_background, container, false);
        hintText = rootView.findViewById(R.id.background_hint);
        removeButton = rootView.findViewById(R.id.background_remove_button);
        previewImage = rootView.findViewById(R.id.background_preview);
        rootView.findViewById(R.id.background_still_button).setOnClickListener(v -> chooseBackground("STILL"));
        rootView.findViewById(R.id.background_gif_button).setOnClickListener(v -> chooseBackground("GIF"));
        removeButton.setOnClickListener(this::onRemoveClicked);
        return rootView;
    }

    /**
     * The type string goes to the editor as the OPEN_TYPE extra, either "STILL" or "GIF". Starting
     * through the fragment rather than the activity sends the result back to this fragment's
     * onActivityResult, and the code 3707 must match the check there.
     */
    private void chooseBackground(String type) {
        Intent intent = new Intent(getContext(), ImageEditorActivity.class);
        intent.putExtra("OPEN_TYPE", type);
        startActivityForResult(intent, 3707);
    }

    private void onRemoveClicked(View view) {
        // Both kinds are cleared together, so no GIF and no still is left for the next render to
        // pick up.
        App.app.renderOptions.background(null).backgroundGif(null);
        refreshBackgroundViews();
        FragmentHelper.notifyHostDone(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up changes made to the shared options while the page was not showing.
        refreshBackgroundViews();
    }

    private void refreshBackgroundViews() {
        RenderOptions options = App.app.renderOptions;
        // A GIF takes precedence over a still: when both are set, only the GIF file is previewed.
        if (options.backgroundGif() != null) {
            previewImage.setImageURI(Uri.fromFile(options.backgroundGif()));
        } else {
            // With no background at all this sets a null bitmap, which clears the preview before
            // it is hidden below.
            previewImage.setImageBitmap(options.background());
        }
        boolean none = options.backgroundGif() == null && options.background() == null;
        hintText.setVisibility(none ? View.VISIBLE : View.GONE);
        previewImage.setVisibility(none ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes belong to other screens and are ignored. A result code
        // other than RESULT_OK and 3075, such as a cancel, changes nothing.
        if (requestCode != 3707) return;
        if (resultCode == Activity.RESULT_OK) {
            refreshBackgroundViews();
            FragmentHelper.notifyHostDone(this);
        } else if (resultCode == 3075) {
            // The editor's ERROR_MESSAGE extra is placed inside the failed_to_add_image text,
            // anchored on the page's root view.
            Snackbar.make(rootView, getString(R.string.failed_to_add_image, data.getStringExtra("ERROR_MESSAGE")), Snackbar.LENGTH_LONG).show();
        }
    }
}

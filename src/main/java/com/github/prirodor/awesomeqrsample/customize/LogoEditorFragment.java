/*
 * Edits the logo part of the shared App.app.renderOptions. It opens ImageEditorActivity to add a
 * logo, lets three seek bars set border width, border radius and scale, and clears the logo on
 * reset. Each change is written straight into the shared options, then refreshLogoViews redraws
 * this screen and FragmentHelper.notifyHostDone reports to the host. Only refreshLogoViews copies
 * the options back into the widgets, on resume and after the editor returns, so the widgets mirror
 * the options and hold no values of their own.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.activity.ImageEditorActivity;
import com.github.prirodor.awesomeqrsample.rx.FragmentHelper;
import com.google.android.material.snackbar.Snackbar;
import com.zgm.bzdq.R;

public class LogoEditorFragment extends Fragment {

    private View rootView;
    private View hintContainer;
    private View editContainer;
    private View previewContainer;

    private View addLogoButton;
    private View resetButton;

    private SeekBar borderWidthSeekBar;
    private TextView borderWidthText;

    private SeekBar borderRadiusSeekBar;
    private TextView borderRadiusText;
    private SeekBar scaleSeekBar;
    private ImageView previewImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vf_logo, container, false);

        hintContainer = rootView.findViewById(R.id.logo_hint_container);
        editContainer = rootView.findViewById(R.id.logo_edit_container);
        previewContainer = rootView.findViewById(R.id.logo_preview_container);

        addLogoButton = rootView.findViewById(R.id.logo_add_logo_button);
        resetButton = rootView.findViewById(R.id.logo_reset_button);

        borderWidthSeekBar = rootView.findViewById(R.id.logo_border_width_seek_bar);
        borderWidthText = rootView.findViewById(R.id.logo_border_width_text);

        borderRadiusSeekBar = rootView.findViewById(R.id.logo_border_radius_seek_bar);
        borderRadiusText = rootView.findViewById(R.id.logo_border_radius_text);

        scaleSeekBar = rootView.findViewById(R.id.logo_scale_seek_bar);
        previewImage = rootView.findViewById(R.id.logo_preview);

        addLogoButton.setOnClickListener(this::onAddLogoClicked);
        borderWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls with fromUser false come from the setProgress calls in refreshLogoViews.
                // Skipping them stops a refresh from writing the shown value back and notifying
                // the host a second time.
                if (!fromUser) return;
                App.app.renderOptions.logo().borderWidth(progress);
                refreshLogoViews();
                FragmentHelper.notifyHostDone(LogoEditorFragment.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        borderRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                App.app.renderOptions.logo().borderRadius(progress);
                refreshLogoViews();
                FragmentHelper.notifyHostDone(LogoEditorFragment.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Progress maps to scale in tenths, offset by one: progress 0 gives 0.1 and
                // progress 4 gives 0.5. refreshLogoViews applies the inverse.
                App.app.renderOptions.logo().scale((progress + 1) * 0.1f);
                refreshLogoViews();
                FragmentHelper.notifyHostDone(LogoEditorFragment.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        resetButton.setOnClickListener(this::onResetLogoClicked);
        return rootView;
    }

    private void onAddLogoClicked(View view) {
        Intent intent = new Intent(getContext(), ImageEditorActivity.class);
        intent.putExtra("OPEN_TYPE", "LOGO");
        // onActivityResult checks for request code 3706, so only the result of this launch
        // refreshes the logo views.
        startActivityForResult(intent, 3706);
    }

    private void onResetLogoClicked(View view) {
        // With no logo set, reset does nothing and notifies no one. Otherwise the logo is recycled
        // before its reference is cleared, and it must not be used after that.
        if (App.app.renderOptions.logo() != null) {
            App.app.renderOptions.logo().recycle();
            App.app.renderOptions.logo(null);
            refreshLogoViews();
            FragmentHelper.notifyHostDone(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the shared options again on every resume, so changes made while the fragment was
        // off screen appear.
        refreshLogoViews();
    }

    /**
     * Updates the preview, the two labels, the seek bar positions and which container is visible.
     */
    private void refreshLogoViews() {
        // A logo object without a bitmap counts as no logo and leaves the hint showing.
        if (App.app.renderOptions.logo() != null && App.app.renderOptions.logo().bitmap() != null) {
            previewImage.setImageBitmap(App.app.renderOptions.logo().bitmap());
            borderWidthText.setText(String.valueOf(App.app.renderOptions.logo().borderWidth()));
            borderRadiusText.setText(String.valueOf(App.app.renderOptions.logo().borderRadius()));
            borderWidthSeekBar.setProgress(App.app.renderOptions.logo().borderWidth());
            borderRadiusSeekBar.setProgress(App.app.renderOptions.logo().borderRadius());
            // Inverse of the scale mapping: scale 0.5 gives round(5.0) − 1 = 4, and rounding
            // absorbs float error from the multiplication. These setProgress calls fire the
            // listeners with fromUser false.
            scaleSeekBar.setProgress(Math.round(App.app.renderOptions.logo().scale() * 10) - 1);
            hintContainer.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
        } else {
            hintContainer.setVisibility(View.VISIBLE);
            editContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3706) {
            // Result 3073 refreshes the views and notifies the host without reading the intent
            // data, so the screen shows whatever the shared options now hold.
            if (resultCode == 3073) {
                refreshLogoViews();
                FragmentHelper.notifyHostDone(this);
            } else if (resultCode == 3075) {
                String error = null;
                if (data != null) {
                    error = data.getStringExtra("ERROR_MESSAGE");
                }
                Snackbar.make(rootView, getString(R.string.failed_to_add_image, error == null ? "Unknown" : error), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}

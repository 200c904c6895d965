/*
 * Builds swatch rows from the presets and listens for a typed hex value; both paths meet in
 * setColor. setColor pairs the new colour with the other stored one, checks their contrast, stores
 * both, rewrites both fields and tells the host. onResume reloads the fields, so changes made
 * elsewhere appear.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.rx.FragmentHelper;
import com.zgm.bzdq.R;

/**
 * Sets the dark and light colours of App.app.renderOptions from presets or a #RRGGBB text. A
 * colour that cannot be read, or that leaves too little contrast to scan, is refused.
 */
public class ColorFragment extends Fragment {
    private static final int[] DARK_PRESETS = {Color.BLACK, 0xFF1A237E, 0xFFB71C1C, 0xFF1B5E20};
    private static final int[] LIGHT_PRESETS = {Color.WHITE, 0xFFFFF9C4, 0xFFE3F2FD, 0xFFFCE4EC};
    /**
     * The light colour must be at least this much brighter than the dark one (luma, 0 to 255).
     */
    private static final int MIN_CONTRAST = 96;

    private EditText darkText;
    private EditText lightText;
    private TextView errorText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vf_color, container, false);
        darkText = rootView.findViewById(R.id.color_dark_text);
        lightText = rootView.findViewById(R.id.color_light_text);
        errorText = rootView.findViewById(R.id.color_error);
        addPresets(rootView.findViewById(R.id.color_dark_presets), DARK_PRESETS, true);
        addPresets(rootView.findViewById(R.id.color_light_presets), LIGHT_PRESETS, false);
        darkText.setOnEditorActionListener((v, actionId, event) -> onHexEntered(v, true));
        lightText.setOnEditorActionListener((v, actionId, event) -> onHexEntered(v, false));
        return rootView;
    }

    private void addPresets(LinearLayout row, int[] colors, boolean dark) {
        // 40 dp squares with a gap of a quarter side, 10 dp.
        int side = Math.round(40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            // Each swatch captures its own colour.
            swatch.setOnClickListener(v -> setColor(color, dark));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMarginEnd(side / 4);
            // Adding at index i puts the swatches, in preset order, ahead of anything already in
            // the row.
            row.addView(swatch, i, params);
        }
    }

    /**
     * Returns false so the editor still closes the keyboard.
     */
    private boolean onHexEntered(TextView view, boolean dark) {
        // One leading # is removed, so "#1a2b3c" and "1a2b3c" are read alike.
        String hex = view.getText().toString().trim().replaceFirst("^#", "");
        // Exactly six hex digits are accepted; "#abc" or an eight-digit value with alpha is
        // refused.
        if (hex.matches("[0-9a-fA-F]{6}")) {
            // The OR forces full alpha; six digits fit an int, at most 0xFFFFFF.
            setColor(0xFF000000 | Integer.parseInt(hex, 16), dark);
        } else {
            showError(getString(R.string.invalid_color, view.getText()));
        }
        return false;
    }

    private void setColor(int color, boolean dark) {
        RenderOptions options = App.app.renderOptions;
        int darkColor = dark ? color : options.colorDark();
        int lightColor = dark ? options.colorLight() : color;
        // The new colour is checked against the other stored one: mid grey 128 on black 0 passes,
        // but 128 on 80 gives 48 and is refused. A light colour darker than the dark one gives a
        // negative difference and is always refused.
        if (luma(lightColor) - luma(darkColor) < MIN_CONTRAST) {
            showError(getString(R.string.colors_too_close));
            return;
        }
        options.colorDark(darkColor).colorLight(lightColor);
        refreshColorViews();
        FragmentHelper.notifyHostDone(this);
    }

    private static int luma(int color) {
        // Weighted sum out of 1000, so any grey maps to its own channel value: 128 gives 128.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshColorViews();
    }

    private void refreshColorViews() {
        // The mask drops alpha and %06X pads with zeros: 0xFF00FF00 shows as #00FF00.
        darkText.setText(String.format("#%06X", App.app.renderOptions.colorDark() & 0xFFFFFF));
        lightText.setText(String.format("#%06X", App.app.renderOptions.colorLight() & 0xFFFFFF));
        // A refresh also hides any earlier error.
        errorText.setVisibility(View.GONE);
    }
}

/*
 * Edits the overall options in App.app.renderOptions: output size, border width, data pattern
 * scale, error correction level, and the white border and rounded pattern switches. Each listener
 * turns its control value into the option's units, writes it, reports to the host through
 * FragmentHelper.notifyHostDone and then calls refreshOptionsViews. refreshOptionsViews rebuilds
 * every widget from the shared options and from bit 8 of App.app.flags. That bit sets the size
 * range, enables the error correction bar and the rounded switch, and toggles their money icons.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.rx.FragmentHelper;
import com.github.prirodor.cappuccino.widget.SeekBarWrapper;
import com.github.prirodor.cappuccino.widget.SwitchCompatWrapper;
import com.zgm.bzdq.R;

public class SizeAndComponentsFragment extends Fragment {
    private View rootView;

    private SeekBarWrapper sizeSeekBar;
    private TextView sizeText;
    private SeekBar borderWidthSeekBar;
    private TextView borderWidthText;
    private SwitchCompatWrapper whiteBorderSwitch;
    private SwitchCompatWrapper roundedPatternSwitch;
    private SeekBar patternScaleSeekBar;

    private SeekBarWrapper errorCorrectionSeekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vf_size_and_components, container, false);

        sizeSeekBar = rootView.findViewById(R.id.size_and_comp_size);
        sizeText = rootView.findViewById(R.id.size_and_comp_size_text);
        borderWidthSeekBar = rootView.findViewById(R.id.size_and_comp_border_seek_bar);
        borderWidthText = rootView.findViewById(R.id.size_and_comp_border_text);
        whiteBorderSwitch = rootView.findViewById(R.id.size_and_comp_white_border_delegate);
        roundedPatternSwitch = rootView.findViewById(R.id.size_and_comp_rounded_data_pattern_delegate);
        patternScaleSeekBar = rootView.findViewById(R.id.size_and_comp_data_pattern_scale_seek_bar);
        errorCorrectionSeekBar = rootView.findViewById(R.id.size_and_comp_ecl);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls with fromUser false come from the setProgress calls in
                // refreshOptionsViews. Ignoring them stops a refresh from writing back or
                // notifying again.
                if (!fromUser) return;
                // Size moves in steps of 50 from 100: progress 0 gives 100, progress 10 gives 600
                // and progress 30 gives 1600.
                App.app.renderOptions.size(progress * 50 + 100);
                FragmentHelper.notifyHostDone(SizeAndComponentsFragment.this);
                refreshOptionsViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        borderWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                App.app.renderOptions.borderWidth(progress);
                FragmentHelper.notifyHostDone(SizeAndComponentsFragment.this);
                refreshOptionsViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        patternScaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Pattern scale starts at 0.3 and rises by 0.1 per step: progress 0 gives 0.3 and
                // progress 7 gives 1.0.
                App.app.renderOptions.patternScale((progress + 3) * 0.1f);
                FragmentHelper.notifyHostDone(SizeAndComponentsFragment.this);
                refreshOptionsViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        whiteBorderSwitch.setOnCheckStateChangedListener(this::onWhiteBorderChanged);
        roundedPatternSwitch.setOnCheckStateChangedListener(this::onRoundedPatternsChanged);

        errorCorrectionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Progress is passed as the integer level unchanged, and refreshOptionsViews reads
                // it back the same way.
                App.app.renderOptions.errorCorrectionLevelInt(progress);
                FragmentHelper.notifyHostDone(SizeAndComponentsFragment.this);
                refreshOptionsViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    private void onWhiteBorderChanged(boolean isChecked) {
        // The seek bars check fromUser, but there is no such check here, so every state the
        // wrapper delivers is written to the options.
        App.app.renderOptions.clearBorder(isChecked);
        FragmentHelper.notifyHostDone(this);
        refreshOptionsViews();
    }

    private void onRoundedPatternsChanged(boolean isChecked) {
        App.app.renderOptions.roundedPatterns(isChecked);
        FragmentHelper.notifyHostDone(this);
        refreshOptionsViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOptionsViews();
    }

    private void refreshOptionsViews() {
        RenderOptions renderOptions = App.app.renderOptions;

        // bit 8 of the flags unlocks the paid options; without it they show a money icon
        sizeText.setText(String.valueOf(renderOptions.size()));
        // Inverse of the size mapping, using integer division: size 600 gives (600 − 100) / 50 =
        // 10.
        sizeSeekBar.setProgress((renderOptions.size() - 100) / 50);
        // With bit 8 set the bar reaches progress 30 (size 1600); without it the top is 10 (size
        // 600).
        sizeSeekBar.setMax(((App.app.flags >> 8) & 1) == 1 ? 30 : 10);
        sizeSeekBar.setMoneyIcon(((App.app.flags >> 8) & 1) != 1);


        borderWidthText.setText(String.valueOf(renderOptions.borderWidth()));
        borderWidthSeekBar.setProgress(renderOptions.borderWidth());
        // Inverse of the pattern scale mapping: 0.7 gives round(7.0) − 3 = 4, and rounding absorbs
        // float error from the multiplication.
        patternScaleSeekBar.setProgress(Math.round(renderOptions.patternScale() * 10) - 3);

        // The border width limit is a fifth of the current size, so size 600 allows up to 120 and
        // size 100 up to 20.
        borderWidthSeekBar.setMax((int) Math.round(renderOptions.size() * 0.2));
        errorCorrectionSeekBar.setProgress(renderOptions.errorCorrectionLevelInt());
        errorCorrectionSeekBar.setEnabled(((App.app.flags >> 8) & 1) == 1);
        errorCorrectionSeekBar.setMoneyIcon(((App.app.flags >> 8) & 1) != 1);

        whiteBorderSwitch.setSwitchChecked(renderOptions.clearBorder(), true);
        // The switch shows checked only when bit 8 is set and the option is on. Without the bit it
        // reads off even when the stored option is true.
        roundedPatternSwitch.setSwitchChecked(((App.app.flags >> 8) & 1) == 1 && renderOptions.roundedPatterns(), true);
        roundedPatternSwitch.setEnabled(((App.app.flags >> 8) & 1) == 1);
        roundedPatternSwitch.setMoneyIcon(((App.app.flags >> 8) & 1) != 1);
    }
}

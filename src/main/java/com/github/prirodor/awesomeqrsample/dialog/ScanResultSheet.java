/*
 * Shows the outcome of a decode as a bottom sheet, reading the text from the fragment's arguments
 * under the key "RESULT". A null result switches the sheet to an error message in small red text
 * and hides all three action buttons. Otherwise the text is shown, and the buttons open it as a
 * link (only when it passes the URL check), share it through a chooser, or hand it to the
 * customize screen as new QR content. Dismissal by swipe, or by the open and create actions, runs
 * onDismiss, which notifies the optional listener.
 */
package com.github.prirodor.awesomeqrsample.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.cappuccino.util.StringHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zgm.bzdq.R;

import java.util.Objects;

@LoggerTag("")
public final class ScanResultSheet extends BottomSheetDialogFragment {
    /**
     * Null when the fragment manager recreated the sheet through the no-argument constructor.
     */
    private final DismissListener listener;
    private BottomSheetBehavior.BottomSheetCallback stateCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public final void onStateChanged(@NonNull View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public final void onSlide(@NonNull View view, float slideOffset) {
        }
    };

    /**
     * Used by the fragment manager when it rebuilds the sheet; a rebuilt sheet has no listener.
     */
    public ScanResultSheet() {
        this(null);
    }

    public ScanResultSheet(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) listener.onDismiss();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View containerView = View.inflate(getContext(), R.layout.vf_scan_result, null);
        // Without arguments the layout is shown as inflated, with no text set and no click
        // listeners attached.
        if (getArguments() != null) {
            final String result = getArguments().getString("RESULT");
            TextView resultText = containerView.findViewById(R.id.scan_result_text);
            MaterialButton openButton = containerView.findViewById(R.id.scan_result_open_button);
            MaterialButton shareButton = containerView.findViewById(R.id.scan_result_share_button);
            MaterialButton createQrButton = containerView.findViewById(R.id.scan_result_create_qrcode);
            if (result == null) {
                // Failure styling: red text at 13 sp, with the failure message and its hint on two
                // lines.
                resultText.setTextColor(getResources().getColor(R.color.red_300));
                resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                resultText.setText(getString(R.string.failed_to_decode) + '\n' + getString(R.string.failed_to_decode_hint));
                openButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                createQrButton.setVisibility(View.GONE);
            } else {
                resultText.setText(result);
                // The URL check decides both the visibility and whether a click listener is
                // attached, so the open button never acts on text that is not a link.
                openButton.setVisibility(StringHelper.isValidURL(result) ? View.VISIBLE : View.GONE);
                if (StringHelper.isValidURL(result))
                    openButton.setOnClickListener(view -> openLink(result, view));
                shareButton.setOnClickListener(view -> shareText(result, view));
                createQrButton.setOnClickListener(view -> createQrCode(result, view));
            }
        }
        dialog.setContentView(containerView);
        // This must follow setContentView, because the inflated view gets a parent, and so layout
        // params carrying the behavior, only once it is added to the dialog.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) containerView.getParent()).getLayoutParams()).getBehavior();
        if (behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior<?>) behavior).setBottomSheetCallback(stateCallback);
    }

    /**
     * Starts a view intent for the parsed link and closes the sheet, which in turn fires the
     * dismiss listener.
     */
    private void openLink(String link, View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        dismiss();
    }

    /**
     * The chooser title comes from resources, and the sheet stays open after sharing.
     */
    private void shareText(String text, View view) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));
    }

    /**
     * Writes the text into the render options on the App instance before switching the activity to
     * the customize screen, so that screen sees the new content. The host must be a MainActivity,
     * and a detached fragment throws from requireNonNull.
     */
    private void createQrCode(String text, View view) {
        App.app.renderOptions.content(text);
        ((MainActivity) Objects.requireNonNull(getActivity())).openCustomizeContent();
        dismiss();
    }

    public interface DismissListener {
        void onDismiss();
    }
}

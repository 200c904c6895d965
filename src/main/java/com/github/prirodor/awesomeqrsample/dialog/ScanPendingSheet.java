/*
 * Shows a bottom sheet built from the scan-pending layout and reports when it closes to an
 * optional listener. setupDialog inflates the layout and installs it as the dialog content. It
 * then reaches the bottom-sheet behavior through the parent container's layout params, a lookup
 * that only works after setContentView has given the view a parent. Dragging the sheet to the
 * hidden state is turned into dismiss(), and any dismissal ends in onDismiss, which forwards to
 * the listener when one was supplied.
 */
package com.github.prirodor.awesomeqrsample.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zgm.bzdq.R;

@LoggerTag("")
public final class ScanPendingSheet extends BottomSheetDialogFragment {
    private final DismissListener listener;
    /**
     * Closes the fragment when the user drags the sheet fully down, so a hidden sheet does not
     * stay attached with nothing visible.
     */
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
    public ScanPendingSheet() {
        this(null);
    }

    public ScanPendingSheet(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The listener is null for sheets rebuilt through the no-argument constructor, hence the
        // guard.
        if (listener != null) listener.onDismiss();
    }

    @Override
    public final void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View containerView = View.inflate(getContext(), R.layout.vf_scan_pending, null);
        dialog.setContentView(containerView);
        // The cast chain assumes the inflated view's parent is laid out by a CoordinatorLayout;
        // the behavior is checked with instanceof before it is used.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) containerView.getParent()).getLayoutParams()).getBehavior();
        if (behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior<?>) behavior).setBottomSheetCallback(stateCallback);
    }

    public interface DismissListener {
        void onDismiss();
    }
}

/*
 * Adds a waiting state over the wrapper's own children. setAwaiting creates one progress bar on
 * first use and attaches it once. It then flips the bar's visibility and sets the enabled state
 * and alpha of every other child.
 */
package com.github.prirodor.cappuccino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps a button. While awaiting, the button is disabled and a progress bar is shown over it.
 */
public class AwaitingWrapper extends FrameLayout {
    private ProgressBar progressBar;

    public AwaitingWrapper(Context context) {
        super(context);
    }

    public AwaitingWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAwaiting(boolean awaiting) {
        // The bar is created on the first call even when awaiting is false, so from then on it
        // exists, hidden.
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
        }
        // Added last so it is drawn above the wrapped button.
        if (progressBar.getParent() == null) {
            // The parent check keeps repeated calls from adding the same bar twice, which addView
            // would reject with an exception.
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressBar.setVisibility(awaiting ? View.VISIBLE : View.GONE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child except the bar is affected, so wrapping several views disables them all;
            // an alpha of 0.3 dims them while waiting.
            if (child != progressBar) {
                child.setEnabled(!awaiting);
                child.setAlpha(awaiting ? 0.3f : 1f);
            }
        }
    }
}

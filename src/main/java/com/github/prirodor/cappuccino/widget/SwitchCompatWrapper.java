/*
 * Builds a labelled switch row in code, with the label taken from android:text in XML. It turns
 * the raw checked-change callback into OnCheckStateChangedListener calls, which programmatic
 * updates can suppress. setSwitchChecked raises silent around setChecked so the inner listener
 * drops that one change. User taps always reach the listener.
 */
package com.github.prirodor.cappuccino.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.zgm.bzdq.R;

/**
 * A SwitchCompat, labelled with android:text, followed by a money icon that marks a paid option.
 */
public class SwitchCompatWrapper extends LinearLayout {
    private final SwitchCompat switchCompat;
    private final ImageView moneyIcon;
    private OnCheckStateChangedListener listener;
    /**
     * True only during a setSwitchChecked call that asked for silence; the inner checked-change
     * listener reads it.
     */
    private boolean silent = false;

    public SwitchCompatWrapper(Context context) {
        this(context, null);
    }

    public SwitchCompatWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        switchCompat = new SwitchCompat(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // getText returns null when no android:text is given, which leaves the switch unlabelled.
        switchCompat.setText(a.getText(0));
        a.recycle();
        switchCompat.setOnCheckedChangeListener((button, isChecked) -> {
            // When no listener is set, changes are dropped without error.
            if (!silent && listener != null) listener.onCheckStateChanged(isChecked);
        });
        addView(switchCompat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        moneyIcon = new ImageView(context);
        moneyIcon.setImageResource(R.drawable.ic_money);
        moneyIcon.setVisibility(View.GONE);
        addView(moneyIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnCheckStateChangedListener(OnCheckStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * With silent set, the change is not reported to the listener.
     */
    public void setSwitchChecked(boolean checked, boolean silent) {
        this.silent = silent;
        // The finally restores reporting even if setChecked throws, so later taps are never
        // swallowed. Setting the value the switch already has fires no change, silent or not.
        try {
            switchCompat.setChecked(checked);
        } finally {
            this.silent = false;
        }
    }

    public void setMoneyIcon(boolean show) {
        moneyIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwarded because LinearLayout does not enable or disable its children.
        switchCompat.setEnabled(enabled);
    }

    public interface OnCheckStateChangedListener {
        void onCheckStateChanged(boolean isChecked);
    }
}

/*
 * Builds a horizontal row in code: a SeekBar that stretches across the free width, followed by a
 * money icon that stays hidden until setMoneyIcon(true). Only max is read from XML. The setters
 * forward to the inner SeekBar, so callers reach it only through this class.
 */
package com.github.prirodor.cappuccino.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zgm.bzdq.R;

/**
 * A SeekBar followed by a money icon that marks a paid option.
 */
public class SeekBarWrapper extends LinearLayout {
    private final SeekBar seekBar;
    private final ImageView moneyIcon;

    public SeekBarWrapper(Context context) {
        this(context, null);
    }

    public SeekBarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        // Only android:max is read from the layout; when it is absent, the bar gets a max of 100.
        // The array must be recycled after use.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        seekBar.setMax(a.getInt(0, 100));
        a.recycle();
        // Zero width with weight 1 gives the bar all the width the icon does not take. Because it
        // is added first, it stays child 0, which CustomizeTest.seek relies on.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        moneyIcon = new ImageView(context);
        moneyIcon.setImageResource(R.drawable.ic_money);
        moneyIcon.setVisibility(View.GONE);
        addView(moneyIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMoneyIcon(boolean show) {
        moneyIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public int getMax() {
        return seekBar.getMax();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // LinearLayout does not pass its enabled state to its children, so the bar is set here
        // too; the icon is left unchanged.
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }
}

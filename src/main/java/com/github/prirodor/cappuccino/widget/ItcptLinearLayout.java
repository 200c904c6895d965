/*
 * Touch-blocking switch for a linear row: while the flag is set, every gesture is taken from the
 * children and handled by this layout.
 */
package com.github.prirodor.cappuccino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can keep all touches from its children. Its own click listener still works.
 */
public class ItcptLinearLayout extends LinearLayout {
    private boolean interceptTouchEvent = false;

    public ItcptLinearLayout(Context context) {
        super(context);
    }

    public ItcptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchEvent(boolean interceptTouchEvent) {
        this.interceptTouchEvent = interceptTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Turning the flag on in the middle of a gesture cancels the touch in the child that had
        // it. When the flag is off, the layout's own interception logic decides.
        return interceptTouchEvent || super.onInterceptTouchEvent(ev);
    }
}

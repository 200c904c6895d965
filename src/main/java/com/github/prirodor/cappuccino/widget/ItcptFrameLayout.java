/*
 * Touch-blocking switch for a frame: while the flag is set, onInterceptTouchEvent claims every
 * gesture, so events go to this layout's own touch handling.
 */
package com.github.prirodor.cappuccino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that can keep all touches from its children. Its own click listener still works.
 */
public class ItcptFrameLayout extends FrameLayout {
    private boolean interceptTouchEvent = false;

    public ItcptFrameLayout(Context context) {
        super(context);
    }

    public ItcptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchEvent(boolean interceptTouchEvent) {
        this.interceptTouchEvent = interceptTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true in the middle of a gesture sends a cancel to the child that had the
        // touch. With the flag off, dispatch is the frame's normal one.
        return interceptTouchEvent || super.onInterceptTouchEvent(ev);
    }
}

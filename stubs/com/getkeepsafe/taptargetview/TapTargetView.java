// Stand-in for the KeepSafe TapTargetView library, which is not available here: a clickable
// overlay on the activity's content view, tinted in the outer colour, that circles the target and
// shows the title below it until it is tapped.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TapTargetView extends FrameLayout {
    private final TapTarget target;
    private final TextView title;
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];

    private TapTargetView(Activity activity, TapTarget target) {
        super(activity);
        this.target = target;
        setWillNotDraw(false);
        setClickable(true);
        // The whole overlay is tinted at alpha 0xE0; the library instead draws and animates an
        // outer circle round the target.
        setBackgroundColor((ContextCompat.getColor(activity, target.outerCircleColor) & 0xFFFFFF) | 0xE0000000);
        targetPaint.setColor(ContextCompat.getColor(activity, target.targetCircleColor));
        title = new TextView(activity);
        title.setText(target.title);
        title.setTextColor(ContextCompat.getColor(activity, target.titleTextColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Any tap anywhere removes the overlay and no one is told; the library reports taps to a
        // TapTargetView.Listener.
        setOnClickListener(this::dismiss);
    }

    public static TapTargetView showFor(Activity activity, TapTarget target) {
        TapTargetView view = new TapTargetView(activity, target);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private void dismiss(View view) {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target.view == null) return;
        target.view.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int x = targetLocation[0] - ownLocation[0];
        int y = targetLocation[1] - ownLocation[1] + target.view.getHeight();
        title.setTranslationX(Math.max(0, Math.min(x, getWidth() - title.getWidth())));
        title.setTranslationY(Math.max(0, Math.min(y, getHeight() - title.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target.view == null) return;
        float radius = Math.min(target.view.getWidth(), target.view.getHeight()) / 2f;
        canvas.drawCircle(targetLocation[0] - ownLocation[0] + target.view.getWidth() / 2f,
                targetLocation[1] - ownLocation[1] + target.view.getHeight() / 2f, radius, targetPaint);
    }
}

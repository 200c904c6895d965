// Stand-in for the KeepSafe TapTargetView library, which is not available here: a target view with
// its title and colours (colour resource ids), shown by TapTargetView.
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {
    final View view;
    final String title;
    int outerCircleColor = android.R.color.black;
    int targetCircleColor = android.R.color.white;
    int titleTextColor = android.R.color.white;

    private TapTarget(View view, String title) {
        this.view = view;
        this.title = title;
    }

    public static TapTarget forView(View view, String title) {
        return new TapTarget(view, title);
    }

    public TapTarget outerCircleColor(int color) {
        outerCircleColor = color;
        return this;
    }

    public TapTarget targetCircleColor(int color) {
        targetCircleColor = color;
        return this;
    }

    public TapTarget titleTextColor(int color) {
        titleTextColor = color;
        return this;
    }
}

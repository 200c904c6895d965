/*
 * Two entry points: one goes through the app's export subject, and the other opens the store
 * listing of this package.
 */
package com.github.prirodor.awesomeqrsample.feedback;

import android.content.Intent;
import android.net.Uri;

import com.github.prirodor.awesomeqrsample.App;

public final class ProPlusHelper {
    /**
     * MainActivity answers the export subject by opening ActivateActivity.
     */
    public static void open() {
        App.app.exportSubject.onNext(true);
    }

    public static void openRatingPage() {
        // The listing is looked up by the running package name, so it matches whatever id the app
        // is installed under.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.app.context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.app.context.startActivity(intent);
    }
}

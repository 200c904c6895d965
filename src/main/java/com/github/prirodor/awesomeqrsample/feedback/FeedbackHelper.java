/*
 * Builds an e-mail draft from the app name and the version string and starts it through
 * App.app.context.
 */
package com.github.prirodor.awesomeqrsample.feedback;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.github.prirodor.awesomeqrsample.App;
import com.zgm.bzdq.R;

public final class FeedbackHelper {
    /**
     * Opens an e-mail draft whose subject names the app and its version.
     */
    public static void openFeedback() {
        String version;
        try {
            version = App.app.context.getPackageManager().getPackageInfo(App.app.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the subject is still built, with an empty version.
            version = "";
        }
        // ACTION_SENDTO with a bare mailto: offers only apps that handle mail, and no recipient is
        // filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, App.app.context.getString(R.string.feedback_subject_s_s, App.app.context.getString(R.string.app_name), version));
        // Starting an activity from a context that is not an activity requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.app.context.startActivity(intent);
    }
}

/*
 * Drives Robolectric runs of the app. start builds and sets up MainActivity. settle interleaves
 * real sleeps with main-looper idling, so background render threads and posted UI work both make
 * progress. await repeats settle until a condition holds. Callers start once, then settle or await
 * after each action that posts work.
 */
package com.github.prirodor.awesomeqrsample;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, behind the setup check: before MainActivity starts, App.app
 * holds what a passed check leaves (bit 5 of the flags and an unpaid billing processor).
 */
public final class AppDriver {
    /** The controller of the activity that start() started last. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start(Intent intent) {
        // Both values must be in place before setup() runs, because the activity starts during
        // that call.
        App.app.flags |= 0x20;
        App.app.billingProcessor = new BillingProcessor(App.app.context, null, null);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        // Lets startup work and the first frames run before the activity is handed back.
        settle(400);
        return controller.get();
    }

    /**
     * The launcher intent of the manifest, resolved to its activity.
     */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.app.context.getPackageName());
        ResolveInfo info = App.app.context.getPackageManager().resolveActivity(intent, 0);
        // Setting the class name turns the resolved launcher entry into an explicit intent.
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Lets the app's threads run and the main looper's clock move on by about millis.
     */
    public static void settle(long millis) {
        // Example: settle(400) runs 20 steps. Each step sleeps 20 ms of real time for other
        // threads, then advances the main looper clock by 20 ms.
        for (long t = 0; t < millis; t += 20) {
            sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Settles until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // When time runs out this returns quietly, so the caller's next assertion is what fails.
        // The final idle runs main-looper tasks that are already due.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) settle(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
    }
}

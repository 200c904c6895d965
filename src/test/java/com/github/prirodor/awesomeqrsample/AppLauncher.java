/*
 * Runs the app headless through AppDriver as a launcher tap would, settles for three seconds, then
 * draws the decor view into a PNG.
 */
package com.github.prirodor.awesomeqrsample;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.github.prirodor.awesomeqrsample.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: `mvn test -Dtest=AppLauncher` launches MainActivity through the
 * manifest's launcher intent and writes the window's content to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        MainActivity activity = AppDriver.start(AppDriver.launcherIntent());
        // Three seconds give renders and animations started at launch time a chance to finish
        // before the capture.
        AppDriver.settle(3000);
        View content = activity.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi, which is 2x, the decor view measures 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}

// Stand-in for android-gif-drawable's GifDrawable. The real library is served, but its native
// decoder cannot load under Robolectric, the app's test host. This one holds the GIF's first
// frame as a still bitmap and only tracks whether it is running.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

/**
 * Unlike the library's, which extends Drawable, this is a BitmapDrawable, so instanceof
 * BitmapDrawable checks pass.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running = true;

    public GifDrawable(Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}

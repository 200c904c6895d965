// Stand-in for android-gif-drawable's GifImageView. The real library is served, but its native
// decoder cannot load under Robolectric, the app's test host. setImageURI shows a GIF file as a
// GifDrawable holding its first frame (BitmapFactory decodes a GIF's first frame).
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        // Reads only existing file paths and otherwise clears the image; the library opens any URI
        // through the ContentResolver.
        Bitmap firstFrame = path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
        setImageDrawable(firstFrame == null ? null : new GifDrawable(getResources(), firstFrame));
    }
}

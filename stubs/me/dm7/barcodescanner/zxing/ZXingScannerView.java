// Stand-in for dm7's barcodescanner ZXingScannerView, which is not available here: a camera
// device view that opens android.hardware.Camera, decodes each preview frame with zxing and hands
// the first result to the ResultHandler on the main thread. After a result the handler is
// cleared; setResultHandler must be called again to resume, as with the real scanner.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ZXingScannerView extends FrameLayout {
    private static final String TAG = "ZXingScannerView";
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ResultHandler resultHandler;
    private Camera camera;

    public ZXingScannerView(Context context) {
        super(context);
        setFormats(ALL_FORMATS);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        try {
            if (camera == null) camera = Camera.open();
            if (camera == null) return;
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Cannot start the camera", e);
        }
    }

    public void stopCamera() {
        if (camera == null) return;
        try {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        } catch (Exception e) {
            Log.e(TAG, "Cannot stop the camera", e);
        }
        camera = null;
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        if (resultHandler == null || data == null) return;
        Result result = null;
        try {
            Camera.Size size = cam.getParameters().getPreviewSize();
            // The whole frame is decoded as delivered, with no viewfinder crop and no rotation for
            // portrait, unlike the library.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
        } catch (Exception e) {
            Log.e(TAG, "Cannot decode the preview frame", e);
        } finally {
            reader.reset();
        }
        final ResultHandler handler = resultHandler;
        if (result == null || handler == null) return;
        // Unlike the library, which stops the preview here, the camera keeps running and frames
        // are dropped until setResultHandler is called again.
        resultHandler = null;
        final Result finalResult = result;
        mainHandler.post(() -> handler.handleResult(finalResult));
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}

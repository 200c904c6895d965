/*
 * Serialises QR renders behind one lock and publishes their progress through two volatile fields
 * that other threads poll. activeTask is set while work runs, and lastResult is set after a
 * success.
 */
package com.github.prirodor.awesomeqrsample.decode;

import com.github.prirodor.awesomeqr.AwesomeQrRenderer;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqr.RenderResult;
import com.github.prirodor.awesomeqrsample.App;

/**
 * Runs renders and keeps the last good result, which save and share read.
 */
public class ResultStore {
    /**
     * Non-null while a render runs, so a rebuilt view can show the loading state.
     */
    public volatile Object activeTask;
    /**
     * Replaced only by a successful render, so readers can compare it by identity to notice a new
     * result.
     */
    public volatile RenderResult lastResult;

    public interface RenderListener {
        void onRenderComplete(RenderResult result);

        void onRenderFailed();
    }

    /**
     * Renders on the caller's thread and calls the listener there, after activeTask is cleared.
     * One render runs at a time, so the last one asked for is the last one shown.
     * A failed render leaves lastResult as it was.
     */
    public synchronized void render(RenderOptions options, boolean preview, RenderListener listener) {
        RenderResult result = null;
        // Holds the rendering thread. The finally clears it even when the renderer throws, so
        // pollers never see a task that stays active.
        activeTask = Thread.currentThread();
        try {
            result = AwesomeQrRenderer.render(options, preview, App.app.context.getCacheDir());
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            activeTask = null;
        }
        if (result == null) {
            listener.onRenderFailed();
        } else {
            lastResult = result;
            listener.onRenderComplete(result);
        }
    }
}

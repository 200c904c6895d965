/*
 * Groups file helpers: finding a folder under the public pictures directory, asking the media
 * scanner to index a file, and measuring the external cache on a background thread. The cache size
 * is stored as formatted text on the App instance, so readers see the previous value until the
 * worker thread finishes.
 */
package com.github.prirodor.awesomeqrsample.rx;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;

import com.github.prirodor.awesomeqrsample.App;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public final class FileUtils {
    public static File getSaveDirectory()
    {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory = new File(directory, "Awesome QR");
        // A plain file occupying the folder's name is deleted so mkdirs can create the directory;
        // mkdirs does nothing when the directory already exists.
        if (directory.exists() && !directory.isDirectory())
            directory.delete();
        directory.mkdirs();
        return directory;
    }

    public static void scanMedia(Context context, File file)
    {
        try {
            // Any exception from the scanner request is swallowed, so a failed request leaves the
            // file unindexed without reporting an error.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, FileUtils::onScanComplete);
        } catch (Exception ignore) {
        }
    }

    /**
     * Receives the scanned path and content URI; nothing further is done with them.
     */
    private static void onScanComplete(String path, Uri uri)
    {

    }

    public static void computeCacheSizeAsync() {
        new Thread(FileUtils::computeCacheSize).start();
    }

    private static void computeCacheSize() {
        File cache = App.app.context.getExternalCacheDir();
        long size = 0;
        if (cache != null && cache.exists()) {
            // A cache path that is a plain file counts only its own length.
            if (!cache.isDirectory()) size = cache.length();
            else {
                // Breadth-first walk: directories are queued and expanded one at a time, and every
                // entry's length is added, including the length each directory entry reports for
                // itself.
                List<File> list = new LinkedList<>();
                list.add(cache);
                while (!list.isEmpty()) {
                    File directory = list.remove(0);
                    if (!directory.exists()) continue;
                    File[] files = directory.listFiles();
                    // Unreadable directories (null listing) and empty ones add nothing.
                    if (files == null || files.length == 0) continue;
                    for (final File f : files) {
                        size += f.length();
                        if (f.isDirectory())
                            list.add(f);
                    }
                }
            }
        }
        // The platform formatter turns the byte count into readable text, for example 1536 bytes
        // becomes about 1.5 kB.
        App.app.appSize = Formatter.formatFileSize(App.app.context, size);
    }
}

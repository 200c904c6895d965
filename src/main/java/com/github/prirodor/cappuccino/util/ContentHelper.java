/*
 * Turns a picked URI into a readable file path, copying provider content into the cache when the
 * URI has no direct path.
 */
package com.github.prirodor.cappuccino.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContentHelper {
    /**
     * A file URI gives its path. Any other URI is copied through the ContentResolver into the
     * cache directory and the copy's path is returned. Returns null for a null URI or path.
     *
     * @throws IOException when the content cannot be read
     */
    public static String absolutePathFromUri(Context context, Uri uri) throws IOException {
        if (uri == null) return null;
        // A URI with no scheme is read as a bare path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return uri.getPath();
        // Each call makes a new, uniquely named file, and with a null suffix the name ends in
        // .tmp. Nothing here deletes the file later.
        File file = File.createTempFile("content_", null, context.getCacheDir());
        // Exceptions thrown while opening either stream also reach the catch, because
        // try-with-resources covers resource setup.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (IOException | RuntimeException e) {
            // A failed copy leaves no partial file behind before the exception is rethrown.
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }
}

/*
 * Reads a fixed block of bytes from a root-level asset. It picks the first entry whose name is 27
 * characters long and fills a 2290-byte array starting 316692 bytes into that file. It returns
 * null when no such asset exists or when listing, opening or reading throws.
 */
package com.github.prirodor.awesomeqrsample.rx;

import com.github.prirodor.awesomeqrsample.App;

import java.io.InputStream;

public final class CertificateAssetLoader {
    public static byte[] loadCertificateBytes() {
        try {
            String[] assets = App.app.context.getAssets().list("");
            if (assets == null) return null;
            for (final String name : assets) {
                if (name.length() == 27) {
                    InputStream inputStream = App.app.context.getAssets().open(name);
                    byte[] bytes = new byte[2290];
                    inputStream.skip(316692);
                    inputStream.read(bytes);
                    inputStream.close();
                    return bytes;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}

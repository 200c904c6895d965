/*
 * Loads the bytes from which LicenseChecker derives its public key. The source is the first root
 * asset whose name is 27 characters long, read as 588 bytes starting 318982 bytes in.
 * loadPublicKeyAsync runs the read on a new thread and delivers on the Android main thread. When
 * the reader returns null, fromCallable signals an error instead of emitting, so subscribers' data
 * callbacks do not run.
 */
package com.github.prirodor.awesomeqrsample.rx;

import com.github.prirodor.awesomeqrsample.App;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;

public final class PublicKeyAssetLoader {
    public static Observable<byte[]> loadPublicKeyAsync() {
        return Observable.fromCallable(() -> readPublicKeyBytes())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static byte[] readPublicKeyBytes() {
        try {
            String[] assets = App.app.context.getAssets().list("");
            if (assets == null) return null;
            for (final String name : assets) {
                if (name.length() == 27) {
                    InputStream inputStream = App.app.context.getAssets().open(name);
                    byte[] bytes = new byte[588];
                    inputStream.skip(318982);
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

/*
 * Checks license keys against an RSA public key derived from the app's assets, and records success
 * as bit 0x100 in App.app.flags. On construction a background thread waits a random 0 to 20 ms,
 * subscribes to verifyRequests, and re-verifies any key saved under "lk" in the default
 * preferences. A request is an Object[] holding a String[] of three strings and a
 * PublishSubject<Boolean> that receives the outcome; a passing key is saved and sets the flag.
 * Loading the key, verifying and saving each move to other threads, so results arrive
 * asynchronously.
 */
package com.github.prirodor.awesomeqrsample.rx;

import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.prirodor.awesomeqrsample.App;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseChecker {
    /**
     * A PublishSubject does not replay, so items emitted before startListening subscribes are not
     * delivered.
     */
    public final PublishSubject<Object[]> verifyRequests = PublishSubject.create();

    public LicenseChecker() {
        new Thread(this::startListening).start();
    }

    private void startListening() {
        try {
            Thread.sleep(Math.round(Math.random() * 2.0 * 10.0));
        } catch (InterruptedException ignore) {
        }
        verifyRequests.subscribe(this::onVerifyRequest);
        new Thread(this::verifyStoredLicense).start();
    }

    private void verifyStoredLicense() {
        String lk = PreferenceManager.getDefaultSharedPreferences(App.app.context).getString("lk", null);
        // With no saved key nothing is checked and the flag stays as it was.
        if (lk != null)
            PublicKeyAssetLoader.loadPublicKeyAsync().subscribe(data -> verifyLicenseKey(lk, data));
    }

    private void verifyLicenseKey(String lk, byte[] data) {
        try {
            // The loaded block holds two equal halves, and XOR-ing them byte by byte yields the
            // encoded key; for example, 588 bytes give a 294-byte key.
            int size = data.length / 2;
            byte[] data2 = new byte[size];
            for (int i = 0, j = 0; i < size; i++, j++)
                data2[j] = (byte) (data[i] ^ data[i + size]);
            PublicKey key = RsaVerifier.parsePublicKey(data2);
            // Null identity fields skip the field comparisons, so a stored key passes on its
            // signature alone; any failure leaves the flag unchanged.
            boolean good = verifySignedPayload(null, null, lk, key);
            if (good) App.app.flags |= 0x100;
        } catch (Exception ignore) {
        }
    }

    private void onVerifyRequest(final Object[] objects) {
        // The callable only starts the key load; the check itself and the reply on the subject
        // happen later, in verifyRequest.
        Observable.fromCallable(() -> prepareVerification(objects))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    private Object prepareVerification(Object[] objects) {
        PublicKeyAssetLoader.loadPublicKeyAsync().subscribe(data -> verifyRequest(objects, data));
        return new Object();
    }

    private void verifyRequest(Object[] objects, byte[] data) {
        PublishSubject<Boolean> cb = null;
        try {
            // Slot 0 holds the two identity strings and the key; slot 1 is the reply subject. A
            // cast failure in slot 0 happens before cb is set, so no reply is sent, while later
            // failures reply false.
            String[] license = (String[]) objects[0];
            cb = (PublishSubject<Boolean>) objects[1];
            int size = data.length / 2;
            byte[] data2 = new byte[size];
            for (int i = 0, j = 0; i < size; i++, j++)
                data2[j] = (byte) (data[i] ^ data[i + size]);
            PublicKey key = RsaVerifier.parsePublicKey(data2);
            boolean good = verifySignedPayload(license[0], license[1], license[2], key);
            // join waits for the save to finish, so the preference and the flag are set before the
            // subscriber learns the result.
            Thread t = new Thread(() -> saveLicense(good, license));
            t.start();
            t.join();
            cb.onNext(good);
        } catch (Exception e) {
            if (cb != null) cb.onNext(false);
        }
    }

    private static void saveLicense(boolean good, String[] license) {
        if (good) {
            PreferenceManager.getDefaultSharedPreferences(App.app.context)
                    .edit().putString("lk", license[2]).commit();
            App.app.flags |= 0x100;
        }
    }

    private static boolean verifySignedPayload(String m, String i, String lk, PublicKey key) {
        try {
            // The key is Base64 JSON with "s" (signature) and "p" (payload), both Base64; the
            // payload is itself JSON holding the fields compared below.
            JSONObject lkv = new JSONObject(new String(Base64.decode(lk, Base64.DEFAULT)));
            byte[] signature = Base64.decode(lkv.getString("s"), Base64.DEFAULT);
            byte[] payload = Base64.decode(lkv.getString("p"), Base64.DEFAULT);
            JSONObject payloadv = new JSONObject(new String(payload));
            boolean good = RsaVerifier.verifySignature(payload, signature, key);
            // Both field names are assembled at run time by XOR-ing two paired byte arrays.
            String field1 = null;
            {
                byte[] a = new byte[]{123, -32, -42, -79, 42};
                byte[] b = new byte[]{30, -115, -73, -40, 70};
                byte[] data = new byte[a.length];
                for (int j = 0; j < a.length; j++) {
                    data[j] = (byte) (a[j] ^ b[j]);
                }
                field1 = new String(data);
            }
            String field2 = null;
            {
                byte[] a = new byte[]{121, 83, 121, -111, 5, -88, 49, -25};
                byte[] b = new byte[]{22, 33, 29, -12, 119, -9, 88, -125};
                byte[] data = new byte[a.length];
                for (int j = 0; j < a.length; j++) {
                    data[j] = (byte) (a[j] ^ b[j]);
                }
                field2 = new String(data);
            }
            if (good) {
                String finalField = field1;
                JSONObject finalPayloadv = payloadv;
                // On a valid signature, the payload value under the first field name is copied to
                // App.app.versionName on a separate thread; this also happens for stored keys
                // checked without identity fields.
                new Thread(() -> applyJsonValue(finalPayloadv, finalField)).start();
            }
            if (m != null && i != null) {
                // Logs a custom analytics event whenever a request's signature validates, before
                // the fields are compared.
                if (good) Answers.getInstance().logCustom(new CustomEvent("SL"));
                // A request passes only when the signature is valid and both payload fields equal
                // the supplied strings; a missing field throws and yields false.
                return good
                        && m.equals(payloadv.getString(field1))
                        && i.equals(payloadv.getString(field2));
            } else {
                return good;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void applyJsonValue(JSONObject json, String key) {
        try {
            App.app.versionName = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for the anjlab Google Play in-app billing library, which is not available here: it
// answers as a connected billing service (available, initialised) on which nothing is bought;
// purchase() logs the request and returns false, with no purchase made and no handler called.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingProcessor {
    /**
     * All arguments are ignored and the handler is never called; the library binds to Play billing
     * and then reports onBillingInitialized.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return true;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        Log.i("BillingProcessor", "purchase(" + productId + "): nothing bought");
        return false;
    }

    public boolean consumePurchase(String productId) {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}

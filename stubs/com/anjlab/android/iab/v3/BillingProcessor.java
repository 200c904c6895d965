// Stand-in for the anjlab Google Play in-app billing library, which is not available here: it
// answers as an unpaid install (service unavailable, never initialised, nothing purchased).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingProcessor {
    /** The product id of the last purchase() call, so a test can see a purchase was requested. */
    public String lastRequestedProductId;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
    }

    public static boolean isIabServiceAvailable(Context context) {
        return false;
    }

    public boolean isInitialized() {
        return false;
    }

    public boolean isOneTimePurchaseSupported() {
        return false;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        lastRequestedProductId = productId;
        Log.i("BillingProcessor", "purchase(" + productId + "): billing unavailable");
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

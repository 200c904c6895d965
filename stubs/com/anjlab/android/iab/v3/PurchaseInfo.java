// Stand-in for the anjlab in-app billing library's purchase info.
package com.anjlab.android.iab.v3;

/**
 * Carries only purchaseData; the library's also holds response data and signature.
 */
public class PurchaseInfo {
    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}

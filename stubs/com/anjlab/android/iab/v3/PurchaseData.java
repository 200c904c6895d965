// Stand-in for the anjlab in-app billing library's purchase data.
package com.anjlab.android.iab.v3;

import java.util.Date;

/**
 * Holds only purchaseTime, unlike the library's fuller purchase record.
 */
public class PurchaseData {
    public Date purchaseTime;

    public PurchaseData(Date purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}

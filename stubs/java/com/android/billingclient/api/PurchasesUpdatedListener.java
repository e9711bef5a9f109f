// Stand-in for the Google Play Billing client (2.x/3.x API): no store is reached, so nothing is bought. Only code among the tests sets BillingClient.store to answer a purchase as paid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

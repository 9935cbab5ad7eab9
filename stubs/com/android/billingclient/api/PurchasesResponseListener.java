package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's PurchasesResponseListener, the owned purchases listener.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

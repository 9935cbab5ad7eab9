package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's ConsumeResponseListener, the consume listener.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

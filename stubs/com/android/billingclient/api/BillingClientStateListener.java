package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's BillingClientStateListener, the connection state listener.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

package billing;

import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the Play Billing library's connection state listener (BillingClientStateListener).
 */
public interface BillingStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

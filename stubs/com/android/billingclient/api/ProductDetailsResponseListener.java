package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's ProductDetailsResponseListener, the product details listener.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

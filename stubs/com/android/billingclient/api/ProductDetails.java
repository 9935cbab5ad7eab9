package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's ProductDetails: a catalogue entry of the store.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * Built from fields here, not from the store's JSON as in the library, and with no title,
     * description or subscription offers.
     */
    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.offer = offer;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public String getProductId() {
        return productId;
    }

    /** One of BillingClient.ProductType. */
    public String getProductType() {
        return productType;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /** In micros of the currency. */
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /** ISO 4217. */
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}

package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's ProductDetails: a catalogue entry of the store.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.offer = offer;
    }

    /** The one-time purchase offer (its price). */
    public OneTimePurchaseOfferDetails a() {
        return offer;
    }

    /** The product id. */
    public String b() {
        return productId;
    }

    /** The product type, one of BillingClient.ProductType. */
    public String c() {
        return productType;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /** The price in micros of the currency. */
        public long a() {
            return priceAmountMicros;
        }

        /** The ISO 4217 currency code. */
        public String b() {
            return priceCurrencyCode;
        }
    }
}

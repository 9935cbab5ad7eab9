package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library's Purchase: a purchase the store holds.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final String originalJson;
    private final int purchaseState;
    final String productId;
    final String productType;

    /**
     * The JSON built here has at most four fields, fewer than the store's, and the state is kept
     * as given, not read from that JSON.
     */
    Purchase(String purchaseToken, ProductDetails product, String accountId, String profileId, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.productId = product.getProductId();
        this.productType = product.getProductType();
        try {
            originalJson = new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .putOpt("obfuscatedAccountId", accountId).putOpt("obfuscatedProfileId", profileId).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** The purchase as JSON text. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** One of PurchaseState. */
    public int getPurchaseState() {
        return purchaseState;
    }
}

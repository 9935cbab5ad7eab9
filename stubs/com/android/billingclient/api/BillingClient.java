/*
 * Imitates the Play Billing client in memory: a catalogue filled by addProduct, one launched flow
 * ended by completePurchase or cancelPurchase, and held purchases by token that consume and
 * purchase queries read. Query, launch and consume answer SERVICE_DISCONNECTED unless connected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Billing library's BillingClient: a store with no money in it. It knows only
 * the products put in its catalogue and holds only the purchases a caller completes through a
 * launched billing flow. Listeners are called at once, on the caller's thread.
 */
public class BillingClient {
    /**
     * Only six codes here; the library's BillingResponseCode has more, such as ERROR and
     * BILLING_UNAVAILABLE.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The client built last, so a test can play the store for the client the program uses. */
    public static BillingClient lastBuilt;

    private final PurchasesUpdatedListener purchasesListener;
    private final Map<String, ProductDetails> catalogue = new HashMap<>();
    /** Held purchases by token. */
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private BillingClientStateListener stateListener;
    private int state = ConnectionState.DISCONNECTED;
    private BillingFlowParams flow;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored in this stub; the library keeps it for the client it builds.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always connects at once with OK in this stub; the library binds to the Play billing service
     * and reports the setup result later, which may be an error.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        state = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    /** One of ConnectionState. */
    public int getConnectionState() {
        return state;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    private BillingResult result(int connectedCode) {
        return new BillingResult(isReady() ? connectedCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (isReady() && details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (!isReady() || !catalogue.containsKey(details.getProductId())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        for (Purchase purchase : purchases.values()) {
            if (purchase.productId.equals(details.getProductId())) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        flow = params;
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        Purchase purchase = purchases.get(token);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        // Only a paid purchase can be consumed; a pending one stays held.
        if (isReady() && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            purchases.remove(token);
            code = BillingResponseCode.OK;
        }
        listener.onConsumeResponse(result(code), token);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (isReady() && purchase.productType.equals(params.getProductType())) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    /** Puts a product in the catalogue, priced in micros of the currency. */
    public void addProduct(String productId, String productType, long priceMicros, String currency) {
        catalogue.put(productId, new ProductDetails(productId, productType,
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currency)));
    }

    /** Plays the user finishing the launched flow: the purchase is held and reported. */
    public Purchase completePurchase(int purchaseState) {
        BillingFlowParams params = endFlow();
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), params.productDetailsParamsList.get(0).productDetails,
                params.accountId, params.profileId, purchaseState);
        purchases.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), updated);
        return purchase;
    }

    /** Plays the user cancelling the launched flow. */
    public void cancelPurchase() {
        endFlow();
        purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
    }

    private BillingFlowParams endFlow() {
        BillingFlowParams params = flow;
        if (params == null) {
            throw new IllegalStateException("No billing flow was launched");
        }
        flow = null;
        return params;
    }

    /** Plays the billing service dropping the connection. */
    public void dropConnection() {
        state = ConnectionState.DISCONNECTED;
        stateListener.onBillingServiceDisconnected();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Required by the library. */
        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A purchases listener and pending purchases are required");
            }
            lastBuilt = new BillingClient(listener);
            return lastBuilt;
        }
    }
}

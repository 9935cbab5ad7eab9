/*
 * Wraps the Google Play Billing client for script code: each Pay.* script event maps to a static
 * method, and replies go back as JsbBridge events of the same name, while purchase updates go out
 * as Pay.updatePurchaseState. init must run first, since it builds the single BillingClient that
 * every other method uses. Pay.connect then starts the connection and retries it on disconnect.
 * Pay.query fills productCache, and purchase can only launch a billing flow for a product id
 * already in that cache. Purchase updates are forwarded only after setMonitorEvent turns
 * monitoring on.
 */
package app.album;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;

import bridge.JsbBridge;
import com.cocos.lib.MyJsonReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayBridge {
    /**
     * Built in init; every other method uses it without a null check, so they depend on init
     * having run with an activity.
     */
    private static BillingClient billingClient;
    /**
     * Keyed by product id; onProductDetailsResult fills it and purchase reads it, and a later
     * query replaces an entry but nothing removes one.
     */
    private static final Map<String, ProductDetails> productCache = new HashMap<>();
    /**
     * Gate for onPurchasesUpdated; it stays false until Pay.setIsMonitorEvent sends enabled true.
     */
    private static boolean monitorEnabled = false;
    /**
     * retryTimes limits reconnects and retryCount counts disconnects since the last reset; with
     * retryTimes 3, the third disconnect gives up and reports ERROR.
     */
    private static int retryTimes = 3;
    private static int retryCount = 0;

    /**
     * Handles Pay.connect. A JSON object without retryTimes sets 3, while empty or unparsable
     * input keeps the previous limit; the connection is started in every case.
     */
    public static void setRetryTimes(String param) {
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject config = new JSONObject(param);
                retryTimes = MyJsonReader.getInt(config, "retryTimes", 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startConnection();
    }

    /**
     * Consuming the token lets a consumable in-app product be bought again. A missing token or bad
     * JSON is reported as PARAM_ERROR, and the outcome arrives later in onConsumeResult.
     */
    public static void consumeOrder(String consumeParams) {
        try {
            JSONObject config = new JSONObject(consumeParams);
            String token = config.getString("token");
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            billingClient.consumeAsync(params, (billingResult, outToken) -> onConsumeResult(billingResult, outToken));
        } catch (Exception e) {
            e.printStackTrace();
            JsbBridge.sendEvent("Pay.consumeOrder", "PARAM_ERROR");
        }
    }

    /**
     * The listeners for script events are only added when an activity exists, so without one no
     * Pay.* event reaches this class.
     */
    public static void init() {
        AppActivity activity = AppActivity.getActivity();
        if (activity != null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                    .enablePendingPurchases()
                    .build();

            JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
            bridge.addScriptEventListener("Pay.setIsMonitorEvent", PayBridge::setMonitorEvent);
            bridge.addScriptEventListener("Pay.connect", PayBridge::setRetryTimes);
            bridge.addScriptEventListener("Pay.query", PayBridge::queryProducts);
            bridge.addScriptEventListener("Pay.purchase", PayBridge::purchase);
            bridge.addScriptEventListener("Pay.consumeOrder", PayBridge::consumeOrder);
            bridge.addScriptEventListener("Pay.queryPurchaseStates", PayBridge::queryPurchaseStates);
        }
    }

    /**
     * Always sends SUCC; the real outcome is in isSucc, and the token is echoed back so script can
     * tell which consume finished.
     */
    private static void onConsumeResult(BillingResult billingResult, String outToken) {
        HashMap<String, Object> output = new HashMap<>();
        output.put("isSucc", billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        output.put("token", outToken);
        JsbBridge.sendEvent("Pay.consumeOrder", "SUCC", output);
    }

    /**
     * Receives the results of billing flows started by purchase. Only PURCHASED entries are
     * included, so pending ones are skipped, keyed by token with their original JSON; infos is
     * left out when the list is null or empty.
     */
    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (!monitorEnabled) {
            return;
        }

        HashMap<String, Object> output = new HashMap<>();
        output.put("responseCode", billingResult.getResponseCode());

        int result = billingResult.getResponseCode();
        if (result == BillingClient.BillingResponseCode.OK) {
            output.put("status", "succ");
            if (purchases != null && purchases.size() > 0) {
                HashMap<Object, Object> dict = new HashMap<>();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        dict.put(purchase.getPurchaseToken(), purchase.getOriginalJson());
                    }
                }
                output.put("infos", dict);
            }
        } else if (result == BillingClient.BillingResponseCode.USER_CANCELED) {
            output.put("status", "user_canceled");
        } else {
            output.put("status", "fail");
        }

        JsbBridge.sendEvent("Pay.updatePurchaseState", "SUCC", output);
    }

    private static void onProductDetailsResult(BillingResult billingResult,
                                               List<ProductDetails> productDetailsList) {
        // Every returned product is cached, but only INAPP products with a one-time offer appear
        // in the reply.
        List<HashMap<String, Object>> products = new ArrayList<>();
        for (ProductDetails productDetails : productDetailsList) {
            // Save product details into cache.
            productCache.put(productDetails.getProductId(), productDetails);

            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails price = productDetails.getOneTimePurchaseOfferDetails();
                if (price != null) {
                    // Divides the raw amount by a million, e.g. 2490000 gives 2.49.
                    double value = price.getPriceAmountMicros() / 1.0E6;

                    HashMap<String, Object> dict = new HashMap<>();
                    dict.put("id", productDetails.getProductId());
                    dict.put("priceCode", price.getPriceCurrencyCode());
                    dict.put("price", value);
                    // Locale.US keeps a dot as the decimal mark, giving text such as "USD 2.49".
                    dict.put("priceText", String.format(Locale.US, "%s %.2f", price.getPriceCurrencyCode(), value));
                    products.add(dict);
                }
            }
        }

        HashMap<String, Object> output = new HashMap<>();
        output.put("isSucc", billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        output.put("infos", products);
        JsbBridge.sendEvent("Pay.query", "SUCC", output);
    }

    /**
     * Uses the same PURCHASED filter as onPurchasesUpdated; infos is only sent when the response
     * code is OK.
     */
    private static void onPurchaseStatesResult(BillingResult billingResult, List<Purchase> productStates) {
        HashMap<String, Object> output = new HashMap<>();
        output.put("responseCode", billingResult.getResponseCode());
        output.put("isSucc", billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            HashMap<String, Object> dict = new HashMap<>();
            for (Purchase pcs : productStates) {
                if (pcs.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    dict.put(pcs.getPurchaseToken(), pcs.getOriginalJson());
                }
            }
            output.put("infos", dict);
        }

        JsbBridge.sendEvent("Pay.queryPurchaseStates", "SUCC", output);
    }

    /**
     * The connection is only ended while it is connected or connecting.
     */
    public static void endConnection() {
        int state = billingClient.getConnectionState();
        if (state == BillingClient.ConnectionState.CONNECTED || state == BillingClient.ConnectionState.CONNECTING) {
            billingClient.endConnection();
        }
    }

    public static void purchase(String purchaseParams) {
        AppActivity activity = AppActivity.getActivity();
        if (activity != null) {
            try {
                JSONObject config = new JSONObject(purchaseParams);
                String playerId = config.getString("playerId");
                String orderId = config.getString("orderId");
                String productId = config.getString("productId");

                ProductDetails productDetails = productCache.get(productId);
                if (productDetails != null) {
                    List<BillingFlowParams.ProductDetailsParams> productDetailsList = Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                    );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsList)
                            .setObfuscatedAccountId(playerId)
                            .setObfuscatedProfileId(orderId)
                            .build();
                    BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                    int code = billingResult.getResponseCode();
                    HashMap<String, Object> output = new HashMap<>();
                    output.put("isSucc", code == BillingClient.BillingResponseCode.OK);
                    JsbBridge.sendEvent("Pay.purchase", "SUCC", output);
                } else {
                    JsbBridge.sendEvent("Pay.purchase", "ERROR");
                }
            } catch (Exception e) {
                e.printStackTrace();
                JsbBridge.sendEvent("Pay.purchase", "PARAM_ERROR");
            }
        } else {
            JsbBridge.sendEvent("Pay.purchase", "ERROR");
        }
    }

    /**
     * Expects a JSON array; each element goes through toString, so [101, "gem_small"] queries the
     * ids "101" and "gem_small". An empty array is reported as PARAM_ERROR.
     */
    public static void queryProducts(String query) {
        try {
            JSONArray productIds = new JSONArray(query);
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productIds.length(); ++i) {
                String productId = productIds.opt(i).toString();
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }

            if (productList.size() > 0) {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) ->
                        onProductDetailsResult(billingResult, productDetailsList)
                );
            } else {
                JsbBridge.sendEvent("Pay.query", "PARAM_ERROR");
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsbBridge.sendEvent("Pay.query", "PARAM_ERROR");
        }
    }

    /**
     * The argument is ignored; every INAPP purchase the user owns is queried.
     */
    public static void queryPurchaseStates(String param) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, productStates) ->
                onPurchaseStatesResult(billingResult, productStates)
        );
    }

    /**
     * Empty or unparsable input leaves the flag as it was, while a JSON object without enabled
     * turns monitoring off.
     */
    public static void setMonitorEvent(String params) {
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                monitorEnabled = MyJsonReader.getBoolean(json, "enabled", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new connection only starts from CLOSED or DISCONNECTED. CONNECTED replies at once, and
     * CONNECTING sends nothing because the pending setup callback will answer.
     */
    private static void startConnection() {
        int state = billingClient.getConnectionState();
        if (state == BillingClient.ConnectionState.CLOSED || state == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(connectionListener);
        } else if (state == BillingClient.ConnectionState.CONNECTED) {
            HashMap<String, Object> output = new HashMap<>();
            output.put("isReady", billingClient.isReady());
            JsbBridge.sendEvent("Pay.connect", "SUCC", output);
        }
    }

    private static final BillingClientStateListener connectionListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Any code other than OK reports ERROR without a retry; only a disconnect retries.
            int resultCode = billingResult.getResponseCode();
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                HashMap<String, Object> output = new HashMap<>();
                output.put("isReady", billingClient.isReady());
                JsbBridge.sendEvent("Pay.connect", "SUCC", output);
            } else {
                JsbBridge.sendEvent("Pay.connect", "ERROR");
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Reconnect until the configured number of attempts is used up.
            ++retryCount;
            if (retryCount < retryTimes) {
                startConnection();
            } else {
                // Reset the retry count
                retryCount = 0;
                JsbBridge.sendEvent("Pay.connect", "ERROR");
            }
        }
    };
}

/*
 * Drives the app's Pay events through the script bridge against the billing store stub and checks
 * the JSON answers sent back. Each test starts a fresh AppActivity, stocks the store built during
 * that start with three products, connects with two retries and turns purchase monitoring on. A
 * purchase completed or cancelled on the store then reaches the script as a
 * Pay.updatePurchaseState event. Helpers send an event and read its last answer by name, unwrap
 * the data of a SUCC answer, and run the query a purchase needs before it.
 */
package app.album;

import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayBridgeTest {
    /**
     * READY is the answer to a connect that succeeded; UPDATE is the event name that monitored
     * purchase results are sent on.
     */
    static final String READY = "{\"code\":\"SUCC\",\"data\":{\"isReady\":true}}", UPDATE = "Pay.updatePurchaseState";
    final JsbBridgeWrapper js = JsbBridgeWrapper.getInstance();
    ActivityController<AppActivity> c;
    BillingClient store;

    @Before
    public void setUp() throws Exception {
        // The bridge is one instance for every test, so answers left from an earlier test would
        // otherwise be read by lastEvent.
        js.sentEvents.clear();
        c = Robolectric.buildActivity(AppActivity.class).setup();
        // Read after setup because the activity builds its billing client while it starts, and
        // lastBuilt then holds that client.
        store = BillingClient.lastBuilt;
        // Prices are in micros: 4990000 micros is 4.99 USD, the price the query test expects.
        store.addProduct("coins_100", BillingClient.ProductType.INAPP, 4990000, "USD");
        store.addProduct("gems_5", BillingClient.ProductType.INAPP, 2490000, "USD");
        // A subscription: the query test expects it left out of the in-app answer, because the
        // store matches the requested product type.
        store.addProduct("vip_month", BillingClient.ProductType.SUBS, 9990000, "USD");
        js.dispatchEventToNative("Pay.connect", "{\"retryTimes\":2}");
        // With monitoring on, purchase results are sent as UPDATE events; the unmonitored test
        // turns it off again.
        js.dispatchEventToNative("Pay.setIsMonitorEvent", "{\"enabled\":true}");
    }

    /** Plays the script sending event, and returns the answer on the same name. */
    String send(String event, String arg) throws Exception {
        // No looper is idled here, so the answer has to be recorded during dispatch; the store
        // stub calls its listeners at once.
        js.dispatchEventToNative(event, arg);
        return js.lastEvent(event);
    }

    JSONObject data(String event) throws Exception {
        JSONObject o = new JSONObject(js.lastEvent(event));
        assertEquals("SUCC", o.getString("code"));
        return o.getJSONObject("data");
    }

    /** Queries the product and launches its flow for player p1, order o1. */
    void buy(String id) throws Exception {
        send("Pay.query", "[\"" + id + "\"]");
        // isSucc true only means the flow was launched; the purchase is finished later by
        // completePurchase or cancelPurchase on the store.
        assertEquals("{\"code\":\"SUCC\",\"data\":{\"isSucc\":true}}",
            send("Pay.purchase", "{\"playerId\":\"p1\",\"orderId\":\"o1\",\"productId\":\"" + id + "\"}"));
    }

    @Test
    public void connectReconnectsUntilRetryTimesIsUsedUp() throws Exception {
        assertEquals(READY, js.lastEvent("Pay.connect"));
        // Two rounds show that the retry count starts again after an ERROR answer.
        for (int round = 0; round < 2; round++) {
            js.sentEvents.clear();
            // With retryTimes 2, the first drop is met by a reconnect answering READY and the
            // second by ERROR, so exactly two answers follow the clear.
            store.dropConnection();
            assertEquals(READY, js.lastEvent("Pay.connect"));
            store.dropConnection();
            assertEquals("{\"code\":\"ERROR\"}", js.lastEvent("Pay.connect"));
            assertEquals(2, js.sentEvents.size());
            // After ERROR the count starts again.
            assertEquals(READY, send("Pay.connect", "{\"retryTimes\":2}"));
        }
    }

    @Test
    public void queryReportsInappProductsWithPrices() throws Exception {
        // An unknown id and the subscription are asked too; only the two in-app ids come back, in
        // the order asked.
        send("Pay.query", "[\"coins_100\",\"gems_5\",\"vip_month\",\"unknown\"]");
        JSONObject d = data("Pay.query");
        assertTrue(d.getBoolean("isSucc"));
        JSONArray infos = d.getJSONArray("infos");
        assertEquals(2, infos.length());
        // Each row is id, priceCode, price and priceText: 4990000 micros give price 4.99 and
        // priceText "USD 4.99".
        String[] want = {"coins_100 USD 4.99 USD 4.99", "gems_5 USD 2.49 USD 2.49"};
        for (int i = 0; i < 2; i++) {
            JSONObject o = infos.getJSONObject(i);
            assertEquals(want[i], o.get("id") + " " + o.get("priceCode") + " " + o.get("price") + " " + o.get("priceText"));
        }
    }

    @Test
    public void queryWithoutIdsIsParamError() throws Exception {
        // An empty id list and an argument that is not JSON both answer PARAM_ERROR.
        assertEquals("{\"code\":\"PARAM_ERROR\"}", send("Pay.query", "[]"));
        js.sentEvents.clear();
        assertEquals("{\"code\":\"PARAM_ERROR\"}", send("Pay.query", "not json"));
    }

    @Test
    public void purchaseLaunchesTheFlowWithPlayerAndOrder() throws Exception {
        buy("coins_100");
        // The purchase JSON carries the account and profile ids given to the flow; playerId is
        // expected as the account id and orderId as the profile id.
        JSONObject bought = new JSONObject(store.completePurchase(PURCHASED).getOriginalJson());
        assertEquals("coins_100 p1 o1", bought.get("productId") + " " + bought.get("obfuscatedAccountId")
            + " " + bought.get("obfuscatedProfileId"));
    }

    @Test
    public void purchaseOfUnqueriedProductOrWithoutKeysFails() throws Exception {
        // A product that was never queried answers ERROR, while a purchase without playerId and
        // orderId is PARAM_ERROR.
        assertEquals("{\"code\":\"ERROR\"}", send("Pay.purchase", "{\"playerId\":\"p\",\"orderId\":\"o\",\"productId\":\"never_queried\"}"));
        assertEquals("{\"code\":\"PARAM_ERROR\"}", send("Pay.purchase", "{\"productId\":\"coins_100\"}"));
    }

    @Test
    public void monitoredPurchaseReportsOnlyPurchasedEntries() throws Exception {
        buy("coins_100");
        Purchase p = store.completePurchase(PURCHASED);
        JSONObject d = data(UPDATE);
        assertEquals("succ", d.getString("status"));
        // infos is an object keyed by purchase token, whose value is that purchase's original
        // JSON.
        assertEquals(1, d.getJSONObject("infos").length());
        assertEquals(p.getOriginalJson(), d.getJSONObject("infos").getString(p.getPurchaseToken()));
        buy("gems_5");
        // A pending purchase is still reported, but with infos empty, since only PURCHASED entries
        // are listed.
        store.completePurchase(PENDING);
        assertEquals(0, data(UPDATE).getJSONObject("infos").length());
    }

    @Test
    public void cancelledPurchaseReportsUserCanceled() throws Exception {
        buy("coins_100");
        // The store reports USER_CANCELED with a null purchase list, answered as status
        // user_canceled.
        store.cancelPurchase();
        assertEquals("user_canceled", data(UPDATE).getString("status"));
    }

    @Test
    public void unmonitoredPurchaseSendsNothing() throws Exception {
        js.dispatchEventToNative("Pay.setIsMonitorEvent", "{\"enabled\":false}");
        buy("coins_100");
        store.completePurchase(PURCHASED);
        // lastEvent gives null when no event of that name was sent.
        assertNull(js.lastEvent(UPDATE));
    }

    @Test
    public void consumeOrderConsumesAHeldPurchaseOnce() throws Exception {
        buy("coins_100");
        String token = store.completePurchase(PURCHASED).getPurchaseToken(), arg = "{\"token\":\"" + token + "\"}";
        send("Pay.consumeOrder", arg);
        assertTrue(data("Pay.consumeOrder").getBoolean("isSucc"));
        // data reads the same last answer again, so both checks concern the one consume.
        assertEquals(token, data("Pay.consumeOrder").getString("token"));
        send("Pay.consumeOrder", arg);
        // The first consume removed the purchase from the store, so it is no longer owned and the
        // second fails.
        assertFalse(data("Pay.consumeOrder").getBoolean("isSucc"));
        assertEquals("{\"code\":\"PARAM_ERROR\"}", send("Pay.consumeOrder", "{}"));
    }

    @Test
    public void queryPurchaseStatesListsPurchasedEntries() throws Exception {
        buy("coins_100");
        Purchase paid = store.completePurchase(PURCHASED);
        buy("gems_5");
        store.completePurchase(PENDING);
        send("Pay.queryPurchaseStates", "");
        JSONObject d = data("Pay.queryPurchaseStates");
        // 0 is BillingResponseCode.OK.
        assertEquals(0, d.getInt("responseCode"));
        assertTrue(d.getBoolean("isSucc"));
        // The pending gems_5 purchase is held by the store but left out of infos.
        assertEquals(1, d.getJSONObject("infos").length());
        assertEquals(paid.getOriginalJson(), d.getJSONObject("infos").getString(paid.getPurchaseToken()));
    }

    @Test
    public void destroyEndsTheConnection() {
        // Destroying the activity is expected to end its billing connection; the stub's
        // endConnection sets CLOSED.
        c.destroy();
        assertEquals(BillingClient.ConnectionState.CLOSED, store.getConnectionState());
    }
}

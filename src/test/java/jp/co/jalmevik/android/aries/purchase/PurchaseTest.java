package jp.co.jalmevik.android.aries.purchase;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.awaitMessage;
import static jp.co.jalmevik.crashfight.Host.clearStatics;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static jp.co.jalmevik.crashfight.Host.offerBilling;
import static jp.co.jalmevik.crashfight.Host.runFor;
import static jp.co.jalmevik.crashfight.Host.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.jalmevik.aries.gcmplugin.CustomUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String SHOP = "Shop";

    private CustomUnityPlayerActivity activity;
    private BillingStore store;

    @Before
    public void setUp() throws Exception {
        clearStatics(PurchaseManager.class, "instance");
        activity = launchGame().get();
        store = new BillingStore(activity);
        store.addProduct("p1", "inapp", "￥1,200", "Coins", "A chest of coins");
        store.addProduct("p2", "inapp", "￥120", "Gems", "A few gems");
        offerBilling(store);
    }

    /** Unity's answer to the given callback id, without the "@id" at its end. */
    private static String answer(String callbackId) {
        String message = awaitMessage(SHOP, "nativeCallback");
        assertTrue(message, message.endsWith("@" + callbackId));
        return message.substring(0, message.length() - callbackId.length() - 1);
    }

    private static void setUpBilling() throws Exception {
        PurchaseUnityBridge.startSetup("setup", SHOP);
        assertTrue(new JSONObject(answer("setup")).getBoolean("succeeded"));
    }

    /** Starts a purchase flow; the store ends it and the result comes back through the activity. */
    private void buy(String sku, String payload) throws Exception {
        PurchaseUnityBridge.purchaseProduct(sku, payload, "buy", SHOP);
        Intent data = new Intent();
        int resultCode = store.finishPurchaseFlow(data);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    private JSONObject buyPaid(String sku, String payload) throws Exception {
        store.recordPaidPurchase(sku);
        buy(sku, payload);
        return new JSONObject(answer("buy")).getJSONArray("purchaseInfos").getJSONObject(0);
    }

    @Test
    public void startSetupSucceeds() throws Exception {
        PurchaseUnityBridge.startSetup("s1", SHOP);
        assertTrue(new JSONObject(answer("s1")).getBoolean("succeeded"));
    }

    @Test
    public void productListHasThePricesOfKnownProducts() throws Exception {
        setUpBilling();
        PurchaseUnityBridge.getProductList("p1\nunknown\np2", "list", SHOP);
        JSONArray products = new JSONObject(answer("list")).getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject first = products.getJSONObject(0);
        assertEquals("p1", first.getString("productId"));
        assertEquals(1200.0, first.getDouble("price"), 0);
        assertEquals("￥1,200", first.getString("priceString"));
        assertEquals("Coins", first.getString("title"));
        assertEquals(120.0, products.getJSONObject(1).getDouble("price"), 0);
    }

    @Test
    public void anUnpaidPurchaseEndsCancelledWithoutAnAnswer() throws Exception {
        setUpBilling();
        buy("p1", "payload");
        runFor(300);
        assertNull(take(SHOP, "nativeCallback"));
        PurchaseUnityBridge.queryInventory("owned", SHOP);
        runFor(300);
        assertNull("nothing is owned", take(SHOP, "nativeCallback"));
    }

    @Test
    public void aPaidPurchaseIsAnswered() throws Exception {
        setUpBilling();
        JSONObject purchase = buyPaid("p1", "payload-1");
        assertEquals("p1", purchase.getString("productId"));
        assertEquals("inapp", purchase.getString("itemType"));
        assertEquals("payload-1", purchase.getString("payload"));
        assertEquals("payload-1", new JSONObject(purchase.getString("jsonPurchaseInfo")).getString("developerPayload"));
    }

    @Test
    public void inventoryListsOwnedItems() throws Exception {
        setUpBilling();
        JSONObject purchase = buyPaid("p2", "payload-2");
        PurchaseUnityBridge.queryInventory("owned", SHOP);
        JSONArray owned = new JSONObject(answer("owned")).getJSONArray("purchaseInfos");
        assertEquals(1, owned.length());
        assertEquals(purchase.toString(), owned.getJSONObject(0).toString());
    }

    @Test
    public void consumingAPurchaseEndsItsOwnership() throws Exception {
        setUpBilling();
        JSONObject purchase = buyPaid("p1", "payload-1");
        PurchaseUnityBridge.consume(purchase.toString(), "use", SHOP);
        assertEquals("", answer("use"));
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void buyingAnOwnedItemAnswersResponse7() throws Exception {
        setUpBilling();
        buyPaid("p1", "payload-1");
        PurchaseUnityBridge.purchaseProduct("p1", "payload-2", "again", SHOP);
        JSONObject error = new JSONObject(answer("again"));
        assertEquals(7, error.getInt("responseCode"));
        assertTrue(error.getString("error").contains("Item Already Owned"));
    }

    @Test
    public void requestsBeforeSetupOrWithoutInputAreRefused() throws Exception {
        PurchaseUnityBridge.startSetup("setup", SHOP);
        PurchaseUnityBridge.queryInventory("early", SHOP);
        assertEquals("{\"error\":\"Problem setting up in-app billing\"}", answer("early"));
        answer("setup");

        PurchaseUnityBridge.getProductList("", "list", SHOP);
        assertEquals("{\"error\":\"productIdList is empty\"}", answer("list"));
        PurchaseUnityBridge.purchaseProduct("p1", "", "buy", SHOP);
        assertEquals("{\"error\":\"payload is empty\"}", answer("buy"));
    }

    @Test
    public void disposeUnbindsAndSilencesLateAnswers() throws Exception {
        setUpBilling();
        PurchaseUnityBridge.getProductList("p1", "late", SHOP);
        PurchaseUnityBridge.dispose();
        runFor(500);
        assertNull(take(SHOP, "nativeCallback"));
        assertEquals(1, shadowOf(application()).getUnboundServiceConnections().size());
    }
}

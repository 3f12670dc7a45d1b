/*
 * Single shared bridge between Unity calls and BillingHelper's in-app billing. Each public
 * operation posts its work to the activity's UI thread and checks setupDone. It then starts an
 * async helper call with a listener object that carries the caller's callbackId and gameObject.
 * Listeners turn the results into JSON and send them to the gameObject's "nativeCallback" method
 * as "json@callbackId". startSetup has to succeed before the query, product-list, purchase and
 * consume calls do anything but send an error. After dispose nulls the helper, every listener
 * returns without sending.
 */
package jp.co.jalmevik.android.aries.purchase;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import jp.co.jalmevik.android.aries.purchase.util.BillingHelper;
import jp.co.jalmevik.android.aries.purchase.util.Inventory;
import jp.co.jalmevik.android.aries.purchase.util.PurchaseInfo;
import jp.co.jalmevik.android.aries.purchase.util.PurchaseResult;
import jp.co.jalmevik.android.aries.purchase.util.SkuDetails;

import mewlogger.bridge.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
    
    /**
     * Created by the first getInstance call; later calls get the same object whatever activity
     * they pass.
     */
    private static PurchaseManager instance = null;
    
    private Activity activity = null;
    /**
     * Set to null by dispose; the listeners test for null to stop reporting after disposal.
     */
    private BillingHelper billingHelper = null;
    
    /**
     * Written only by SetupListener from the setup result and read by the public operations. It
     * stays false after a failed setup until a later setup succeeds.
     */
    private boolean setupDone = false;
    
    private PurchaseManager(Activity activity) {
        this.activity = activity;
        this.billingHelper = new BillingHelper(this.activity);
    }
    
    /**
     * The synchronized lock keeps concurrent first calls from creating two instances.
     */
    public static synchronized PurchaseManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new PurchaseManager(activity);
        }
        return instance;
    }
    
    /**
     * One listener per setup call, holding where the reply must go.
     */
    private final class SetupListener implements BillingHelper.SetupFinishedListener {
        
        String callbackId;
        
        String gameObject;
        
        public SetupListener(final String callbackId, final String gameObject) {
            this.callbackId = callbackId;
            this.gameObject = gameObject;
        }
        
        @Override
        public void onIabSetupFinished(PurchaseResult result) {
            Log.d("Setup finished");
            if (billingHelper == null) return;
            // A failed setup still produces a reply; only the flag records the outcome.
            setupDone = result.isSuccess();
            
            // The reply has the shape {"succeeded": bool, "error": message}. It is sent on success
            // too, and nothing is sent if building it fails.
            final JSONObject json = billingResultJson(result);
            if (json != null) sendUnityMessage(this.gameObject, "nativeCallback", json.toString(), this.callbackId);
        }
    }

    /**
     * Runs on the UI thread; the result comes back through SetupListener.
     */
    public void startSetup(final String callbackId, final String gameObject) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("Starting setup");
                billingHelper.startSetup(new SetupListener(callbackId, gameObject));
            }
        });
    }
    
    /**
     * Reports owned in-app purchases from an inventory query.
     */
    private final class InventoryListener implements BillingHelper.InventoryQueryListener {
        
        String callbackId;
        
        String gameObject;
        
        public InventoryListener(final String callbackId, final String gameObject) {
            this.callbackId = callbackId;
            this.gameObject = gameObject;
        }

        @Override
        public void onQueryInventoryFinished(PurchaseResult result, Inventory inventory) {
            Log.d("Query inventory finished");
            if (billingHelper == null) return;
            
            // On failure only a log line is written; Unity gets no callback for this request.
            if (result.isFailure()) {
                Log.e("Failed to query inventory: " + result.toString());
                return;
            }
            
            Log.d("Query inventory was successful");

            final JSONArray purchaseInfosJson = new JSONArray();
            // Only the "inapp" type is read. Each owned sku with a purchase record becomes one
            // JSON entry, and entries that fail to build are skipped.
            List<String> skus = inventory.getAllOwnedSkus("inapp");
            for (String sku: skus) {
                if (inventory.hasPurchase(sku)) {
                    PurchaseInfo purchase = inventory.getPurchase(sku);
                    JSONObject json = purchaseJson(purchase);
                    if (json != null) purchaseInfosJson.put(json);
                }
            }
            // The reply is {"purchaseInfos": [...]}. When nothing is owned, no callback is sent at
            // all.
            if (purchaseInfosJson.length() > 0) {
                final JSONObject json = purchaseInfosJson(purchaseInfosJson);
                if (json != null) sendUnityMessage(this.gameObject, "nativeCallback", json.toString(), this.callbackId);
            } else {
                Log.d("No sku owned");
            }
            
            Log.d("Initial inventory query finished; enabling main UI");
        }
    }
    
    public void queryInventory(final String callbackId, final String gameObject) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("Starting queryInventory");
                // Before a successful setup the caller gets {"error": "Problem setting up in-app
                // billing"} instead of a query.
                if (!setupDone) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("Problem setting up in-app billing"), callbackId);
                } else {
                    billingHelper.queryInventoryAsync(new InventoryListener(callbackId, gameObject));
                }
            }
            
        });
    }
    
    /**
     * Reports store details for the requested product ids. The id list is kept so results are read
     * in the caller's order.
     */
    private final class SkuDetailsListener implements BillingHelper.InventoryQueryListener {
        
        String callbackId;
        
        String gameObject;
        
        List<String> skus;
        
        public SkuDetailsListener(final String callbackId, final String gameObject, final List<String> skus) {
            this.callbackId = callbackId;
            this.gameObject = gameObject;
            this.skus = skus;
        }
        
        @Override
        public void onQueryInventoryFinished(PurchaseResult result, Inventory inventory) {
            Log.d("Query inventory finished");
            if (billingHelper == null) return;
            
            if (result.isFailure()) {
                Log.e("Failed to query inventory: " + result.toString());
                return;
            }
            
            Log.d("Query inventory was successful");

            final JSONArray skuDetailsJson = new JSONArray();
            for (String sku: this.skus) {
                // Ids without details in the inventory are left out of the reply.
                if (inventory.hasDetails(sku)) {
                    final SkuDetails details = inventory.getSkuDetails(sku);
                    final JSONObject json = productJson(details);
                    if (json != null) skuDetailsJson.put(json);
                }
            }
            // The reply is {"products": [...]}; if no requested id had details, no callback is
            // sent.
            if (skuDetailsJson.length() > 0) {
                final JSONObject json = productListJson(skuDetailsJson);
                if (json != null) sendUnityMessage(this.gameObject, "nativeCallback", json.toString(), this.callbackId);
            } else {
                Log.d("No product in Google Play");
            }
            
            Log.d("Initial inventory query finished; enabling main UI");
        }
    }

    /**
     * productIdList holds one product id per line.
     */
    public void getProductList(final String productIdList, final String callbackId, final String gameObject) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("Starting getProductList");
                // Checks run in order, setup first and then an empty list; only the first failing
                // check sends an error.
                if (!setupDone) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("Problem setting up in-app billing"), callbackId);
                } else if (TextUtils.isEmpty(productIdList)) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("productIdList is empty"), callbackId);
                } else {
                    // Example: "a\nb\n" gives [a, b], because String.split drops trailing empty
                    // strings.
                    List<String> skuList = Arrays.asList(productIdList.split("\\n"));
                    Log.d(skuList.toString());
                    // The same list goes to the helper and to the listener that reads the results.
                    billingHelper.queryInventoryAsync(true, skuList, new SkuDetailsListener(callbackId, gameObject, skuList));
                }
            }
        });
    }
    
    /**
     * Reports the outcome of one purchase flow.
     */
    private final class PurchaseListener implements BillingHelper.PurchaseFinishedListener {
        
        String callbackId;
        
        String gameObject;
        
        public PurchaseListener(final String callbackId, final String gameObject) {
            this.callbackId = callbackId;
            this.gameObject = gameObject;
        }

        @Override
        public void onIabPurchaseFinished(PurchaseResult result, PurchaseInfo purchase) {
            Log.d("Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null) return;
            
            if (result.isFailure()) {
                final int response = result.getResponse();
                // Response -1005 is only logged. Response 7 is the only failure forwarded, as
                // {"error": message, "responseCode": 7}. Every other failure is only logged.
                if (response == -1005) {
                    Log.d(result.getMessage());
                } else if (response == 7) {
                    sendUnityMessage(this.gameObject, "nativeCallback", createErrorJson(result.getMessage(), result.getResponse()), this.callbackId);
                } else {
                    Log.e(result.getMessage());
                }
                return;
            }
            
            Log.d("Purchase successful");
            
            // The single purchase is wrapped in an array so Unity gets the same "purchaseInfos"
            // shape as an inventory query.
            final JSONArray purchaseInfosJson = new JSONArray();
            final JSONObject json = purchaseJson(purchase);
            if (json != null) purchaseInfosJson.put(json);
            
            if (purchaseInfosJson.length() > 0) {
                final JSONObject purchaseInfoJson = purchaseInfosJson(purchaseInfosJson);
                if (purchaseInfoJson != null) sendUnityMessage(this.gameObject, "nativeCallback", purchaseInfoJson.toString(), this.callbackId);
            }
        }
    }

    public void purchaseProduct(final String productId, final String payload, final String callbackId, final String gameObject) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("Launching purchase flow for " + productId);
                
                // Fixed request code passed to the helper with every purchase flow.
                int rCode = 10001;
                
                // The first failing check sends its error, in the order setup, product id,
                // payload. The payload must be non-empty to start a purchase.
                if (!setupDone) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("Problem setting up in-app billing"), callbackId);
                } else if (TextUtils.isEmpty(productId)) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("productId is empty"), callbackId);
                } else if (TextUtils.isEmpty(payload)) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("payload is empty"), callbackId);
                } else {
                    billingHelper.launchPurchaseFlow(activity, productId, rCode, new PurchaseListener(callbackId, gameObject), payload);
                }
                
            }
        });
    }
    
    /**
     * Reports the outcome of consuming one purchase.
     */
    private class ConsumeListener implements BillingHelper.ConsumeFinishedListener {

        String callbackId;
        
        String gameObject;
        
        public ConsumeListener(final String callbackId, final String gameObject) {
            this.callbackId = callbackId;
            this.gameObject = gameObject;
        }

        @Override
        public void onConsumeFinished(PurchaseInfo purchase, PurchaseResult result) {
            Log.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (billingHelper == null) return;
            
            // A failed consume is only logged, with no callback to Unity.
            if (result.isFailure()) {
                Log.e("Error while consuming: " + result.toString());
                return;
            }
            
            // Success sends an empty message, so Unity receives just "@" followed by the
            // callbackId.
            sendUnityMessage(this.gameObject, "nativeCallback", "", this.callbackId);
            Log.d("End consumption flow");
        }
    }
    
    /**
     * purchaseJson must contain the itemType, jsonPurchaseInfo and signature keys that
     * purchaseJson() writes.
     */
    public void consume(final String purchaseJson, final String callbackId, final String gameObject) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("Starting consume");
                
                if (!setupDone) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("Problem setting up in-app billing"), callbackId);
                } else if (TextUtils.isEmpty(purchaseJson)) {
                    sendUnityMessage(gameObject, "nativeCallback", createSimpleErrorJson("purchaseJSON is empty"), callbackId);
                } else {
                    final PurchaseInfo purchase = parsePurchase(purchaseJson);
                    // If the string cannot be parsed, nothing is consumed and no callback is sent.
                    if (purchase != null) {
                        billingHelper.consumeAsync(purchase, new ConsumeListener(callbackId, gameObject));
                    }
                }
            }
        });
    }
    
    /**
     * Returns null once dispose has run.
     */
    public BillingHelper getIabHelper() {
        return billingHelper;
    }
    
    public void dispose() {
        // The helper is released and nulled on the UI thread, the same thread the operations run
        // on.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (billingHelper != null) {
                    billingHelper.dispose();
                }
                billingHelper = null;
            }
        });
    }
    
    // private functions:
    
    private final JSONObject billingResultJson(final PurchaseResult result) {
        // Any exception while filling the object is logged and yields null.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("succeeded", result.isSuccess());
            jsonData.put("error", result.getMessage());
            return jsonData;
        } catch (Exception e) {
            Log.e("Failed to create startSetup JSONObject: " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps product entries as {"products": [...]}.
     */
    private final JSONObject productListJson(final JSONArray productJson) {
        JSONObject hash = new JSONObject();
        try {
            hash.put("products", productJson);
            return hash;
        } catch (JSONException e) {
            Log.e("Failed to create ProductListRes JSONObject: " + e.getMessage());
        }
        return null;
    }
    
    private final JSONObject productJson(final SkuDetails details) {
        JSONObject jsonData = new JSONObject();
        try {
            // The full-width yen sign and commas are removed before parsing, e.g. "￥1,200" gives
            // 1200.0. A price in another format, such as "$0.99", throws, so that product's entry
            // becomes null and is left out.
            double price = Double.parseDouble(details.getPrice().replaceAll("[￥,]", ""));
            jsonData.put("price", price);
            jsonData.put("priceString", details.getPrice());
            jsonData.put("productId", details.getSku());
            jsonData.put("title", details.getTitle());
            jsonData.put("description", details.getDescription());
            return jsonData;
        } catch (Exception e) {
            Log.e("Failed to create product JSONObject: " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps purchase entries as {"purchaseInfos": [...]}.
     */
    private final JSONObject purchaseInfosJson(final JSONArray purchaseJson) {
        JSONObject hash = new JSONObject();
        try {
            hash.put("purchaseInfos", purchaseJson);
            return hash;
        } catch (JSONException e) {
            Log.e("Failed to create PurchaseRes JSONObject: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * itemType, jsonPurchaseInfo and signature are the keys parsePurchase reads back; productId
     * and payload are not read back.
     */
    private final JSONObject purchaseJson(final PurchaseInfo purchase) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("itemType", purchase.getItemType());
            jsonData.put("productId", purchase.getSku());
            jsonData.put("jsonPurchaseInfo", purchase.getOriginalJson());
            jsonData.put("signature", purchase.getSignature());
            jsonData.put("payload", purchase.getDeveloperPayload());
            return jsonData;
        } catch (JSONException e) {
            Log.e("Failed to create purchase JSONObject: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * A string that is not JSON, or that lacks any of the three keys, is logged and yields null.
     */
    private final PurchaseInfo parsePurchase(final String purchaseData) {
        PurchaseInfo info = null;
        try {
            final JSONObject json = new JSONObject(purchaseData);
            final String itemType = json.getString("itemType");
            final String originalJson = json.getString("jsonPurchaseInfo");
            final String signature = json.getString("signature");
            info = new PurchaseInfo(itemType, originalJson, signature);
            return info;
        } catch (JSONException e) {
            Log.e("Failed to create purchase: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns "" if the JSON cannot be built.
     */
    private final String createSimpleErrorJson(String errorMessage) {
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("error", errorMessage);
            return errorJson.toString();
        } catch (JSONException e) {
            Log.e("Failed to create error message: " + e.getMessage());
        }
        return "";
    }
    
    /**
     * Like createSimpleErrorJson, but also carries the response code under "responseCode".
     */
    private final String createErrorJson(final String errorMessage, final int errorCode) {
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("error", errorMessage);
            errorJson.put("responseCode", errorCode);
            return errorJson.toString();
        } catch (JSONException e) {
            Log.e("Failed to create error message: " + e.getMessage());
        }
        return "";
    }
    
    /**
     * Every reply goes through here, so Unity always receives the payload and the callbackId
     * joined by "@".
     */
    private final void sendUnityMessage(final String gameObject, final String methodName, String message, final String callbackId) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, combineWithAt(message, callbackId));
    }
    
    private final String combineWithAt(final String message, final String callbackId) {
        // Example: message {"error":"x"} with callbackId 42 gives {"error":"x"}@42.
        return new StringBuffer(message).append("@").append(callbackId).toString();
    }
}

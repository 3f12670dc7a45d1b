/*
 * Stand-in for the Google Play store behind the in-app billing service. It answers unpaid: its
 * products are the ones the run adds, nothing is owned, and every purchase flow ends cancelled,
 * unless a test's own call to recordPaidPurchase pays for the next flow of that product.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** Purchase data JSON of each owned product, by product id. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    /** Product id of each owned purchase, by purchase token. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private String flowSku;
    private String flowPayload;

    public BillingStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String price, String title, String description) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("title", title).put("description", description));
    }

    /** Only a test calls this: the next purchase flow of the product ends paid. */
    public synchronized void recordPaidPurchase(String sku) {
        paid.add(sku);
    }

    /**
     * Ends the purchase flow that the last buy intent started, as the store's screen would: fills
     * the result data and returns the activity result code.
     */
    public synchronized int finishPurchaseFlow(Intent data) throws JSONException {
        if (flowSku == null || !paid.remove(flowSku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", UUID.randomUUID().toString())
                .put("packageName", context.getPackageName()).put("productId", flowSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", flowPayload).put("purchaseToken", token).toString();
        owned.put(flowSku, json);
        tokens.put(token, flowSku);
        flowSku = null;
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        // The signature is an empty string here, whereas Google Play returns a Base64 signature of
        // the purchase data, made with the developer's key, that the app can verify.
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return Activity.RESULT_OK;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            flowSku = sku;
            flowPayload = developerPayload;
            Intent flow = new Intent("standin.billing.PURCHASE").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (type.equals(products.get(purchase.getKey()).optString("type"))) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = tokens.remove(purchaseToken);
        if (sku == null) {
            return ITEM_NOT_OWNED;
        }
        owned.remove(sku);
        return OK;
    }
}

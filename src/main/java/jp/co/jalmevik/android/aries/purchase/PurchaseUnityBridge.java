/*
 * Static entry points that Unity calls for in-app purchases. startSetup fetches the shared
 * PurchaseManager for UnityPlayer.currentActivity and stores it in a field. Every other method
 * forwards to that stored manager, so startSetup must run first; until then the field is null.
 */
package jp.co.jalmevik.android.aries.purchase;

import com.unity3d.player.UnityPlayer;

public final class PurchaseUnityBridge {
    
    /**
     * Null until the first startSetup call.
     */
    private static PurchaseManager mPurchaseManager = null;
    
    // public functions:
    
    public static void startSetup(String callbackId, String gameObject) {
        // Repeated setup calls return the same singleton and simply start setup again.
        mPurchaseManager = PurchaseManager.getInstance(UnityPlayer.currentActivity);
        mPurchaseManager.startSetup(callbackId, gameObject);
    }
    
    public static void dispose() {
        mPurchaseManager.dispose();
    }

    public static void queryInventory(String callbackId, String gameObject) {
        mPurchaseManager.queryInventory(callbackId, gameObject);
    }

    public static void getProductList(String productIdList, String callbackId, String gameObject) {
        mPurchaseManager.getProductList(productIdList, callbackId, gameObject);
    }

    public static void purchaseProduct(String productId, String payload, String callbackId, String gameObject) {
        mPurchaseManager.purchaseProduct(productId, payload, callbackId, gameObject);
    }

    public static void consume(String purchaseJSON, String callbackId, String gameObject) {
        mPurchaseManager.consume(purchaseJSON, callbackId, gameObject);
    }
}

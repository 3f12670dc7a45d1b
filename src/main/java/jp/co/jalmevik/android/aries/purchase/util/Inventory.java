/*
 * Holds the outcome of one inventory query: purchases and item details, each kept in a map keyed
 * by sku. Both maps are filled only through the package-private add methods that BillingHelper's
 * query thread calls. A later entry with the same sku replaces the earlier one; for unknown skus
 * the getters return null and the has methods return false.
 */
package jp.co.jalmevik.android.aries.purchase.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有アイテムとアイテムの追加情報
 *
 */
public class Inventory {
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, PurchaseInfo> purchaseMap = new HashMap<String, PurchaseInfo>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public PurchaseInfo getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	/**
	 * 指定タイプの所有アイテムコード一覧
	 * @param itemType アイテムタイプ
	 * @return アイテムコード一覧
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (PurchaseInfo p : purchaseMap.values()) {
			// Types are compared as exact strings, such as BillingHelper's "inapp"; the order of
			// the result follows the HashMap, not the purchase order.
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(PurchaseInfo p) {
		purchaseMap.put(p.getSku(), p);
	}
}

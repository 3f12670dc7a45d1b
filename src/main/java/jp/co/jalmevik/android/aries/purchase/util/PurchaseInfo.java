/*
 * Parses one purchase's JSON from Google Play into the fields the app reads. The raw JSON and the
 * signature are kept exactly as given, so they can be checked or forwarded unchanged. The
 * constructor throws JSONException when the text is not a JSON object; missing keys give empty
 * strings instead.
 */
package jp.co.jalmevik.android.aries.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報
 *
 */
public class PurchaseInfo {
	String itemType;
	String sku;
	String developerPayload;
	String token;
	String originalJson;
	String signature;

	public PurchaseInfo(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(originalJson);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		// Uses "token" when present, falls back to "purchaseToken", and gives an empty string when
		// neither exists; getToken feeds BillingHelper.consumeAsync.
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/**
	 * 消費に使用する購入トークン
	 * @return 購入トークン
	 */
	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}

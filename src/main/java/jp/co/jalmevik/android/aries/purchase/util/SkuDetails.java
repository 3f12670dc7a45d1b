/*
 * Parses one item's details JSON into fields that the getters read, and keeps the raw string for
 * toString.
 */
package jp.co.jalmevik.android.aries.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテムの追加情報
 *
 */
public class SkuDetails {
	String billingType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// The one-argument form sets the billing type to "inapp". billingType has no getter in
		// this class.
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		billingType = itemType;
		json = jsonSkuDetails;
		// A malformed string throws JSONException here. Missing keys do not throw, because
		// optString returns an empty string for them.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	/**
	 * アイテムコード
	 * @return アイテムコード
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * アイテムタイプ
	 * @return アイテムタイプ
	 */
	public String getType() {
		return type;
	}

	/**
	 * 金額
	 * @return 金額
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * タイトル
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 説明
	 * @return 説明
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}

/*
 * Sends activity results to the billing helper first. onActivityResult gets the helper from the
 * PurchaseManager singleton and lets it consume the result. It falls back to the Unity base
 * activity when there is no helper or the helper does not handle the request code.
 */
package jp.co.jalmevik.android.aries.purchase.activity;

import android.content.Intent;

import jp.co.jalmevik.android.aries.purchase.PurchaseManager;
import jp.co.jalmevik.android.aries.purchase.util.BillingHelper;

import mewlogger.bridge.Log;

/**
 * UnityPlayerNativeActivityを継承して課金結果のコールバックを処理する
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity {

	private static final String TAG = "Purchase";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(UnityPlayerNativeActivity.class.getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		BillingHelper util = PurchaseManager.getInstance(this).getIabHelper();
		if (util == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (!util.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(UnityPlayerNativeActivity.class.getSimpleName(), "onActivityResult handled by IABUtil");
		}
	}
}

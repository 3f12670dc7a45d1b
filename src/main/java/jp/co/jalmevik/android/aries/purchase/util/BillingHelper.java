/*
 * Binds to Google Play's in-app billing service and checks that API version 3 supports in-app
 * items. It then reads owned purchases and item details, starts purchases and consumes them.
 * startSetup must succeed before any other call, because the others use the bound service field;
 * dispose unbinds and clears it. A purchase spans two calls: launchPurchaseFlow stores a request
 * code and listener, and handleActivityResult, fed from the activity's onActivityResult, matches
 * them, clears them and answers. Google Play's own codes pass through unchanged; local failures
 * use the negative HELPER_ codes, which getResponseDesc turns into text.
 */
package jp.co.jalmevik.android.aries.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Playのアプリ内課金サービス(API version 3)を利用するヘルパー
 *
 * Queries and consumption run on a worker thread; every listener is called on the UI thread.
 */
public class BillingHelper {

	// Google Playの応答コード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Only the service codes this class produces itself are named here; getResponseDesc covers the
	 * full range from 0 to 8.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// BillingHelper自身のエラーコード
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative, so they stay apart from the 0 to 8 range that getResponseDesc maps for Google
	 * Play.
	 */
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;
	public static final int HELPER_USER_CANCELLED = -1005;

	/**
	 * Every request and each PurchaseInfo and SkuDetails built here use this type, so
	 * Inventory.getAllOwnedSkus with this value returns every owned item.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;
	/**
	 * Key of the int status in each Bundle and result Intent the service returns.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface SetupFinishedListener {
		void onIabSetupFinished(PurchaseResult result);
	}

	public interface InventoryQueryListener {
		void onQueryInventoryFinished(PurchaseResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onIabPurchaseFinished(PurchaseResult result, PurchaseInfo info);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(PurchaseInfo purchase, PurchaseResult result);
	}

	private final Context context;
	/**
	 * Tied to the main looper, so listener calls posted from worker threads run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null before setup, after a disconnect and after dispose; methods other than startSetup use
	 * it without a null check.
	 */
	private IInAppBillingService service;
	/**
	 * Kept so that dispose can unbind; null when bindService refused or after dispose.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * Together with purchaseListener, describes the one pending purchase; a second launch before
	 * the result arrives replaces both.
	 */
	private int purchaseRequestCode;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Activity activity) {
		// The activity serves as the Context for binding, unbinding and the package name.
		this.context = activity;
	}

	/**
	 * 課金サービスに接続し、アプリ内アイテムの課金が利用できるかを確認する
	 */
	public void startSetup(final SetupFinishedListener listener) {
		// The callbacks run on the main thread once the bind completes, after startSetup has
		// already returned.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// The code returned here goes straight into the PurchaseResult; 0 marks setup
					// as successful.
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = HELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new PurchaseResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped; the connection stays registered, so dispose still
				// unbinds it.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package ensures that only the Play Store app's service can answer, and
		// newer Android versions reject implicit service intents anyway.
		intent.setPackage("com.android.vending");
		// A false return means no service matched; the listener is then called synchronously with
		// code 3, and nothing is left to unbind.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new PurchaseResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(InventoryQueryListener listener) {
		// Owned items only, without item details, so the null sku list is never read.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * 所有アイテムと、querySkuDetailsがtrueのときはskusの追加情報を取得する
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final InventoryQueryListener listener) {
		// The field is copied before the thread starts, so a later dispose that nulls it does not
		// change the reference the thread uses.
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(billing, inventory);
					// Details are fetched only after purchases succeeded; a failing code from
					// either call becomes the result's code.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(billing, inventory, skus);
					}
				} catch (RemoteException e) {
					response = HELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = HELPER_BAD_RESPONSE;
				}
				// The inventory is passed even on failure and holds whatever was added before the
				// error.
				final PurchaseResult result = new PurchaseResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(IInAppBillingService billing, Inventory inventory) throws RemoteException, JSONException {
		// A null token asks for the first page.
		String continuationToken = null;
		// Each page may carry a continuation token; a null or empty token ends the loop. For
		// example, page one returns "x", so the loop fetches again with "x"; page two returns
		// null, so the loop stops.
		do {
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i belongs to purchase i.
			for (int i = 0; i < purchases.size(); i++) {
				// Inventory keys purchases by sku, so a later purchase with the same sku replaces
				// an earlier one.
				inventory.addPurchase(new PurchaseInfo(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService billing, Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Copied into an ArrayList because the Bundle takes that type; skus must be non-null
		// whenever details are requested.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Each entry is one item's JSON, parsed into SkuDetails and added by sku.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 購入画面を開く。結果はhandleActivityResultを経てlistenerに渡される
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
		int response;
		try {
			// The payload travels with the purchase and comes back in its JSON, where PurchaseInfo
			// reads it as developerPayload.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Set only on this success path, just before the screen starts, so that
				// handleActivityResult can recognise the result.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				// The outcome arrives later in the activity's onActivityResult under this
				// requestCode; the method returns here without calling the listener.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException e) {
			response = HELPER_REMOTE_EXCEPTION;
		} catch (IntentSender.SendIntentException e) {
			// Clears the listener that was just stored, so a later result with the same code is
			// not taken for this failed launch.
			purchaseListener = null;
			response = HELPER_SEND_INTENT_FAILED;
		}
		// Reached when the response code is not 0 or an exception was caught; the listener gets no
		// PurchaseInfo, and the message is the same in every case.
		listener.onIabPurchaseFinished(new PurchaseResult(response, "Unable to buy item"), null);
	}

	/**
	 * 購入画面の結果を処理する
	 * @return この結果が購入画面のものだった場合はtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A false return lets the activity handle its other results; the same happens when no
		// purchase is pending, for example after dispose.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		PurchaseFinishedListener listener = purchaseListener;
		// Cleared before the call out, so each result is handled once and the listener may start a
		// new purchase.
		purchaseListener = null;

		PurchaseInfo purchase = null;
		PurchaseResult result;
		// Checks run in this order: cancellation, then any other result code or missing data, then
		// an error code from the service, and finally parsing.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new PurchaseResult(HELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new PurchaseResult(HELPER_BAD_RESPONSE, "Unknown purchase response.");
		} else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			// For example, an extra of 7 becomes the result code 7, which getResponseDesc names
			// "Item Already Owned".
			result = new PurchaseResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
		} else {
			try {
				// If the purchase JSON does not parse, the result is HELPER_BAD_RESPONSE and the
				// purchase passed on is null.
				purchase = new PurchaseInfo(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new PurchaseResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new PurchaseResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final PurchaseInfo purchase, final ConsumeFinishedListener listener) {
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// The token comes from the purchase JSON; this call returns its code directly
					// rather than inside a Bundle.
					response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = HELPER_REMOTE_EXCEPTION;
				}
				final PurchaseResult result = new PurchaseResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * 課金サービスとの接続を切る
	 */
	public void dispose() {
		// Skipped when binding was refused or dispose already ran; unbinding a connection that is
		// not registered throws IllegalArgumentException.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
		// Once this is null, handleActivityResult refuses any purchase result that arrives later.
		purchaseListener = null;
	}

	/**
	 * 応答コードの説明
	 */
	public static String getResponseDesc(int code) {
		// Codes 0 to 8 are Google Play's and the negative ones are this class's; any other value
		// reaches the default branch, so 9 gives "Unknown response code 9".
		switch (code) {
		case 0: return "OK";
		case 1: return "User Canceled";
		case 2: return "Service Unavailable";
		case 3: return "Billing Unavailable";
		case 4: return "Item Unavailable";
		case 5: return "Developer Error";
		case 6: return "Error";
		case 7: return "Item Already Owned";
		case 8: return "Item Not Owned";
		case HELPER_REMOTE_EXCEPTION: return "Remote exception during the request";
		case HELPER_BAD_RESPONSE: return "Bad response received";
		case HELPER_SEND_INTENT_FAILED: return "Send intent failed";
		case HELPER_USER_CANCELLED: return "User cancelled";
		default: return "Unknown response code " + code;
		}
	}
}

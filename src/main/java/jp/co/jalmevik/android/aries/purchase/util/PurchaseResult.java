package jp.co.jalmevik.android.aries.purchase.util;

/**
 * 購入処理結果
 *
 */
public class PurchaseResult {

	int responseCode;
	String message;

	/**
	 * Constructor.
	 * @param responseCode Response code.
	 * @param message Message.
	 */
	public PurchaseResult(int responseCode, String message) {
		this.responseCode = responseCode;
		// A null or blank message is replaced by the code's description. Any other message gets
		// the description appended, as in "text (response: description)".
		if (message == null || message.trim().length() == 0) {
			this.message = BillingHelper.getResponseDesc(responseCode);
		}
		else {
			this.message = message + " (response: " + BillingHelper.getResponseDesc(responseCode) + ")";
		}
	}

	/**
	 * {@link jp.co.jalmevik.android.aries.purchase.util.BillingHelper}の定義するコードを返す。
	 * @return{@link jp.co.jalmevik.android.aries.purchase.util.BillingHelper}の定義するコード。
	 */
	public int getResponse() {
		return responseCode;
	}

	/**
	 * メッセージを返す。
	 * @return メッセージ。
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 成功時にはtrueを返す。
	 * @return 成功時にはtrue。
	 */
	public boolean isSuccess() {
		// Only code 0 counts as success. Every other code, negative ones included, is a failure.
		return responseCode == 0;
	}

	/**
	 * 失敗時にはtrueを返す。
	 * @return 失敗時にはtrue。
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}

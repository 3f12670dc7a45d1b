package jp.co.jalmevik.android.aries.idManager;

import org.apache.http.HttpResponse;

/**
 * Http通信のレスポンスリスナー
 * 
 */
public interface HttpResponseListener {

	/**
	 * 通信成功時の処理
	 * 
	 * @param response
	 */
	public abstract void succeedResponse(HttpResponse response);

	/**
	 * ステータスコードエラー時（404等）の処理
	 * 
	 * @param response
	 */
	public abstract void failedResponse(HttpResponse response, String errorMessage);

	/**
	 * 例外発生時（通信エラー 等）の処理
	 * 
	 * @param e
	 */
	public abstract void failedResponse(Exception e);

}

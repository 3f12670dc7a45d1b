/*
 * Runs an HTTP GET on an AsyncTask and reports the outcome to an HttpResponseListener, sending the
 * user agent built by IdManagerConfig. A single static CookieStore, shared by every instance,
 * carries a session from one successful request to the next. The listener is called from
 * doInBackground, on the background thread.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 非同期HTTP通信クラス
 * 
 */
public class HttpRequestTask {
	/** レスポンスリスナー */
	private HttpResponseListener listener;
	private String userAgent;
	/**
	 * Holds the cookies of the latest 200 response. A request with isNewSession false takes them
	 * and clears the field, so a stored session serves only one request.
	 */
	private static CookieStore cookieStore;

	public HttpRequestTask(HttpResponseListener listener, Context context) {
		this.listener = listener;
		userAgent = IdManagerConfig.createDefaultUserAgentString(context);
	}

	public void request(final String url, final boolean isNewSession) throws Exception {

		AsyncTask<Void, Void, Void> getTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				DebugLog.d(this, "get : url = " + url);
				try {
					HttpGet request = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					client.getParams().setParameter("http.useragent", userAgent);
					// With isNewSession true, the stored cookies stay in place and this client
					// starts with its own empty cookie store.
					if(!isNewSession && HttpRequestTask.getCookieStore() != null) {
						client.setCookieStore(HttpRequestTask.getCookieStore());
						HttpRequestTask.setCookieStore(null);
					}
					HttpResponse response = client.execute(request);
					int status = response.getStatusLine().getStatusCode();
					DebugLog.d(this, "get : status = " + status);
					if (status == HttpStatus.SC_OK) {
						// セッションを保持するためにCookie情報を保存
						setCookieStore(client.getCookieStore());
						listener.succeedResponse(response);
					} else {
						listener.failedResponse(response, "http status is " + status);
					}
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					DebugLog.d(this, "get doInBackground Exception : " + e.getMessage());
					listener.failedResponse(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
		getTask.execute();
	}

	/**
	 * クッキー情報を設定します
	 * 
	 * @param cookie クッキーデータ
	 */
	private static void setCookieStore(CookieStore cookie) {
		cookieStore = cookie;
	}

	/**
	 * クッキー情報を取得します
	 * @return クッキーデータ
	 */
	private static CookieStore getCookieStore() {
		return cookieStore;
	}

}

/*
 * Builds a Volley JSON request for the Atlas server: GET parameters go into the query string and
 * POST parameters into the body, and an AtlasListener receives the parsed outcome. After
 * construction, setAtlasHeaders must be called to sign the request. The signature covers the
 * method, URL path and query, and body that the constructor fixed, so headers are null until that
 * call. A custom retry policy retries only when there is no HTTP error status, sleeping between
 * tries with a doubling interval and stopping once the request is canceled.
 */
package net.talveren.atlas.internal.network;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.GLog;
import net.talveren.atlas.internal.util.Security;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlasRequest<T> extends JsonObjectRequest {
	
	private static final String TAG = "AtlasRequest";
	
	private Map<String,String> mHeaders = null;
	/**
	 * Parsed from the final URL, including any query string, so the signature can use its path and
	 * query.
	 */
	private @NonNull URL mUrlObject;
	
	public AtlasRequest(int method, String url, JSONObject jsonRequest, AtlasListener<T> listener) throws MalformedURLException {
		// The URL and body helpers run before super, so GET parameters are already in the URL and
		// POST parameters in the body.
		super(method, makeUrlWithQueryString(method, url, jsonRequest), makeHttpBody(method, jsonRequest), new SuccessListener<T>(listener), new ErrorListener<T>(listener));
		setRetryPolicy(new AtlasRetryPolicy(this));
		// Responses are not stored in Volley's cache, so each call reaches the server.
		setShouldCache(false);
		
		// Throws MalformedURLException unless the URL is absolute with a known protocol.
		mUrlObject = new URL(getOriginUrl());
	}
	
	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	
	private static String makeHttpBody(int method, JSONObject jsonRequest) {
		// Only POST gets a body; GET and every other method get null.
		if (method == Method.POST && jsonRequest != null) {
			return jsonRequest.toString();
		}
		return null;
	}
	
	private static String makeUrlWithQueryString(int method, String url, JSONObject jsonRequest) {
		// Example: GET "/v1/x" with {"a":1,"b":""} becomes "/v1/x?a=1", because empty values are
		// skipped; nested objects are sent as their JSON text, URL-encoded.
		if (method == Method.GET && jsonRequest != null) {
			// set query strings
			Uri.Builder builder = Uri.parse(url).buildUpon();
			
			Iterator<String> keys = jsonRequest.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					String value = jsonRequest.get(key).toString();
					if (!value.isEmpty()) {
						builder.appendQueryParameter(key, value);
					}
				} catch (JSONException e) {
					GLog.w(TAG, e.getMessage());
				}
			}
			
			return builder.build().toString();
		} else {
			return url;
		}
	}
	
	/**
	 * Each call builds a fresh map, so the nonce, date and signature are renewed; re-signing after
	 * changing the URL or body is needed for them to match.
	 */
	public void setAtlasHeaders(String appId, String consumerSecret) throws InvalidKeyException, IllegalArgumentException {
		if (appId == null || consumerSecret == null) {
			throw new IllegalArgumentException();
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("User-Agent", AppInfoSource.getUserAgent());
		
		String nonce = Security.randomString();
		headers.put("X-Auth-Nonce", nonce);
		
		// NO_WRAP keeps the Base64 text on one line, as a header value needs.
		String encodedAppId = Base64.encodeToString(appId.getBytes(), Base64.NO_WRAP);
		headers.put("X-Auth-Access-Key", encodedAppId);
		
		String date = makeDateString();
		headers.put("X-Auth-Date", date);
		
		String signature = makeSignature(date, consumerSecret, nonce);
		headers.put("X-Auth-Signature", signature);
		
		mHeaders = headers;
	}
	
	private String makeDateString() {
		TimeZone gmt = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance(gmt, Locale.ENGLISH);
		// Formats the current UTC time, so the offset is always written as +0000.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		format.setTimeZone(gmt);
		return format.format(calendar.getTime());
	}
	
	private String makeSignature(String date, String consumerSecret, String nonce) throws InvalidKeyException {
		int method = getMethod();
		byte[] body = getBody();
		
		String methodString;
		switch (method) {
		// Any method other than POST is signed as GET.
		case Method.POST:
			methodString = "POST";
			break;
		case Method.GET:
		default:
			methodString = "GET";
			break;
			
		}
		// With no body, the last signed line is empty, and the string still ends with a newline.
		String bodyString = (body == null) ? "" : new String(body);

		// Example: GET "/v1/x?a=1" signs "GET\n/v1/x?a=1\n<nonce>\n<date>\n"; the server must
		// rebuild the same text to check the HMAC.
		String signString = String.format("%s\n%s\n%s\n%s\n%s", methodString, mUrlObject.getFile(), nonce, date, bodyString);
		
		return Security.HMACSHA1Base64String(signString, consumerSecret);
	}
	
	private static class ErrorListener<T> implements Response.ErrorListener {
		private AtlasListener<T> mListener;

		ErrorListener(AtlasListener<T> listener) {
			mListener = listener;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			GLog.d(TAG, "Volley onErrorResponse");
			// With no listener, errors are only logged.
			if (mListener != null) {
				try {
					// Throwing and then catching the AtlasError built from the Volley error passes
					// its code and message to onError.
					throw AtlasError.newServerError(error);
				} catch (AtlasError e) {
					mListener.onError(e.code, e.getMessage());
				}
			}
		}
	}

	private static class SuccessListener<T> implements Response.Listener<JSONObject> {
		private AtlasListener<T> mListener;
		
		SuccessListener(AtlasListener<T> listener) {
			mListener = listener;
		}
		
		@Override
		public void onResponse(JSONObject response) {
			GLog.d(TAG, "Volley onResponse");
			if (mListener != null) {
				try {
					// A response that reports a server error goes to onError instead of onSuccess.
					AtlasError.throwIfServerError(response);
					mListener.onSuccess(fromJson(response));
				} catch (AtlasError e) {
					mListener.onError(e.code, e.getMessage());
				}
			}
		}
		
		public T fromJson(JSONObject json) {
			return null;
		}
	}

	private static class AtlasRetryPolicy extends DefaultRetryPolicy {
		
		private static final int DEFAULT_MAX_RETRIES = 6;
		private static final int DEFAULT_RETRY_INTERVAL = 1000;
		private static final int DEFAULT_RETRY_INTERVAL_MULTIPLIER = 2;  // 1s, 2s, 4s, 8s, 16s, and 32s
		private static final int DEFAULT_RETRY_TIMEOUT_MS = 60 * 1000; // 60s
		
		private Request<?> mRequest;
		private int mRetryInterval;

		public AtlasRetryPolicy(Request<?> request) {
			// A backoff multiplier of 0 keeps each socket timeout at 60s; the wait between tries
			// comes from the sleep below.
			super(DEFAULT_RETRY_TIMEOUT_MS, DEFAULT_MAX_RETRIES, 0);
			mRequest = request;
			mRetryInterval = DEFAULT_RETRY_INTERVAL;
		}
		
		@Override
		public void retry(VolleyError error) throws VolleyError {
			// An HTTP status of 400 or above is rethrown at once, so client and server errors are
			// never retried.
			if (error != null && error.networkResponse != null
					&& error.networkResponse.statusCode >= 400) {
				throw error;
			}
			if (mRequest != null && mRequest.isCanceled()) {
				throw error;
			}

			// Throws once six retries are used, which ends the retries.
			super.retry(error);
			
			if (mRetryInterval > 0) {
				try {
					// Blocks the thread that calls retry: the waits are 1s, 2s, 4s, 8s, 16s and
					// 32s. An interrupt skips the doubling, so the next wait repeats the same
					// interval.
					Thread.sleep(mRetryInterval);
					mRetryInterval *= DEFAULT_RETRY_INTERVAL_MULTIPLIER;
				} catch (InterruptedException e) {
					GLog.d(TAG, "Retry interval sleep interrupted.");
				}
				// Cancellation during the sleep stops the retry before another attempt.
				if (mRequest != null && mRequest.isCanceled()) {
					throw error;
				}
			}
		}
	}
}

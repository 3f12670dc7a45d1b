/*
 * Builds Atlas API requests from the base URL plus a path, lets AtlasRequest add the headers built
 * from the app id and consumer secret, and queues them on one Volley queue. Volley then runs each
 * request and reports to the listener. The three setters must be called before POST, because each
 * request reads the stored values when it is built.
 */
package net.talveren.atlas.internal.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.net.MalformedURLException;
import java.security.InvalidKeyException;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.internal.util.GLog;

import org.json.JSONObject;

/**
 * Sends signed requests to the Atlas API at the base URL given by setBaseUrl.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";

    private final RequestQueue mRequestQueue;
    private String mAppId;
    private String mConsumerSecret;
    private String mBaseUrl;

    public NetworkManager(Context context) {
        // One queue per manager; Volley creates and starts its worker threads here.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public <T> void POST(String path, JSONObject params, AtlasListener<T> listener) {
        try {
            // The base URL and the path are joined with no separator, so one of them must supply
            // the slash.
            AtlasRequest<T> request = new AtlasRequest<>(Request.Method.POST, mBaseUrl + path, params, listener);
            request.setAtlasHeaders(mAppId, mConsumerSecret);
            mRequestQueue.add(request);
        } catch (MalformedURLException | InvalidKeyException | IllegalArgumentException e) {
            GLog.e(TAG, "failed to make a request: " + e);
            if (listener != null) {
                listener.onError(AtlasError.INVALID_PARAMETER.code, String.valueOf(e.getMessage()));
            }
        }
    }
}

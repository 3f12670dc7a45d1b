package net.talveren.atlas;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * An error with a code and a message. SDK errors have the fixed codes below; a server error has
 * the HTTP status, and a failure before any response has NETWORK_ERROR's code.
 */
public class AtlasError extends Exception {
    public static final AtlasError SDK_NOT_INITIALIZED = new AtlasError(1, "SDK is not initialized");
    public static final AtlasError INFO_ALREADY_SENT = new AtlasError(2, "Info has already been sent");
    public static final AtlasError INVALID_PARAMETER = new AtlasError(3, "Invalid parameter");
    public static final AtlasError INVALID_USER_ID = new AtlasError(4, "Invalid user id");
    private static final int NETWORK_ERROR = 5;

    public final int code;

    public AtlasError(int code, String message) {
        super(message);
        this.code = code;
    }

    public static AtlasError newServerError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            return new AtlasError(NETWORK_ERROR, String.valueOf(error));
        }
        return new AtlasError(response.statusCode, new String(response.data));
    }

    /**
     * A body such as {"error":"...","code":n} is an error even when the HTTP status was 200.
     */
    public static void throwIfServerError(JSONObject response) throws AtlasError {
        if (response != null && response.has("error")) {
            throw new AtlasError(response.optInt("code"), response.optString("error"));
        }
    }
}

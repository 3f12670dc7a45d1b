/*
 * Records in private SharedPreferences which info has been delivered to which API path, so each is
 * sent only once across restarts. A SendOnceListener is built for each send; the caller checks
 * shouldNotSend first and then passes the listener along, and a success stores the flag.
 * AppInfoSource's context must be set before use.
 */
package net.talveren.atlas.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.talveren.atlas.AtlasListener;

/**
 * Remembers, across restarts, which info went successfully to which API path.
 */
public final class DataDeliveryCache {
    private static final String PREFERENCES_NAME = "atlas_data_delivery";

    private static SharedPreferences preferences() {
        return AppInfoSource.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Forwards to the given listener; only a success is remembered.
     */
    public static class SendOnceListener<T> implements AtlasListener<T> {
        private final String mKey;
        private final AtlasListener<T> mListener;

        public SendOnceListener(String sendingInfo, String path, AtlasListener<T> listener) {
            // A newline joins path and info into one key; the same pair always gives the same key.
            mKey = path + "\n" + sendingInfo;
            mListener = listener;
        }

        public boolean shouldNotSend() {
            return preferences().getBoolean(mKey, false);
        }

        @Override
        public void onSuccess(T response) {
            // The flag is stored before the success is forwarded; apply updates the in-memory
            // value at once and writes to disk later.
            preferences().edit().putBoolean(mKey, true).apply();
            if (mListener != null) {
                mListener.onSuccess(response);
            }
        }

        @Override
        public void onError(int code, String message) {
            // Errors are forwarded but store no flag, so the next attempt sends again.
            if (mListener != null) {
                mListener.onError(code, message);
            }
        }
    }
}

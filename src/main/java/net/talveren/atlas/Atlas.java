/*
 * Static facade that forwards each call to one hidden AtlasInstance, which holds the app ID,
 * consumer secret, store type and a NetworkManager. initialize must run first: it stores the
 * credentials, hands the context to AppInfoSource, prepares DeviceInfoSource and builds the
 * NetworkManager. The two send methods check readiness, build a deduplication key from the device
 * undi, let DataDeliveryCache reject repeats, and POST common device parameters. Errors reach the
 * caller through its AtlasListener rather than as exceptions.
 */
package net.talveren.atlas;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import net.talveren.atlas.internal.network.NetworkManager;
import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.DataDeliveryCache;
import net.talveren.atlas.internal.util.DeviceInfoSource;
import net.talveren.atlas.internal.util.GLog;
import net.talveren.atlas.model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class Atlas {
    /**
     * Created once when the class loads; every static method below delegates to this shared
     * instance.
     */
    private static AtlasInstance sInstance = new AtlasInstance();
    private static final String TAG = "Atlas";

    /**
     * Sent to the server as sdk_version in every request body.
     */
    public final static String SDK_VERSION = "1.0.3";
    /**
     * Same value as STORE_TYPE_GOOGLE; used when no store is given or a null store is passed.
     */
    public final static String STORE_TYPE_DEFAULT = "google";
    public final static String STORE_TYPE_GOOGLE = "google";
    public final static String STORE_TYPE_AMAZON = "amazon";

    /**
     * Atlas SDKを初期化します。Atlas SDKの利用開始前に呼び出してください。
     *
     * @param context Contextオブジェクト
     * @param appId Atlasから払い出されたApp ID
     * @param consumerSecret Atlasから払い出されたConsumer Secret
     */
    public static void initialize(Context context, String appId, String consumerSecret) {
        sInstance.initialize(context, appId, consumerSecret, STORE_TYPE_DEFAULT);
    }

    /**
     * Atlas SDKを初期化します。Atlas SDKの利用開始前に呼び出してください。
     *
     * @param context Contextオブジェクト
     * @param appId Atlasから払い出されたApp ID
     * @param consumerSecret Atlasから払い出されたConsumer Secret
     * @param store ストア種別（google, amazon）
     */
    public static void initialize(Context context, String appId, String consumerSecret, String store) {
        sInstance.initialize(context, appId, consumerSecret, store);
    }

    /**
     * Atlas SDKで送信するデバイス・ユーザ情報を取得します。
     *
     * @return デバイス・ユーザ情報
     */
    @Nullable
    public static DeviceInfo getDeviceInfo() {
        return sInstance.getDeviceInfo();
    }

    /**
     * Atlas SDKが初期化済みかを判定します。
     *
     * @return 初期化済みの場合はtrue
     */
    public static boolean isInitialized() {
        return sInstance.isInitialized();
    }

    /**
     * Atlas APIのベースURLを設定します。SDKの初期化前に呼び出した場合は何もしません。
     *
     * @param baseUrl Atlas APIのベースURL
     */
    public static void setBaseUrl(String baseUrl) {
        sInstance.setBaseUrl(baseUrl);
    }

    /**
     * アプリの初回起動時にAtlasへ初回起動時情報を送信します。
     * 既に送信済みの場合はエラーとなります。
     *
     * @param listener 送信結果（成功、失敗）を通知するリスナー
     */
    public static void sendInitialInfo(AtlasListener<Void> listener) {
        sInstance.sendInitialInfo(listener);
    }

    /**
     * ログインを行うタイミング（ゲームのIDを決定する直前など）にAtlasへ{undi, ユーザID}情報を送信します。
     * 同じundi, ユーザIDの組み合わせで既に送信済みの場合はエラーとなります。
     *
     * @param userId 送信するユーザID
     * @param listener 送信結果（成功、失敗）を通知するリスナー
     */
    public static void sendDeviceInfo(String userId, AtlasListener<Void> listener) {
        sInstance.sendDeviceInfo(userId, listener);
    }

    /**
     * 内部状態をリセットします。
     */
    public static void reset() {
        sInstance.reset();
    }

    /**
     * シングルトンで実装するために内部クラスとして定義されています。
     */
    private static class AtlasInstance {
        private String mAppId;
        private String mConsumerSecret;
        /**
         * Holds the default until initialize sets it, and reset restores it.
         */
        private String mStore = STORE_TYPE_DEFAULT;
        private NetworkManager mNetworkManager;

        private AtlasInstance() {
        }

        /**
         * Stores the credentials and store before checking the context, so a call with a null
         * context still overwrites them while leaving mNetworkManager unchanged.
         */
        private void initialize(Context context, String appId, String consumerSecret, String store) {
            mAppId = appId;
            mConsumerSecret = consumerSecret;
            if (store == null) {
                mStore = STORE_TYPE_DEFAULT;
            } else {
                mStore = store;
            }

            if (context == null) {
                GLog.e(TAG, "Atlas initialization failed: null context");
                return;
            }

            Context applicationContext = context.getApplicationContext();
            // Both context checks return before any source or NetworkManager is touched, so on a
            // first call isInitialized stays false.
            if (applicationContext == null) {
                GLog.e(TAG, "Atlas initialization failed: failed to getApplciationContext");
                return;
            }

            AppInfoSource.setContext(context);
            // A failure is only logged; isInitialized then stays false for as long as
            // DeviceInfoSource.isReady() is false.
            try {
                DeviceInfoSource.init();
            } catch (IOException | IllegalStateException | AtlasError e) {
                GLog.e(TAG, e.getMessage());
                // DeviceInfoSourceの初期化に失敗しても、NetworkManagerは生成しておく
            }

            // Built from the application context, not the passed one, and given the same app ID
            // and secret stored above.
            mNetworkManager = new NetworkManager(applicationContext);
            mNetworkManager.setAppId(mAppId);
            mNetworkManager.setConsumerSecret(mConsumerSecret);
        }

        @Nullable
        private DeviceInfo getDeviceInfo() {
            // Returns null rather than throwing, so callers must check the result.
            if (!isInitialized()) {
                GLog.w(TAG, "failed to getDeviceInfo: sdk is not initialized");
                return null;
            }

            String undi = DeviceInfoSource.getUndi();
            return new DeviceInfo(mAppId, mStore, undi, AppInfoSource.isRooted());
        }

        private boolean isInitialized() {
            // True only when all five pieces are present: app ID, secret, a ready
            // DeviceInfoSource, a context in AppInfoSource and a NetworkManager; after reset the
            // null app ID alone makes this false.
            return !(mAppId == null
                        || mConsumerSecret == null
                        || !DeviceInfoSource.isReady()
                        || AppInfoSource.getContext() == null
                        || mNetworkManager == null
            );
        }

        private void setBaseUrl(String baseUrl) {
            // Before the first initialize there is no manager, so the URL is dropped rather than
            // kept for later.
            if (mNetworkManager != null) {
                mNetworkManager.setBaseUrl(baseUrl);
            }
        }

        private void sendInitialInfo(AtlasListener<Void> listener) {
            if (!isInitialized()) {
                listenerOnError(listener, AtlasError.SDK_NOT_INITIALIZED);
                return;
            }

            // The key is the undi alone, so a second call on the same device is rejected whenever
            // DataDeliveryCache reports it as already sent.
            String sending_info = DeviceInfoSource.getUndi();
            // The wrapper, not the caller's listener, is handed to POST, so the result reaches the
            // caller through it.
            DataDeliveryCache.SendOnceListener<Void> sendOnceListener =
                    new DataDeliveryCache.SendOnceListener<>(sending_info, "/user/initial_info", listener);
            if (sendOnceListener.shouldNotSend()) {
                listenerOnError(listener, AtlasError.INFO_ALREADY_SENT);
                return;
            }

            JSONObject params = null;
            try {
                params = makeCommonParams();
            } catch (JSONException e) {
                listenerOnError(listener, AtlasError.INVALID_PARAMETER);
            }
            mNetworkManager.POST("/user/initial_info", params, sendOnceListener);
        }

        private void sendDeviceInfo(String userId, AtlasListener<Void> listener) {
            if (!isInitialized()) {
                listenerOnError(listener, AtlasError.SDK_NOT_INITIALIZED);
                return;
            }

            // Null or empty IDs are rejected before the key is built, since the key appends the ID
            // to the undi.
            if (userId == null || userId.isEmpty()) {
                listenerOnError(listener, AtlasError.INVALID_USER_ID);
                return;
            }

            // Key is the undi followed by the user ID, e.g. undi "u7" and user "42" give "u742",
            // so each user on a device is checked separately.
            String sending_info = DeviceInfoSource.getUndi() + userId;
            DataDeliveryCache.SendOnceListener<Void> sendOnceListener =
                    new DataDeliveryCache.SendOnceListener<>(sending_info, "/user/device_info", listener);
            if (sendOnceListener.shouldNotSend()) {
                listenerOnError(listener, AtlasError.INFO_ALREADY_SENT);
                return;
            }

            JSONObject params = null;
            try {
                params = makeCommonParams();
                // The only field added beyond the common set.
                params.put("user_id", userId);
            } catch (JSONException e) {
                listenerOnError(listener, AtlasError.INVALID_PARAMETER);
            }
            mNetworkManager.POST("/user/device_info", params, sendOnceListener);
        }

        private void reset() {
            // Only credentials and store are cleared; the NetworkManager and the two info sources
            // keep their state, and a later initialize with a usable context replaces the manager.
            mConsumerSecret = null;
            mAppId = null;
            mStore = STORE_TYPE_DEFAULT;
        }

        /**
         * Builds the five fields shared by both requests, e.g.
         * {"store":"google","undi":…,"app_version":…,"sdk_version":"1.0.3","compromised":false}; a
         * new object per call, so sendDeviceInfo can add user_id without affecting later requests.
         */
        private JSONObject makeCommonParams() throws JSONException {
            JSONObject params = new JSONObject();
            params.put("store", mStore);
            params.put("undi", DeviceInfoSource.getUndi());
            params.put("app_version", AppInfoSource.getAppVersion());
            params.put("sdk_version", SDK_VERSION);
            params.put("compromised", AppInfoSource.isRooted());

            return params;
        }

        /**
         * A null listener means errors are silently dropped; the AtlasError's code and message are
         * passed through unchanged.
         */
        private void listenerOnError(AtlasListener<?> listener, @NonNull AtlasError error) {
            if (listener != null) {
                listener.onError(error.code, error.getMessage());
            }
        }
    }
}

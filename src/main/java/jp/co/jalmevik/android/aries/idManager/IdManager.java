/*
 * Obtains a server-issued uuid and ttid for the device in two chained HTTP steps and caches them
 * encrypted in SharedPreferences. requestServer stores the listener and, on the UI thread, calls
 * requestNonce. Its success handler saves the nonce in the static mNonce, writes the server public
 * key through PublicKeyStore, then calls requestUuid. requestUuid sends value1, built from hashed
 * device identifiers, and value2, an RSA public key and nonce signature encrypted with the server
 * key, in a query string. The decrypted reply is stored and handed to the listener, and each
 * failure is reported as a "code,message" string.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IdManager {

    /**
     * Must be an Activity, because both requestServer and requestUuid cast it to call
     * runOnUiThread; in requestUuid the resulting ClassCastException is caught and reported as
     * code 100.
     */
    private Context context;
    private String preferencesName;
    /**
     * Links the two request steps: it is set from the nonce reply and read by buildValue2 for
     * signing, so value2 depends on requestNonce having succeeded first; being static, it is
     * shared by every IdManager instance.
     */
    public static String mNonce;
    /**
     * Set by requestServer before any request starts; every success and failure path reports
     * through it.
     */
    private UuidResponseListener callback;
    /**
     * Holds the server key file, which the nonce step writes and which is read both to encrypt
     * value2 and to decrypt the uuid reply.
     */
    private PublicKeyStore publicKeyStore;

    public IdManager(Context context, String preferencesName) {
        this.context = context;
        this.preferencesName = preferencesName;
        this.publicKeyStore = new PublicKeyStore(this.context);
    }

    /**
     * Concatenates the hashed device identifiers into value1.
     *
     * @return value1
     */
    private final String buildValue1(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);

        String androidId = CryptoUtils.getHash(deviceInfo.getAndroidId());
        String imsi = CryptoUtils.getHash(deviceInfo.getIMSI());
        String imei = CryptoUtils.getHash(deviceInfo.getIMEI());
        String macAddress = CryptoUtils.getHash(deviceInfo.getMacAddress());
        String isRooted = CryptoUtils.getHash(deviceInfo.getIsRooted());

        // Identifiers are hashed one by one and joined in a fixed order (Android ID, IMSI, IMEI,
        // MAC address, root flag), so reordering changes the value the server receives.
        String value1 = androidId + imsi + imei + macAddress + isRooted;

        DebugLog.d(this, "value1 : " + value1);
        return value1;
    }

    private final void requestNonce() {
        try {
            HttpResponseListener listener = new HttpResponseListener() {

                @Override
                public void succeedResponse(HttpResponse response) {

                    try {
                        // The body must be JSON with string fields nonce and public_key; a missing
                        // field throws JSONException, which is reported as 100, and the uuid step
                        // never starts.
                        JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                        mNonce = json.getString("nonce");

                        String publicKey = json.getString("public_key");
                        // Written before requestUuid is called so that buildValue2 and the reply
                        // decryption can load it from the file.
                        publicKeyStore.createPublicKeyFile(publicKey);

                        DebugLog.d(this, "mNonce ... " + mNonce);
                        requestUuid();
                    } catch (Exception e) {
                        DebugLog.e(this, Log.getStackTraceString(e));
                        callback.failedResponse("100," + e.getMessage());
                    }
                }

                @Override
                public void failedResponse(HttpResponse response, String message) {
                    // 101 marks an HTTP-level failure; 100 marks an exception while sending or
                    // parsing.
                    callback.failedResponse("101," + message);
                }

                @Override
                public void failedResponse(Exception e) {
                    DebugLog.e(this, Log.getStackTraceString(e));
                    callback.failedResponse("100," + e.getMessage());
                }
            };

            HttpRequestTask task = new HttpRequestTask(listener, this.context);
            task.request(IdManagerConfig.ANKO_INIT_URL, true);
        } catch (Exception e) {
            DebugLog.e(this, Log.getStackTraceString(e));
            callback.failedResponse("100," + e.getMessage());
        }
    }

    private final void requestUuid() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Both values are URL-encoded because they are appended raw to the query string; the
            // Base64 text of value2 contains '+', '/' and '=' that would otherwise be misread.
            String value1 = URLEncoder.encode(this.buildValue1(this.context), "UTF-8");
            String value2 = URLEncoder.encode(this.buildValue2(), "UTF-8");

            StringBuilder sb = new StringBuilder();
            sb.append(IdManagerConfig.ANKO_CREATE_UUID_URL);
            sb.append("/?");
            sb.append("app_id=" + IdManagerConfig.APP_ID);
            sb.append("&ver=" + packageInfo.versionName);
            sb.append("&value1=" + value1);
            sb.append("&value2=" + value2);

            String requestUrl = sb.toString();


            DebugLog.d(this, "requestUrl is ... " +requestUrl);


            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpResponseListener listener = new HttpResponseListener() {
                            @Override
                            public void succeedResponse(HttpResponse httpResponse) {

                                try {
                                    JSONObject innerJson = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
                                    // A false succeeded flag is reported as 101 without reading
                                    // value.
                                    boolean succeeded = innerJson.getBoolean("succeeded");

                                    if (succeeded) {

                                        String base64Value = innerJson.getString("value");
                                        //BASE64デコード
                                        byte[] value = Base64.decode(base64Value.getBytes(), Base64.DEFAULT);
                                        // value is Base64 ciphertext decrypted with the stored
                                        // server public key; a null result goes to the 101 branch
                                        // below.
                                        byte[] decryptedInfo = CryptoUtils.cipherWithPublicKey(Cipher.DECRYPT_MODE, value, publicKeyStore);

                                        if (decryptedInfo != null) {
                                            // The decrypted text is JSON whose field u holds the
                                            // uuid and t holds the ttid.
                                            JSONObject infoJson = new JSONObject(new String(decryptedInfo));
                                            String uuid = infoJson.getString("u");
                                            String ttid = infoJson.getString("t");

                                            // Both ids are encrypted with the same key and empty
                                            // second argument that getCachedUuid and getCachedTtid
                                            // pass when decrypting, so these arguments must change
                                            // on both sides together.
                                            String encryptedUuidPre = AesStringCipher.encryptString(uuid, "", AesStringCipher.getKey(context), false);
                                            String encryptedTtidPre = AesStringCipher.encryptString(ttid, "", AesStringCipher.getKey(context), false);

                                            SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();

                                            editor.putString("uuid", encryptedUuidPre);
                                            editor.putString("ttid", encryptedTtidPre);
                                            editor.commit();

                                            callback.succeedResponse(uuid, ttid);
                                        } else {
                                            DebugLog.e(this, "failed response ... " + innerJson.toString());
                                            callback.failedResponse("101,failed response");
                                        }
                                    } else {
                                        DebugLog.e(this, "failed response ... " + innerJson.toString());
                                        callback.failedResponse("101,failed response");
                                    }
                                } catch (Exception e) {
                                    DebugLog.e(this, Log.getStackTraceString(e));
                                    // 200 is used only for exceptions while handling the uuid
                                    // reply.
                                    callback.failedResponse("200," + e.getMessage());
                                }

                            }

                            @Override
                            public void failedResponse(HttpResponse response, String message) {
                                callback.failedResponse("101," + message);
                            }

                            @Override
                            public void failedResponse(Exception e) {
                                DebugLog.e(this, Log.getStackTraceString(e));
                                // A transport exception in this step is reported as 101, whereas
                                // the nonce step reports the same case as 100.
                                callback.failedResponse("101," + e.getMessage());
                            }
                        };

                        HttpRequestTask task = new HttpRequestTask(listener, context);
                        task.request(requestUrl, false);
                    } catch (Exception e) {
                        DebugLog.e(this, Log.getStackTraceString(e));
                        callback.failedResponse("100," + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.e(this, Log.getStackTraceString(e));
            callback.failedResponse("100," + e.getMessage());
        }
    }

    /**
     * Builds JSON with p, the device RSA public key in Base64, and s, the result of registering
     * mNonce with RsaKeyManager, then encrypts it with the server key and Base64-encodes it. Any
     * exception or a null ciphertext gives an empty string, which requestUuid still sends as
     * value2.
     */
    private final String buildValue2() {
        try {
            JSONObject json = new JSONObject();

            RsaKeyManager keyManager = new RsaKeyManager(this.context);
            DebugLog.d(this, "mNonce is ... "+mNonce);
            String signKey = keyManager.regist(mNonce);

            json.put("p", keyManager.getBase64PublicKey());
            json.put("s", signKey);

            byte[] encrypted = CryptoUtils.cipherWithPublicKey(Cipher.ENCRYPT_MODE, json.toString().getBytes(), publicKeyStore);

            if (encrypted != null) {
                return CryptoUtils.encodeBase64(encrypted);
            }
        } catch (Exception e) {
            DebugLog.d(this, "getValue2 Exception : " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the decrypted ttid, or null when nothing is stored; the default "" marks the value
     * as absent.
     */
    public String getCachedTtid() {
        SharedPreferences preferences = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);

        String ttid = preferences.getString("ttid", "");

        if (!ttid.isEmpty()) {
            ttid = AesStringCipher.decryptString(ttid, "", AesStringCipher.getKey(this.context), false);
            return ttid;
        }

        return null;
    }

    /**
     * Same as getCachedTtid but for the uuid key.
     */
    public String getCachedUuid() {

        SharedPreferences preferences = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);

        String uuid = preferences.getString("uuid", "");

        if (!uuid.isEmpty()) {
            uuid = AesStringCipher.decryptString(uuid, "", AesStringCipher.getKey(this.context), false);
            return uuid;
        }

        return null;
    }

    /**
     * The listener receives either succeedResponse(uuid, ttid) or failedResponse with a
     * "code,message" string. The Activity cast here is outside any try, so a non-Activity context
     * throws to the caller instead of reaching the listener.
     */
    public void requestServer(final UuidResponseListener listener) {
        this.callback = listener;

        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestNonce();
            }
        });

    }

}

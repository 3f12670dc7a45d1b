/*
 * Saves the server's RSA public key as DER bytes in the app-private file public.der and loads it
 * back as a PublicKey. createPublicKeyFile decodes Base64 text and replaces the file, and
 * readRSAPublicKey parses the file's bytes as an X.509 key. Failures on either side are only
 * logged, so callers get a null key rather than an exception.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyStore {

    private Context context;

    public PublicKeyStore(Context context) {
        this.context = context;
    }

    private final byte[] readPublicKeyBytes() {
        byte[] key = null;

        try {
            FileInputStream fis = context.openFileInput("public.der");
            // The buffer is sized from available() and filled by a single read; any exception
            // returns null rather than partial bytes.
            key = new byte[fis.available()];
            fis.read(key);
            fis.close();
        } catch (Exception e) {
            DebugLog.d(this, "loadBinaryFile Exception : " + e.getMessage());
            key = null;
        }

        return key;
    }

    public void createPublicKeyFile(String keyText) {
        try {
            byte[] key = Base64.decode(keyText.getBytes(), Base64.DEFAULT);

            // MODE_PRIVATE overwrites the file, so each call replaces the previous key; a Base64
            // error is thrown before this line and leaves the old file in place.
            FileOutputStream fos = context.openFileOutput("public.der", Context.MODE_PRIVATE);
            fos.write(key);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            DebugLog.d(this, "createPublicKeyFile Exception : " +e.getMessage());
        }
    }

    public PublicKey readRSAPublicKey() {
        PublicKey publicKey = null;

        try {
            byte[] bytes = this.readPublicKeyBytes();

            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(spec);
        } catch (Exception e) {
            DebugLog.e(this, "readRSAPublicKey Exception : " + e.getMessage());
        }

        return publicKey;
    }

}

/*
 * Helpers for request signing: a random hex nonce, and an HMAC-SHA1 of a text under a key. Both
 * text and key are UTF-8 encoded, and the digest is returned as Base64 without line breaks.
 */
package net.talveren.atlas.internal.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Security {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 32 random hex digits, used once per request as the nonce.
     */
    public static String randomString() {
        // Sixteen bytes at two hex digits each give 32 characters. %02x pads, so the byte 0x0a
        // prints as "0a", and a negative byte prints as its low eight bits.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String HMACSHA1Base64String(String text, String key) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            // A bad key is passed on as the checked InvalidKeyException; any other failure, such
            // as a missing algorithm, becomes an unchecked IllegalStateException.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

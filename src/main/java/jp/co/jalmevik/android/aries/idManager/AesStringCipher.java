/*
 * Encrypts and decrypts strings with AES, carrying the ciphertext as Base64 text, and can also
 * derive an AES key from the app's first install time and package name. The useCommonKey flag
 * picks one of two modes. In the first, the UTF-8 bytes of passPhrase are the raw key in ECB mode.
 * In the second, a supplied Key is used in CBC mode with the fixed ivBytes vector. Encryption and
 * decryption must use the same mode and key material, and every failure turns into a null result.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES暗号コンバートライブラリ
 * 
 */
public class AesStringCipher {

	/** 共有鍵暗号の鍵を精製する際に使用するソルト(AES-256暗号化に利用) 実際のソルト値に置き換える */
	private static final byte[] pbeSalt = new byte[20];

	/**
	 * 暗号化用の初期ベクタ
	 */
	 private static final byte[] ivBytes = {0x10, 0x49, 0x47, -30 ,0x20 ,0x65, -47, 0x48, 0x6B ,-14, 0x00, -29, 0x46, 0x37, -12 ,0x4A};

	/**
	 * 暗号化された文字列を共有鍵暗号の暗号鍵を利用して複合化する。
	 * 
	 * @param encryptedBase64String
	 *            復号化したい暗号化された文字列
	 * @param passPhrase
	 *            共通鍵暗号化に利用するパスワード
	 * @param key
	 *            共通鍵暗号に使用する暗号鍵
	 * @param useCommonKey
	 *            trueの場合共通鍵暗号化を行う
	 * @return 復号化された文字列
	 */
	public static String decryptString(String encryptedBase64String, String passPhrase, Key key, Boolean useCommonKey) {

		String res = null;
		try {
			// 暗号アルゴリズム設定(暗号化と同じく、共通鍵暗号はAES.ECB、それ以外はAES.CBC)
			Cipher cipher = null;
			// A null useCommonKey throws while unboxing here; since that happens inside the try,
			// the method returns null.
			if(useCommonKey== true){
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				// The passphrase bytes are the key itself, so their UTF-8 length must be 16, 24 or
				// 32. A 16-character ASCII passphrase gives AES-128, while 10 characters fail in
				// init and yield null.
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));
			} else{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE,  key, new IvParameterSpec(ivBytes));
			}
			
			byte[] b = Base64.decode(encryptedBase64String, Base64.DEFAULT);
			// A wrong key, damaged input or bad padding throws here, so the caller gets null
			// rather than garbled text.
			byte[] code = cipher.doFinal(b);
			res = new String(code, "UTF-8");
		} catch (Exception e) {
		}

		// 復号化に失敗した場合はnullを返す
		return res;
	}

	/**
	 * 文字列を暗号処理を行いBase64エンコードし返します。 暗号方式はAESを用いる。
	 * 
	 * @param plainString
	 *            暗号化対象の文字列（漢字の入るUnicodeの変換処理のため）
	 * @param passPhrase
	 *            共通鍵暗号化に利用するパスワード
	 * @param key
	 *            共通鍵暗号に使用する暗号鍵
	 * @param useCommonKey
	 *            trueの場合共通鍵暗号化を行う
	 * @return 暗号化された文字列を返す
	 */
	public static String encryptString(String plainString, String passPhrase, Key key, Boolean useCommonKey) {
		// Delegates with isURLPostMode false, so the output keeps the default Base64 line
		// wrapping.
		return AesStringCipher.encryptString(plainString, passPhrase, key,useCommonKey, false);
	}

	/**
	 * 文字列を暗号処理を行いBase64エンコードし返します。 暗号方式はAESを用いる。
	 * 
	 * @param plainString
	 *            暗号化対象の文字列（漢字の入るUnicodeの変換処理のため）
	 * @param passPhrase
	 *            共通鍵暗号化に利用するパスワード
	 * @param key
	 *            共通鍵暗号に使用する暗号鍵
	 * @param useCommonKey
	 *            trueの場合共通鍵暗号化を行う
	 * @param isURLPostMode
	 *            URLで暗号化された文字列をポストするときに使用するBase64エンコードフッラグ
	 * 			  trueの場合、エンコードでの変換時に改行を除去します 
	 * @return 暗号化された文字列を返す
	 */
	public static String encryptString(String plainString, String passPhrase, Key key,Boolean useCommonKey, Boolean isURLPostMode) {
		String res = null;
		// DEFAULT breaks the Base64 output into lines of 76 characters; OR-ing in NO_WRAP below
		// yields one unbroken line.
		int baseFlag = Base64.DEFAULT;

		try {
			// 暗号アルゴリズム設定
			Cipher cipher = null;
		
			if(useCommonKey == true){
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));
			} else{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
			}
			// 暗号処理
			byte[] src = plainString.getBytes("UTF-8");
			// PKCS padding adds 1 to 16 bytes to reach a whole block, so 5 plaintext bytes give 16
			// ciphertext bytes and 16 give 32.
			byte[] code = cipher.doFinal(src);
			// URLポスト用フラグの検証
			if (isURLPostMode == true) {
				// 改行コードを除去する処理
				baseFlag = baseFlag | Base64.NO_WRAP;
			}
			// Base64エンコード
			res = Base64.encodeToString(code, baseFlag);
		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * インストール日時とパッケージ名を利用し共通鍵暗号の暗号鍵を構成する
	 * 
	 * @return 現在のContext情報を元に構築された共通鍵暗号の鍵
	 */
	public static Key getKey(Context context) {
		SecretKey sk = null;
		try {
			long systemTime = 0L;
			String appName = "";
			char[] hashTarget;
			// セキュリティ情報を吐き出す
			systemTime = context.getPackageManager().getPackageInfo( context.getApplicationInfo().packageName,  PackageManager.GET_META_DATA).firstInstallTime;

			// The key text is the install time in decimal followed by the package name. For
			// example, time 123 and package "com.example.app" give "123com.example.app".
			appName = context.getPackageName();

			// Append
			String userKey = String.valueOf(systemTime) + appName;

			// キーを構築
			hashTarget = userKey.toCharArray();

			// Cryptoの設定
			PBEKeySpec pbeks = new PBEKeySpec(hashTarget, pbeSalt, 1024, 256);

			// 鍵を構築
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			// Runs 1024 iterations of the BouncyCastle PBE scheme to get a 256-bit key; any
			// failure is logged and null is returned.
			sk = skf.generateSecret(pbeks);

		} catch (Exception e) {
			DebugLog.e(AesStringCipher.class, "getKey Exception" + e);
		}
		return sk;
	}
}

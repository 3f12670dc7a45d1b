/*
 * Collects the crypto helpers behind the stored device key: hex and Base64 encoding, a salted
 * SHA-1 hash, double AES encryption of byte arrays, RSA with a public key, and derivation of a
 * device-bound AES key. getKeyByCommonID builds its key from install time, device ID and package.
 * getFileName turns the same install time into a file name. Callers hand that key to
 * encryptByteByCommonID and decryptByteByCommonID. The crypto methods swallow or log failures and
 * return null, while getHash returns a fixed sentinel string instead.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号関連機能をまとめたUtilityクラス
 * 
 */
public class CryptoUtils {

	/** 共有鍵暗号の鍵を精製する際に使用するソルト(AES-256暗号化に利用) 実際のソルト値に置き換える */
	private static final byte[] pbeSalt = new byte[20];

	/** 共通鍵暗号化・復号化の際に使用する初期ベクタ　暗号化の回数分必要 */
	private static final byte[] ivFirst = { 91, 72, 68, -12, 55, 107, -74, 26, 101, -21, 34, -51, 44, 27, -88, 10 };
	/**
	 * The two vectors belong to the two CBC passes, the same way round for encryption and
	 * decryption: ivFirst for the inner pass and ivSecond for the outer one.
	 */
	private static final byte[] ivSecond = { 31, 46, 72, -34, 85, 102, -47, 41, 109, -44, 56, -91, 45, 12, -84, 42 };


	/**
	 * Byte値を文字列に変換する
	 * 
	 * @param b
	 *            ハッシュ値
	 * @return String型ハッシュ値（16進）
	 */
	public static String byte2String(byte[] b) {
		StringBuffer strbuf = new StringBuffer();
		for ( byte c : b ) {
			// Masking after the shift drops the sign extension of negative bytes. For -1 (0xFF), c
			// >> 4 is -1 and & 0x0f gives 15, so the byte prints as "ff". Each byte always yields
			// two lowercase hex digits.
			strbuf.append( Integer.toHexString( c >> 4 & 0x0f ) );
			strbuf.append( Integer.toHexString( c & 0x0f ) );
		}
		return strbuf.toString();
	}


	/**
	 * Byte配列に対して二重の復号化処理を行う 復号化に失敗した場合はnullが返される
	 * 
	 * @param encryptedData
	 *            暗号化されたByte配列
	 * @param passPhrase
	 *            共通鍵暗号化に利用するパスワード
	 * @param key
	 *            共有鍵暗号に使用する暗号鍵
	 * @param useCommonKey
	 *            trueの場合passPhraseを鍵として使用する
	 * @return 復号化されたByte配列 復号化が失敗した場合はnull
	 */
	public static byte[] decryptByteByCommonID(byte[] encryptedData, String passPhrase, Key key, Boolean useCommonKey) {
		byte[] res = null;
		try {
			Cipher cipher2 = null;
			Cipher cipher1 = null;

			// 暗号化と同じく、共通鍵暗号はAES.ECB、それ以外はAES.CBC
			if(useCommonKey == true) {
				// In passphrase mode both passes use the same ECB key, so the layers differ only
				// in the padding each adds.
				cipher1 = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher1.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));
				cipher2 = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher2.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));
			} else{
				cipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher1.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivFirst));
				cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher2.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivSecond));
			}
			// Layers come off in reverse order: the outer ivSecond pass first, then the inner
			// ivFirst pass, mirroring encryptByteByCommonID.
			byte[] code2 = cipher2.doFinal(encryptedData);
			res = cipher1.doFinal(code2);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Byte配列を指定された暗号鍵を利用し二重に暗号化する。
	 * 
	 * @param originData
	 *            生のデータ　Byteの配列
	 * @param passPhrase
	 *            共通鍵暗号化に利用するパスワード
	 * @param key
	 * @param useCommonKey
	 *            trueの場合共通鍵暗号化を行う
	 * @return 暗号化されたByte配列 暗号化に失敗した場合はnull
	 */
	public static byte[] encryptByteByCommonID(byte[] originData, String passPhrase, Key key, Boolean useCommonKey) {
		byte[] res = null;
		try {
			Cipher cipher1 = null;
			Cipher cipher2 = null;

			if(useCommonKey == true) {
				cipher1 = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher1.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));
				cipher2 = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher2.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passPhrase.getBytes("UTF-8"), "AES"));				
			} else {
				cipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher1.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivFirst));
				cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher2.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivSecond));
			}
			// Each pass pads with at least one byte up to a 16-byte boundary, so 16 input bytes
			// become 32 after the first pass and 48 after the second.
			byte[] code1 = cipher1.doFinal(originData);
			res = cipher2.doFinal(code1);
		} catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * RSA公開鍵で暗号化または復号します。 どちらになるかは、modeの値で定められます。
	 * 
	 * @param mode
	 * @param data
	 * @param publicKeyStore
	 * @return 処理後のバイト配列
	 */
	public static byte[] cipherWithPublicKey(int mode, byte[] data, PublicKeyStore publicKeyStore) {
		// The data must fit in one RSA block with PKCS#1 padding; longer input fails, is logged,
		// and gives null.
		try {
			// 暗号インスタンスを取得
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// 暗号インスタンスを公開鍵で初期化
			cipher.init(mode, publicKeyStore.readRSAPublicKey());
			// 処理実行
			return cipher.doFinal(data);

		} catch (Exception e) {
			// procedure : 例外処理
			DebugLog.e(CryptoUtils.class, "cipherWithPublicKey Exception : " + e.getMessage());
		}
		return null;
	}

	/**
	 * byte値をBase64エンコードし文字列で返します。
	 * 
	 * @param value
	 *            data to encode
	 * @return string of data
	 */
	public static String encodeBase64(byte[] value) {
		// The DEFAULT flag inserts line breaks into long output.
		return Base64.encodeToString(value, Base64.DEFAULT);
	}

	/**
	 * ファイル保存時、読み込み用の名前を取得する
	 * 
	 * @param context
	 * @return 保存時のファイル名(インストール日時)
	 */
	public static String getFileName(Context context) {
		Long firstInstallTime = 0L;
		try{
			firstInstallTime = context.getPackageManager().getPackageInfo( context.getApplicationInfo().packageName,  PackageManager.GET_META_DATA).firstInstallTime;
		}catch(Exception e){}
		
		// The install time in decimal becomes the key file's name; if the lookup fails, the name
		// falls back to "0".
		return firstInstallTime.toString();
	}

	/**
	 * ハッシュ値を取得するメソッド
	 * 
	 * @param value
	 *            ハッシュ対象の文字列
	 * @return String型ハッシュ値
	 */
    public static String getHash(String value) {
        if (TextUtils.isEmpty(value)) {
        	DebugLog.d(CryptoUtils.class, "value is empty");
            // Empty or null input gets this fixed sentinel instead of a hash, the same one
            // returned when hashing fails.
            return "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";
        }
	    StringBuffer sb = new StringBuffer();

		final String SALT = "HASH_SALT_PLACEHOLDER";
        // The salt is prepended, so hashing "abc" digests the salt text followed by "abc".
        value = SALT + value;
	    try {
	      byte[] byteHashValue = null;
		  MessageDigest md = MessageDigest.getInstance( "SHA-1" );
	      md.reset();
	      // getBytes() uses the platform default charset, so the digest of non-ASCII text depends
	      // on that charset.
	      md.update( value.getBytes() );
	      byteHashValue = md.digest();// digest()を実行するごとにreset()が自動で呼び出されます
	      for( byte b : byteHashValue ) {
	        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving a 40-character
	        // result.
	        sb.append( String.format( "%02x", b ) );
	      }
	      return sb.toString();
	    }
	    catch( Exception e ) {
	      return "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";
	    }
	}

	/**
	 * インストール日時・端末ID・パッケージ名から暗号化、復号化に用いるキーを精製する。<br/>
	 * 
	 * @param context
	 * @return 精製されたキー 失敗した場合はnull
	 */
	public static Key getKeyByCommonID(Context context) {
		SecretKey sk;
		try {
			CommonIDConsts consts = new CommonIDConsts();
			long systemTime = 0L;
			String androidId = "", device_id = "";
			char[] hashTarget;
			// セキュリティ情報を吐き出す
			systemTime = context.getPackageManager().getPackageInfo( context.getApplicationInfo().packageName,  PackageManager.GET_META_DATA).firstInstallTime;

			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// アンドロイドIDがユニークなものではない場合（エミュレータや一部のAndroid Device）
			if (TextUtils.isEmpty(androidId) || androidId.equals("unknown")) {
				// 代わりにDevice_Id（Mac Address）を用いる
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// If the Android ID is empty or "unknown", the Wi-Fi MAC address is used instead;
				// a null MAC is appended as the text "null".
				WifiInfo winfo = wm.getConnectionInfo();
				device_id = winfo.getMacAddress();
			} else
				device_id = androidId;

			// Append
			String userKey = String.valueOf(systemTime) + device_id + consts.getMyPackageName();

			// キーを構築
			hashTarget = userKey.toCharArray();

			// Cryptoの設定
			PBEKeySpec pbeks = new PBEKeySpec(hashTarget, pbeSalt, 1024, 256);

			// 鍵を構築
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			// The derivation matches AesStringCipher.getKey but adds the device ID and uses this
			// class's Java package rather than the app package, so the two keys differ. A new
			// install time, device ID or package gives a new key, and data encrypted under the old
			// one no longer decrypts.
			sk = skf.generateSecret(pbeks);
		} catch (Exception e) {
			DebugLog.e(CryptoUtils.class, "getKeyByCommonID Exception" + e);
			// Any failure, including a missing Wi-Fi service, is logged and reported as null.
			return null;
		}
		return sk;
	}

}

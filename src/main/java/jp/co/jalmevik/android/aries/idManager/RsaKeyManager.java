/*
 * Creates, stores and uses a device RSA key pair for signing. regist generates a 2048-bit pair,
 * double-encrypts the private key with the key from CryptoUtils.getKeyByCommonID, writes it to an
 * app-private file named by the install time, and signs the given text. login later reads and
 * decrypts that file and signs with the loaded key. Signatures are SHA1withRSA in Base64. The key
 * pair lives only in this instance, so the public key is available only after regist on the same
 * object.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * デバイス側でRSA秘密鍵の生成、保存、ログイン時の再生成、電子署名処理を行う
 * 
 */
public class RsaKeyManager {
	// アプリケーションコンテキスト
	private Context context;
	
	/** RSA鍵ペア */
	private KeyPair keyPair;
	/**
	 * Signs the platform-default bytes of targetStr and Base64-encodes the result with line
	 * wrapping.
	 */
	private final String signWithPrivateKey(String targetStr, PrivateKey privateKey) {
		RsaSigner rsaSigner = new RsaSigner();
		// 対象文字列を秘密鍵で電子署名
		return CryptoUtils.encodeBase64(rsaSigner.signBytes(privateKey,targetStr.getBytes()));
	}
	/**
	 * 電子署名用秘密鍵をファイルから読み込みます。
	 * 
	 * @param filepath
	 *            秘密鍵のファイルパス
	 * @return 秘密鍵オブジェクト
	 * 
	 */
	private final PrivateKey loadPrivateKey(String filepath) throws IdManagerException {
		
		// 復号化処理の流れ：ファイル→バイト配列→復号化→秘密鍵生成
		try {
			// FileInputStreamを生成
			RsaSigner rsaSigner = new RsaSigner();
			// The name is resolved in the app's private files directory, the same place
			// savePrivateKey writes and fileExists checks.
			FileInputStream fis = context.openFileInput(filepath);
			// 復号化処理
			byte[] arrayBuffer;
			arrayBuffer = new byte[fis.available()];
			fis.read(arrayBuffer);
			fis.close();
			// The passphrase goes unused because useCommonKey is false. The key must come from the
			// same install time, device ID and package as at save time, or decryption fails.
			byte[] decrypted = CryptoUtils.decryptByteByCommonID(arrayBuffer, "", CryptoUtils.getKeyByCommonID(context), false);
			// 鍵の形式を指定
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);

			// keyFactoryを取得
			KeyFactory kf = KeyFactory.getInstance(rsaSigner.getAlgorithmName());
			// keyFactoryからprivateKeyを生成
			PrivateKey privateKey = kf.generatePrivate(spec);
			return privateKey;
		} catch (IOException e) {
			// 例外発生した場合：ファイル読み込みに失敗
			throw new IdManagerException("IOException:"+e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			// 例外発生した場合：鍵作成に失敗
			throw new IdManagerException("NoSuchAlgorithmException:"+e.getMessage());
		} catch (InvalidKeySpecException e) {
			// 例外発生した場合：読み出した鍵が不正
			throw new IdManagerException("InvalidKeySpecException:"+e.getMessage());
		}
	}
	
	/**
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public RsaKeyManager(Context context){
		this.context = context;
	}
	
	/**
	 * A non-static inner class, so that generateKeyPair can store its pair in the enclosing
	 * instance's keyPair field.
	 */
	private class RsaSigner{
		/**
		 * RSA鍵の長さ
		 */
		private final int RSA_KEY_LENGTH = 2048;
		/**
		 * 暗号アルゴリズム
		 */
		private final String ALGORITHM_NAME="RSA";
		/**
		 * 署名に使用する
		 */
		private final String SIGN_ALGORITHM_NAME="SHA1withRSA";
		/**
		 * RNGアルゴリズム
		 */
		private final String RANDOM_ALGORITHM_NAME="SHA1PRNG";

		RsaSigner(){}
		
		/**
		 * 署名を生成します。
		 * 		成功：失敗(null)のいずれかで復帰します
		 * @param privateKey
		 * @param targetBytes
		 * @return 署名のバイト配列
		 */
		private final byte[] signBytes(PrivateKey privateKey , byte[] targetBytes){
			// 署名のバイト配列
			byte[] res = null;
			// Any failure, such as a null key, leaves res null.
			try {
				// 署名インスタンスを取得
				Signature cipher = Signature.getInstance(SIGN_ALGORITHM_NAME);
				// 署名インスタンスを秘密鍵で初期化
				cipher.initSign(privateKey);
				// 対象データを設定
				cipher.update(targetBytes);
				// 署名処理実行
				res = cipher.sign();
			} catch (Exception e) {
			}
			return res;
		}
		
		/**
		 * 
		 * @return 作成成功：失敗を表すフラグ
		 */
		private final boolean generateKeyPair(){
			boolean res = false;
			try {
				KeyPairGenerator keyPairGen;
				// Only NoSuchAlgorithmException is caught; it becomes false, which makeAndSaveKey
				// turns into an IdManagerException.
				keyPairGen = KeyPairGenerator.getInstance(ALGORITHM_NAME);
				// srandを作成
				SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM_NAME);
				// srandで初期化
				keyPairGen.initialize(RSA_KEY_LENGTH, random);
				// 鍵作成
				keyPair = keyPairGen.generateKeyPair();
				res = true;
			} catch (NoSuchAlgorithmException e) {
				res = false;
			}
			return res;
		}
		
		String getAlgorithmName(){
			return ALGORITHM_NAME;
		}
	}
	
	private final boolean makeAndSaveKey() throws IdManagerException{

		RsaSigner rsaSigner = new RsaSigner();
		// rsaの鍵ペアを構築する
		if(rsaSigner.generateKeyPair()==false){
			throw new IdManagerException("At makeKey 認証処理に失敗しました");
		}
		// Gives true on success; a write failure surfaces as an IdManagerException, not as false.
		return savePrivateKey(getPrivateKey(),CryptoUtils.getFileName(context));
	}
	
	
	/**
	 * 秘密鍵を暗号化してファイルに保存します。 （既にファイルが存在する場合は削除してから保存します）
	 * 
	 * @param privateKey
	 *            RSA秘密鍵
	 * @param filepath
	 *            秘密鍵の保存パス
	 * @return 秘密鍵の保存に成功した場合はtrue
	 */
	private final boolean savePrivateKey(PrivateKey privateKey, String filepath) throws IdManagerException {
		// An existing file is deleted first, so each call replaces the key stored before.
		try {
			// ファイルが存在する場合
			if(fileExists(filepath) == true){
				// ファイルを消す
					context.deleteFile(filepath);
			}
			// 秘密鍵を暗号化
			byte[] privateKeyData = CryptoUtils.encryptByteByCommonID(privateKey.getEncoded(), "", CryptoUtils.getKeyByCommonID(context), false);
			// 保存する鍵の形式を設定
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyData);
			// バイト列の書き出し処理
			try (FileOutputStream fos = context.openFileOutput(filepath, Context.MODE_PRIVATE)) {
				// PKCS8EncodedKeySpec.getEncoded returns the bytes it was given, so the file holds
				// the double-encrypted key exactly as produced; loadPrivateKey reverses this.
				fos.write(keySpec.getEncoded());
			}
		} catch (IOException e) {
			// IO例外が発生した場合は失敗
			throw new IdManagerException("IOException:"+e.getMessage());
		}
		return true;
	}
	
	private final PrivateKey getPrivateKey(){
		// keyPair is set only by generateKeyPair, so this and getPublicKey need regist to have run
		// on this instance first.
		return keyPair.getPrivate();
	}
	
	private final boolean fileExists(String filepath) {
		// ファイルが存在する場合はtrueを返す
		if (new File(context.getFilesDir().getPath() + "/" + filepath).exists()) {
			return true;
		} else{
			return false;
		}
	}
	
	private final PublicKey getPublicKey(){
		return keyPair.getPublic();
	}
	
	/**
	 * 
	 * <li>base64 encoded publicKey data</li>
	 * 
	 * @return 生成された公開鍵
	 */
	public String getBase64PublicKey(){
		return CryptoUtils.encodeBase64(getPublicKey().getEncoded());
	}
	
	/**
	 * ログイン時に利用、電子署名を行い、base64エンコードし結果を返す
	 * 
	 * @param targetStr
	 * @return 
	 * @throws IdManagerException 
	 */
	public String login(String targetStr) throws IdManagerException{
		// With no key file, login returns null without throwing, so callers must treat null as no
		// key on this device.
		String signedData = null;
		// 秘密鍵ファイルがある場合は
		if(fileExists(CryptoUtils.getFileName(context))==true){
			// RSA秘密鍵を読み出す
			PrivateKey privateKey = loadPrivateKey(CryptoUtils.getFileName(context));
			// 対象文字列を秘密鍵で電子署名
			signedData = signWithPrivateKey(targetStr,privateKey);
			if(signedData.isEmpty()){
				throw new IdManagerException("At login 署名に失敗しました");
			}
		}
		return signedData;
	}

	/**
	 * 鍵を生成して保存し、電子署名を行い、base64エンコードし結果を返す
	 * 		
	 * @return
	 * @throws IdManagerException 
	 */
	public String regist(String targetStr) throws IdManagerException {
		// 鍵生成処理を行う
		if(makeAndSaveKey()==false){
			// Each call generates a fresh pair and overwrites the stored file, replacing any key
			// saved before.
			throw new IdManagerException("At regist 鍵生成に失敗しました");
		}
		// RSA秘密鍵を取得する
		PrivateKey privateKey = getPrivateKey();
		// 対象文字列を秘密鍵で電子署名
		String signedData = signWithPrivateKey(targetStr,privateKey);
		if(signedData.isEmpty()){
			throw new IdManagerException("At regist 署名に失敗しました");
		}
		return signedData;
	}

}

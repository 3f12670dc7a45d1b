/*
 * Lets Unity fetch the device's UUID and tracking ID, answering through
 * UnityPlayer.UnitySendMessage to a named game object and method. It checks the static fields
 * first, then IdManager's cached values, and only then asks the server.
 * initializeApplicationValues must run first, because the IdManager is created with the preference
 * name set there.
 */
package jp.co.jalmevik.android.aries.idManager;

import com.unity3d.player.UnityPlayer;

/**
 * Unity用ブリッジ クラス
 * 
 */
public class IdManagerUnityBrigde {
	// 取得済みのUUIDとトラッキングID
	private static String mUuid = null;
	private static String mTrackingId = null;

	/**
	 * UUID取得メソッド
	 * 
	 * @param targetGameObject
	 *            通知先ゲームオブジェクト名
	 * @param successMethodName
	 *            成功時コールバック メソッド名
	 * @param failureMethodName
	 *            失敗時コールバック メソッド名
	 */
	public static void fetchUuid(final String targetGameObject, String successMethodName, String failureMethodName) {

		if (IdManagerUnityBrigde.mUuid != null && IdManagerUnityBrigde.mTrackingId != null) {
			// 取得済みなのでこのまま返す
			UnityPlayer.UnitySendMessage(targetGameObject, successMethodName, IdManagerUnityBrigde.mUuid + "," + IdManagerUnityBrigde.mTrackingId);
			return;
		}

		// キャッシュをチェック
		final IdManager idManager = new IdManager(UnityPlayer.currentActivity, IdManagerConfig.SHARED_PREFERENCE_NAME_UUID);

		// Both fields are overwritten even if only one value is found; both checks require both
		// values, so a half-filled cache still goes to the server.
		IdManagerUnityBrigde.mUuid = idManager.getCachedUuid();
		IdManagerUnityBrigde.mTrackingId = idManager.getCachedTtid();

		if (IdManagerUnityBrigde.mUuid != null && IdManagerUnityBrigde.mTrackingId != null) {
			// 取得済みなのでこのまま返す
			DebugLog.d(IdManagerUnityBrigde.class, "targetGameObject is ... " + targetGameObject);
			UnityPlayer.UnitySendMessage(targetGameObject, successMethodName, IdManagerUnityBrigde.mUuid + "," + IdManagerUnityBrigde.mTrackingId);
			return;
		}
		//キャッシュがないので取得
		idManager.requestServer(new UuidResponseListener() {
			@Override
			public void succeedResponse(String uuid, String ttid) {
				IdManagerUnityBrigde.mUuid = uuid;
				IdManagerUnityBrigde.mTrackingId = ttid;
				UnityPlayer.UnitySendMessage(targetGameObject, successMethodName, uuid + "," + ttid);
			}

			@Override
			public void failedResponse(String reason) {
				DebugLog.e(this, reason);
				// On failure, the static fields keep what the cache lookup wrote, and the reason
				// is sent to the failure method.
				UnityPlayer.UnitySendMessage(targetGameObject, failureMethodName, reason);
			}
		});
	}

	public static void initializeApplicationValues(boolean isDebugBuild, String shared_preference, String anko_init_url,
			String anko_create_uuid_url, String app_id) {
		IdManagerConfig.IS_DEBUG = isDebugBuild;
		IdManagerConfig.SHARED_PREFERENCE_NAME_UUID = shared_preference;
		IdManagerConfig.ANKO_INIT_URL = anko_init_url;
		IdManagerConfig.ANKO_CREATE_UUID_URL = anko_create_uuid_url;
		IdManagerConfig.APP_ID = app_id;

		if (IdManagerConfig.IS_DEBUG == true) {
			DebugLog.d(IdManagerUnityBrigde.class, "IS DEBUG MODE " + "initializedApplicationValues");
		}
	}
}

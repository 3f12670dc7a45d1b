package jp.co.jalmevik.android.aries.idManager;

import java.util.EventListener;

/**
 * UUID取得結果レスポンス
 * 
 */
public interface UuidResponseListener extends EventListener {

  /**
   * 成功時
   * @param uuid
   * @param ttid
   */
  void succeedResponse(String uuid, String ttid);

  /**
   * 失敗時
   * @param reason
   */
  void failedResponse(String reason);

}

/*
 * Holds the library's settings in mutable static fields, which initializeApplicationValues must
 * fill before anything reads them, and builds the HTTP user agent.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class IdManagerConfig {

  // server url
  // 初期化用URL
  public static String ANKO_INIT_URL;
  // UUID作成URL
  public static String ANKO_CREATE_UUID_URL;

  // デバッグモードフラグ
  public static boolean IS_DEBUG;

  // UniversalSPの保存名
  public static String SHARED_PREFERENCE_NAME_UUID;

  // APPID
  public static String APP_ID;
  
  /**
   * 1つのUAを作る
   * @param context
   * @return
   */
  public static String createDefaultUserAgentString(Context context){
	  String ver = "0";
	  try {
	    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    ver = pinfo.versionName;
	  } 
	  catch (PackageManager.NameNotFoundException e) {
	  }
	  int labelId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
	  // App name "Foo", version "1.2" and Android release "9" give "Foo/1.2 (Linux; U; Android
	  // 9)"; a failed package lookup leaves the version "0".
	  String userAgent = context.getString(labelId) + "/" + ver + " (Linux; U; Android " + Build.VERSION.RELEASE + ")";
	  return userAgent;
  }
}

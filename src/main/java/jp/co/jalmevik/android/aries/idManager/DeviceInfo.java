/*
 * Reads a set of device identifiers once, in the constructor, and keeps them for the getters: the
 * Android ID, the IMEI and IMSI from TelephonyManager, the Wi-Fi MAC address, and a root flag.
 * Nothing is read again after construction, so each getter returns the value captured at that
 * moment.
 */
package jp.co.jalmevik.android.aries.idManager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	private String androidId;
	private String imei;
	private String imsi;
	private String isRooted;
	private String macAddress;

	public DeviceInfo(Context context) {
		loadDeviceInfo(context);
	}

	private final void loadDeviceInfo(Context context) {
	    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	    TelephonyManager telephonyManager;
	    // getDeviceId and getSubscriberId need the READ_PHONE_STATE permission; without it the
	    // platform throws SecurityException, and that exception leaves the constructor.
	    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	    // 識別番号（IMEI）を取得
	    imei = telephonyManager.getDeviceId();
	    // 契約者識別番号（IMSI）
	    imsi = telephonyManager.getSubscriberId();
	    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wm.getConnectionInfo();
	    macAddress = info.getMacAddress();
	    // The root flag is the fixed string "0" in every case.
	    isRooted = "0";
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getIMEI() {
		return imei;
	}

	public String getIMSI() {
		return imsi;
	}

	public String getIsRooted() {
		return isRooted;
	}

	public String getMacAddress() {
		return macAddress;
	}

}

package jp.co.jalmevik.android.aries.localNotification.utils;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public final class NotificationUtils {
	
	/**
	 * The receiver matches on this exact action, so alarms must be scheduled with the same string.
	 */
	public static String getActionName(Context context) {
		return new StringBuilder(String.valueOf(context.getPackageName())).append(".intent.action.LocalNotificationAlarm").toString();
	}
	
	public static Context getApplicationContext() {
		return UnityPlayer.currentActivity.getApplicationContext();
	}
}

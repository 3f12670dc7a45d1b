/*
 * Helpers for the notification code: the broadcast action string that the receiver matches, and
 * the application context taken from Unity's current activity.
 */
package jp.co.jalmevik.android.aries.localNotification.utils;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.aries.localNotification.LocalNotificationConstants;

public final class NotificationUtils {
	
	public static String getActionName(Context context) {
		// Prefixing the package name makes the action differ for each app that ships this code.
		return context.getPackageName() + LocalNotificationConstants.LOCAL_NOTIFICATION_ACTION_NAME_SUFFIX;
	}
	
	public static Context getApplicationContext() {
		// Requires UnityPlayer.currentActivity to be set when this is called.
		return UnityPlayer.currentActivity.getApplicationContext();
	}
}

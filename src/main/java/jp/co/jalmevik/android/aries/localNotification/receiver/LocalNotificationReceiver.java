/*
 * Handles two broadcasts: device boot, and this app's own notification action. On boot it reads a
 * saved notification-list string from private shared preferences and passes it back to
 * LocalNotificationManager. On the app action it builds a notification from the intent extras and
 * posts it; tapping the notification opens the app's launch activity. The fire time in seconds,
 * cut to an int, serves as both the PendingIntent request code and the notification id, so two
 * notifications with the same fire second replace each other.
 */
package jp.co.jalmevik.android.aries.localNotification.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.aries.localNotification.LocalNotificationConstants;
import jp.co.jalmevik.android.aries.localNotification.LocalNotificationManager;
import jp.co.jalmevik.android.aries.localNotification.utils.NotificationUtils;

public class LocalNotificationReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// The saved list is handed back to the manager after a reboot; the other branch fires for
		// the action string built from the package name.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			final SharedPreferences prefs = context.getSharedPreferences(LocalNotificationConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
			final String notificationList = prefs.getString(LocalNotificationConstants.PREFERENCES_KEY, "");
			
			// A missing key returns the "" default, so nothing is restored when no list was saved.
			if (!TextUtils.isEmpty(notificationList)) {
				final LocalNotificationManager manager = LocalNotificationManager.getInstance(context, true);
				manager.setLocalNotification(notificationList);
			}
			
		} else if (NotificationUtils.getActionName(context).equals(intent.getAction())) {
			
			final Bundle bundle = intent.getExtras();
			final String title = bundle.getString(LocalNotificationConstants.LOCAL_NOTIFICATION_TITLE);
			final String body = bundle.getString(LocalNotificationConstants.LOCAL_NOTIFICATION_BODY);
			final String sound = bundle.getString(LocalNotificationConstants.LOCAL_NOTIFICATION_SOUND);
			// Bundle.getLong returns 0 when the extra is absent, which makes both the when-time
			// and the derived id 0.
			final long fireDate = bundle.getLong(LocalNotificationConstants.LOCAL_NOTIFICATION_FIRE_DATE); //ミリ秒
			
			// The division truncates, e.g. 1,999 ms gives 1 s. intValue keeps the low 32 bits of
			// the result.
			final Long seconds = TimeUnit.MILLISECONDS.toSeconds(fireDate);
			
			final Intent launchIntent =  context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			
			final PendingIntent contentIntent;
			
			// If the package has no launch activity, the received broadcast intent itself becomes
			// the content intent.
			if (launchIntent != null) {
			    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code,
			    // so the newest extras win.
			    contentIntent = PendingIntent.getActivity(context, seconds.intValue(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
			    contentIntent = PendingIntent.getActivity(context, seconds.intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			
			// The app's own icon is used both as the small icon and, decoded to a bitmap, as the
			// large icon.
			final int iconId = context.getApplicationInfo().icon;
            final Resources res = context.getResources();
            final Bitmap largeImage = BitmapFactory.decodeResource(res, iconId);
			
			final Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(iconId);
			builder.setLargeIcon(largeImage); //LargeIcon
			builder.setContentTitle(title);
			builder.setContentText(body);
			builder.setWhen(fireDate); //この通知が生成された時間

			// Only the literal "default" turns on all default sound, vibration and lights. Any
			// other value is parsed as a sound URI, and only the light and vibration defaults are
			// kept so the default sound does not override it.
			if ("default".equals(sound)) {
			    builder.setDefaults(Notification.DEFAULT_ALL);
			} else {
			    builder.setSound(Uri.parse(sound));
	            int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE; 
	            builder.setDefaults(defaults);
            }
			
			// The notification is removed when the user taps it.
			builder.setAutoCancel(true);
			
			final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id matches the request code, so a later notification with the same fire second
			// replaces this one.
			nm.notify(seconds.intValue(), builder.build());
	
		}
		
	}

}

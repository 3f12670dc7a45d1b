/*
 * Static entry points that forward to the shared LocalNotificationManager, passing the application
 * context from NotificationUtils and always reset false.
 */
package jp.co.jalmevik.android.aries.localNotification;

import jp.co.jalmevik.android.aries.localNotification.utils.NotificationUtils;

public final class LocalNotificationUnityBridge {

    public static void init(int limit) {
        // Must run before setLocalNotification, since with the default cap of 0 repeat schedules
        // produce no dates; one-shot times are not affected by the cap.
        LocalNotificationConstants.NOTIFICATION_UPPER_LIMIT = limit;
    }

    public static void removeAllLocalNotifications() {
        LocalNotificationManager.getInstance(NotificationUtils.getApplicationContext(), false).removeAllLocalNotifications();
    }

    public static void removeLocalNotification(String id) {
        LocalNotificationManager.getInstance(NotificationUtils.getApplicationContext(), false).removeLocalNotification(id);
    }

    public static void setLocalNotification(String json) {
        LocalNotificationManager.getInstance(NotificationUtils.getApplicationContext(), false).setLocalNotification(json);
    }

}

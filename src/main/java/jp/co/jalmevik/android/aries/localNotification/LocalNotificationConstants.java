/*
 * Shared settings for local notifications: the Bundle extra names, the SharedPreferences file and
 * key that hold the saved list, an action suffix, and the mutable cap on generated fire dates.
 */
package jp.co.jalmevik.android.aries.localNotification;

public final class LocalNotificationConstants {
    // ローカル通知の発火回数上限.
    public static int NOTIFICATION_UPPER_LIMIT = 0;

    // PendingIntentに渡されるパラメータのキー値.
    public static final String LOCAL_NOTIFICATION_TITLE = "Title";
    public static final String LOCAL_NOTIFICATION_BODY = "Body";
    public static final String LOCAL_NOTIFICATION_SOUND = "Sound";
    public static final String LOCAL_NOTIFICATION_FIRE_DATE = "FireDate";

    // データの保存先ファイル名とキー.
    public static final String PREFERENCES_NAME = "LocalNotification";
    public static final String PREFERENCES_KEY = "Notifications";

    public static final String LOCAL_NOTIFICATION_ACTION_NAME_SUFFIX = ".intent.action.LocalNotificationAlarm";
}

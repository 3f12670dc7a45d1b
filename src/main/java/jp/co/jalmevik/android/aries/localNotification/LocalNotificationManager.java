/*
 * Keeps scheduled local notifications in one shared instance and mirrors them between AlarmManager
 * alarms and a JSON string in SharedPreferences. The map from id to LocalNotificationInfo is
 * loaded once, at construction. setLocalNotification parses incoming entries, cancels any alarms
 * under the same id and schedules the new ones. Every add or remove rewrites the whole stored
 * JSON. Each fire time gets its own broadcast PendingIntent aimed at LocalNotificationReceiver,
 * identified by the fire time in seconds and the notification id.
 */
package jp.co.jalmevik.android.aries.localNotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.aries.localNotification.receiver.LocalNotificationReceiver;
import jp.co.jalmevik.android.aries.localNotification.utils.NotificationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager {

    /**
     * Created by the first getInstance call; the context and reset flag of later calls are
     * ignored.
     */
    private static LocalNotificationManager instance = null;
    private Context context = null;
    private AlarmManager alarmManager = null;
    private NotificationManager notificationManager = null;
    /**
     * Keyed by id; this is the in-memory copy of what saveNotifications stores.
     */
    private HashMap<String, LocalNotificationInfo> notifications = null;

    private LocalNotificationManager(Context context, boolean reset) {
        this.context = context;
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = loadNotifications(reset);
    }

    // PendingIntentを作成する.
    private final PendingIntent createPendingIntent(LocalNotificationInfo info, Long millis, boolean cancel) {

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(NotificationUtils.getActionName(context));
        // 同じ発火時刻の別の通知とPendingIntentが重ならないよう、idをデータに持たせる.
        intent.setData(Uri.fromParts("localnotification", info.getId(), null));

        Bundle bundle = new Bundle();
        bundle.putString(LocalNotificationConstants.LOCAL_NOTIFICATION_TITLE, info.getTitle());
        bundle.putString(LocalNotificationConstants.LOCAL_NOTIFICATION_BODY, info.getBody());
        bundle.putString(LocalNotificationConstants.LOCAL_NOTIFICATION_SOUND, info.getSound());
        bundle.putLong(LocalNotificationConstants.LOCAL_NOTIFICATION_FIRE_DATE, millis);

        intent.putExtras(bundle);

        // The request code is the fire time in whole seconds cast to int, e.g. 90,500 ms gives 90.
        // PendingIntent matching ignores extras, so a later cancel finds this alarm even if title
        // or body changed, provided id, action and fire time agree.
        int requestCode = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
        //AlarmManagerに登録解除をする場合は FLAG_CANCEL_CURRENT に設定する.
        PendingIntent pendingIntent = cancel ?
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT) :
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    // jsonからデータを設定する.
    private final HashMap<String, LocalNotificationInfo> loadNotifications(boolean reset) {
        HashMap<String, LocalNotificationInfo> infoMap = new HashMap<String, LocalNotificationInfo>();

        try {
            SharedPreferences preferences = context.getSharedPreferences(LocalNotificationConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            String jsonText = preferences.getString(LocalNotificationConstants.PREFERENCES_KEY, "");

            if (!TextUtils.isEmpty(jsonText)) {
                // reset clears the stored string and returns an empty map; alarms already
                // registered with AlarmManager are not cancelled here.
                if (reset) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(LocalNotificationConstants.PREFERENCES_KEY, "");
                    editor.commit();
                } else {
                    // Entries are rebuilt through LocalNotificationInfo, which reuses their saved
                    // fireDateList; a later entry with the same id replaces an earlier one.
                    JSONArray jsonArray = getJsonArray(new JSONObject(jsonText), "localNotifications");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        LocalNotificationInfo info = new LocalNotificationInfo(jsonArray.getJSONObject(i));
                        infoMap.put(info.getId(), info);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error keeps the entries read before it.
            Log.e(LocalNotificationManager.class.getSimpleName(), "createLocalNotificationMap Exception : " + e.getMessage());
        }

        return infoMap;
    }

    // JSONArrayオブジェクトを取得する.
    private final JSONArray getJsonArray(JSONObject obj, String key) {

        try {
            if (!obj.isNull(key)) {
                return obj.getJSONArray(key);
            }
        } catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "getJSONArrayFromJSONObject Exception : " + e.getMessage());
        }

        // Returning an empty array lets callers loop without a null check when the key is missing.
        return new JSONArray();
    }

    // ローカル通知の現在の状態をSharedPreferencesに保存する.
    private final void saveNotifications() {
        try {
            // データの保存先の取得.
            SharedPreferences preferences = context.getSharedPreferences(LocalNotificationConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // An empty map is stored as "", which loadNotifications treats as no data.
            if (!notifications.isEmpty()) {
                // ローカル通知データをJSON文字列に変換し保存する.
                JSONArray array = new JSONArray();
                Iterator<Map.Entry<String, LocalNotificationInfo>> iterator = notifications.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, LocalNotificationInfo> entry = iterator.next();
                    JSONObject obj = toJson(entry.getValue());

                    // Entries whose conversion failed are left out of the saved list.
                    if (obj != null) {
                        array.put(obj);
                    }
                }

                JSONObject obj = new JSONObject();
                obj.put("localNotifications", array);

                editor.putString(LocalNotificationConstants.PREFERENCES_KEY, obj.toString());
            } else {
                //０件の場合は、空文字を格納する.
                editor.putString(LocalNotificationConstants.PREFERENCES_KEY, "");
            }
            // 書き込みを行う.
            editor.commit();
        } catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "saveNotificationToPreference Exception : " + e.getMessage());
        }
    }

    // ローカル通知をキャンセルする.
    private final void cancelNotification(String id) {
        // Unknown ids are ignored and nothing is saved.
        if (notifications.containsKey(id)) {
            LocalNotificationInfo info = notifications.get(id);
            ArrayList<Long> fireDateList = info.getFireDateList();

            for (Long millis : fireDateList) {
                // cancel=true rebuilds the intent with FLAG_CANCEL_CURRENT so that it matches the
                // registered alarm by action, data and request code.
                PendingIntent pendingIntent = createPendingIntent(info, millis, true);

                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();

                // PendingIntent を生成する際に指定したIDを使い、ステータスバーから削除する.
                int requestCode = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
                notificationManager.cancel(requestCode);
            }

            notifications.remove(id);
            // Saved after removal so that the next load does not bring back the cancelled entry.
            saveNotifications();
        }
    }

    // JSONから設定されたローカル通知をスケジュール登録する。
    private final void scheduleNotification(LocalNotificationInfo info) {
        ArrayList<Long> fireDateList = info.getFireDateList();

        for (Long millis : fireDateList) {
            // 現在日時を取得し、過去の通知は登録しない.
            long current = System.currentTimeMillis();

            // Past times get no alarm but stay in the list and are saved with it.
            if (current < millis) {
                PendingIntent pendingIntent = createPendingIntent(info, millis, false);
                // RTC_WAKEUP takes wall-clock milliseconds, the same unit as fireDateList.
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            }
        }

        // Stored even when every date was past, so the entry can still be removed by id.
        notifications.put(info.getId(), info);

        saveNotifications();
    }

    // ローカル通知データをJSONオブジェクトに変換し返す.returns: The local notification object.
    private final JSONObject toJson(LocalNotificationInfo info) {
        JSONObject obj = null;

        try {
            obj = new JSONObject();

            obj.put("id", info.getId());
            obj.put("title", info.getTitle());
            obj.put("body", info.getBody());
            obj.put("sound", info.getSound());
            obj.put("action", info.getAction());
            obj.put("time", info.getTime());
            obj.put("repeat", info.getRepeat());
            obj.put("start", info.getStart());
            obj.put("end", info.getEnd());

            JSONArray array = new JSONArray();
            ArrayList<Long> fireDateList = info.getFireDateList();

            for (Long millis : fireDateList) {
                array.put(millis);
            }

            // fireDateList is written only when it is non-empty; an entry saved without it would
            // be recomputed on load.
            if (array.length() != 0) {
                obj.put("fireDateList", array);
            }
        } catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "createLocalNotificationInfoJSONObject Exception : " + e.getMessage());
            obj = null;
        }
        return obj;
    }

    /**
     * synchronized stops concurrent first calls from creating two instances.
     */
    public synchronized static LocalNotificationManager getInstance(Context context, boolean reset) {
        if (instance == null) {
            instance = new LocalNotificationManager(context, reset);
        }
        return instance;
    }

    // すべてのローカル通知を削除（キャンセル）する.
    public void removeAllLocalNotifications() {
        // 削除中にマップが変更されるため、キーのコピーを走査する.
        Iterator<String> iterator = new ArrayList<String>(notifications.keySet()).iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each removal rewrites the stored JSON.
            removeLocalNotification(key);
        }
    }

    // 指定した id を持つローカル通知をキャンセルする.
    public void removeLocalNotification(String id) {
        cancelNotification(id);
    }

    // JSON形式のローカル通知データから、ローカル通知を登録または削除する.
    public void setLocalNotification(String jsonText) {
        try {
            JSONObject mainObj = new JSONObject(jsonText);
            JSONArray array = getJsonArray(mainObj, "localNotifications");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                LocalNotificationInfo info = new LocalNotificationInfo(obj);

                // Invalid entries are skipped silently; valid ones are applied one at a time, each
                // with its own save.
                if (info.isValid()) {
                    // 同じキーのローカル通知があれば、上書きする.
                    cancelNotification(info.getId());
                    scheduleNotification(info);
                }
            }
        } catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "setLocalNotification Exception : " + e.getMessage());
        }
    }
}

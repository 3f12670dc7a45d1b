/*
 * Parses one local-notification JSON entry and works out its fire times in epoch milliseconds. If
 * the entry carries a saved fireDateList, that list is copied as is. Otherwise the list is
 * computed from either a one-shot time in seconds or a five-field repeat expression expanded over
 * the start–end window in seconds. The repeat path runs nested loops over months, days, a weekday
 * filter, hours and minutes, and stops once NOTIFICATION_UPPER_LIMIT dates exist. isValid then
 * requires an id and at least one fire time.
 */
package jp.co.jalmevik.android.aries.localNotification;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.aries.localNotification.utils.CronUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ローカル通知データを格納するクラス.
public class LocalNotificationInfo {
    private String id = null;
    private String title = null;
    private String body = null;
    private String sound = null;
    private String action = null;
    /**
     * time, start and end are epoch seconds; fireDateList holds milliseconds.
     */
    private long time = 0;
    private String repeat = null;
    private long start = 0;
    private long end = 0;
    private ArrayList<Long> fireDateList = new ArrayList<Long>();

    public LocalNotificationInfo(JSONObject obj) {
        id = getStringFromJson(obj, "id");
        title = getStringFromJson(obj, "title");
        body = getStringFromJson(obj, "body");
        sound = getStringFromJson(obj, "sound");
        action = getStringFromJson(obj, "action");
        time = getLongFromJson(obj, "time");
        repeat = getStringFromJson(obj, "repeat");
        start = getLongFromJson(obj, "start");
        end = getLongFromJson(obj, "end");

        createFireDateList(obj);
    }

    // クーロン書式から発火日付リストを作成する、それまでにリミットになったらそこまで作成して返す。
    private final ArrayList<Calendar> buildCrontabCalendars(String[] crontabs) {
        ArrayList<Calendar> calendars = new ArrayList<Calendar>();
        // 分, 時, 日, 月, 曜日を取得する.
        int[] minutes = CronUtils.getTimes(crontabs[0]); //minute
        int[] hours = CronUtils.getTimes(crontabs[1]); //hour
        int[] days = CronUtils.getTimes(crontabs[2]); //day of month
        int[] months = CronUtils.getTimes(crontabs[3]); //month
        int[] weeks = CronUtils.getTimes(crontabs[4]); //day of week

        // size is the count before each day, so days stop being added once the cap is met; with
        // the default cap of 0, no dates are ever produced.
        for (int j = 0; j < months.length; j++) {
            for (int m = 0; m < days.length; m++) {
                int size = calendars.size();
                // リミットチェックを行う.
                if (isLimitReached(size)) {
                    break;
                }

                Calendar cal = CronUtils.createCalendar(months[j], days[m]);

                if (cal == null) {
                    continue;
                }

                // 全曜日指定でなければ曜日が一致する日のみ作成する.
                if (weeks.length != 7) {
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
                    // 0–6; a Monday (2) matches a weeks entry of 1.
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

                    for (int week = 0; week < weeks.length; week++) {
                        if (dayOfWeek == weeks[week]) {
                            calendars.addAll(buildCalendars(minutes, hours, cal, size));
                            break;
                        }
                    }
                } else {
                    // Exactly seven weekday values are taken to mean every day, so the filter is
                    // skipped.
                    calendars.addAll(buildCalendars(minutes, hours, cal, size));
                }
            }
        }

        return calendars;
    }

    // 取得した分、時を元に発火日付を作成する、それまでにリミットになったらそこまで作成して返す。
    private final ArrayList<Calendar> buildCalendars(int[] minutes, int[] hours, Calendar cal, int size) {

        // size is a copy of the caller's count and grows here per added date, so the cap covers
        // dates from earlier days plus this one; the break only leaves the minute loop, and each
        // later hour stops again at once.
        ArrayList<Calendar> calendars = new ArrayList<Calendar>();

        for (int j = 0; j < hours.length; j++) {
            for (int m = 0; m < minutes.length; m++) {
                // リミットチェックを行う.
                if (isLimitReached(size)) {
                    break;
                }

                Calendar calElement = Calendar.getInstance();
                calElement.set(
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                        hours[j],
                        minutes[m],
                        0);

                // Converted to seconds for comparison with the start–end window, whose ends are
                // both inclusive: a date exactly at end is kept.
                long calSecond = CronUtils.getSecondsFromCalendar(calElement);

                // 期間外の発火日付は作成しない.
                if (calSecond < start || end < calSecond) {
                    continue;
                }

                if (!calendars.contains(calElement)) {
                    calendars.add(calElement);
                    size++;
                }
            }
        }

        return calendars;
    }

    // 発火日付リストを作成する.
    private final void scheduleFireDates() {
        // Invalid combinations leave fireDateList empty, which makes isValid false.
        if (!hasValidSchedule()) {
            return;
        }

        // 現在時刻(秒).
        long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // 指定時刻の通知の場合(s).
        if (time > 0) {
            // A one-shot time in the past yields no fire date; a time equal to now is kept.
            if (time >= currentSeconds) {
                fireDateList.add(TimeUnit.SECONDS.toMillis(time));
            }
        }
        // 繰り返し通知の場合(cron書式).
        else {
            // start, end の妥当性をチェックする.
            if (start < currentSeconds) {
                // Clamping start to now drops past dates; if end is also in the past, start then
                // exceeds end and the list stays empty.
                start = currentSeconds;
            }

            if (start > end) {
                return;
            }

            // cron書式を処理する.
            String[] crontabs = repeat.split("\\|");

            // repeat must split on '|' into exactly five fields (minute, hour, day, month,
            // weekday, the order buildCrontabCalendars reads); any other count yields no dates.
            if (crontabs.length == 5) {
                String[] formattedCrontabs = new String[crontabs.length];

                for (int i = 0; i < formattedCrontabs.length; i++) {
                    // Each field is normalised according to its position before being expanded.
                    formattedCrontabs[i] = CronUtils.formatCrontabExpression(i, crontabs[i]);
                }

                // 発火日付リストの作成.
                addCrontabFireDates(formattedCrontabs);
            }
        }
    }

    // 文字列のフィールドを取得する.
    private final String getStringFromJson(JSONObject obj, String key) {

        try {
            if (!obj.isNull(key)) {
                return obj.getString(key);
            }
        } catch (JSONException e) {
            Log.e(LocalNotificationInfo.class.getSimpleName(), "getStringFromJSONObject Exception : " + e.getMessage());
        }
        // Missing, null or unreadable keys give "", so an absent id, title or repeat is an empty
        // string, never null.
        return "";
    }

    // リミットをチェックする.
    private final boolean isLimitReached(int size) {
        // With a limit of 3 and 3 dates already built, this returns true and nothing more is
        // added.
        return size >= LocalNotificationConstants.NOTIFICATION_UPPER_LIMIT;
    }

    // 整数からlongのフィールドを取得する.
    private final long getLongFromJson(JSONObject obj, String key) {

        try {
            if (!obj.isNull(key)) {
                return obj.getLong(key);
            }

        } catch (Exception e) {
            Log.e(LocalNotificationInfo.class.getSimpleName(), "getLongFromJSONObject Exception : " + e.getMessage());
        }

        // 0 doubles as "absent" for time, start and end, and hasValidSchedule treats it as unset.
        return 0;
    }

    // 時間と日付を表す配列から発火日時を計算する.
    private final void addCrontabFireDates(String[] crontabs) {
        ArrayList<Calendar> calendars = buildCrontabCalendars(crontabs);

        for (Calendar cal : calendars) {
            Long millis = CronUtils.getMilliSecondsFromCalendar(cal);

            // Dates are compared by millisecond value, so the same moment reached from two cron
            // combinations is stored once.
            if (!fireDateList.contains(millis)) {
                fireDateList.add(millis);
            }
        }
    }

    // 発火日付リストを作成する.
    private final void createFireDateList(JSONObject obj) {

        try {
            // Entries saved by LocalNotificationManager contain fireDateList, so reloaded
            // notifications keep their original dates instead of being recomputed against the
            // current time.
            if (!obj.isNull("fireDateList")) {
                JSONArray array = obj.getJSONArray("fireDateList");

                for (int i = 0; i < array.length(); i++) {
                    fireDateList.add(array.getLong(i));
                }
            } else {
                scheduleFireDates();
            }
        } catch (JSONException e) {
            // A bad array element stops the copy and keeps the dates read before it.
            Log.e(LocalNotificationInfo.class.getSimpleName(), "createFireDateList Exception : " + e.getMessage());
        }
    }

    // 有効な要素があるかどうかをチェックする.
    private final boolean hasValidSchedule() {
        // Exactly one of time or repeat must be set: both missing or both present is rejected, and
        // repeat also needs a positive start and end.
        if (time <= 0 && TextUtils.isEmpty(repeat)) {
            return false;
        }

        if (time > 0 && !TextUtils.isEmpty(repeat)) {
            return false;
        }

        if (!TextUtils.isEmpty(repeat)) {
            if (start <= 0 || end <= 0) {
                return false;
            }
        }

        return true;
    }

    public String getAction() {
        return action;
    }

    public String getBody() {
        return body;
    }

    public long getEnd() {
        return end;
    }

    public ArrayList<Long> getFireDateList() {
        return fireDateList;
    }

    public String getId() {
        return id;
    }

    public String getRepeat() {
        return repeat;
    }

    public String getSound() {
        return sound;
    }

    public long getStart() {
        return start;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Entries without an id or without any fire time are skipped by
     * LocalNotificationManager.setLocalNotification.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !fireDateList.isEmpty();
    }
}

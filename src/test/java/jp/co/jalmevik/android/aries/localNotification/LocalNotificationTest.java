/*
 * Robolectric tests of local notifications driven through LocalNotificationUnityBridge with JSON
 * entries. They check that entries become AlarmManager alarms and are saved in the
 * "LocalNotification" preferences. They also check replacement and removal by id, the notification
 * shown when an alarm fires, and rescheduling from the saved list after boot. One-time entries
 * carry a time in epoch seconds; cron entries carry a repeat rule, a start and an end, and get one
 * alarm at 9:00 per day within the span, capped by the limit passed to init.
 */
package jp.co.jalmevik.android.aries.localNotification;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.clearStatics;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static jp.co.jalmevik.crashfight.Host.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Seconds in a day, since every time in these entries is in epoch seconds.
     */
    private static final long DAY = 86400;

    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton lets each test configure the manager from scratch.
        clearStatics(LocalNotificationManager.class, "instance");
        launchGame();
        alarmManager = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        // Current time in whole seconds; every entry's time is an offset from it.
        now = System.currentTimeMillis() / 1000;
        // A limit of 10 alarms per cron entry, which aCronEntryStopsAtTheLimit lowers to 2.
        LocalNotificationUnityBridge.init(10);
    }

    private static String once(String id, long time) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"Body " + id + "\",\"sound\":\"default\",\"time\":" + time + "}";
    }

    private static String daily(String id, long start, long end) {
        // The test treats the repeat "0|9|*|*|*" as 9:00 every day, which is what nineOClocks
        // computes.
        return "{\"id\":\"" + id + "\",\"title\":\"Daily\",\"body\":\"Bonus\",\"sound\":\"default\",\"repeat\":\"0|9|*|*|*\",\"start\":"
                + start + ",\"end\":" + end + "}";
    }

    private static void set(String... entries) {
        LocalNotificationUnityBridge.setLocalNotification("{\"localNotifications\":[" + String.join(",", entries) + "]}");
    }

    /** The scheduled alarms' times in whole seconds, earliest first. */
    private List<Long> alarmSeconds() {
        List<Long> seconds = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarm times are in milliseconds; whole seconds compare directly with entry times,
            // and sorting removes any dependence on scheduling order.
            seconds.add(alarm.triggerAtTime / 1000);
        }
        Collections.sort(seconds);
        return seconds;
    }

    /** 9:00 of each day from start to end, at most limit of them; CronUtils dates its days in the current year. */
    private static List<Long> nineOClocks(long start, long end, int limit) {
        Calendar day = Calendar.getInstance();
        // The year is taken from today, before the calendar moves to start, so days that fall in a
        // later year are skipped.
        int year = day.get(Calendar.YEAR);
        day.setTimeInMillis(start * 1000);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        List<Long> seconds = new ArrayList<>();
        // Walks one day at a time from start's date until the limit is reached or the day passes
        // end. A 9:00 earlier than start is skipped, so a start at 15:00 gives its first alarm at
        // 9:00 the next day.
        for (; seconds.size() < limit && day.getTimeInMillis() / 1000 <= end; day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (day.getTimeInMillis() / 1000 >= start && day.get(Calendar.YEAR) == year) {
                seconds.add(day.getTimeInMillis() / 1000);
            }
        }
        return seconds;
    }

    private static List<String> savedIds() throws Exception {
        String saved = application().getSharedPreferences("LocalNotification", Context.MODE_PRIVATE).getString("Notifications", "");
        List<String> ids = new ArrayList<>();
        // When nothing is saved, the result is an empty list.
        JSONArray entries = saved.isEmpty() ? new JSONArray() : new JSONObject(saved).getJSONArray("localNotifications");
        for (int i = 0; i < entries.length(); i++) {
            ids.add(entries.getJSONObject(i).getString("id"));
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void aOneTimeEntryIsScheduledAndSaved() throws Exception {
        set(once("a", now + 3600));
        // Exactly one alarm, at the entry's own second.
        assertEquals(Arrays.asList(now + 3600), alarmSeconds());
        assertEquals(Arrays.asList("a"), savedIds());
    }

    @Test
    public void aCronEntryFiresDailyAtNineWithinItsSpan() {
        set(daily("d", now + DAY, now + 4 * DAY));
        // The span from now+DAY to now+4*DAY gives three or four 9:00 alarms, depending on the
        // current hour.
        assertEquals(nineOClocks(now + DAY, now + 4 * DAY, 10), alarmSeconds());
    }

    @Test
    public void aCronEntryStopsAtTheLimit() {
        LocalNotificationUnityBridge.init(2);
        set(daily("d", now, now + 6 * DAY));
        // A six-day span would give six or seven alarms; the limit of 2 keeps only the first two.
        assertEquals(nineOClocks(now, now + 6 * DAY, 2), alarmSeconds());
    }

    @Test
    public void theSameIdReplacesItsAlarms() throws Exception {
        set(once("a", now + 3600));
        set(once("a", now + 7200));
        // Setting id "a" again cancels its first alarm, leaving one alarm and one saved entry.
        assertEquals(Arrays.asList(now + 7200), alarmSeconds());
        assertEquals(Arrays.asList("a"), savedIds());
    }

    @Test
    public void entriesWithoutIdOrAlreadyPastAreNotScheduled() throws Exception {
        set("{\"title\":\"No id\",\"time\":" + (now + 3600) + "}", once("past", now - 60));
        assertTrue(alarmSeconds().isEmpty());
        assertTrue(savedIds().isEmpty());
    }

    @Test
    public void removingCancelsAlarmsAndDropsSavedEntries() throws Exception {
        set(once("a", now + 3600), once("b", now + 7200));
        LocalNotificationUnityBridge.removeLocalNotification("a");
        assertEquals(Arrays.asList(now + 7200), alarmSeconds());
        assertEquals(Arrays.asList("b"), savedIds());

        LocalNotificationUnityBridge.removeAllLocalNotifications();
        assertTrue(alarmSeconds().isEmpty());
        assertTrue(savedIds().isEmpty());
    }

    @Test
    public void entriesAtTheSameTimeKeepTheirOwnAlarms() {
        set(once("a", now + 3600), once("b", now + 3600));
        // Two alarms at the same second both remain, so the entries do not share one
        // PendingIntent, which AlarmManager would otherwise replace.
        assertEquals(Arrays.asList(now + 3600, now + 3600), alarmSeconds());

        LocalNotificationUnityBridge.removeLocalNotification("a");
        // With "a" removed, firing the remaining alarm must show "b"'s notification, which proves
        // each alarm carries its own entry.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runFor(100);
        List<Notification> shown = shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Title b", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aFiredAlarmShowsItsNotification() {
        set(once("a", now + 3600));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // runFor lets the receiver and any posted work finish before notifications are read.
        runFor(100);
        List<Notification> shown = shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Title a", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body a", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void afterABootTheSavedScheduleIsSetAgain() throws Exception {
        set(once("a", now + 3600), daily("d", now, now + 2 * DAY));
        List<Long> scheduled = alarmSeconds();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling every alarm and then dropping the singleton imitates a reboot, while the
            // saved preferences remain.
            alarmManager.cancel(alarm.operation);
        }
        clearStatics(LocalNotificationManager.class, "instance");

        // The boot broadcast must restore the same alarm times and saved ids from preferences
        // alone.
        application().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runFor(100);
        assertEquals(scheduled, alarmSeconds());
        assertEquals(Arrays.asList("a", "d"), savedIds());
    }
}

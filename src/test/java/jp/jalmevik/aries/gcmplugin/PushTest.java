/*
 * Tests the push path end to end under Robolectric: a GCM receive broadcast is sent, the service
 * that the receiver starts is run by hand, and the test checks what reached Unity through
 * UnityPlayer's kept messages and which notifications were posted. Each test first launches the
 * game, and push must complete one message before the next is sent.
 */
package jp.jalmevik.aries.gcmplugin;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.awaitMessage;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Kept so that a test can deliver a new intent to the running activity and read it back.
     */
    private ActivityController<CustomUnityPlayerActivity> game;

    @Before
    public void setUp() {
        game = launchGame();
    }

    /** GCM's broadcast arrives, and Android runs the service that the receiver started. */
    private static void push(String... extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.co.jalmevik.crashfight");
        // Extras come in key and value pairs, so push("type", "room", "roomId", "12") sets
        // type=room and roomId=12; an odd count throws ArrayIndexOutOfBoundsException at extras[i
        // + 1].
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        // Without this, getNextStartedService could return a service started by an earlier push in
        // the same test, as in otherPushesDoNothing.
        shadowOf(application()).clearStartedServices();
        application().sendBroadcast(gcm);
        // The broadcast only reaches the receiver when the main looper runs, so no service has
        // been started before this.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application()).getNextStartedService();
        // The wake lock has to be held from the receiver until the service finishes, and the check
        // after handleIntent shows that the service released it.
        assertTrue("held while the service runs", ShadowPowerManager.getLatestWakeLock().isHeld());
        // Robolectric does not run a started service by itself, so the intent service is built
        // from the captured intent and handled on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        assertFalse("released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aMessageReachesUnityAndShowsANotificationThatOpensTheGame() throws Exception {
        push("type", "msg", "message", "Rematch?", "userId", "7", "userName", "Rival", "roomId", "12");
        JSONObject sent = new JSONObject(awaitMessage("NotificationListener", "OnReceiveNotification"));
        assertEquals("Rematch?", sent.getString("message"));
        assertEquals("7", sent.getString("userId"));
        assertEquals("Rival", sent.getString("userName"));
        assertEquals("12", sent.getString("roomId"));

        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("Rival", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rematch?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CustomUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutIdsOrTextGetsDefaults() throws Exception {
        // With no ids or text the JSON still carries all four keys in this order, with empty
        // strings for the texts and "0" for the ids.
        push("type", "msg");
        assertEquals("{\"message\":\"\",\"userId\":\"0\",\"userName\":\"\",\"roomId\":\"0\"}",
                awaitMessage("NotificationListener", "OnReceiveNotification"));
    }

    @Test
    public void aRoomPushOnlyPingsUnity() {
        push("type", "room", "roomId", "12");
        // A room push sends an empty message to a different method and posts no notification.
        assertEquals("", awaitMessage("NotificationListener", "OnReceiveNullNotification"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void otherPushesDoNothing() {
        push("type", "other", "message", "?");
        // The message_type extra makes this a deleted-messages push rather than a plain message,
        // so it is ignored even though its type is msg.
        push("type", "msg", "message", "deleted", "message_type", "deleted_messages");
        // Even an empty push starts the service and releases the wake lock, because push asserts
        // both.
        push();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void theGameKeepsTheNewestIntent() {
        Intent newest = new Intent(application(), CustomUnityPlayerActivity.class).putExtra("from", "notification");
        game.newIntent(newest);
        // assertSame holds only if the activity stores the new intent with setIntent, because
        // Activity.getIntent otherwise keeps returning the launch intent.
        assertSame(newest, game.get().getIntent());
    }
}

package jp.co.jalmevik.crashfight;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.awaitMessage;
import static jp.co.jalmevik.crashfight.Host.runFor;
import static jp.co.jalmevik.crashfight.Host.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import jp.co.jalmevik.android.aries.idManager.IdManagerUnityBrigde;
import jp.co.jalmevik.android.aries.localNotification.LocalNotificationUnityBridge;
import jp.co.jalmevik.android.aries.purchase.PurchaseUnityBridge;
import jp.co.jalmevik.android.aries.resourcemanager.AbstractResourceDownloader;
import jp.co.jalmevik.android.aries.resourcemanager.ResourceDownloader;
import jp.co.jalmevik.android.aries.resourcemanager.ResourceDownloaderS3;
import jp.jalmevik.aries.gcmplugin.CustomUnityPlayerActivity;
import jp.jalmevik.aries.gcmplugin.GcmIntentService;

import net.talveren.atlas.model.DeviceInfo;
import net.talveren.atlas.unity.AtlasUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.AtlasServer;
import standin.BillingStore;
import standin.FileServer;
import standin.IdServer;

/**
 * The README's start: Android launches the game's activity, then this does Unity's part, calling
 * each plug-in's bridge as the game's scripts would. Every message that comes back is printed by
 * the UnityPlayer stand-in as "UnitySendMessage object.method: message".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ActivityController<CustomUnityPlayerActivity> launch = Host.launchGame();
        CustomUnityPlayerActivity activity = launch.get();
        say("Game activity started: " + activity.getClass().getSimpleName());

        atlas(activity);
        purchase(activity);
        idManager();
        localNotifications();
        push(launch);
        downloads(activity);
    }

    private void atlas(CustomUnityPlayerActivity activity) throws Exception {
        say("Atlas");
        try (AtlasServer server = new AtlasServer("example-secret")) {
            AtlasUnityPlugin.initialize(activity, "example-app", "example-secret", "google");
            AtlasUnityPlugin.setBaseUrl(server.url(""));
            DeviceInfo info = AtlasUnityPlugin.getDeviceInfo();
            say("isInitialized=" + AtlasUnityPlugin.isInitialized() + " appId=" + info.appId + " store=" + info.store
                    + " undi=" + info.undi + " rooted=" + info.rooted);
            AtlasUnityPlugin.sendInitialInfo("c1");
            awaitMessage("AtlasCallbacker", "callback");
            AtlasUnityPlugin.sendInitialInfo("c1");
            awaitMessage("AtlasCallbacker", "callback");
            AtlasUnityPlugin.sendDeviceInfo("42", "c2");
            awaitMessage("AtlasCallbacker", "callback");
            AtlasUnityPlugin.sendDeviceInfo("", "c3");
            awaitMessage("AtlasCallbacker", "callback");
        }
    }

    private void purchase(CustomUnityPlayerActivity activity) throws Exception {
        say("Purchase");
        BillingStore store = new BillingStore(activity);
        store.addProduct("coin_100", "inapp", "￥120", "100 coins", "A bag of 100 coins");
        store.addProduct("coin_1200", "inapp", "￥1,200", "1200 coins", "A chest of 1200 coins");
        Host.offerBilling(store);

        PurchaseUnityBridge.startSetup("setup", "Shop");
        awaitMessage("Shop", "nativeCallback");
        PurchaseUnityBridge.getProductList("coin_100\ncoin_1200\nunknown", "products", "Shop");
        awaitMessage("Shop", "nativeCallback");
        PurchaseUnityBridge.queryInventory("inventory", "Shop");
        runFor(500);
        say("queryInventory: nothing owned, so no message");

        PurchaseUnityBridge.purchaseProduct("coin_100", "payload-1", "buy", "Shop");
        Intent result = new Intent();
        int resultCode = store.finishPurchaseFlow(result);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
        say("purchaseProduct: the store (unpaid) ended the flow cancelled; the result went back through the activity");

        PurchaseUnityBridge.consume("", "consume", "Shop");
        awaitMessage("Shop", "nativeCallback");
        PurchaseUnityBridge.dispose();
        say("dispose: billing service unbound");
    }

    private void idManager() throws Exception {
        say("ID manager");
        try (IdServer server = new IdServer("example-app")) {
            IdManagerUnityBrigde.initializeApplicationValues(false, "example_ids", server.url("/init"), server.url("/create"), "example-app");
            IdManagerUnityBrigde.fetchUuid("IdListener", "OnFetched", "OnFailed");
            awaitMessage("IdListener", "OnFetched");
            IdManagerUnityBrigde.fetchUuid("IdListener", "OnFetched", "OnFailed");
            awaitMessage("IdListener", "OnFetched");
            say("requests the ID server got: " + server.requests);
        }
    }

    private void localNotifications() throws Exception {
        say("Local notifications");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application().getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis() / 1000;
        LocalNotificationUnityBridge.init(10);
        LocalNotificationUnityBridge.setLocalNotification("{\"localNotifications\":["
                + "{\"id\":\"stamina\",\"title\":\"Stamina\",\"body\":\"Your stamina is full\",\"sound\":\"default\",\"time\":" + (now + 3600) + "},"
                + "{\"id\":\"daily\",\"title\":\"Daily bonus\",\"body\":\"Come and get it\",\"sound\":\"default\",\"repeat\":\"0|9|*|*|*\","
                + "\"start\":" + now + ",\"end\":" + (now + 3 * 86400) + "}]}");
        printAlarms(alarms, "after setLocalNotification");
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        runFor(200);
        printNotifications();
        LocalNotificationUnityBridge.removeLocalNotification("stamina");
        printAlarms(alarms, "after removeLocalNotification(stamina)");
        LocalNotificationUnityBridge.removeAllLocalNotifications();
        printAlarms(alarms, "after removeAllLocalNotifications");
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            say("notification shown: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        manager.cancelAll();
    }

    private void printAlarms(ShadowAlarmManager alarms, String when) {
        say(alarms.getScheduledAlarms().size() + " alarms " + when);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            say("  " + new Date(alarm.triggerAtTime) + " " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("Title"));
        }
    }

    private void push(ActivityController<CustomUnityPlayerActivity> launch) {
        say("Push and the activity's newest intent");
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.co.jalmevik.crashfight")
                .putExtra("type", "msg").putExtra("message", "Ready for a rematch?")
                .putExtra("userId", "7").putExtra("userName", "Rival").putExtra("roomId", "12");
        shadowOf(application()).clearStartedServices();
        application().sendBroadcast(gcm);
        runFor(100);
        Intent started = shadowOf(application()).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        awaitMessage("NotificationListener", "OnReceiveNotification");
        printNotifications();

        Intent fromNotification = new Intent(application(), CustomUnityPlayerActivity.class).putExtra("from", "notification");
        launch.newIntent(fromNotification);
        say("getIntent() after a new intent: " + launch.get().getIntent().getStringExtra("from"));
    }

    private void downloads(CustomUnityPlayerActivity activity) throws Exception {
        say("Resource downloads");
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "a.bin").toPath(), new byte[30000]);
        Files.write(new File(served, "b.bin").toPath(), new byte[1234]);
        File saves = activity.getFilesDir();
        try (FileServer server = new FileServer(served)) {
            Host.offerDownloadService(activity);
            ResourceDownloader http = new ResourceDownloader();
            http.addDownloadTarget(server.url("/a.bin"), 30000, new File(saves, "http/a.bin").getPath());
            http.addDownloadTarget(server.url("/b.bin"), 1234, new File(saves, "http/b.bin").getPath());
            http.start();
            report("HTTP", http);
            http.cleanUp();
        }

        File bucket = new File(served, "example-bucket");
        bucket.mkdirs();
        Files.move(new File(served, "a.bin").toPath(), new File(bucket, "a.bin").toPath());
        System.setProperty("aws.s3.standin.dir", served.getPath());
        ResourceDownloaderS3.setIdentifyPoolId("ap-northeast-1:example-pool", "ap-northeast-1");
        ResourceDownloaderS3 s3 = new ResourceDownloaderS3("example-bucket");
        s3.addDownloadTarget("a.bin", 30000, new File(saves, "s3/a.bin").getPath());
        s3.addDownloadTarget("missing.bin", 10, new File(saves, "s3/missing.bin").getPath());
        s3.start();
        report("S3", s3);
    }

    private void report(String kind, AbstractResourceDownloader downloader) {
        waitUntil(downloader::isComplete);
        say(kind + ": complete, " + downloader.getDownloadedCount() + " of " + downloader.getDownloadCount() + " files, "
                + downloader.getDownloadedBytes() + " of " + downloader.getDownloadBytes() + " bytes, "
                + downloader.getFailedCount() + " failed, first error: " + downloader.getFirstError()
                + ", remaining seconds: " + downloader.calcRemainingSeconds(10));
        for (String path = downloader.getDownloadedFilePath(); path != null; path = downloader.getDownloadedFilePath()) {
            say("  saved " + path + " (" + new File(path).length() + " bytes)");
        }
    }

    private static void say(String line) {
        System.out.println("== " + line);
    }
}

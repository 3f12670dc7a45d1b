/*
 * Tests the Atlas plug-in against a local AtlasServer that checks request signatures with SECRET.
 * Before each test, setUp launches the game, starts the server and initializes the plug-in pointed
 * at it. Results come back as Unity messages of the form "id##success" or "id##error##code##…",
 * and server.requests counts the requests that reached the server.
 */
package net.talveren.atlas;

import static jp.co.jalmevik.crashfight.Host.awaitMessage;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.DeviceInfoSource;
import net.talveren.atlas.model.DeviceInfo;
import net.talveren.atlas.unity.AtlasUnityPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AtlasServer;

@RunWith(RobolectricTestRunner.class)
public class AtlasTest {
    private static final String SECRET = "test-secret";

    private Activity activity;
    private AtlasServer server;

    @Before
    public void setUp() throws Exception {
        activity = launchGame().get();
        // The server has to exist before start, because start reads its URL.
        server = new AtlasServer(SECRET);
        start(SECRET);
    }

    @After
    public void tearDown() {
        // Closing the server after each test frees it, because every test starts a new one.
        server.close();
    }

    /**
     * Re-initializes the plug-in with the given secret and points it back at the server.
     * aRefusedSendIsReportedAndNotRemembered calls it twice to switch secrets.
     */
    private void start(String secret) {
        AtlasUnityPlugin.initialize(activity, "test-app", secret, "amazon");
        AtlasUnityPlugin.setBaseUrl(server.url(""));
    }

    private static String callback() {
        return awaitMessage("AtlasCallbacker", "callback");
    }

    @Test
    public void initializeGivesDeviceInfoWithAKeptUndi() throws Exception {
        assertTrue(AtlasUnityPlugin.isInitialized());
        DeviceInfo info = AtlasUnityPlugin.getDeviceInfo();
        assertEquals("test-app", info.appId);
        assertEquals("amazon", info.store);
        assertEquals(AppInfoSource.isRooted(), info.rooted);
        // The undi must be 36 characters long.
        assertEquals(36, info.undi.length());

        // Running init again must return the same undi, which shows that it is stored rather than
        // generated anew.
        DeviceInfoSource.init();
        assertEquals("the undi survives a restart", info.undi, DeviceInfoSource.getUndi());
    }

    @Test
    public void initialInfoIsSentOncePerDevice() {
        AtlasUnityPlugin.sendInitialInfo("c1");
        assertEquals("c1##success", callback());
        AtlasUnityPlugin.sendInitialInfo("c1");
        assertTrue(callback().startsWith("c1##error##" + AtlasError.INFO_ALREADY_SENT.code + "##"));
        // A count of one shows that the second call was refused before it made any request.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void deviceInfoIsSentOncePerUserId() {
        AtlasUnityPlugin.sendDeviceInfo("42", "c2");
        assertEquals("c2##success", callback());
        AtlasUnityPlugin.sendDeviceInfo("42", "c2");
        assertTrue(callback().startsWith("c2##error##" + AtlasError.INFO_ALREADY_SENT.code + "##"));
        // A different user id is sent again, so the record of sent device info is kept per user
        // id.
        AtlasUnityPlugin.sendDeviceInfo("43", "c2");
        assertEquals("c2##success", callback());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void invalidCallsAreRefusedWithoutARequest() {
        AtlasUnityPlugin.sendDeviceInfo("", "c3");
        assertTrue(callback().startsWith("c3##error##" + AtlasError.INVALID_USER_ID.code + "##"));

        Atlas.reset();
        assertFalse(AtlasUnityPlugin.isInitialized());
        AtlasUnityPlugin.sendInitialInfo("c4");
        assertTrue(callback().startsWith("c4##error##" + AtlasError.SDK_NOT_INITIALIZED.code + "##"));
        AtlasUnityPlugin.sendDeviceInfo("42", "c5");
        assertTrue(callback().startsWith("c5##error##" + AtlasError.SDK_NOT_INITIALIZED.code + "##"));
        // None of the three refusals reached the server.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void aRefusedSendIsReportedAndNotRemembered() {
        // The server computes its signature with SECRET, so every request signed with this secret
        // is refused with 401, and that status is passed on as the error code.
        start("wrong-secret");
        AtlasUnityPlugin.sendInitialInfo("c6");
        assertTrue(callback().startsWith("c6##error##401##"));

        start(SECRET);
        // Reusing the id c6 succeeds, so the refused send was not recorded as sent, or this call
        // would fail with INFO_ALREADY_SENT.
        AtlasUnityPlugin.sendInitialInfo("c6");
        assertEquals("c6##success", callback());
    }
}

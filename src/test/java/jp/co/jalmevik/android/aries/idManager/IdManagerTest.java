/*
 * Robolectric tests of IdManagerUnityBrigde.fetchUuid against a local IdServer. Each test clears
 * the static id fields, launches the game and points initialization at the server's /init and
 * /create URLs. It then reads the message Unity would receive. They check that the pair is fetched
 * from the server once, served from memory, and after a restart read from the encrypted
 * preferences cache. They also check that refusals and network failures reach the failure method
 * with a code, and that the AES helpers round-trip.
 */
package jp.co.jalmevik.android.aries.idManager;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.clearStatics;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static jp.co.jalmevik.crashfight.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdServer;

@RunWith(RobolectricTestRunner.class)
public class IdManagerTest {
    private IdServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing mUuid and mTrackingId imitates a fresh process, so no pair left over from an
        // earlier test can answer.
        clearStatics(IdManagerUnityBrigde.class, "mUuid", "mTrackingId");
        launchGame();
        server = new IdServer("app-1");
        // Default server and cache name; a test may call configure again to override either one.
        configure("app-1", "ids");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void configure(String appId, String preferencesName) {
        IdManagerUnityBrigde.initializeApplicationValues(false, preferencesName, server.url("/init"), server.url("/create"), appId);
    }

    /** Unity's answer to fetchUuid, as "method:message". */
    private static String fetch() {
        IdManagerUnityBrigde.fetchUuid("Ids", "OnFetched", "OnFailed");
        // The answer may arrive on another thread, so the test waits until UnityPlayer records a
        // message and removes it, leaving the next fetch to read a new one.
        waitUntil(() -> !UnityPlayer.sentMessages.isEmpty());
        String[] message = UnityPlayer.sentMessages.remove(0);
        assertEquals("Ids", message[0]);
        // Returns a string such as "OnFetched:" followed by the pair, or "OnFailed:" followed by a
        // code and a reason.
        return message[1] + ":" + message[2];
    }

    @Test
    public void initializedValuesChooseTheServerAndTheCache() {
        configure("app-1", "other_ids");
        String fetched = fetch();
        assertEquals("OnFetched:" + server.issued.get(0), fetched);
        // The first fetch needs both calls: one to /init and one to /create/.
        assertEquals(Arrays.asList("GET /init", "GET /create/"), server.requests);

        SharedPreferences cache = application().getSharedPreferences("other_ids", Context.MODE_PRIVATE);
        String uuid = server.issued.get(0).split(",")[0];
        assertTrue(cache.contains("uuid") && cache.contains("ttid"));
        // The cached value must not contain the plain uuid text.
        assertFalse("kept encrypted", cache.getString("uuid", "").contains(uuid));
    }

    @Test
    public void theServersPairIsFetchedOnceThenAnsweredFromMemory() {
        String first = fetch();
        assertEquals("OnFetched:" + server.issued.get(0), first);
        assertEquals(first, fetch());
        // Still two requests after two fetches, because the second fetch is answered from memory.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void afterARestartThePairComesFromTheEncryptedCache() throws Exception {
        String first = fetch();
        clearStatics(IdManagerUnityBrigde.class, "mUuid", "mTrackingId");
        assertEquals(first, fetch());
        // After the memory fields are cleared, the pair comes from the preferences cache, so the
        // server still sees only two requests.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aRefusalIsAFailure() {
        configure("another-app", "ids");
        // The server was built for "app-1", so another app id is refused, and the refusal arrives
        // as code 101 with "failed response".
        assertEquals("OnFailed:101,failed response", fetch());
    }

    @Test
    public void anUnreachableServerIsAFailureWithCodeAndReason() {
        server.close();
        // With the server closed, the failure has code 100 and some non-empty reason.
        assertTrue(fetch().matches("OnFailed:100,.+"));
    }

    @Test
    public void commonKeyDataDecryptsBack() {
        String passPhrase = "0123456789abcdef";
        // The same passphrase and flags are used both ways; only the round trip is checked, not
        // the encrypted form.
        String encrypted = AesStringCipher.encryptString("uuid-1", passPhrase, null, true);
        assertEquals("uuid-1", AesStringCipher.decryptString(encrypted, passPhrase, null, true));

        byte[] data = "private key".getBytes();
        byte[] twice = CryptoUtils.encryptByteByCommonID(data, passPhrase, null, true);
        assertArrayEquals(data, CryptoUtils.decryptByteByCommonID(twice, passPhrase, null, true));
    }
}

package jp.co.jalmevik.android.aries.resourcemanager;

import static jp.co.jalmevik.crashfight.Host.application;
import static jp.co.jalmevik.crashfight.Host.launchGame;
import static jp.co.jalmevik.crashfight.Host.offerDownloadService;
import static jp.co.jalmevik.crashfight.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ServiceController<ResourceDownloadService> service;
    private File served;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        activity = launchGame().get();
        service = offerDownloadService(activity);
        served = folder.newFolder("served");
        write(new File(served, "a.bin"), 30000);
        write(new File(served, "b.bin"), 1234);
        server = new FileServer(served);
    }

    @After
    public void tearDown() {
        server.close();
        service.destroy();
    }

    private static void write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private File saved(String path) {
        return new File(activity.getFilesDir(), path);
    }

    private static Set<String> downloadedPaths(AbstractResourceDownloader downloader) {
        Set<String> paths = new HashSet<>();
        for (String path = downloader.getDownloadedFilePath(); path != null; path = downloader.getDownloadedFilePath()) {
            paths.add(path);
        }
        return paths;
    }

    /** A server that takes the connection and never answers. */
    private static Socket[] acceptInBackground(ServerSocket silent) {
        Socket[] accepted = new Socket[1];
        new Thread(() -> {
            try {
                accepted[0] = silent.accept();
            } catch (Exception e) {
                // closed at the end of the test
            }
        }).start();
        return accepted;
    }

    private static void assertSameContent(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void httpDownloadsSaveEveryTarget() throws Exception {
        ResourceDownloader downloader = new ResourceDownloader();
        downloader.addDownloadTarget(server.url("/a.bin"), 30000, saved("http/a.bin").getPath());
        downloader.addDownloadTarget(server.url("/b.bin"), 1234, saved("http/b.bin").getPath());
        downloader.start();
        waitUntil(downloader::isComplete);

        assertEquals(new HashSet<>(Arrays.asList(saved("http/a.bin").getPath(), saved("http/b.bin").getPath())), downloadedPaths(downloader));
        assertSameContent(new File(served, "a.bin"), saved("http/a.bin"));
        assertSameContent(new File(served, "b.bin"), saved("http/b.bin"));
        assertEquals(31234, downloader.getDownloadedBytes());
        assertEquals(0, downloader.calcRemainingSeconds(10));

        downloader.cleanUp();
        assertEquals(1, shadowOf(application()).getUnboundServiceConnections().size());
    }

    @Test
    public void aMissingFileFailsWithItsError() {
        ResourceDownloader downloader = new ResourceDownloader();
        downloader.addDownloadTarget(server.url("/missing.bin"), 10, saved("missing.bin").getPath());
        downloader.start();
        waitUntil(downloader::isComplete);

        assertEquals(1, downloader.getFailedCount());
        assertEquals("Not Found", downloader.getFirstError());
        assertNull(downloader.getDownloadedFilePath());
        assertFalse(saved("missing.bin").exists());
    }

    @Test
    public void cancelDropsWhatIsQueued() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Socket[] accepted = acceptInBackground(silent);
            ResourceDownloader downloader = new ResourceDownloader();
            downloader.setConcurrentCount(1);
            downloader.setReadTimeout(300);
            downloader.addDownloadTarget("http://127.0.0.1:" + silent.getLocalPort() + "/slow.bin", 10, saved("slow.bin").getPath());
            downloader.addDownloadTarget(server.url("/b.bin"), 1234, saved("b.bin").getPath());
            downloader.start();
            waitUntil(() -> accepted[0] != null);

            downloader.cancel();
            assertTrue(downloader.isCancelled());
            waitUntil(() -> downloader.getFailedCount() == 1);
            Thread.sleep(300);
            assertTrue(server.requests.isEmpty());
            assertFalse(saved("b.bin").exists());
            assertEquals(0, downloader.getDownloadedCount());
        }
    }

    @Test
    public void destroyingTheServiceDoesNotWaitForABlockedRead() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Socket[] accepted = acceptInBackground(silent);
            ResourceDownloader downloader = new ResourceDownloader();
            downloader.setReadTimeout(5000);
            downloader.addDownloadTarget("http://127.0.0.1:" + silent.getLocalPort() + "/slow.bin", 10, saved("slow.bin").getPath());
            downloader.start();
            waitUntil(() -> accepted[0] != null);

            long started = System.currentTimeMillis();
            service.destroy();
            assertTrue(System.currentTimeMillis() - started < 2000);
        }
    }

    @Test
    public void anItemAddedAfterACancelIsDownloaded() {
        ResourceDownloader first = new ResourceDownloader();
        first.addDownloadTarget(server.url("/b.bin"), 1234, saved("first/b.bin").getPath());
        first.start();
        waitUntil(first::isComplete);
        first.cancel();

        ResourceDownloader later = new ResourceDownloader();
        later.addDownloadTarget(server.url("/a.bin"), 30000, saved("later/a.bin").getPath());
        later.start();
        waitUntil(later::isComplete);
        assertEquals(saved("later/a.bin").getPath(), later.getDownloadedFilePath());
    }

    @Test
    public void s3DownloadsFromTheBucketAndReportsAMissingKey() throws Exception {
        File bucket = new File(served, "bucket");
        write(new File(bucket, "data/a.bin"), 30000);
        write(new File(bucket, "b.bin"), 1234);
        System.setProperty("aws.s3.standin.dir", served.getPath());

        ResourceDownloaderS3.setIdentifyPoolId("ap-northeast-1:pool", "ap-northeast-1");
        ResourceDownloaderS3 downloader = new ResourceDownloaderS3("bucket");
        downloader.addDownloadTarget("data/a.bin", 30000, saved("s3/data/a.bin").getPath());
        downloader.addDownloadTarget("b.bin", 1234, saved("s3/b.bin").getPath());
        downloader.addDownloadTarget("missing.bin", 10, saved("s3/missing.bin").getPath());
        downloader.start();
        waitUntil(downloader::isComplete);

        assertEquals(new HashSet<>(Arrays.asList(saved("s3/data/a.bin").getPath(), saved("s3/b.bin").getPath())), downloadedPaths(downloader));
        assertSameContent(new File(bucket, "data/a.bin"), saved("s3/data/a.bin"));
        assertEquals(31234, downloader.getDownloadedBytes());
        assertEquals(1, downloader.getFailedCount());
        assertTrue(downloader.getFirstError().contains("missing.bin"));

        downloader.cancel();
        assertTrue(downloader.isCancelled());
    }
}

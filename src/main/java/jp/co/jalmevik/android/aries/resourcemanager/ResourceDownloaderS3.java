/*
 * Downloads a batch of objects from one S3 bucket through the AWS TransferUtility, using Cognito
 * credentials kept in static fields. setIdentifyPoolId must run first, because the constructor
 * builds its S3 client from the static provider and region. addDownloadTarget only records
 * targets. downloadAll then creates their parent directories and starts every transfer on the
 * activity's UI thread, storing each transfer id on its DownloadInfo. Per-transfer listeners
 * report byte deltas to updateProgress, count completions and failures, and map a completed id
 * back to its save path, which getDownloadedFilePath hands out in FIFO order under a lock.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import mewlogger.bridge.Log;

public class ResourceDownloaderS3 extends AbstractResourceDownloader {
    private final String TAG = "ResourceDownloader";
    private String bucket;
    private TransferUtility transferUtility;
    /**
     * Filled by addDownloadTarget and read by downloadAll and every listener; a completed transfer
     * is matched to its entry through the id field.
     */
    private ArrayList<DownloadInfo> downloadFiles;

    /**
     * Guarded by synchronizing on the list itself, because transfer callbacks append while the
     * caller removes.
     */
    private ArrayList<String> downloadedFilePaths = new ArrayList<>();

    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static String szRegion;
    private HashSet<TransferObserver> transferObservers;

    private class DownloadInfo {
        public DownloadInfo(String filePath, String savePath) {
            this.filePath = filePath;
            this.savePath = savePath;
        }
        public String filePath;
        public String savePath;
        /**
         * Set to the TransferUtility id once the transfer starts; it holds 0 until then.
         */
        public int id;
    }

    /**
     * Stores the region and credentials for every ResourceDownloaderS3 built afterwards; an
     * instance built before this call reads null for both.
     */
    public static void setIdentifyPoolId(String id, String region) {
        szRegion = region;
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getContext(), // Context
                id,                // Identity Pool ID
                Regions.fromName(region)           // Region
        );
    }

    public ResourceDownloaderS3(String bucket) {
        this.bucket = bucket;
        AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.fromName(ResourceDownloaderS3.szRegion)));
        this.transferUtility = new TransferUtility(s3Client, getContext());
        this.transferObservers = new HashSet<>();

        this.downloadFiles = new ArrayList<>();

        // AWS SDK / HTTP の詳細ログを有効にする
        Logger awsLogger = Logger.getLogger("com.amazonaws");
        awsLogger.setLevel(Level.FINEST);
        Logger apacheHttpLogger = Logger.getLogger("org.apache.http");
        apacheHttpLogger.setLevel(Level.FINEST);
    }

    @Override
    public void addDownloadTarget(String filePath, long fileSize, String savePath) {
        downloadCount++;
        this.downloadBytes += fileSize;

        // Only recorded here; nothing is fetched until downloadAll runs.
        this.downloadFiles.add(new DownloadInfo(filePath, savePath));
    }

    @Override
    public void cancel() {
        super.cancel();
        // After the base class cancels its own state, every DOWNLOAD-type transfer held by this
        // TransferUtility is cancelled.
        this.transferUtility.cancelAllWithType(TransferType.DOWNLOAD);
    }

    @Override
    protected void downloadAll() {

        // Each directory is created once: three targets under a/b and one under a/c lead to two
        // mkdirs calls, all before any transfer starts writing.
        HashSet<String> knownDirectories = new HashSet<>();
        for (DownloadInfo downloadInfo : this.downloadFiles) {
            File savePath = new File(downloadInfo.savePath);
            File parentPath = savePath.getParentFile();
            String parentPathString = parentPath.getAbsolutePath();
            if (!knownDirectories.contains(parentPathString)) {
                knownDirectories.add(parentPathString);
                parentPath.mkdirs();
            }
        }
        // 本家UIスレッド.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run()
            {
                // This runs later on the UI thread, so downloadAll returns before any transfer
                // exists.
                for (DownloadInfo downloadInfo : ResourceDownloaderS3.this.downloadFiles) {
                    File savePath = new File(downloadInfo.savePath);
                    TransferObserver observer = ResourceDownloaderS3.this.transferUtility.download(ResourceDownloaderS3.this.bucket, downloadInfo.filePath, savePath);
                    // Recording the id lets onStateChanged find this entry's savePath when the
                    // transfer completes.
                    downloadInfo.id = observer.getId();
                    Log.d(TAG,String.format("start downloading: id=%d, path=%s",observer.getId(),downloadInfo.filePath));
                    // A new listener per transfer keeps a separate prevBytes for each, so deltas
                    // from concurrent downloads do not mix.
                    observer.setTransferListener(new DownloadListener());
                    ResourceDownloaderS3.this.transferObservers.add(observer);
                }
            }
        });
    }

    @Override
    public String getDownloadedFilePath() {
        Log.d(TAG,String.format("getDownloadedFilePath thread Id = %d", Thread.currentThread().getId()));
        synchronized (this.downloadedFilePaths) {
            // Returns null when no completed path is waiting; otherwise it removes and returns the
            // oldest one.
            if (this.downloadedFilePaths.isEmpty()) return null;
            return this.downloadedFilePaths.remove(0);
        }
    }

    private class DownloadListener implements TransferListener {
        private long prevBytes;

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state.equals(TransferState.COMPLETED)) {
                Log.d(TAG, String.format("downloaded: id=%d", id));
                ResourceDownloaderS3.this.downloadedCount.incrementAndGet();
                // Linear search for the entry with this id; if none matches, the count still rises
                // but no path is queued.
                for (DownloadInfo downloadInfo : ResourceDownloaderS3.this.downloadFiles) {
                    if (downloadInfo.id == id) {
                        synchronized (ResourceDownloaderS3.this.downloadedFilePaths) {
                            ResourceDownloaderS3.this.downloadedFilePaths.add(downloadInfo.savePath);
                        }
                        break;
                    }
                }
            }
            else if (state.equals(TransferState.CANCELED)) {
                Log.d(TAG, String.format("download cancelled: id=%d", id));
                ResourceDownloaderS3.this.failedCount.incrementAndGet();
                // A cancelled transfer stores the literal "cancelled" only if no earlier error was
                // stored.
                if (ResourceDownloaderS3.this.firstError==null)   ResourceDownloaderS3.this.firstError = "cancelled";

            }
            else if (state.equals(TransferState.FAILED)) {
                Log.e(TAG, String.format("download failed: id=%d", id));
                // A failure adds to failedCount but leaves firstError to onError.
                ResourceDownloaderS3.this.failedCount.incrementAndGet();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // bytesCurrent is cumulative, so only the difference is sent: reports of 300 then 800
            // bytes give updates of 300 and then 500.
            ResourceDownloaderS3.this.updateProgress(bytesCurrent-prevBytes);
            prevBytes = bytesCurrent;
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e(TAG, String.format("download error: id=%d, %s", id, ex.getMessage()));
            // Keeps only the first error's localized message; the counters are changed in
            // onStateChanged, not here.
            if (ResourceDownloaderS3.this.firstError==null)   ResourceDownloaderS3.this.firstError = ex.getLocalizedMessage();
        }

    }

}

/*
 * Bridges a bound download service to the shared download bookkeeping: each addDownloadTarget call
 * counts the file and its size, then hands a DownloadItem straight to the service connection along
 * with one shared listener. The listener turns progress deltas into updateProgress calls. It also
 * sorts each finished item into the completed or failed counters and queues the save paths of
 * completed items. Callers drain those paths with getDownloadedFilePath. cleanUp cancels and then
 * unbinds the connection.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.LinkedBlockingQueue;

import mewlogger.bridge.Log;

public class ResourceDownloader extends AbstractResourceDownloader {
    private final String TAG = "ResourceDownloader";

    private ResourceDownloadServiceConnection serviceConnection;

    /**
     * A blocking queue lets the finish callbacks add paths while the caller polls them, with no
     * extra locking.
     */
    private LinkedBlockingQueue<String> downloadedFilePaths = new LinkedBlockingQueue<>();

    public ResourceDownloader() {
        this.serviceConnection = new ResourceDownloadServiceConnection(UnityPlayer.currentActivity);
    }

    public void setUserAgent(String userAgent){
        this.serviceConnection.setUserAgent(userAgent);
    }

    public void setConcurrentCount(int count){
        this.serviceConnection.setConcurrentCount(count);
    }
    public void setReadTimeout(int timeout){
        this.serviceConnection.setReadTimeout(timeout);
    }
    public void setConnectTimeout(int timeout){
        this.serviceConnection.setConnectTimeout(timeout);
    }
    public void setRetryCount(int count){
        this.serviceConnection.setRetryCount(count);
    }

    @Override
    public void addDownloadTarget(String url, long fileSize, String savePath) {
        // Totals grow as targets are added; two targets of 100 and 300 bytes give downloadCount 2
        // and downloadBytes 400.
        downloadCount++;
        this.downloadBytes += fileSize;

        DownloadItem downloadItem = new DownloadItem(url,savePath);
        serviceConnection.download(downloadItem,listener);
    }

    @Override
    public void cancel() {
        super.cancel();
        serviceConnection.cancel();
    }

    /**
     * Empty because each target is already handed to the service in addDownloadTarget.
     */
    @Override
    protected void downloadAll() {
    }

    @Override
    public String getDownloadedFilePath() {
        // Returns the oldest completed save path, or null when none is waiting.
        return this.downloadedFilePaths.poll();
    }

    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onProgressUpdate(DownLoadProgress progress) {
            ResourceDownloader.this.updateProgress(progress.deltaBytes);
        }
        @Override
        public void onFinish(DownloadItem downloadItem) {
            switch (downloadItem.status) {
                case completed:
                    // ダウンロード完了
                    Log.d(TAG,"onFinish: completed");
                    ResourceDownloader.this.downloadedFilePaths.add(downloadItem.savePath);
                    ResourceDownloader.this.downloadedCount.incrementAndGet();
                    break;

                case errorTerminated:
                    // エラー発生して終了
                    ResourceDownloader.this.failedCount.incrementAndGet();
                    Log.e(TAG,"onFinish: errorTerminated, "+downloadItem.error+", "+downloadItem.url);
                    // Only the first error message is kept; later failures just raise failedCount.
                    if (ResourceDownloader.this.firstError==null)   ResourceDownloader.this.firstError = downloadItem.error;
                    break;

                case cancelled:
                    // キャンセルされた
                    Log.d(TAG,"onFinish: cancelled");
                    // Cancelled items count as failures but leave firstError untouched.
                    ResourceDownloader.this.failedCount.incrementAndGet();
                    break;

                default:
                    Log.w(TAG,"unknown status: " + downloadItem.status.toString());
                    ResourceDownloader.this.failedCount.incrementAndGet();
                    break;
            }
        }

    };

    public void cleanUp() {
        Log.d(TAG,"cleanUp");

        // The connection is cancelled before it is unbound, so the cancel still reaches it.
        serviceConnection.cancel();
        serviceConnection.unbind();
    }

}

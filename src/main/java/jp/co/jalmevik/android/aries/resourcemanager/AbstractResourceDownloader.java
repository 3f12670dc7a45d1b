/*
 * Base state for a batch asset downloader. Subclasses queue targets and implement downloadAll, and
 * they set downloadCount and downloadBytes. Completion counters are atomics so that worker threads
 * can update them. start hands the byte total to an AverageSpeed before starting transfers, and
 * updateProgress feeds each chunk to both the byte counter and that speed tracker.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mewlogger.bridge.Log;

/**
 * アセットダウンロードに使用する型の定義
 */
public abstract class AbstractResourceDownloader {

	protected int maxConcurrentCount = 0;

	protected int downloadCount;
	protected long downloadBytes;

	protected AtomicLong downloadedBytes = new AtomicLong();
	protected AtomicInteger downloadedCount = new AtomicInteger();
	protected AtomicInteger failedCount = new AtomicInteger();
	protected String firstError;

	protected boolean cancelled = false;
	protected AverageSpeed averageSpeed = new AverageSpeed();

	protected AbstractResourceDownloader() {}

	protected abstract void downloadAll();

	public abstract void addDownloadTarget(String url, long fileSize, String savePath);
	public abstract String getDownloadedFilePath();

	protected void updateProgress() {};

	public boolean isComplete() {
		// Done when nothing was queued, or when successes plus failures reach the count. For
		// example, 10 queued with 7 done and 3 failed gives 10 - 10 = 0, which is true.
		return (this.downloadCount <= 0) ||
				(this.downloadCount - (this.downloadedCount.get() + this.failedCount.get()) <= 0);
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void start() {
		Log.d("AbstractResourceDownloader.start()");
		// The total must be set first, because calcRemainingSeconds subtracts the downloaded bytes
		// from it.
		this.averageSpeed.start(this.downloadBytes);
		downloadAll();
	}

	protected void updateProgress(final long downloaded) {
		downloadedBytes.addAndGet(downloaded);
		averageSpeed.update(downloaded);
	}

	public int calcRemainingSeconds(final int timeOut) {
		return averageSpeed.calcRemainingSeconds(timeOut);
	}

	public int getDownloadCount() {
		return this.downloadCount;
	}

	public int getDownloadedCount() {
		return this.downloadedCount.get();
	}

	public int getFailedCount() {
		return this.failedCount.get();
	}

	public String getFirstError() {
		return this.firstError;
	}

	public long getDownloadBytes() {
		return this.downloadBytes;
	}

	public long getDownloadedBytes() {
		return this.downloadedBytes.get();
	}

	protected static Context getContext() {
		// Depends on Unity having set its current activity before this is called.
		return UnityPlayer.currentActivity.getApplicationContext();
	}
}

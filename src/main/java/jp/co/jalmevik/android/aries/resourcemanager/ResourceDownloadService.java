/*
 * A bound service that downloads queued items over HTTP. download() puts an item and its listener
 * on a shared blocking queue. The first call starts concurrentCount worker threads, so the count
 * and other settings must be applied before it. Each worker takes an entry, checks connectivity,
 * and GETs the URL into savePath plus ".tmp", reporting each chunk to the listener. It moves the
 * finished file into place and calls onFinish on the worker thread. cancel flags the workers and
 * empties the queue. onDestroy sets quit and wakes the workers.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import mewlogger.bridge.Log;

/**
 * サーバーからファイルのダウンロードを行う
 */
public class ResourceDownloadService extends Service {

	private final String TAG = "ResourceDownloaderService";

	/**
	 * Also the read chunk size, so each progress callback reports at most 10240 bytes.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 10240;

	private String userAgent;

	private int concurrentCount = 5;
	/**
	 * These values go straight to HttpURLConnection, which takes milliseconds, so the defaults are
	 * 10 and 30 seconds.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 30000;
	/**
	 * This is the total number of attempts. With 2, one timeout retries once and a second timeout
	 * gives up.
	 */
	private int retryCount = 2;

	/**
	 * Shared by all workers. Entries with a null item are wake-up markers from onDestroy.
	 */
	private LinkedBlockingQueue<DownloadInfo> downloadInfoQueue = new LinkedBlockingQueue<>();
	private ArrayList<TaskInfo> tasks;

	private AtomicBoolean activated = new AtomicBoolean(false);
	/**
	 * Read by the worker threads, so it is volatile.
	 */
	private volatile boolean quit = false;

	public class Binder extends android.os.Binder {
		/**
		 * Serviceを取得
		 * @return Service
		 */
		public ResourceDownloadService getService() {
			return ResourceDownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	/**
	 * サービス終了時に全タスクを停止させる
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");

		quit = true;

		// tasks exists only after the first download, which is why the flag is checked.
		if (activated.get()) {

			for (int i = 0; i < tasks.size(); i++){
				// One marker per worker, so that every blocked take() returns. The worker checks
				// quit before it reads the marker's null item.
				downloadInfoQueue.add(new DownloadInfo(null, null));
			}
			// The workers are not waited for here: one blocked in a read would hold the main
			// thread until its read timeout. A worker in mid-transfer stops at its next quit check.
		}
	}

	/**
	 * User Agent設定
	 * @param userAgent User Agent
	 */
	public void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * ダウンロードに使用するスレッド数(通信コネクション数)設定。これは最初のdownload呼び出し前に行ってください
	 * @param concurrentCount コネクション数
	 */
	public void setConcurrentCount(final int concurrentCount) {
		// Zero or negative becomes 1.
		if (0 < concurrentCount) {
			this.concurrentCount = concurrentCount;
		} else {
			this.concurrentCount = 1;
		}
	}

	public void setConnectTimeout(final int seconds) {
		this.connectTimeout = seconds;
	}

	public void setReadTimeout(final int seconds) {
		this.readTimeout = seconds;
	}

	public void setRetryCount(final int count) {
		this.retryCount = count;
	}

	public void cancel() {
		// Queued items that have not started are dropped and never get onFinish. Items in progress
		// are flagged, and their workers report them as cancelled.
		this.downloadInfoQueue.clear();
		if (tasks == null) {
			return;
		}
		for (TaskInfo task : tasks) {
			task.task.cancelItem();
		}
	}

	public void download(DownloadItem item, DownloadListener listener) {
		this.downloadInfoQueue.add(new DownloadInfo(item, listener));
		// getAndSet makes only one caller start the workers, even when calls race.
		if (!this.activated.getAndSet(true)) {
			startDownloadTasks();
		}
	}

	private class DownloadInfo {
		DownloadItem item;
		DownloadListener listener;
		DownloadInfo(DownloadItem item, DownloadListener listener) {
			this.item = item;
			this.listener = listener;
		}
	}

	private class TaskInfo {
		DownloadTask task;
		Thread thread;
		TaskInfo(DownloadTask task, Thread thread) {
			this.task = task;
			this.thread = thread;
		}
	}

	private void startDownloadTasks() {
		Log.d(TAG, "startDownloadTasks, concurrency=" + this.concurrentCount);
		tasks = new ArrayList<>(this.concurrentCount);
		for (int i = 0; i < this.concurrentCount; i++) {
			DownloadTask task = new DownloadTask();
			Thread thread = new Thread(task);
			tasks.add(new TaskInfo(task, thread));
			thread.start();
		}
	}

	/**
	 * Any failure while querying the network counts as disconnected.
	 */
	private boolean isConnected() {
		boolean connected = false;
		try {
			ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info != null) {
				connected = info.isConnected();
			}
		} catch(Exception e) {
		}
		return connected;
	}

	private class DownloadTask implements Runnable {
		private volatile boolean cancelled = false;

		public void cancelItem() {
			this.cancelled = true;
		}

		@Override
		public void run() {
			// Restarts the take loop after any exception that escapes it, such as one thrown by a
			// listener, so the worker lives until quit.
			while(!quit) {
				try {
					downloadLoop();
				} catch (Exception e) {
					Log.e(e.toString());
				}
			}
			Log.d(TAG, "quit");
		}

		private void downloadLoop() {
			while (true) {
				DownloadInfo info;
				try {
					info = downloadInfoQueue.take();
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
					return;
				}
				// The flag is reset once an item is taken, so a cancel that arrives while this
				// thread waits does not mark the next item.
				cancelled = false;

				if (quit)
					return;
				Log.d(TAG, "got info " + info.item.url);
				DownloadItem item = info.item;

				if (!cancelled && isConnected()) {
					// Only a SocketTimeoutException with the network still up and attempts left
					// repeats. Every other outcome breaks after one pass. With retryCount at 0 or
					// below, no attempt is made and onFinish gets the item with its status
					// unchanged.
					for (int tryCount = 1; tryCount <= retryCount; tryCount++) {
						try {
							download(item, info.listener);
						} catch (SocketTimeoutException e) {
							if (isConnected() && (tryCount < retryCount)) {
								Log.d(TAG, "timtout; retry");
								continue;
							}
							Log.d(TAG, "timtout; give up");
							item.status = DownloadItem.ResourceStatus.errorTerminated;
							item.error = e.toString();
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							item.status = DownloadItem.ResourceStatus.errorTerminated;
							item.error = e.toString();
						}
						break;
					}
					info.listener.onFinish(item);
				} else {
					// An item is reported as cancelled when the network is down or cancel arrived
					// before the attempt.
					Log.d(TAG, this.cancelled ? "cancelled" : "network unavailable");
					item.status = DownloadItem.ResourceStatus.cancelled;
					info.listener.onFinish(item);
				}
			}
		}

		/**
		 * Sets the item's status itself. Non-200 responses return normally as errorTerminated, and
		 * only I/O exceptions propagate to the retry loop.
		 */
		protected void download(final DownloadItem item, final DownloadListener listener) throws Exception {
			URL url = new URL(item.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setDefaultUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");

			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}

			conn.connect();
			// quit and cancel are checked once the connection is up and again after the body is
			// written, before the file is moved.
			if (quit) {
				conn.disconnect();
				return;
			}
			if (cancelled) {
				item.status = DownloadItem.ResourceStatus.cancelled;
				conn.disconnect();
				return;
			}
			// Redirects are followed, but any final code other than 200 counts as an error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				item.status = DownloadItem.ResourceStatus.errorTerminated;
				item.error = conn.getResponseMessage();
				conn.disconnect();
				return;
			}
			File saveFile = new File(item.savePath);
			File saveDir = saveFile.getParentFile();
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			InputStream inStream = conn.getInputStream();
			if (inStream == null) {
				Log.w(TAG, "HttpURLConnection.getInputStream() returns null");
				item.status = DownloadItem.ResourceStatus.errorTerminated;
				item.error = "Invalid Response";
				return;
			}
			// Writing to a temporary file means savePath only receives complete files. The early
			// returns below skip the move, so a partial body never replaces it.
			File tempFile = new File(item.savePath + ".tmp");
			FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
			writeFile(inStream, fileOutputStream, listener);
			if (quit) {
				return;
			}
			if(cancelled) {
				item.status = DownloadItem.ResourceStatus.cancelled;
				return;
			}

			Util.moveFile(tempFile, saveFile);
			item.status = DownloadItem.ResourceStatus.completed;
		}

		/**
		 * Copies chunk by chunk, notifying the listener after each write. It stops after the
		 * current chunk on quit or cancel, and the finally block closes both streams on every
		 * path.
		 */
		private void writeFile(InputStream inStream,
				OutputStream outStream,
				DownloadListener listener) throws Exception {

			BufferedInputStream in = new BufferedInputStream(inStream, DOWNLOAD_BUFFER_SIZE);
			BufferedOutputStream out = new BufferedOutputStream(outStream, DOWNLOAD_BUFFER_SIZE);

			try {
				byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
				while (true) {
					int size = in.read(buf);
					if (size == -1) {
						break;
					}
					out.write(buf, 0, size);
					listener.onProgressUpdate(new DownloadListener.DownLoadProgress(size));

					if (quit) {
						break;
					}
					if(cancelled) {
						break;
					}
				}

				out.flush();

			} finally {
				out.close();
				in.close();
			}
		}
	}
}

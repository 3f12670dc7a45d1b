/*
 * Binds ResourceDownloadService with BIND_AUTO_CREATE on construction and forwards settings,
 * downloads and cancel to it. Until onServiceConnected supplies the service, each call is wrapped
 * in a Runnable and queued. The queue is replayed in call order once connected, so callers can
 * configure and download right away.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mewlogger.bridge.Log;

public class ResourceDownloadServiceConnection implements ServiceConnection {

	private final String TAG = "HttpRequestService";
	private Activity activity;
	private ResourceDownloadService service;

	private boolean bound = false;

	/**
	 * Copy-on-write lets onServiceConnected remove entries while it iterates over a snapshot.
	 */
	private List<Runnable> pendingRequests = new CopyOnWriteArrayList<Runnable>();

	public ResourceDownloadServiceConnection(Activity activity) {
		this.activity = activity;
		bindService();
	}

	private void bindService() {
		Log.d(this, "bind http Service");
		activity.bindService(new Intent(activity, ResourceDownloadService.class), this, Context.BIND_AUTO_CREATE);
		// Marked bound right after the request, before the connection exists. isReady also checks
		// service.
		bound = true;
	}

	private boolean isReady() {

		// Reached after onServiceDisconnected, where a rebind is requested and the call is queued.
		if (!bound) {
			// あるはずなのにbindされていないと判断された場合
			bindService();
			return false;
		}
		if (service == null) {
			// サービス接続未確立
			return false;
		}

		return true;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d(TAG, "onServiceConnected");

		// バインダー取得
		this.service = ((ResourceDownloadService.Binder) binder).getService();

		// 接続前にリクエストしていたものを処理する
		for (Runnable request : pendingRequests) {
			// Queued requests replay in the order they were made, and each leaves the list once
			// run, so a later onServiceConnected does not run it again.
			request.run();
			pendingRequests.remove(request);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
		// Clearing both fields makes the next call rebind and queue itself.
		bound = false;
	}

	public void unbind() {
		activity.unbindService(this);
	}

	public void setUserAgent(final String userAgent) {
		if (isReady()) {
			service.setUserAgent(userAgent);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.setUserAgent(userAgent);
				}
			});
		}
	}

	public void setConcurrentCount(final int concurrentCount) {
		if (isReady()) {
			service.setConcurrentCount(concurrentCount);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.setConcurrentCount(concurrentCount);
				}
			});
		}
	}

	public void setReadTimeout(final int readTimeout) {
		if (isReady()) {
			service.setReadTimeout(readTimeout);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.setReadTimeout(readTimeout);
				}
			});
		}
	}

	public void setConnectTimeout(final int connectTimeout) {
		if (isReady()) {
			service.setConnectTimeout(connectTimeout);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.setConnectTimeout(connectTimeout);
				}
			});
		}
	}

	public void setRetryCount(final int retryCount) {
		if (isReady()) {
			service.setRetryCount(retryCount);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.setRetryCount(retryCount);
				}
			});
		}
	}

	public void download(
			final DownloadItem item,
			final DownloadListener listener) {
		if (isReady()) {
			service.download(item, listener);
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.download(item, listener);
				}
			});
		}
	}

	public void cancel() {
		// A queued cancel replays after any downloads queued before it. For example, download A,
		// download B and then cancel, all made while unbound, end with A and B cleared from the
		// service queue unless a worker has already taken them.
		if (isReady()) {
			service.cancel();
		} else {
			pendingRequests.add(new Runnable() {
				@Override
				public void run() {
					service.cancel();
				}
			});
		}
	}
}

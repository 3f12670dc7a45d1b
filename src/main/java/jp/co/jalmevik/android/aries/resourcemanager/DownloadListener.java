package jp.co.jalmevik.android.aries.resourcemanager;

public interface DownloadListener {
	/**
	 * ダウンロード中に進捗コールバックされる。
	 * @param data 進捗情報
	 */
	void onProgressUpdate(DownLoadProgress data);

	/**
	 * ダウンロード完了コールバック。
	 * @param item ダウンロード結果
	 */
	void onFinish(DownloadItem item);

	public class DownLoadProgress {
		/**
		 * The bytes from one read, at most one buffer, not a running total.
		 */
		public long deltaBytes;

		DownLoadProgress(long deltaBytes) {
			this.deltaBytes = deltaBytes;
		}
	}
}

/*
 * Holds one download's URL and target path, plus the status and error text that the downloader
 * fills in. Status starts as none.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

public class DownloadItem {
	final public String url;
	final public String savePath;
	public ResourceStatus status;
	public String error;

	public DownloadItem(String url, String savePath) {
		this.url = url;
		this.savePath = savePath;
		this.status = ResourceStatus.none;
	}

	/**
	 * DownloadItemの状態
	 */
	public enum ResourceStatus {
		none, // 未ダウンロード
		completed, // 完了
		errorTerminated, // エラー終了
		cancelled, // キャンセル
		;
	}
}

/*
 * Estimates remaining download time from bytes per second. update adds each chunk to a running
 * total and to a 60-slot ring indexed by epoch second modulo 60. calcRemainingSeconds averages
 * recent full seconds from that ring, blends in the previous second, and divides the bytes still
 * left by the result.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import java.util.Date;

/**
 * 指数平滑移動平均で転送速度を計算するクラス
 */
public class AverageSpeed {
	private static float SMOOTHING_FACTOR = 0.005f;
	private long downloadBytes;
	private long downloadedBytes;
	private int downloadStartedTime;
	private long[] downloadedBytesInSecond = new long[60];
	private int downloadedBytesInSecondIndex;

	public void start(final long bytes) {
		this.downloadBytes = bytes;
	}

	public void update(final long downloaded) {
		// The first update records the start second. Bytes arriving within that same second count
		// toward the total but are left out of the per-second ring.
		if (downloadStartedTime == 0) {
			downloadStartedTime = getCurrentTime();
		}
		final int currentTime = getCurrentTime();
		synchronized (this) {
			downloadedBytes += downloaded;
		}
		if (currentTime != downloadStartedTime) {
			// Slots that were skipped since the last update are zeroed before adding. For example,
			// moving from slot 58 to slot 1 clears 59, then 0 and 1.
			final int index = currentTime % downloadedBytesInSecond.length;
			synchronized (this) {
				if (downloadedBytesInSecondIndex != index) {
					for (int i = downloadedBytesInSecondIndex + 1;
							i <= (index < downloadedBytesInSecondIndex ? downloadedBytesInSecond.length - 1 : index);
							i++) {
						downloadedBytesInSecond[i] = 0;
					}
					if (index < downloadedBytesInSecondIndex) {
						for (int i = 0; i <= index; i++) {
							downloadedBytesInSecond[i] = 0;
						}
					}
					downloadedBytesInSecondIndex = index;
				}
				downloadedBytesInSecond[downloadedBytesInSecondIndex] += downloaded;
			}
		}
	}

	public int calcRemainingSeconds(final int timeOut) {

		// Zero means nothing is left. -1 means there is no usable rate yet.
		final long remainingBytes = this.downloadBytes - this.downloadedBytes;
		if (remainingBytes <= 0) {
			return 0;
		}
		int elapsedSec = getCurrentTime() - downloadStartedTime;

		// Within the first minute the current partial second is excluded. For example, 10 seconds
		// elapsed counts as 9.
		if (elapsedSec <= 60) {
			// 60秒以内は経過秒数から1秒を引いて数える
			elapsedSec--;
		}
		if (elapsedSec < 1) {
			return -1;
		}
		synchronized (this) {
			// 平均を取る秒数は1秒以上、経過秒数・指定秒数・59秒以下
			final int avgSec = Math.max(1, Math.min(elapsedSec, Math.min(timeOut, downloadedBytesInSecond.length - 1)));
			final int max = downloadedBytesInSecond.length;
			// Walks backward from the slot before the current one, so the second still being
			// filled is skipped. With index 20 and avgSec 9, it sums slots 19 down to 11.
			int index = downloadedBytesInSecondIndex;
			long totalBytes = 0;
			for (int i = 0; i < avgSec; i++) {
				if (--index < 0) {
					index = max - 1;
				}
				totalBytes += downloadedBytesInSecond[index];
			}
			double averageBytes = (double)totalBytes / avgSec;
			int prevIndex = (downloadedBytesInSecondIndex > 0) ?
							downloadedBytesInSecondIndex - 1 :
							downloadedBytesInSecond.length - 1;
			double prevBytes = downloadedBytesInSecond[prevIndex];
			// 指数平滑移動平均の1秒前の速度の重みは0.5%固定
			averageBytes = (SMOOTHING_FACTOR * prevBytes) + ((1.0f - SMOOTHING_FACTOR) * averageBytes);
			if (0.0 < averageBytes) {
				return (int)Math.ceil(remainingBytes / averageBytes);
			} else {
				return -1;
			}
		}
	}

	private int getCurrentTime() {
		return (int)(new Date().getTime() / 1000);
	}
}

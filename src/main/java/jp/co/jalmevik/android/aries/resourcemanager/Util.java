/*
 * Small file helpers for the downloaders: a human-readable size formatter, a stream copy, and a
 * move that falls back to copying when a rename fails.
 */
package jp.co.jalmevik.android.aries.resourcemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import mewlogger.bridge.Log;

public class Util {
    public static String getBytesString(long bytes) {
        String[] quantifiers = new String[] {
                "B", "KB", "MB", "GB", "TB"
        };
        double size = bytes;
        // Divides by 1024 until the value is below 1024 or the units run out, so 1536 becomes
        // "1.50 KB". Past TB the last division is undone: 2 × 1024^5 bytes prints "2048.00 TB".
        for (int i = 0;; i++) {
            if (i >= quantifiers.length) {
                return String.format("%.2f", size * 1024) + " "
                        + quantifiers[quantifiers.length - 1];
            }
            if (size < 1024) {
                return String.format("%.2f", size) + " "
                        + quantifiers[i];
            }
            size /= 1024;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // FileOutputStream truncates an existing dst. Both streams are closed even when a read or
        // write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each write copies only the
            // len bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static void moveFile(File src, File dst) throws IOException {
        // 移動先を削除したのち、ファイルの移動を試みる
        dst.delete();
        if (!src.renameTo(dst)) {
            //移動に失敗した場合はいったんコピーして一時ファイル名を作ってからリネームする。
            File tempSavePath = new File(dst.getParentFile(),UUID.randomUUID().toString()+".tmp");
            copyFile(src,tempSavePath);
            Log.d("ResourceDownloader",String.format("temp file %s, size = %d",tempSavePath.getCanonicalPath(),tempSavePath.length()));
            dst.delete();
            tempSavePath.renameTo(dst);
            Log.d("ResourceDownloader",String.format("dst file %s, size = %d",dst.getCanonicalPath(),dst.length()));
            src.delete();
        }
    }
}

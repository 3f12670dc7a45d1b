/*
 * Stand-in for the AWS SDK's TransferUtility: S3 cannot be reached here, so a download reads the
 * object from a local folder that stands for S3, named by the system property "aws.s3.standin.dir"
 * (one sub-folder a bucket, the key as the path below it). Each transfer copies on a worker thread
 * in chunks and reports on the main thread, as the SDK does: progress (bytes so far, total), then
 * COMPLETED; onError then FAILED for a missing object; CANCELED when cancelled.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final int CHUNK_SIZE = 8192;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The transfers still running, each with its cancel flag. */
    private final Map<Integer, AtomicBoolean> running = new ConcurrentHashMap<>();

    public TransferUtility(AmazonS3Client s3, Context context) {
    }

    public TransferObserver download(String bucket, String key, final File file) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        final File source = new File(new File(System.getProperty("aws.s3.standin.dir"), bucket), key);
        final AtomicBoolean cancelled = new AtomicBoolean();
        running.put(observer.getId(), cancelled);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(observer, source, file, cancelled);
                } catch (IOException e) {
                    file.delete();
                    report(observer, e, null);
                    report(observer, null, TransferState.FAILED);
                } finally {
                    running.remove(observer.getId());
                }
            }
        }).start();
        return observer;
    }

    private void copy(TransferObserver observer, File source, File file, AtomicBoolean cancelled) throws IOException {
        if (!source.isFile()) {
            throw new FileNotFoundException("The specified key does not exist: " + source.getName());
        }
        final long total = source.length();
        long current = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int size;
            while (!cancelled.get() && (size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
                current += size;
                reportProgress(observer, current, total);
            }
        }
        if (cancelled.get() && current < total) {
            file.delete();
            report(observer, null, TransferState.CANCELED);
        } else {
            report(observer, null, TransferState.COMPLETED);
        }
    }

    private void reportProgress(final TransferObserver observer, final long current, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = observer.getTransferListener();
                if (listener != null) {
                    listener.onProgressChanged(observer.getId(), current, total);
                }
            }
        });
    }

    private void report(final TransferObserver observer, final Exception error, final TransferState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = observer.getTransferListener();
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onError(observer.getId(), error);
                } else {
                    listener.onStateChanged(observer.getId(), state);
                }
            }
        });
    }

    public void cancelAllWithType(TransferType type) {
        for (AtomicBoolean cancelled : running.values()) {
            cancelled.set(true);
        }
    }
}

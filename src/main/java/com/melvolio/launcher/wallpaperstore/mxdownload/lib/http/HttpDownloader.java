/*
 * Streams one HTTP response body to disk on an executor thread and reports waiting, start,
 * progress and at most one outcome through a callback. start posts onWaiting, hands a Transfer to
 * the request's executor and returns that Transfer as the Controller, so pause can come from any
 * thread while run works. pause and end share the Transfer's lock, and whichever comes first
 * decides whether the outcome is onFinish or onError, or onStop instead. The open connection is
 * kept in a volatile field so that pause can disconnect it and break off a blocking read.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.http;

import android.os.Handler;
import android.os.Looper;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file with HttpURLConnection. Data goes to a temporary file beside the
 * save path, renamed into place only on success. All callbacks arrive on the main thread.
 */
public class HttpDownloader {
    /**
     * Minimum gap between progress posts, in milliseconds, measured on a nanoTime clock divided
     * down to milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Returns at once, and the transfer runs later on the request's executor, which must be set
     * because execute is called on it directly. A Lifecycle callback gets onWaiting first, because
     * it is queued on the main handler before the worker can post onStart.
     */
    public DownloadTaskInfo.Controller start(RequestParams params, DownloadTaskInfo.Callback<File> callback) {
        Transfer transfer = new Transfer(params, callback);
        if (callback instanceof DownloadTaskInfo.Lifecycle) {
            DownloadTaskInfo.Lifecycle<?> lifecycle = (DownloadTaskInfo.Lifecycle<?>) callback;
            transfer.post(lifecycle::onWaiting);
        }
        params.getExecutor().execute(transfer);
        return transfer;
    }

    private static final class Transfer implements Runnable, DownloadTaskInfo.Controller {
        /**
         * Every event goes through this handler, so callbacks run on the main thread in the order
         * they were posted.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final RequestParams params;
        private final DownloadTaskInfo.Callback<File> callback;
        /**
         * Null unless the callback also implements Lifecycle; waiting, start and progress events
         * go only through this reference.
         */
        private final DownloadTaskInfo.Lifecycle<?> lifecycle;
        /**
         * Written by pause on any thread and read by the worker between reads, hence volatile.
         */
        private volatile boolean paused;
        /**
         * Published by the worker once the connection is opened, so that pause on another thread
         * can disconnect it.
         */
        private volatile HttpURLConnection connection;
        /** Set once the outcome is decided; pause does nothing afterwards. */
        private boolean ended;

        Transfer(RequestParams params, DownloadTaskInfo.Callback<File> callback) {
            this.params = params;
            this.callback = callback;
            this.lifecycle = callback instanceof DownloadTaskInfo.Lifecycle
                    ? (DownloadTaskInfo.Lifecycle<?>) callback : null;
        }

        void post(Runnable event) {
            handler.post(event);
        }

        /**
         * Holds the same lock as end, so a pause lands either before it, turning the outcome into
         * a stop, or after it, where it is dropped. A request that is not cancelable ignores pause
         * entirely.
         */
        @Override public synchronized void pause() {
            if (ended || !params.isCancelable()) {
                return;
            }
            paused = true;
            // Copied to a local so the null check and the disconnect see the same connection;
            // before download opens one, the flag alone stops the transfer at its next check.
            HttpURLConnection current = connection;
            if (current != null) {
                // Unblocks a read in progress; the worker then reports the stop.
                current.disconnect();
            }
        }

        @Override public boolean isPaused() {
            return paused;
        }

        /**
         * A stopped transfer is not restarted; start a new request instead.
         */
        @Override public void resume() {
        }

        /**
         * Reports the pause, unless the callback is a Controller resumed since: it was handed on
         * to a newer transfer, which reports for itself.
         */
        private void postStop() {
            // The check runs when the event is handled on the main thread, not when it is posted,
            // so a resume that comes in between still suppresses the report.
            post(() -> {
                if (!(callback instanceof DownloadTaskInfo.Controller) || ((DownloadTaskInfo.Controller) callback).isPaused()) {
                    callback.onStop(new DownloadTaskInfo.DownloadError("paused"));
                }
            });
        }

        /** Decides the outcome once: true to report it, false when a pause came first. */
        private synchronized boolean end() {
            // The result tells run whether a pause got in first. For example, a pause after the
            // last read but before this call makes it return false, and the complete file is
            // dropped as a stop.
            ended = true;
            return !paused;
        }

        @Override public void run() {
            // String.valueOf turns a null save path into the text "null" instead of failing here,
            // and the check inside the try makes that case an error. The temp name adds the
            // worker's thread id, so on thread 12 /d/blue.png is written as /d/blue.png.12.tmp.
            File target = new File(String.valueOf(params.getSavePath()));
            // Named by the worker thread, so two transfers to one path never share a temporary file.
            File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            try {
                // No onStart is posted when a pause arrived before the worker began.
                if (!paused && lifecycle != null) {
                    post(lifecycle::onStart);
                }
                // Thrown inside the try so that a missing path goes through the same delete, end
                // and report steps as any other failure.
                if (params.getSavePath() == null) {
                    throw new IOException("No save path");
                }
                // A transfer paused while it was queued skips the network, and end then reports it
                // as a stop.
                if (!paused) {
                    download(temp);
                }
            } catch (Throwable error) {
                // Any failure lands here, including a read that throws because pause disconnected
                // the connection; the partial temp file is removed first.
                temp.delete();
                // After a pause, a failure is reported as a stop rather than an error, because the
                // disconnect from pause is what can make the read throw.
                if (end()) {
                    post(() -> callback.onError(error, false));
                } else {
                    postStop();
                }
                return;
            } finally {
                // Runs on every path, including the return in the catch, so the connection is
                // released whatever the outcome.
                HttpURLConnection current = connection;
                if (current != null) {
                    current.disconnect();
                }
            }
            // A pause that arrives after download returned but before end still wins: the complete
            // temp file is discarded and a stop is reported.
            if (!end()) {
                temp.delete();
                postStop();
            } else if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                post(() -> callback.onError(new IOException("Cannot move download to " + target), false));
            } else {
                post(() -> callback.onFinish(target));
            }
        }

        private void download(File temp) throws IOException {
            URL url = new URL(params.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            // Both limits are in milliseconds, so a connect or read that stalls for 15 seconds
            // throws and ends as an error.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A 4xx or 5xx status fails before any file is opened for writing.
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = -1;
            try {
                // A missing header gives null, and parseLong(null) throws NumberFormatException
                // just as a malformed value does, so both cases leave total at -1.
                total = Long.parseLong(conn.getHeaderField("Content-Length"));
            } catch (NumberFormatException ignored) {
                // Unknown length: no progress is reported.
            }
            File parent = temp.getAbsoluteFile().getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // before treating that as a failure.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) { // another transfer may have just made it
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                // Set far in the past so that the first chunk is always reported; halving
                // MIN_VALUE keeps now - lastReport from overflowing. For example, now = 5000 gives
                // 5000 + 4611686018427387904, which is still below Long.MAX_VALUE.
                long lastReport = Long.MIN_VALUE / 2;
                int read;
                // paused is checked before each read, so a pause stops the loop at the next chunk
                // even when no read is blocked.
                while (!paused && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.nanoTime() / 1000000;
                    // Reports at most once per interval, and always reports the chunk that reaches
                    // total. For example, a 20000-byte file read in full 8192-byte chunks within
                    // 200 ms reports at 8192 and at 20000 but skips 16384.
                    if (total > 0 && lifecycle != null && (now - lastReport >= PROGRESS_INTERVAL_MS || current >= total)) {
                        lastReport = now;
                        // Copied into effectively final locals because the lambda runs later on
                        // the main thread and must see this chunk's values.
                        long size = total;
                        long done = current;
                        post(() -> lifecycle.onProgress(size, done, true));
                    }
                }
            }
        }
    }
}

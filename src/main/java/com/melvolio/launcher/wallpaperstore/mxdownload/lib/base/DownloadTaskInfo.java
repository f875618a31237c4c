/*
 * Groups the interfaces and the stop-reason type that a download is paused, resumed and observed
 * through; the holder class itself cannot be instantiated.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.base;

/**
 * The interfaces a download is controlled and observed through.
 */
public final class DownloadTaskInfo {
    private DownloadTaskInfo() {
    }

    public interface Controller {
        void pause();

        boolean isPaused();

        void resume();
    }

    /**
     * Exactly one of these ends a download.
     */
    public interface Callback<T> {
        void onFinish(T result);

        void onError(Throwable ex, boolean isCallbackError);

        void onStop(DownloadError error);
    }

    /**
     * Optional events, delivered when the callback also implements this interface.
     */
    public interface Lifecycle<T> {
        void onWaiting();

        void onStart();

        /**
         * total and current are passed as longs, so sizes above 2 GB fit.
         */
        void onProgress(long total, long current, boolean isDownloading);
    }

    /**
     * Why a download stopped before it finished.
     */
    public static class DownloadError {
        /**
         * The text set at construction; getMessage returns it unchanged, null included.
         */
        private final String message;

        public DownloadError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}

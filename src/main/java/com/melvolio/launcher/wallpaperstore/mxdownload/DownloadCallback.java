/*
 * Optional hooks a caller subclasses to follow one download; each method is an empty default, and
 * DownloadListener forwards every lifecycle event here after saving the task's state.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;

public abstract class DownloadCallback<T> {
    public void onStart() {
    }

    public void onProgress(long total, long current) {

    }

    public void onStop(DownloadTaskInfo.DownloadError downloadError) {
    }

    public void onFinish(T result) {
    }

    public void onError(Throwable ex, boolean isCallbackError) {
    }

    public void onWaiting() {
    }
}

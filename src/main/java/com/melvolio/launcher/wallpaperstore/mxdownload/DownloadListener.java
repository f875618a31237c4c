/*
 * Connects the download engine to one DownloadTask. The engine reports lifecycle events here, and
 * each handled event writes a DownloadState onto the task, saves it through
 * DownloadManager.saveTask and then forwards to the caller's DownloadCallback when one is set. The
 * listener also serves as the engine's Controller: it keeps a paused flag and passes pause on to
 * the Controller the engine returned at start. A manager must be set before events arrive;
 * DownloadManager.startDownload sets it when it creates a listener, sets the canceller after each
 * start, and may reuse one listener across restarts by swapping its task and callback.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.log.Logger;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;

import java.io.File;

public class DownloadListener implements DownloadTaskInfo.Controller, DownloadTaskInfo.Callback<File>,
        DownloadTaskInfo.Lifecycle<File> {

    private DownloadManager manager;

    /**
     * Null until setCanceller runs; until then pause only sets the flag.
     */
    private DownloadTaskInfo.Controller canceller;

    private DownloadCallback<File> callback;

    private boolean paused = false;

    private DownloadTask task;

    public DownloadListener(DownloadTask task, DownloadCallback<File> callback) {
        this.callback = callback;
        this.task = task;
    }

    @Override public void pause() {
        paused = true;
        if (this.canceller != null) {
            canceller.pause();
        }
    }

    @Override public void onProgress(long total, long current, boolean isDownloading) {
        // Events with isDownloading false change nothing and reach no callback.
        if (isDownloading) {
            try {
                task.setState(DownloadState.STARTED);
                task.setFileLength(total);
                // Multiplies before dividing in long arithmetic so small fractions are not lost:
                // total 2,000,000 and current 500,000 give 50,000,000 / 2,000,000 = 25.
                task.setProgress((int) (current * 100 / total));
                // The row is written on every progress event, not only on state changes.
                manager.saveTask(task);
            } catch (DownloadException e) {
                Logger.error(e.getMessage(), e);
            }
            if (callback != null) {
                callback.onProgress(total, current);
            }
        }
    }

    public void setCanceller(DownloadTaskInfo.Controller canceller) {
        this.canceller = canceller;
    }

    @Override public void onStop(DownloadTaskInfo.DownloadError downloadError) {
        // Locks the class object, so the stop, finish and error handlers of all listeners run one
        // at a time, not just those of this task.
        synchronized (DownloadListener.class) {
            try {
                task.setState(DownloadState.STOPPED);
                manager.saveTask(task);
            } catch (DownloadException e) {
                Logger.error(e.getMessage(), e);
            }
            if (callback != null) {
                callback.onStop(downloadError);
            }
        }
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public void setCallback(DownloadCallback<File> callback) {
        this.callback = callback;
    }

    @Override public void onFinish(File file) {
        synchronized (DownloadListener.class) {
            try {
                task.setState(DownloadState.FINISHED);
                manager.saveTask(task);
            } catch (DownloadException e) {
                Logger.error(e.getMessage(), e);
            }
            if (callback != null) {
                callback.onFinish(file);
            }
        }
    }

    @Override public void onError(Throwable error, boolean isCallbackError) {
        synchronized (DownloadListener.class) {
            try {
                task.setState(DownloadState.ERROR);
                manager.saveTask(task);
            } catch (DownloadException e) {
                Logger.error(e.getMessage(), e);
            }
            if (callback != null) {
                callback.onError(error, isCallbackError);
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override public boolean isPaused() {
        return paused;
    }

    @Override public void onWaiting() {
        try {
            task.setState(DownloadState.WAITING);
            manager.saveTask(task);
        } catch (DownloadException e) {
            Logger.error(e.getMessage(), e);
        }
        if (callback != null) {
            callback.onWaiting();
        }
    }

    @Override public void onStart() {
        try {
            task.setState(DownloadState.STARTED);
            manager.saveTask(task);
        } catch (DownloadException e) {
            Logger.error(e.getMessage(), e);
        }
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * True when paused or when the state code is above STARTED, that is FINISHED, STOPPED or
     * ERROR; WAITING and STARTED count as active unless paused.
     */
    public boolean isInactive() {
        DownloadState state = task.getState();
        return isPaused()
                || state.getCode() > DownloadState.STARTED.getCode();
    }

    /**
     * Only clears the flag; it neither restarts the transfer nor calls the canceller.
     */
    @Override public void resume() {
        this.paused = false;
    }

    public void setManager(DownloadManager manager) {
        this.manager = manager;
    }
}

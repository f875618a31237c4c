/*
 * Mutable settings that HttpDownloader reads when a transfer starts and while it runs: the URL
 * fixed at construction, the save path, the executor and whether pause is honored.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.http;

import java.util.concurrent.Executor;

/**
 * What to download, where to save it and which executor runs the transfer. autoResume and
 * autoRename are only carried: every caller passes false.
 */
public class RequestParams {
    private final String url;
    private boolean autoResume;
    private boolean autoRename;
    private String savePath;
    private Executor executor;
    /**
     * Defaults to true; when it is false, HttpDownloader's pause does nothing and the transfer
     * always runs to its end.
     */
    private boolean cancelable = true;

    public RequestParams(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Must be set before starting, because HttpDownloader calls execute on it with no null check.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}

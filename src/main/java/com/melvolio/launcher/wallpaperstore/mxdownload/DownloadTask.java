/*
 * Persistent record of one download in the download table: URL, label, resume and rename flags,
 * state, save path, file length and percent progress. The callback field has no Column annotation,
 * so it lives only in memory and holds the DownloadListener of the current transfer. Equality and
 * hash use only id, so two instances of the same row match each other in lists and maps.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Column;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Table;

@Table(name = "download")
public class DownloadTask {
    @Column(name = "id", primaryKey = true) private long id;
    @Column(name = "url") private String url;
    @Column(name = "label") private String label;
    @Column(name = "autoResume") private boolean autoResume;
    @Column(name = "autoRename") private boolean autoRename;
    /**
     * Defaults to STOPPED, whose code is above STARTED, so a new task counts as inactive until the
     * engine reports waiting or start.
     */
    @Column(name = "state") private DownloadState state = DownloadState.STOPPED;
    @Column(name = "fileSavePath") private String fileSavePath;
    @Column(name = "fileLength") private long fileLength;
    /**
     * Percent complete, 0 to 100, as written by DownloadListener.onProgress.
     */
    @Column(name = "progress") private int progress;

    private DownloadListener callback;

    public DownloadState getState() {
        return state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setCallback(DownloadListener callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getUrl() {
        return url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }


    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadTask)) return false;

        DownloadTask task = (DownloadTask) o;

        // Only id is compared; URL and state are ignored, which is what TaskList's items.remove
        // relies on.
        if (id != task.id) return false;

        return true;
    }

    public DownloadListener getCallback() {
        return callback;
    }

    @Override public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, keeping the hash consistent with
        // equals.
        return (int) (id ^ (id >>> 32));
    }
}

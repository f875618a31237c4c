/*
 * Lifecycle states of a download, each with a fixed integer code stored in the database. Code
 * order matters: DownloadManager and DownloadListener compare codes against STARTED and FINISHED.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

public enum DownloadState {
    WAITING(0),
    STARTED(1),
    FINISHED(2),
    STOPPED(3),
    ERROR(4);

    private final int code;

    private DownloadState(int code) {
        this.code = code;
    }

    public static DownloadState fromCode(int code) {
        switch (code) {
            case 0:
                return WAITING;
            case 1:
                return STARTED;
            case 2:
                return FINISHED;
            case 3:
                return STOPPED;
            case 4:
                return ERROR;
            // Codes outside 0 to 4 read back as STOPPED.
            default:
                return STOPPED;
        }
    }

    public int getCode() {
        return code;
    }

}

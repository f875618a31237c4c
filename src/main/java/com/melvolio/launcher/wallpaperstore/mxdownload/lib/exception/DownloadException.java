/*
 * Checked exception carrying a message and, when there is one, the lower-level cause, so callers
 * must catch or declare it.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception;

/**
 * Any failure of the database or the downloader.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}

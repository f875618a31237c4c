/*
 * Gives process-wide access to the library. Setup stores the Application whose context DbManager
 * uses to open databases, and sets logging. open() returns a new DbManager per call, each keeping
 * its own connection and table state. downloader() always returns the one HttpDownloader made when
 * the class loads. Setup.init must run before any database call, or that call throws
 * DownloadException.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib;

import android.app.Application;
import android.content.Context;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.log.Logger;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.http.HttpDownloader;

/**
 * Entry point: set up once from the Application, then open databases and start downloads.
 */
public final class DbHelper {
    private static final HttpDownloader DOWNLOADER = new HttpDownloader();

    private DbHelper() {
    }

    public static final class Setup {
        /**
         * Volatile, so a value written by init on one thread is seen by database calls on other
         * threads.
         */
        private static volatile Application application;

        private Setup() {
        }

        /**
         * Called from each Application.onCreate; databases reopen on the newest application.
         */
        public static void init(Application app) {
            application = app;
        }

        public static void setDebug(boolean debug) {
            Logger.setDebug(debug);
        }

        public static Context getContext() {
            return application;
        }
    }

    /**
     * The database is opened lazily, on the first call that needs it.
     */
    public static DbManager open(DbManager.Config config) {
        // Each call gives a separate manager; two managers with the same Config share the database
        // file but not the connection.
        return new DbManager(config);
    }

    public static HttpDownloader downloader() {
        return DOWNLOADER;
    }
}

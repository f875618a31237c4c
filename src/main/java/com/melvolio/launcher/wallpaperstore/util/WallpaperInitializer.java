/*
 * Eager singleton whose init calls each StorageUtil directory getter, discarding the results, and
 * then creates the log directory along with any missing parents.
 */
package com.melvolio.launcher.wallpaperstore.util;

import android.content.Context;

import java.io.File;

/**
 * Prepares the app's folders on external storage at start.
 */
public class WallpaperInitializer {
    private static final WallpaperInitializer instance = new WallpaperInitializer();

    public static WallpaperInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        StorageUtil.getAppDir();
        StorageUtil.getStorageDir();
        StorageUtil.getDownloadDir();
        new File(StorageUtil.logDir).mkdirs();
    }
}

package com.melvolio.launcher.wallpaperstore.util;

import android.os.Environment;

import java.io.File;

public class StorageUtil {
    /**
     * Resolved once when the class loads, so later storage changes are not picked up.
     */
    private static final String externalRoot = Environment.getExternalStorageDirectory().getPath();
    private static final String appRoot = externalRoot + "/toswallpaper";
    public static final String logDir = appRoot + "/log/";

    /**
     * Returns the app directory on external storage, creating it if missing.
     */
    public static String getAppDir() {
        return makeDir(appRoot);
    }

    /**
     * Returns the folder of the wallpapers kept on this device, creating it if missing.
     */
    public static String getStorageDir() {
        return makeDir(appRoot + "/storage");
    }

    /**
     * Returns the folder that downloads of config and list files go to, creating it if missing.
     */
    public static String getDownloadDir() {
        return makeDir(appRoot + "/download");
    }

    private static String makeDir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        // The trailing slash lets callers append a file name directly.
        return f.getAbsolutePath() + "/";
    }
}

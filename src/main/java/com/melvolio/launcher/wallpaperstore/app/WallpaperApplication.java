/*
 * Application entry point that, on process start, sets up DbHelper with this context and debug
 * off, then initializes the WallpaperInitializer singleton.
 */
package com.melvolio.launcher.wallpaperstore.app;

import android.app.Application;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbHelper;
import com.melvolio.launcher.wallpaperstore.util.WallpaperInitializer;

public class WallpaperApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DbHelper.Setup.init(this);
        DbHelper.Setup.setDebug(false);
        WallpaperInitializer.getInstance().init(this);
    }
}

/*
 * Opens the wallpapers.db database once when the class loads and exposes it as a shared static
 * handle.
 */
package com.melvolio.launcher.wallpaperstore.util;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbHelper;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbManager;

public class DataStore {
    static DbManager.Config dbConfig = new DbManager.Config().setDbName("wallpapers.db").setVersion(1);
    public static DbManager database = DbHelper.open(dbConfig);
}

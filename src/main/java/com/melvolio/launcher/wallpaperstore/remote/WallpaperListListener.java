/*
 * Callback pair through which WallpaperListLoader delivers one parsed page of WallpaperBean
 * entries or reports failure.
 */
package com.melvolio.launcher.wallpaperstore.remote;

import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import java.util.List;

public interface WallpaperListListener {
    void onWallpapersLoaded(List<WallpaperBean> list);
    void onLoadFailed();
}

// Stand-in for the device's wallpaper service, for every Robolectric run: Robolectric 4.18.1's own
// WallpaperManager shadow refers to an SDK 36 class, so WallpaperManager fails on SDK 35. Keeps the bitmap set.
package com.melvolio.launcher.wallpaperstore.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperService {
    public static Bitmap wallpaper;

    /**
     * Ignores the crop hint, backup flag and which, and always returns id 1, unlike the real
     * service.
     */
    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = bitmap;
        return 1;
    }
}

// Start command (not part of the normal test run because of its name):
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Does the host's part: starts the stand-in wallpaper host, points the app at it, starts the launcher
// activity, lets the main looper run until the grid shows its images, and prints what the screen shows.
package com.melvolio.launcher.wallpaperstore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melvolio.launcher.wallpaperstore.R;
import com.melvolio.launcher.wallpaperstore.WallpaperActivity;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        WallpaperHost host = WallpaperHost.start();
        try {
            System.setProperty("wallpaperstore.host", host.baseUrl());
            System.out.println("host: " + host.baseUrl());
            WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
            View layout = activity.findViewById(R.id.mWallpapersLayout);
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.mRecyclerView);
            long deadline = System.currentTimeMillis() + 20000;
            while (!filled(grid) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Field f = layout.getClass().getDeclaredField("wallpapers");
            f.setAccessible(true);
            List<?> wallpapers = (List<?>) f.get(layout);
            System.out.println("grid: " + grid.getAdapter().getItemCount() + " items, " + grid.getChildCount() + " cells shown");
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                int pos = grid.getChildAdapterPosition(cell);
                Bitmap bm = bitmap((ImageView) cell.findViewById(R.id.iv_item));
                System.out.println("cell " + pos + ": " + ((WallpaperBean) wallpapers.get(pos)).getUrLs() + " -> "
                        + (bm == null ? "no image" : String.format("bitmap %dx%d #%06X", bm.getWidth(), bm.getHeight(),
                        bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2) & 0xFFFFFF)));
            }
            System.out.println("empty view tv_nodata visible: " + (activity.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE));
            System.out.println("loading bar fl_load translationY: " + activity.findViewById(R.id.fl_load).getTranslationY());
        } finally {
            host.stop();
        }
    }

    private static boolean filled(RecyclerView grid) {
        if (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0 || grid.getChildCount() == 0) return false;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (bitmap((ImageView) grid.getChildAt(i).findViewById(R.id.iv_item)) == null) return false;
        }
        return true;
    }

    private static Bitmap bitmap(ImageView image) {
        Drawable d = image.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }
}

/*
 * Robolectric tests for WallpaperLocalActivity: the grid of stored wallpapers, opening a stored
 * one, picking an image from the gallery and starting the live-wallpaper chooser. Gallery is a
 * ContentProvider registered by the test. It answers any query with a fixed file path, so a pick
 * result can be traced to the WallpaperBean handed to the detail screen.
 */
package com.melvolio.launcher.wallpaperstore;

import static com.melvolio.launcher.wallpaperstore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.util.BitmapSaver;
import com.melvolio.launcher.wallpaperstore.util.DataStore;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalScreenTest {

    /** Serves one MediaStore row whose DATA column is a picture's path; "gone" gives no cursor, "empty" no row. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor takes whatever columns were requested, and its one row holds a single value,
         * so the query must ask for exactly one column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A null cursor and an empty cursor cover the two ways a lookup can find nothing.
            if (uri.getPath().endsWith("gone")) return null;
            MatrixCursor cursor = new MatrixCursor(columns);
            if (!uri.getPath().endsWith("empty")) cursor.addRow(new Object[]{"/sdcard/DCIM/picked.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void storedWallpapersAreListedAndOpenTheDetail() throws Exception {
        // Writes a real 9x14 JPEG so the grid cell has a file to decode, then saves a bean that
        // points at it.
        String file = StorageUtil.getStorageDir() + "stored";
        assertTrue(BitmapSaver.save(file, Bitmap.createBitmap(9, 14, Bitmap.Config.ARGB_8888)));
        WallpaperBean bean = new WallpaperBean();
        bean.setUrLs("http://127.0.0.1/a.png.s.jpg");
        bean.setFile(file);
        DataStore.database.save(bean);

        WallpaperLocalActivity activity = Robolectric.buildActivity(WallpaperLocalActivity.class).setup().get();
        assertEquals(1, activity.adapter.getItemCount());
        // View holders exist only after layout, so the test waits for position 0 to be bound.
        idleUntil(() -> activity.gridView.findViewHolderForAdapterPosition(0) != null);
        ImageView cell = (ImageView) activity.gridView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_item);
        // A 9x14 bitmap shows that the cell displays the stored file itself.
        idleUntil(() -> cell.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == 9
                && ((BitmapDrawable) cell.getDrawable()).getBitmap().getHeight() == 14);
        cell.performClick();
        // Clicking the cell starts the detail screen with the stored bean, identified by its file
        // path.
        WallpaperBean opened = (WallpaperBean) shadowOf(activity).getNextStartedActivity().getSerializableExtra("WallpaperBean");
        assertEquals(file, opened.getFile());
    }

    @Test
    public void galleryPickOpensTheDetailWithAnExternalBeanAndLiveWallpaperStartsTheChooser() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        WallpaperLocalActivity activity = Robolectric.buildActivity(WallpaperLocalActivity.class).setup().get();
        activity.galleryLayout.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the picker's result; the bean's file comes from the provider's single column,
        // and the bean is flagged external.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        WallpaperBean bean = (WallpaperBean) detail.getSerializableExtra("WallpaperBean");
        assertEquals("/sdcard/DCIM/picked.jpg", bean.getFile());
        assertTrue(bean.isExternal());
        for (String picked : new String[]{"gone", "empty"}) {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + picked)));
            // Neither a missing cursor nor an empty one may open the detail screen.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }

        activity.liveWallpaperLayout.performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

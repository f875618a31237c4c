/*
 * Robolectric tests for WallpaperDetailActivity fed from the test host: loading and caching the
 * full image, downloading again when the cached file will not decode, the error state and the
 * set-wallpaper flow. Each test opens the screen through an intent carrying a WallpaperBean. It
 * then waits on the activity's fields with idleUntil, which runs the main looper while download
 * threads finish.
 */
package com.melvolio.launcher.wallpaperstore;

import static com.melvolio.launcher.wallpaperstore.TestSupport.host;
import static com.melvolio.launcher.wallpaperstore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.stubs.WallpaperService;
import com.melvolio.launcher.wallpaperstore.util.DataStore;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;
import com.melvolio.launcher.wallpaperstore.util.UrlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

    /**
     * The preview URL is the name plus ".s.jpg" and the origin URL is the bare name; the cache
     * checks key their file on the origin URL.
     */
    WallpaperDetailActivity open(String name) throws Exception {
        String base = host();
        WallpaperBean bean = new WallpaperBean();
        bean.setUrLs(base + name + ".s.jpg");
        bean.setUrLOrigin(base + name);
        Intent intent = new Intent().putExtra("WallpaperBean", bean);
        return Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get();
    }

    @Test
    public void theFullImageIsDownloadedShownAndShared() throws Exception {
        WallpaperDetailActivity activity = open("blue.png");
        idleUntil(() -> activity.imageLoaded);
        // The cache path joins the storage directory with the MD5 name of the origin URL, and the
        // activity's file must be exactly this path.
        File cached = new File(StorageUtil.getStorageDir() + UrlUtil.toFileName(host() + "blue.png"));
        assertEquals(cached, activity.file);
        assertTrue(cached.exists());
        // 180 is the expected width of the full image served for this name.
        assertEquals(180, activity.bitmap.getWidth());
        assertNotNull(activity.cropImageView.getDrawable());
        assertTrue(!activity.progressDialog.isShowing());

        // With the file already cached, the download button only shows a toast saying so.
        activity.downloadButton.performClick();
        assertEquals(activity.getString(R.string.wallpaper_load_already), ShadowToast.getTextOfLatestToast());

        activity.shareButton.performClick();
        // Share starts a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT, pointing at the cached file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(cached), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real bytes, so a broken file gives no bitmap
    public void aCachedFileThatDoesNotDecodeIsDownloadedAgain() throws Exception {
        // Text written at the cache path before the screen opens forces a decode failure. The
        // assertions then show that the image was downloaded again and that the dialog closed.
        File cached = new File(StorageUtil.getStorageDir() + UrlUtil.toFileName(host() + "green.png"));
        Files.write(cached.toPath(), "not an image".getBytes());
        WallpaperDetailActivity activity = open("green.png");
        idleUntil(() -> activity.imageLoaded);
        assertEquals(180, activity.bitmap.getWidth());
        assertTrue(!activity.progressDialog.isShowing());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndNoExtraToasts() throws Exception {
        WallpaperDetailActivity activity = open("missing.png");
        idleUntil(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        assertTrue(!activity.imageLoaded);
        activity.shareButton.performClick();
        // No started activity means share does nothing while no image is loaded.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // An activity created with no bean in its intent shows the error toast during create.
        Robolectric.buildActivity(WallpaperDetailActivity.class, new Intent()).create();
        assertEquals(activity.getString(R.string.wallpaper_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingTheWallpaperCropsSetsSavesAndStoresIt() throws Exception {
        WallpaperDetailActivity activity = open("red.png");
        idleUntil(() -> activity.imageLoaded);
        activity.setWallpaperButton.performClick();
        // While the wallpaper is being applied, the dialog's tip text shows the setting message.
        TextView tip = (TextView) activity.progressDialog.findViewById(R.id.tipTextView);
        assertEquals(activity.getString(R.string.wallpaper_setting), tip.getText().toString());
        // The activity finishes itself after a successful set.
        idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.wallpaper_settng_success), ShadowToast.getTextOfLatestToast());

        Bitmap set = WallpaperService.wallpaper;
        // The bitmap that was set must match the screen's aspect ratio within 0.02. For example, a
        // 480x800 screen gives 0.6, so ratios from 0.58 to 0.62 pass.
        float screen = activity.displayMetrics.widthPixels / (float) activity.displayMetrics.heightPixels;
        assertEquals(screen, set.getWidth() / (float) set.getHeight(), 0.02f);
        // Setting the wallpaper also stores exactly one bean, with the origin URL and a saved file
        // that exists.
        List<WallpaperBean> stored = DataStore.database.findAll(WallpaperBean.class);
        assertEquals(1, stored.size());
        assertEquals(host() + "red.png", stored.get(0).getUrLOrigin());
        assertTrue(new File(stored.get(0).getFile()).exists());
    }
}

/*
 * Shows one wallpaper passed as a serialized WallpaperBean extra, crops it to the screen's shape
 * and sets the crop as the system wallpaper. loadImage looks for the image in a fixed order: the
 * bean's own file for external beans, a cached file named after the origin URL, a file stored in
 * the database for the same URLs, and finally a download to the cache path. Every file found goes
 * through showImage, which decodes it, sizes the crop view and sets imageLoaded. The first load
 * waits for a global layout pass so the crop view has a size. Setting the wallpaper crops
 * asynchronously, does the blocking work on a background thread, then finishes on the UI thread.
 */
package com.melvolio.launcher.wallpaperstore;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.melvolio.launcher.wallpaperstore.util.BitmapSaver;
import com.melvolio.launcher.wallpaperstore.util.DataStore;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;
import com.melvolio.launcher.wallpaperstore.util.UrlUtil;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadCallback;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadTask;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.view.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WallpaperDetailActivity extends AppCompatActivity {

    Toolbar toolbar;
    CropImageView cropImageView;
    WallpaperBean wallpaperBean;
    LinearLayout errorLayout;
    ImageButton downloadButton;
    ImageButton shareButton;
    Button setWallpaperButton;
    LoadingDialog progressDialog;
    /**
     * Holds the last decoded image so onDestroy can recycle it.
     */
    Bitmap bitmap;
    DisplayMetrics displayMetrics;
    /**
     * Set by showImage to the last file it tried, even one that did not decode; the share button
     * sends this file.
     */
    File file = null;

    /**
     * Blocks a second set-wallpaper tap until the background thread reports back on the UI thread.
     */
    boolean settingInProgress = false;
    /**
     * Becomes true only after showImage decodes a bitmap; once it is true, loadImage only shows a
     * toast.
     */
    boolean imageLoaded = false;

    private int dpToPx(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 8dp at density 2.625
        // gives 21.0 + 0.5 = 21.5, which becomes 21.
        return (int) (dpValue * scale + 0.5f);
    }

    private void loadImage() {
        if (imageLoaded) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallpaper_load_already), Toast.LENGTH_SHORT).show();
            return;
        }

        // Hides the retry view and shows the dialog before any lookup; showImage and the download
        // callbacks dismiss the dialog.
        errorLayout.setVisibility(View.INVISIBLE);
        progressDialog.show();
        // The cache name comes from the origin URL, so this lookup and the download destination
        // below resolve to the same path.
        String fileName = UrlUtil.toFileName(wallpaperBean.getUrLOrigin());
        String dstDirectory = StorageUtil.getStorageDir();

        // An external bean points at its own file, which takes priority over the cache when it
        // exists.
        if (wallpaperBean.isExternal()) {
            File localFile = new File(wallpaperBean.getFile());
            if (localFile.exists()) {
                showImage(localFile);
                return;
            }
        }

        // Directory and name are joined exactly as they are for the download destination.
        File f = new File(dstDirectory + fileName);
        if (f.exists()) {
            showImage(f);
        }
        // A cached file that does not decode is downloaded again.
        if (!imageLoaded) {//download
            try {
                // Looks up a stored bean with the same URLs value, such as one saved after an
                // earlier set-wallpaper; findFirst yields null when there is no row.
                WallpaperBean bean = DataStore.database.selector(WallpaperBean.class).where("urLs", "=", wallpaperBean.getUrLs()).findFirst();

                if (bean != null) {
                    File localFile = new File(bean.getFile());
                    if (localFile.exists()) {
                        showImage(localFile);
                        if (imageLoaded)
                            return;
                    }
                }
            } catch (DownloadException e) {
                e.printStackTrace();
            }
            // showImage closed the dialog if a file above did not decode.
            progressDialog.show();
            try {
                // Downloads to the cache path that the lookup above checks, so a later visit finds
                // the file without downloading again.
                DownloadManager.getInstance().startDownload(wallpaperBean.getUrLOrigin(), fileName,
                        dstDirectory + fileName, false, false, new DownloadCallback<File>() {
                            @Override
                            public void onStop(DownloadTaskInfo.DownloadError error) {
                                super.onStop(error);
                                // On stop or error the retry view becomes visible, and tapping it
                                // calls loadImage again; the task is removed first so the retry
                                // starts fresh.
                                progressDialog.dismiss();
                                errorLayout.setVisibility(View.VISIBLE);
                                cancelDownload(wallpaperBean.getUrLOrigin());
                            }

                            @Override
                            public void onFinish(File result) {
                                super.onFinish(result);
                                // showImage also removes the finished task and dismisses the
                                // dialog.
                                showImage(result);
                            }

                            @Override
                            public void onError(Throwable t, boolean wasCancelled) {
                                super.onError(t, wasCancelled);
                                progressDialog.dismiss();
                                errorLayout.setVisibility(View.VISIBLE);
                                cancelDownload(wallpaperBean.getUrLOrigin());
                            }
                        });
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }
    }

    public void showImage(File f) {
        file = f;
        FileInputStream inputStream = null;
        try {
            // If the file cannot be opened, inputStream stays null and decodeStream returns null,
            // so nothing below the bitmap check runs.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fits the bitmap inside the view's current size, leaving an 8dp band top and bottom.
        // Example: a 1080x1920 view and density 2.625 give dp8 = 21 and 1878 usable height; for a
        // 2000x1000 bitmap zoom = max(1.852, 0.532) = 1.852, giving 1080x540, leftMargin 0 and
        // topMargin 21 + 669 = 690.
        if (bitmap != null) {
            int dp8 = dpToPx(8.0f);

            float bmpWidth = cropImageView.getWidth();
            float bmpHeight = cropImageView.getHeight() - 2 * dp8;

            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            float zoom = Math.max(width / bmpWidth, height / bmpHeight);
            float displayWidth = width / zoom;
            float ratio = width / height;
            float displayHeight = displayWidth / ratio;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cropImageView.getLayoutParams();
            layoutParams.width = (int) displayWidth;
            layoutParams.height = (int) displayHeight;
            layoutParams.leftMargin = (int) ((bmpWidth - displayWidth) / 2);
            layoutParams.topMargin = (int) (dp8 + (bmpHeight - displayHeight) / 2);
            cropImageView.setLayoutParams(layoutParams);

            int designScreenWidth = displayMetrics.widthPixels;
            int designScreenHeight = displayMetrics.heightPixels;

            // Fixes the crop window to the screen's pixel proportions, so the cropped result has
            // the screen's shape.
            cropImageView.setAspectRatio(designScreenWidth, designScreenHeight);

            cropImageView.setImageBitmap(bitmap);
            imageLoaded = true;
        }
        // Runs whether or not decoding worked, clearing any finished download task for this URL.
        cancelDownload(wallpaperBean.getUrLOrigin());
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Runs on every path, so a failed decode leaves neither dialog nor error view; loadImage
        // uses imageLoaded to decide whether to keep searching.
        errorLayout.setVisibility(View.INVISIBLE);
    }

    public boolean isAppInstalled(String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        } else {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which maps to false.
                this.getPackageManager().getApplicationInfo(pkgName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    void cancelDownload(String urLs) {
        // Looks the task up by URL, so it only removes a task started for this wallpaper's origin
        // URL.
        DownloadTask task = DownloadManager.getInstance().findTaskByUrl(urLs);
        if (task != null) {
            try {
                DownloadManager.getInstance().removeTask(task);
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, a toast is shown and onCreate returns before any view is set up.
        if (getIntent() != null) {
            if (!getIntent().hasExtra("WallpaperBean")) {
                Toast.makeText(this, getResources().getString(R.string.wallpaper_error), Toast.LENGTH_LONG).show();
                return;
            }
        }

        wallpaperBean = (WallpaperBean) getIntent().getSerializableExtra("WallpaperBean");
        // Screen metrics are read here and later supply the crop aspect ratio in showImage.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setContentView(R.layout.wallpaper_detail_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        downloadButton = findViewById(R.id.downloadWallpaper);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });
        shareButton = findViewById(R.id.shareWallpaper);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until an image has been loaded
                if (file == null)
                    return;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                startActivity(Intent.createChooser(share, getResources().getString(R.string.wallpaper_share_text)));
            }
        });

        setWallpaperButton = findViewById(R.id.button_setWallPaper);

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a crop and set is still running.
                if (settingInProgress)
                    return;
                settingInProgress = true;

                progressDialog.setTip(getResources().getString(R.string.wallpaper_setting));
                progressDialog.show();
                // The cropped bitmap arrives in onCropImageComplete, registered further down.
                cropImageView.getCroppedImageAsync();
            }
        });

        errorLayout = findViewById(R.id.linearNetError);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });

        cropImageView = findViewById(R.id.crop_image);
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, final CropImageView.CropResult result) {
                // Setting the wallpaper and writing the file block, so they run off the UI thread;
                // all view and toast work is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bmp = result.getBitmap();
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                        boolean wallpaperSet = false;
                        try {
                            wallpaperManager.setBitmap(bmp);
                            wallpaperSet = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The saved copy is named by the current time in milliseconds inside the
                        // storage directory.
                        String dstFilePath = StorageUtil.getStorageDir() + System.currentTimeMillis();
                        // The file is saved only after the wallpaper is set, and the bean gets its
                        // new file and is stored only when both steps succeed.
                        if (wallpaperSet && BitmapSaver.save(dstFilePath, bmp)) {
                            try {
                                // Update the file of the model
                                wallpaperBean.setFile(dstFilePath);
                                // Store the model with its local file
                                DataStore.database.saveOrUpdate(wallpaperBean);

                            } catch (DownloadException e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallpaper_settng_success), Toast.LENGTH_SHORT).show();
                                    // If the launcher package named here is installed, its
                                    // Launcher activity starts in a new task, with the saved file
                                    // path as a string under the "WallpaperBean" key.
                                    if (isAppInstalled("com.melvolio.launcher3d")) {
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName("com.melvolio.launcher3d", "com.melvolio.launcher3d.Launcher"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("WallpaperBean", wallpaperBean.getFile());
                                        startActivity(intent);
                                    }
                                    // Clears the guard and dismisses the dialog before finishing.
                                    settingInProgress = false;
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallpaper_error), Toast.LENGTH_SHORT).show();
                                    // Clearing the guard on failure allows another attempt.
                                    settingInProgress = false;

                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // Created before the first layout pass, because loadImage and the click handlers all use
        // it.
        progressDialog = new LoadingDialog(this);

        ViewTreeObserver vto = cropImageView.getViewTreeObserver();
        // Loads the image once the crop view has been measured, since showImage sizes it from
        // getWidth and getHeight. The listener removes itself, so later layouts, including the one
        // caused by setLayoutParams, do not reload.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadImage();
                // removeOnGlobalLayoutListener exists from API 16; older versions use the earlier
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cropImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cropImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the decoded pixels right away instead of waiting for garbage collection.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}

// Stand-in for android-image-cropper's CropImageView (not served here): only what WallpaperDetailActivity calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
  /** Receives the crop result on the UI thread. */
  public interface OnCropImageCompleteListener {
    void onCropImageComplete(CropImageView view, CropResult result);
  }

  /** A crop result; getBitmap() is the cropped bitmap. */
  public static class CropResult {
    private final Bitmap bitmap;

    CropResult(Bitmap bitmap) { this.bitmap = bitmap; }

    public Bitmap getBitmap() { return bitmap; }
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Bitmap bitmap;
  private int ratioX;
  private int ratioY;
  private OnCropImageCompleteListener listener;

  public CropImageView(Context context) { super(context); }

  public CropImageView(Context context, AttributeSet attrs) { super(context, attrs); }

  /** Sets the crop's aspect ratio (width:height). */
  public void setAspectRatio(int x, int y) { ratioX = x; ratioY = y; }

  public void setOnCropImageCompleteListener(OnCropImageCompleteListener l) { listener = l; }

  @Override
  public void setImageBitmap(Bitmap bm) {
    bitmap = bm;
    super.setImageBitmap(bm);
  }

  /** Crops the largest centred rect of the aspect ratio off the UI thread; the listener gets it on the UI thread. */
  public void getCroppedImageAsync() {
    final Bitmap src = bitmap;
    final int rx = ratioX, ry = ratioY;
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap out = src;
        if (src != null && rx > 0 && ry > 0) {
          int w = src.getWidth(), h = src.getHeight();
          int cw = w, ch = h;
          // Always crops the largest centred rect, e.g. 400x300 at 1:1 gives 300x300 from x 50,
          // unlike the library, which crops the window the user may have moved or resized.
          if ((long) w * ry > (long) h * rx) cw = (int) Math.max(1, (long) h * rx / ry);
          else ch = (int) Math.max(1, (long) w * ry / rx);
          out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        }
        final CropResult result = new CropResult(out);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (listener != null) listener.onCropImageComplete(CropImageView.this, result);
          }
        });
      }
    }).start();
  }
}

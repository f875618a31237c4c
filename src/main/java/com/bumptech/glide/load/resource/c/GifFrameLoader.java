/*
 * Plays an animated GIF by loading one frame at a time through a Glide request. e() advances the
 * GifDecoder and starts a load into a DelayTarget. The DelayTarget's onResourceReady posts a
 * what=1 message timed for that frame's due time, and the handler callback c then calls
 * onFrameReady. onFrameReady swaps the shown frame g, tells the FrameCallback, posts the replaced
 * frame for clearing with what=2, and starts the next load. Flags d (running), e (load pending)
 * and h (cleared) gate this loop. start() must be called before any frame is loaded, and after
 * clear() every arriving frame goes straight to clearing.
 */
package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.NullEncoder;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Drives frame playback. At most one frame load is in flight at a time, and each loaded frame
 * reaches onFrameReady(DelayTarget) through the handler at its scheduled time.
 */
class GifFrameLoader {
  public interface FrameCallback {
    /**
     * Receives DelayTarget.b, the decoder's current frame index read right after advance() in e().
     */
    void onFrameReady(int index);
  }

  /**
   * Not final: setFrameTransformation replaces it, so only loads started afterwards use the new
   * transformation, while a pending load keeps the old one.
   */
  private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;
  private final GifDecoder b;
  private final Handler c;
  private final FrameCallback callback;

  /**
   * d is true between start() and stop() or clear(); e() reads it before starting a load.
   */
  private boolean d = false;
  /**
   * e is true from the start of a load until onFrameReady handles its frame; it keeps a second
   * load from starting.
   */
  private boolean e = false;
  /**
   * g holds the frame that is shown now; getCurrentFrame reads it, and clear() releases it.
   */
  private DelayTarget g;
  /**
   * h is set by clear() and reset by start(); while true, incoming frames are released instead of
   * shown.
   */
  private boolean h;

  public GifFrameLoader(Context context, FrameCallback listener, GifDecoder gifDecoder,
      int width, int height) {
    // Passing a null handler makes the other constructor build the main-looper handler.
    this(listener, gifDecoder, null, a(context, gifDecoder, width, height,
        Glide.get(context).getBitmapPool()));
  }

  GifFrameLoader(FrameCallback listener, GifDecoder gifDecoder, Handler handler,
      GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
    // With no handler given, a main-looper handler is used, so frame delivery and what=2 messages
    // are handled on the main thread.
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper(), new c());
    }
    this.callback = listener;
    this.b = gifDecoder;
    this.c = handler;
    this.requestBuilder = requestBuilder;
  }

  /**
   * Builds the request that every frame load reuses. The model is the decoder itself, and
   * GifFrameResourceDecoder turns it into the decoder's next frame, taken from the bitmap pool.
   * Memory and disk caching are off because each load of the same model must give a different
   * frame. The output is sized to width and height.
   */
  private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(
      Context context, GifDecoder gifDecoder, int width, int height,
      com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
    GifFrameResourceDecoder resourceDecoder = new GifFrameResourceDecoder(bitmapPool);
    GifFrameModelLoader modelLoader = new GifFrameModelLoader();
    Encoder encoder = NullEncoder.get();
    return Glide.with(context).using(modelLoader, GifDecoder.class).load(gifDecoder).as(Bitmap.class)
      .sourceEncoder(encoder)
      .decoder(resourceDecoder)
      .skipMemoryCache(true)
      .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
      .override(width, height);
  }

  /**
   * Starts a load only while running (d) and when none is pending (e). e stays true until
   * onFrameReady(DelayTarget) takes the frame.
   */
  private void e() {
    if (!d || e) {
      return;
    }
    e = true;

    // The due time is taken before advance(), counting from now, when the previous frame was just
    // shown. Example: at uptime 1000 with getNextDelay() 100, targetTime is 1100, so a frame
    // decoded by 1040 is still held until 1100.
    long targetTime = SystemClock.uptimeMillis() + b.getNextDelay();
    // The index is read after advance(), so each DelayTarget carries the index of the frame it
    // loads.
    b.advance();
    int nextIndex = b.getCurrentFrameIndex();
    DelayTarget target = new DelayTarget(c, nextIndex, targetTime);
    // Each d key holds a fresh random UUID, so no two frame requests compare equal.
    requestBuilder.signature(new d()).into(target);
  }

  /**
   * Calls made while running do nothing. h is reset so that later frames are shown rather than
   * posted for clearing.
   */
  public void start() {
    if (d) {
      return;
    }
    d = true;
    h = false;
    e();
  }

  /**
   * A null transformation throws NullPointerException, and requestBuilder stays as it was.
   */
  public void setFrameTransformation(
      com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    if (transformation == null) {
      throw new NullPointerException("Transformation must not be null");
    }

    requestBuilder = requestBuilder.transform(transformation);
  }

  /**
   * While cleared (h), an arriving frame is never shown and goes straight to a what=2 message.
   * Otherwise g is replaced before the previous frame is posted, so getCurrentFrame() never
   * returns a frame already sent for clearing.
   */
  void onFrameReady(DelayTarget delayTarget) {// 加载完成就是通知更新视图
    if (h) {// 判断是否已被清除
      c.obtainMessage(2, delayTarget).sendToTarget();// 通知释放此图片
    } else { // 没有被清除
      DelayTarget previous = g;
      g = delayTarget;// 保存新的帧
      callback.onFrameReady(delayTarget.b);// 通知监听者
      if (previous != null) {
        c.obtainMessage(2, previous).sendToTarget();
      }// 释放
      // e must be false before calling e(), or e() returns at once and playback stalls.
      e = false;// 去掉此加载标记
      // 加载下一帧
      e();
    }
  }

  /**
   * This only blocks new loads. A load already pending still arrives and becomes g.
   */
  public void stop() {
    d = false;
  }

  public void clear() {
    stop();
    if (g != null) {
      // Releases the shown frame's request so its bitmap can go back to Glide; g is nulled so
      // getCurrentFrame() returns null.
      Glide.clear(g);
      g = null;
    }
    // Any frame still in flight now goes to a what=2 message instead of g.
    h = true;
  }

  /**
   * Null before the first frame arrives and after clear().
   */
  public Bitmap getCurrentFrame() {
    return g != null ? g.getResource() : null;
  }

  /**
   * Equality and hash use only the UUID. a(MessageDigest) throws, so this key cannot be written
   * into a digest.
   */
  static class d implements Key {
    private final UUID a;

    /**
     * A new random UUID per key, so a load never matches any earlier one.
     */
    public d() {
      this(UUID.randomUUID());
    }

    d(UUID id) {
      this.a = id;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean equals(Object o) {
      // Any object that is not a d, null included, is unequal.
      if (o instanceof d) {
        d other = (d) o;
        return other.a.equals(a);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return a.hashCode();
    }
  }

  /**
   * Runs on the handler's looper, so onFrameReady and frame clearing both happen there. Returning
   * false for what=2 or any other code lets Handler fall through to its own handleMessage.
   */
  private class c implements Handler.Callback {
    // 1: 帧已就绪, 2: 清除帧
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
        DelayTarget target = (DelayTarget) msg.obj;
        GifFrameLoader.this.onFrameReady(target);// 加载完成就是通知更新视图
        return true;// 处理了就是true
      } else if (msg.what == 2) {
        Glide.clear((DelayTarget) msg.obj);// 加载完成并且不需要显示，清除
      }
      return false;// 没有处理就是false
    }
  }

  /**
   * Carries the handler, frame index b and due time c from e() to onResourceReady; d stays null
   * until the bitmap arrives.
   */
  static class DelayTarget extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
    private final Handler a;
    private final int b;
    private final long c;
    private Bitmap d;

    public DelayTarget(Handler handler, int index, long targetTime) {
      this.a = handler;
      this.b = index;// 当前第几帧
      this.c = targetTime;// 到这个时间图片显示
    }

    /**
     * Returns null while the load is pending.
     */
    public Bitmap getResource() {
      return d;
    }

    @Override
    public void onResourceReady(Bitmap resource,
                  com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
      this.d = resource;
      Message msg = a.obtainMessage(1, this);
      // Both c and sendMessageAtTime use the uptimeMillis clock. A frame that loads early waits
      // until c, and a late one is delivered at once.
      a.sendMessageAtTime(msg, c);// 防止图片来的太快
    }
  }
}

package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.NullEncoder;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Drives frame playback. At most one frame load is in flight at a time, and each loaded frame
 * reaches a(a) through the handler at its scheduled time.
 */
class f {
  public interface b {
    void a(int index);
  }

  private GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> f_3;
  private final com.bumptech.glide.gifdecoder.GifDecoder b;
  private final Handler c;
  private final b a_4;

  private boolean d = false;
  private boolean e = false;
  private a g;
  private boolean h;

  public f(Context context, b listener, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder,
      int width, int height) {
    this(listener, gifDecoder, null, a(context, gifDecoder, width, height,
        Glide.get(context).getBitmapPool()));
  }

  f(b listener, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder, Handler handler,
      GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> requestBuilder) {
    // With no handler given, a main-looper handler is used, so frame delivery and what=2 messages
    // are handled on the main thread.
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper(), new c());
    }
    this.a_4 = listener;
    this.b = gifDecoder;
    this.c = handler;
    this.f_3 = requestBuilder;
  }

  private static GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> a(
      Context context, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder, int width, int height,
      com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
    h resourceDecoder = new h(bitmapPool);
    g modelLoader = new g();
    Encoder encoder = NullEncoder.get();
    return Glide.with(context).using(modelLoader, com.bumptech.glide.gifdecoder.GifDecoder.class).load(gifDecoder).as(Bitmap.class)
      .sourceEncoder(encoder)
      .decoder(resourceDecoder)
      .skipMemoryCache(true)
      .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
      .override(width, height);
  }

  /**
   * Starts a load only while running (d) and when none is pending (e). e stays true until a(a)
   * takes the frame.
   */
  private void e() {
    if (!d || e) {
      return;
    }
    e = true;

    long targetTime = SystemClock.uptimeMillis() + b.getNextDelay();
    b.advance();
    int nextIndex = b.getCurrentFrameIndex();
    a target = new a(c, nextIndex, targetTime);
    // Each d key holds a fresh random UUID, so no two frame requests compare equal.
    f_3.signature(new d()).into(target);
  }

  /**
   * Calls made while running do nothing. h is reset so that later frames are shown rather than
   * posted for clearing.
   */
  public void a() {
    if (d) {
      return;
    }
    d = true;
    h = false;
    e();
  }

  public void a(
      com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    if (transformation == null) {
      throw new NullPointerException("Transformation must not be null");
    }

    f_3 = f_3.transform(new com.bumptech.glide.load.Transformation[]{transformation});
  }

  /**
   * While cleared (h), an arriving frame is never shown and goes straight to a what=2 message.
   * Otherwise g is replaced before the previous frame is posted, so d() never returns a frame
   * already sent for clearing.
   */
  void a(a delayTarget) {// 加载完成就是通知更新视图
    if (h) {// 判断是否已被清除
      c.obtainMessage(2, delayTarget).sendToTarget();// 通知释放此图片
    } else { // 没有被清除
      a previous = g;
      g = delayTarget;// 保存新的帧
      a_4.a(delayTarget.b);// 通知监听者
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
  public void b() {
    d = false;
  }

  public void c() {
    b();
    if (g != null) {
      Glide.clear(g);
      g = null;
    }
    // Any frame still in flight now goes to a what=2 message instead of g.
    h = true;
  }

  public Bitmap d() {
    return g != null ? g.a() : null;
  }

  /**
   * Equality and hash use only the UUID. a(MessageDigest) throws, so this key cannot be written
   * into a digest.
   */
  static class d implements Key {
    private final UUID a;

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

  private class c implements Handler.Callback {
    // 1: 帧已就绪, 2: 清除帧
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
        a target = (a) msg.obj;
        f.this.a(target);// 加载完成就是通知更新视图
        return true;// 处理了就是true
      } else if (msg.what == 2) {
        Glide.clear((a) msg.obj);// 加载完成并且不需要显示，清除
      }
      return false;// 没有处理就是false
    }
  }

  static class a extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
    private final Handler a;
    private final int b;
    private final long c;
    private Bitmap d;

    public a(Handler handler, int index, long targetTime) {
      this.a = handler;
      this.b = index;// 当前第几帧
      this.c = targetTime;// 到这个时间图片显示
    }

    public Bitmap a() {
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

// Resource decoder for GIF frames: the decoder's next frame as a BitmapResource from the pool.
package com.bumptech.glide.load.resource.c;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

class GifFrameResourceDecoder implements ResourceDecoder<GifDecoder, Bitmap> {
  private final BitmapPool pool;

  GifFrameResourceDecoder(BitmapPool pool) {
    this.pool = pool;
  }

  @Override
  public Resource<Bitmap> decode(GifDecoder source, int width, int height) {
    // width and height are not used; whatever getNextFrame() returns is wrapped so the bitmap can
    // go back to the pool, and a null frame gives a null resource.
    return BitmapResource.obtain(source.getNextFrame(), pool);
  }

  @Override
  public String getId() {
    // A fixed id, the same for every instance.
    return "GifFrameResourceDecoder.com.bumptech.glide.load.resource.c";
  }
}

// Model loader for GIF frames: its fetcher hands the GifDecoder itself on as the data.
package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.Priority;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Model and data are both the GifDecoder, so no I/O takes place and there is nothing to clean up
 * or cancel.
 */
class GifFrameModelLoader implements ModelLoader<GifDecoder, GifDecoder> {
  @Override
  public DataFetcher<GifDecoder> getResourceFetcher(final GifDecoder model, int width, int height) {
    return new DataFetcher<GifDecoder>() {
      @Override public GifDecoder loadData(Priority priority) { return model; }
      @Override public void cleanup() { }
      // An identity hash: the same decoder always gets the same id, and a second decoder with
      // equal content gets a different one.
      @Override public String getId() { return String.valueOf(System.identityHashCode(model)); }
      @Override public void cancel() { }
    };
  }
}

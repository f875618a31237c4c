/*
 * Drives a GifFrameLoader over a two-frame GIF resource decoded by a real GifDecoder. It checks
 * the order of the frames handed back, that stop halts further loading and that clear drops the
 * current frame. Each frame callback records the index and the centre pixel colour of the loader's
 * current frame.
 */
package com.bumptech.glide.load.resource.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.melvolio.launcher.wallpaperstore.TestSupport;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameLoaderTest {

    @Test
    public void framesArriveInOrderStopAndClear() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getClass().getResourceAsStream("/two-frames.gif")) {
            byte[] buf = new byte[4096];
            // Copies the whole resource into memory, because both the header parser and the
            // decoder take a byte array.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        byte[] gif = out.toByteArray();
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            // A fresh bitmap is allocated per request and release does nothing, so no frame bitmap
            // is recycled during the test.
            @Override public Bitmap obtain(int w, int h, Bitmap.Config config) { return Bitmap.createBitmap(w, h, config); }
            @Override public void release(Bitmap bitmap) { }
        });
        decoder.setData(new GifHeaderParser().setData(gif).parseHeader(), gif);
        List<Integer> indexes = new ArrayList<>();
        List<Integer> centres = new ArrayList<>();
        // A one-element array lets the callback lambda reach the loader, which is assigned only
        // after the lambda is created.
        GifFrameLoader[] loader = new GifFrameLoader[1];
        loader[0] = new GifFrameLoader(RuntimeEnvironment.getApplication(), index -> {
            Bitmap frame = loader[0].getCurrentFrame();
            assertNotNull(frame);
            assertEquals(8, frame.getWidth());
            assertEquals(8, frame.getHeight());
            indexes.add(index);
            centres.add(frame.getPixel(4, 4));
        }, decoder, 8, 8);
        loader[0].start();
        TestSupport.idleUntil(() -> indexes.size() >= 3);
        // Playback loops, so after frame 1 the loader returns to frame 0.
        assertEquals(Arrays.asList(0, 1, 0), indexes.subList(0, 3));
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.RED), centres.subList(0, 3));
        loader[0].stop();
        int stoppedAt = indexes.size();
        // The counter ends the wait after 50 idle passes rather than on a condition, which gives
        // any pending load time to arrive.
        int[] steps = {0};
        TestSupport.idleUntil(() -> ++steps[0] > 50);
        // One extra frame is tolerated, for a load already in flight when stop was called.
        assertTrue("loads went on after stop(): " + indexes, indexes.size() <= stoppedAt + 1);
        // stop keeps the last frame, and only clear releases it.
        assertNotNull(loader[0].getCurrentFrame());
        loader[0].clear();
        assertNull(loader[0].getCurrentFrame());
    }
}

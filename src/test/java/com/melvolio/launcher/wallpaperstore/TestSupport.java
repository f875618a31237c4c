/*
 * Helpers shared by every Robolectric test. host() lazily starts one WallpaperHost for the whole
 * JVM and writes its base URL to the wallpaperstore.host system property, and idleUntil polls a
 * condition while advancing the main looper.
 */
package com.melvolio.launcher.wallpaperstore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvolio.launcher.wallpaperstore.stubs.WallpaperHost;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared by the tests: the stand-in host, pointed to by the app's setting, and a bounded wait. */
public final class TestSupport {
    private static WallpaperHost host;

    /** Starts the stand-in host once and points the app's host setting at it. */
    public static String host() throws IOException {
        if (host == null) {
            host = WallpaperHost.start();
        }
        // Written on every call, not only when the host first starts.
        System.setProperty("wallpaperstore.host", host.baseUrl());
        return host.baseUrl();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 20 s). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Advancing the looper's clock lets delayed main-thread posts run, and the real sleep
            // gives executor threads time for network and disk work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}

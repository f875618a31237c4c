/*
 * Encodes a bitmap as JPEG into a file path and folds every I/O failure into a false result.
 */
package com.melvolio.launcher.wallpaperstore.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {
    /**
     * Writes the bitmap to path as a JPEG. Returns true only when the whole file was written.
     */
    public static boolean save(String path, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // 100 is the highest JPEG quality setting.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Closing before return means a failed final write surfaces as an IOException and
            // gives false.
            out.close();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

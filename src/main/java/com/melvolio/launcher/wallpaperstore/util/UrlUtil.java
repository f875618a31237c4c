/*
 * Maps a remote URL to the hex MD5 name that its downloaded file is stored under.
 */
package com.melvolio.launcher.wallpaperstore.util;

public class UrlUtil {
    /**
     * The local file name for a URL: its MD5 in hex. A null URL, as a gallery pick has, gives null.
     */
    public static String toFileName(String url) {
        return url == null ? null : Md5Utils.md5(url);
    }
}

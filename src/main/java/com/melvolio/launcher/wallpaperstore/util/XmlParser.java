/*
 * Reads two XML files from disk with a pull parser: a config file whose root element must be
 * Config, and a wallpaper list whose root must be Wallpapers. Each public method checks the root
 * with expectStartTag, then walks every event to the end of the document, building beans from the
 * text that follows recognised start tags. Any parse, I/O or runtime error stops the walk, and the
 * method returns what it had built so far, which may be null. The input stream is closed in the
 * finally block whether or not parsing succeeds.
 */
package com.melvolio.launcher.wallpaperstore.util;

import android.util.Xml;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    public static ConfigBean parseConfig(String path) {
        InputStream inputStream = null;
        ConfigBean wConfig = null;
        try {
            inputStream = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            // Leaves the parser on the root START_TAG, so the loop below first sees Config itself
            // and ignores it.
            expectStartTag(parser, "Config");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("WallpaperConfig")) {
                            // Each WallpaperConfig tag replaces the bean, so only the last block
                            // survives; a prefix, page or version tag before any WallpaperConfig
                            // throws a NullPointerException, caught below, and null is returned.
                            wConfig = new ConfigBean();
                        } else if (parser.getName().equals("prefix")) {
                            // Steps onto the element's text; for an empty element such as an empty
                            // page tag the next event is END_TAG, getText returns null, and
                            // parseInt throws, ending the parse.
                            parser.next();
                            wConfig.setPrefix(parser.getText());
                        } else if (parser.getName().equals("page")) {
                            parser.next();
                            // Non-numeric text throws NumberFormatException, a RuntimeException,
                            // so parsing stops with the fields set so far.
                            wConfig.setPage(Integer.parseInt(parser.getText()));
                        } else if (parser.getName().equals("version")) {
                            parser.next();
                            wConfig.setVersion(Integer.parseInt(parser.getText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("WallpaperConfig")) {
                        }
                }
                // After a handled element this lands on its END_TAG, because the text event was
                // already consumed above.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // on failure, return whatever was parsed so far
        } catch (IOException e) {
            // on failure, return whatever was parsed so far
        } catch (RuntimeException e) {
            // on failure, return whatever was parsed so far
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        }

        return wConfig;
    }

    static final void expectStartTag(XmlPullParser parser, String expectedName)
            throws IOException, XmlPullParserException {
        // Begins with next(), so it must be called on a fresh parser; text and other events are
        // skipped until the first start tag.
        int eventType = parser.next();
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
        }
        if (eventType != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = parser.getName();
        // A root with any other name throws, so the caller returns null without reading further.
        if (!name.equals(expectedName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                    ", expected " + expectedName);
        }
    }

    public static List<WallpaperBean> parseWallpapers(String path) {
        InputStream inputStream = null;
        List<WallpaperBean> wallpapers = null;
        try {
            inputStream = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            expectStartTag(parser, "Wallpapers");
            int eventType = parser.getEventType();
            WallpaperBean wallpaper = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // The loop starts on the root event, so a valid file always creates the
                        // list before any entry is added.
                        if (name.equals("Wallpapers")) {
                            if (wallpapers == null) {
                                wallpapers = new ArrayList<WallpaperBean>();
                            }
                        } else if (name.equals("Wallpaper") || name.equals("Walpaper")) {
                            parser.next();
                            wallpaper = new WallpaperBean();
                            String url = parser.getText();
                            // A URL like a/b.png.xs.jpg gives small URL a/b.png.s.jpg and origin
                            // a/b.png; other URLs leave both null, yet the bean is still added,
                            // and an empty element makes url null, which throws and ends the
                            // parse.
                            if (url.endsWith("png.xs.jpg")) {
                                String smallUrl = url.replace("png.xs.jpg", "png.s.jpg");
                                String origin = url.replace("png.xs.jpg", "png");
                                wallpaper.setUrLs(smallUrl);
                                wallpaper.setUrLOrigin(origin);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String name2 = parser.getName();
                        if (name2.equals("Wallpaper") || name2.equals("Walpaper")) {
                            // Adds the bean at each closing tag, so an entry is listed only once
                            // its element closes.
                            wallpapers.add(wallpaper);
                        }
                        break;
                }
                eventType = parser.next();
            }


        } catch (XmlPullParserException e) {
            // on failure, return whatever was parsed so far
        } catch (IOException e) {
            // on failure, return whatever was parsed so far
        } catch (RuntimeException e) {
            // on failure, return whatever was parsed so far
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        }
        // Null when the root check failed; otherwise the entries closed before any error.
        return wallpapers;
    }
}

/*
 * Checks XmlParser's two readers against small XML files written to temp files. parseConfig fills
 * a ConfigBean from Config/WallpaperConfig, and parseWallpapers turns each Wallpaper or Walpaper
 * entry under Wallpapers into a WallpaperBean, deriving its thumbnail and original URLs from the
 * .xs.jpg suffix. A wrong root or a missing file gives null, while a broken file keeps whatever
 * was read before the error.
 */
package com.melvolio.launcher.wallpaperstore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * Writes the XML to a fresh temp file that is deleted at JVM exit and returns its path, since
     * both parsers take a path rather than text.
     */
    static String write(String xml) throws IOException {
        File file = File.createTempFile("parse", ".xml");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml);
        }
        return file.getPath();
    }

    @Test
    public void configFieldsAreRead() throws IOException {
        ConfigBean config = XmlParser.parseConfig(write(
                "<Config><WallpaperConfig><prefix>p/</prefix><page>3</page><version>7</version></WallpaperConfig></Config>"));
        assertEquals("p/", config.getPrefix());
        assertEquals(3, config.getPage());
        assertEquals(7, config.getVersion());
    }

    @Test
    public void wrongRootGivesNull() throws IOException {
        assertNull(XmlParser.parseConfig(write("<Other><WallpaperConfig/></Other>")));
        // A Config root is rejected by parseWallpapers, so each parser accepts only its own root
        // element.
        assertNull(XmlParser.parseWallpapers(write("<Config><Wallpaper>a.png.xs.jpg</Wallpaper></Config>")));
        // A missing file also gives null rather than an exception.
        assertNull(XmlParser.parseWallpapers("/no/such/file.xml"));
    }

    @Test
    public void bothSpellingsAndEntriesWithoutSuffix() throws IOException {
        List<WallpaperBean> list = XmlParser.parseWallpapers(write("<Wallpapers>"
                + "<Wallpaper>h/a.png.xs.jpg</Wallpaper><Walpaper>h/b.png.xs.jpg</Walpaper>"
                + "<Wallpaper>h/c.jpg</Wallpaper></Wallpapers>"));
        assertEquals(3, list.size());
        // h/a.png.xs.jpg becomes thumbnail h/a.png.s.jpg and original h/a.png: .xs.jpg is swapped
        // for .s.jpg in one and dropped in the other.
        assertEquals("h/a.png.s.jpg", list.get(0).getUrLs());
        assertEquals("h/a.png", list.get(0).getUrLOrigin());
        assertEquals("h/b.png.s.jpg", list.get(1).getUrLs());
        // h/c.jpg lacks the .xs.jpg suffix, so the entry is still listed but both URLs stay null.
        assertNull(list.get(2).getUrLs());
        assertNull(list.get(2).getUrLOrigin());
    }

    @Test
    public void brokenFileKeepsWhatWasRead() throws IOException {
        List<WallpaperBean> list = XmlParser.parseWallpapers(write(
                "<Wallpapers><Wallpaper>h/a.png.xs.jpg</Wallpaper><Wallpaper>h/b.png"));
        // The second entry is cut off, so only the first survives, and a list is still returned
        // instead of null.
        assertEquals(1, list.size());
        ConfigBean config = XmlParser.parseConfig(write(
                "<Config><WallpaperConfig><page>2</page><version>x</version></WallpaperConfig></Config>"));
        // version x is not a number, yet the page value 2 read before it is kept.
        assertEquals(2, config.getPage());
    }
}

/*
 * Serializable row type for the WallpaperBean table with an integer key, a small-image URL, an
 * original-image URL and a file string. XmlParser.parseWallpapers fills both URLs from one list
 * entry.
 */
package com.melvolio.launcher.wallpaperstore.beans;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Column;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Table;

import java.io.Serializable;

@Table(name = "WallpaperBean")
public class WallpaperBean implements Serializable {
    @Column(name = "id", primaryKey = true)
    private int id;
    @Column(name = "urLs")
    private String urLs;
    /**
     * Has no Column annotation, so it is held in memory only and starts false on every instance,
     * including ones read back from the table.
     */
    boolean isExternal = false;

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

    @Column(name = "urLOrigin")
    private String urLOrigin;
    /**
     * XmlParser does not set this, so it stays null until a caller sets it.
     */
    @Column(name = "file")
    private String file;


    public String getFile() {
        return file;
    }

    public int getId() {
        return id;
    }

    public String getUrLOrigin() {
        return urLOrigin;
    }

    public String getUrLs() {
        return urLs;
    }


    public void setFile(String file) {
        this.file = file;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrLOrigin(String urLOrigin) {
        this.urLOrigin = urLOrigin;
    }

    public void setUrLs(String urLs) {
        this.urLs = urLs;
    }

}

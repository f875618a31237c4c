/*
 * Serializable row type that the Table and Column annotations map to a ConfigBean table, holding
 * an integer primary key, a prefix string and integer page and version values.
 * XmlParser.parseConfig fills prefix, page and version from a config file but never sets id, so
 * beans built there keep id 0 unless a caller sets it.
 */
package com.melvolio.launcher.wallpaperstore.beans;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Column;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Table;

import java.io.Serializable;

@Table(name = "ConfigBean")
public class ConfigBean implements Serializable {
    @Column(name = "id", primaryKey = true)
    private int id;
    @Column(name = "prefix")
    private String prefix;
    @Column(name = "page")
    private int page;
    @Column(name = "version")
    private int version;

    public int getId() {
        return id;
    }

    public int getPage() {
        return page;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getVersion() {
        return version;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}

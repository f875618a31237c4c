/*
 * The two declaration types a table column may use.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.table;

/**
 * SQLite storage types a column can be declared with.
 */
public enum ColumnType {
    INTEGER,
    TEXT
}

/*
 * Converts between one field type and SQLite, in both directions, and names the column type used
 * in CREATE TABLE.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert;

import android.database.Cursor;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.table.ColumnType;

/**
 * Reads a field value from a cursor column and turns it into a value SQLite can store.
 */
public interface ColumnConverter<T> {
    ColumnType getColumnType();

    T fromCursor(Cursor cursor, int index);

    /**
     * Never called with null.
     */
    Object toDbValue(T value);
}

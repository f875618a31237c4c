/*
 * Stores DownloadState in an INTEGER column: writes getCode() and reads back through fromCode, so
 * an unknown stored number becomes STOPPED. DownloadManager registers it for DownloadState.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import android.database.Cursor;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert.ColumnConverter;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.table.ColumnType;

public class DownloadStateConverter implements ColumnConverter<DownloadState> {

    @Override public ColumnType getColumnType() {
        return ColumnType.INTEGER;
    }

    @Override public DownloadState fromCursor(Cursor cursor, int index) {
        return DownloadState.fromCode(cursor.getInt(index));
    }

    @Override public Object toDbValue(DownloadState value) {
        return value.getCode();
    }
}

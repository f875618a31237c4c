/*
 * Marks a class as storable by DbManager and names its table; the annotation is kept at runtime so
 * reflection can read it.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a class to a database table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Put into the SQL unquoted and as written.
     */
    String name();
}

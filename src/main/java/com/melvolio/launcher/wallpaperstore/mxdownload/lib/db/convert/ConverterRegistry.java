/*
 * Maps each field type to its column converter in a shared, concurrent map. The static block
 * registers the built-in converters, and register() adds or replaces entries. DbManager reads this
 * map when it maps fields and when it binds query values.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert;

import android.database.Cursor;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.table.ColumnType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Column converters by field type. int, long, boolean (stored as 0/1) and String are built in;
 * any other type needs a registered converter.
 */
public final class ConverterRegistry {
    /**
     * Keyed by exact class; primitive and boxed types are separate entries, so both are
     * registered.
     */
    private static final Map<Class<?>, ColumnConverter<?>> CONVERTERS = new ConcurrentHashMap<>();

    static {
        ColumnConverter<Integer> ints = new Builtin<Integer>(ColumnType.INTEGER) {
            @Override public Integer fromCursor(Cursor cursor, int index) {
                return cursor.getInt(index);
            }
        };
        ColumnConverter<Long> longs = new Builtin<Long>(ColumnType.INTEGER) {
            @Override public Long fromCursor(Cursor cursor, int index) {
                return cursor.getLong(index);
            }
        };
        ColumnConverter<Boolean> booleans = new Builtin<Boolean>(ColumnType.INTEGER) {
            @Override public Boolean fromCursor(Cursor cursor, int index) {
                // Any non-zero value reads as true.
                return cursor.getInt(index) != 0;
            }

            @Override public Object toDbValue(Boolean value) {
                // Example: true is stored as 1, and a where value of false binds as "0".
                return value ? 1 : 0;
            }
        };
        ColumnConverter<String> strings = new Builtin<String>(ColumnType.TEXT) {
            @Override public String fromCursor(Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };
        register(int.class, ints);
        register(Integer.class, ints);
        register(long.class, longs);
        register(Long.class, longs);
        register(boolean.class, booleans);
        register(Boolean.class, booleans);
        register(String.class, strings);
    }

    private ConverterRegistry() {
    }

    /**
     * Replaces any earlier entry for the type, built-in ones included, but a class DbManager has
     * already mapped keeps its old converter.
     */
    public static void register(Class<?> type, ColumnConverter<?> converter) {
        CONVERTERS.put(type, converter);
    }

    /**
     * The converter for a field type, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> ColumnConverter<T> get(Class<T> type) {
        // No supertype or interface lookup is done.
        return (ColumnConverter<T>) CONVERTERS.get(type);
    }

    /**
     * Stores values unchanged; subclasses supply only the cursor read.
     */
    private abstract static class Builtin<T> implements ColumnConverter<T> {
        private final ColumnType type;

        Builtin(ColumnType type) {
            this.type = type;
        }

        @Override public ColumnType getColumnType() {
            return type;
        }

        @Override public Object toDbValue(T value) {
            return value;
        }
    }
}

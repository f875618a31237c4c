/*
 * Maps annotated classes to SQLite tables by reflection. table() builds and caches a TableInfo per
 * class from its @Column fields, each paired with a ConverterRegistry converter. open() opens the
 * database through DbHelper.Setup's context and creates a class's table on first use. save,
 * update, saveOrUpdate, delete and Selector queries turn entities into ContentValues or bound SQL
 * arguments and back. The public methods are synchronized on the manager, so they share one
 * connection and one set of created tables, and they report every failure as DownloadException.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Column;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.annotation.Table;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert.ColumnConverter;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert.ConverterRegistry;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small ORM over the fields annotated with {@link Column} in classes annotated with {@link Table}.
 * Tables are created on first use. Every call throws DownloadException on failure.
 */
public final class DbManager {

    /**
     * The defaults are default.db and version 1; the setters chain.
     */
    public static final class Config {
        private String dbName = "default.db";
        private int version = 1;

        public Config setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public Config setVersion(int version) {
            this.version = version;
            return this;
        }
    }

    /**
     * Static, so all managers share the per-class mapping, which is built once per class.
     */
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();
    /**
     * Compared after trim and uppercasing, so " like " is accepted as LIKE; anything else is
     * rejected at query time.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE");

    private final Config config;
    /** The context the database was opened with; a new one (or a closed database) means reopen. */
    private Context openedWith;
    /**
     * Opened by open() and replaced there; used only inside synchronized methods.
     */
    private SQLiteDatabase db;
    /** Tables created in the currently opened database. */
    private final Set<String> createdTables = new HashSet<>();

    DbManager(Config config) {
        this.config = config;
    }

    /**
     * The Selector is an inner class, so its queries run on this manager's connection.
     */
    public <T> Selector<T> selector(Class<T> type) {
        return new Selector<>(type);
    }

    public <T> List<T> findAll(Class<T> type) throws DownloadException {
        return selector(type).findAll();
    }

    /**
     * Inserts the entity. A numeric primary key of 0 is left to the database and the new row id is
     * set back into the field.
     */
    public synchronized void save(Object entity) throws DownloadException {
        try {
            TableInfo table = table(entity.getClass());
            SQLiteDatabase database = open(table);
            ColumnInfo pk = table.pk;
            // A null or 0 id counts as unset only for an int/long primary key; a String key is
            // always written as given.
            boolean generated = pk != null && pk.isAutoId() && isZero(pk.field.get(entity));
            ContentValues values = new ContentValues();
            for (ColumnInfo column : table.columns) {
                if (!(generated && column == pk)) {
                    put(values, column.name, column.dbValue(entity));
                }
            }
            // insertOrThrow throws on a constraint failure such as a duplicate key, which wrap
            // turns into DownloadException; the primary key name is given as the null-column hack
            // for an empty insert.
            long rowId = database.insertOrThrow(table.name, pk == null ? null : pk.name, values);
            if (generated) {
                Class<?> type = pk.field.getType();
                // Field.set will not narrow a Long into an int field, so the row id is cast first.
                // Example: rowId 7 into an int id sets 7.
                pk.field.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Writes the named columns (all but the primary key when none are named) to the row with the
     * entity's primary key.
     */
    public synchronized void update(Object entity, String... columns) throws DownloadException {
        try {
            TableInfo table = table(entity.getClass());
            SQLiteDatabase database = open(table);
            ContentValues values = new ContentValues();
            // With no names given, every column except the primary key is written; a named column
            // that is unknown throws from table.column.
            if (columns == null || columns.length == 0) {
                for (ColumnInfo column : table.columns) {
                    if (column != table.pk) {
                        put(values, column.name, column.dbValue(entity));
                    }
                }
            } else {
                for (String name : columns) {
                    ColumnInfo column = table.column(name);
                    put(values, column.name, column.dbValue(entity));
                }
            }
            // A table whose only column is the key gives empty values, and the update is skipped
            // because SQLiteDatabase rejects empty ContentValues.
            if (values.size() > 0) {
                // Requires a primary key with a non-null value; pk() and pkArgs throw otherwise.
                database.update(table.name, values, table.pk().name + "=?", pkArgs(table, entity));
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Updates when the primary key is set and its row exists, otherwise saves.
     */
    public synchronized void saveOrUpdate(Object entity) throws DownloadException {
        try {
            TableInfo table = table(entity.getClass());
            SQLiteDatabase database = open(table);
            // pk() makes this throw for a table with no primary key.
            Object id = table.pk().dbValue(entity);
            // Example: id 12 with an existing row updates it; id 12 with no row, or id 0, goes to
            // save, which inserts 12 as given or lets the database pick the id when it is 0.
            if (id != null && !isZero(id) && DatabaseUtils.longForQuery(database,
                    "SELECT COUNT(*) FROM " + table.name + " WHERE " + table.pk.name + "=?", pkArgs(table, entity)) > 0) {
                // update and save lock the same monitor again, which Java allows; their
                // DownloadException passes through wrap unchanged.
                update(entity);
            } else {
                save(entity);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized void delete(Object entity) throws DownloadException {
        try {
            TableInfo table = table(entity.getClass());
            // Deleting an entity whose row is gone changes nothing and does not throw.
            open(table).delete(table.name, table.pk().name + "=?", pkArgs(table, entity));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Collects AND-ed conditions; a null value with "=" matches IS NULL (with "!=" IS NOT NULL).
     */
    public final class Selector<T> {
        private final Class<T> type;
        /**
         * Each entry is {column, operator, value}; nothing is checked until query runs.
         */
        private final List<Object[]> conditions = new ArrayList<>();

        Selector(Class<T> type) {
            this.type = type;
        }

        public Selector<T> where(String column, String op, Object value) {
            conditions.add(new Object[]{column, op, value});
            return this;
        }

        public T findFirst() throws DownloadException {
            // LIMIT 1; null when no row matches.
            List<T> rows = query(type, conditions, 1);
            return rows.isEmpty() ? null : rows.get(0);
        }

        public List<T> findAll() throws DownloadException {
            // An empty list when no row matches.
            return query(type, conditions, 0);
        }
    }

    private synchronized <T> List<T> query(Class<T> type, List<Object[]> conditions, int limit)
            throws DownloadException {
        Cursor cursor = null;
        try {
            TableInfo table = table(type);
            SQLiteDatabase database = open(table);
            StringBuilder sql = new StringBuilder("SELECT ");
            // Columns are selected in table.columns order, so index i in the read loop below is
            // the same column.
            for (int i = 0; i < table.columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(table.columns.get(i).name);
            }
            sql.append(" FROM ").append(table.name);
            List<String> args = new ArrayList<>();
            for (int i = 0; i < conditions.size(); i++) {
                Object[] condition = conditions.get(i);
                String op = String.valueOf(condition[1]).trim().toUpperCase(Locale.US);
                Object value = condition[2];
                if (!OPERATORS.contains(op)) {
                    throw new DownloadException("Unsupported operator: " + condition[1]);
                }
                // The column name is looked up in the mapping, so only mapped names reach the SQL,
                // and an unknown one throws.
                sql.append(i == 0 ? " WHERE " : " AND ").append(table.column((String) condition[0]).name);
                if (value != null) {
                    // Example: where("name","like","a%") then where("size",">",10) builds "… WHERE
                    // name LIKE ? AND size > ?" with arguments "a%" and "10".
                    sql.append(' ').append(op).append(" ?");
                    args.add(arg(value));
                } else if (op.equals("=")) {
                    sql.append(" IS NULL");
                } else if (op.equals("!=") || op.equals("<>")) {
                    sql.append(" IS NOT NULL");
                } else {
                    throw new DownloadException("Cannot compare with null using " + op);
                }
            }
            // A limit of 0 means no limit.
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }
            cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
            // The entity needs a no-argument constructor, of any visibility.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (int i = 0; i < table.columns.size(); i++) {
                    table.columns.get(i).read(entity, cursor, i);
                }
                rows.add(entity);
            }
            return rows;
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            // Closed on success and on failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * (Re)opens the database when the application context changed (each Robolectric test has its
     * own) or it was closed, then makes sure the table exists.
     */
    private SQLiteDatabase open(TableInfo table) throws DownloadException {
        Context context = DbHelper.Setup.getContext();
        // Without Setup.init the context is null and nothing is opened.
        if (context == null) {
            throw new DownloadException("DbHelper.Setup.init(Application) was not called");
        }
        // Reopens on the first call, when the stored context differs from the current one, or when
        // the database was closed.
        if (db == null || context != openedWith || !db.isOpen()) {
            if (db != null) {
                db.close();
            }
            // onCreate and onUpgrade do nothing, so tables come only from the CREATE TABLE IF NOT
            // EXISTS below; a changed version runs no migration.
            db = new SQLiteOpenHelper(context, config.dbName, null, config.version) {
                @Override public void onCreate(SQLiteDatabase database) {
                }

                @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            openedWith = context;
            // The new connection may lack tables, so each table is checked again on first use.
            createdTables.clear();
        }
        if (!createdTables.contains(table.name)) {
            // Example: a class with int id and String url gives "CREATE TABLE t (id INTEGER
            // PRIMARY KEY AUTOINCREMENT, url TEXT)".
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
            for (int i = 0; i < table.columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(table.columns.get(i).definition());
            }
            db.execSQL(sql.append(')').toString());
            createdTables.add(table.name);
        }
        return db;
    }

    @SuppressWarnings("unchecked")
    private static TableInfo table(Class<?> type) throws DownloadException {
        // Cache hit: no reflection after the first call for a class.
        TableInfo info = TABLES.get(type);
        if (info != null) {
            return info;
        }
        Table annotation = type.getAnnotation(Table.class);
        if (annotation == null) {
            throw new DownloadException(type.getName() + " has no @Table");
        }
        info = new TableInfo(annotation.name());
        // Walks the class and then its superclasses up to Object, so inherited @Column fields are
        // mapped too.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // Static fields are skipped even when annotated.
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Lookup is by the exact field type; a type not registered in ConverterRegistry
                // makes the whole class unusable.
                ColumnConverter<Object> converter = (ColumnConverter<Object>) ConverterRegistry.get(field.getType());
                if (converter == null) {
                    throw new DownloadException("No converter for " + type.getName() + "." + field.getName());
                }
                // Lets private fields be read and written.
                field.setAccessible(true);
                ColumnInfo columnInfo = new ColumnInfo(field, column.name(), column.primaryKey(), converter);
                info.columns.add(columnInfo);
                // When several fields are marked as primary key, the last one found is kept.
                if (column.primaryKey()) {
                    info.pk = columnInfo;
                }
            }
        }
        TABLES.put(type, info);
        return info;
    }

    private static String[] pkArgs(TableInfo table, Object entity) throws Exception {
        // The key is converted first, so a boolean key gives "1" or "0", and an int 7 gives "7".
        Object id = table.pk().dbValue(entity);
        if (id == null) {
            throw new DownloadException("Primary key of " + entity.getClass().getName() + " is null");
        }
        return new String[]{String.valueOf(id)};
    }

    /** A where value as an SQL argument, converted like a column value of its type. */
    @SuppressWarnings("unchecked")
    private static String arg(Object value) {
        // A value whose type has no converter is passed through String.valueOf as it is.
        ColumnConverter<Object> converter = (ColumnConverter<Object>) ConverterRegistry.get(value.getClass());
        return String.valueOf(converter == null ? value : converter.toDbValue(value));
    }

    /**
     * Integer and Long stay numeric, null becomes NULL, and everything else is stored as text;
     * booleans reach here already turned into 1 or 0 by their converter.
     */
    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else {
            values.put(name, String.valueOf(value));
        }
    }

    private static boolean isZero(Object value) {
        // Null counts as zero, so a boxed id left null is treated as unset.
        return value == null || value instanceof Number && ((Number) value).longValue() == 0;
    }

    private static DownloadException wrap(Exception e) {
        // A DownloadException is returned unchanged, so nested calls never wrap twice; other
        // exceptions keep theirs as the cause.
        return e instanceof DownloadException ? (DownloadException) e : new DownloadException(String.valueOf(e), e);
    }

    private static final class TableInfo {
        final String name;
        final List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo pk;

        TableInfo(String name) {
            this.name = name;
        }

        /**
         * Names must match exactly, including case.
         */
        ColumnInfo column(String name) throws DownloadException {
            for (ColumnInfo column : columns) {
                if (column.name.equals(name)) {
                    return column;
                }
            }
            throw new DownloadException("No column " + name + " in table " + this.name);
        }

        ColumnInfo pk() throws DownloadException {
            if (pk == null) {
                throw new DownloadException("Table " + name + " has no primary key");
            }
            return pk;
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final boolean primaryKey;
        final ColumnConverter<Object> converter;

        ColumnInfo(Field field, String name, boolean primaryKey, ColumnConverter<Object> converter) {
            this.field = field;
            this.name = name;
            this.primaryKey = primaryKey;
            this.converter = converter;
        }

        /**
         * Only an integer-typed primary key becomes an auto-increment id.
         */
        boolean isAutoId() {
            Class<?> type = field.getType();
            return primaryKey && (type == int.class || type == long.class || type == Integer.class || type == Long.class);
        }

        String definition() {
            if (isAutoId()) {
                return name + " INTEGER PRIMARY KEY AUTOINCREMENT";
            }
            // The column type is the converter's ColumnType constant name, e.g. "url TEXT PRIMARY
            // KEY" for a String key.
            return name + " " + converter.getColumnType().name() + (primaryKey ? " PRIMARY KEY" : "");
        }

        Object dbValue(Object entity) throws IllegalAccessException {
            Object value = field.get(entity);
            // Null skips the converter and is stored as NULL.
            return value == null ? null : converter.toDbValue(value);
        }

        void read(Object entity, Cursor cursor, int index) throws IllegalAccessException {
            if (!cursor.isNull(index)) {
                field.set(entity, converter.fromCursor(cursor, index));
            } else if (!field.getType().isPrimitive()) {
                field.set(entity, null);
            }
        }
    }
}

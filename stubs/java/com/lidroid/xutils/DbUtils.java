// Stand-in for xUtils 2 (not served by any registry): entity persistence on Android SQLite with xUtils' table rules, written from this app's calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table rules: the table is named by {@link TableUtils#getTableName}; every non-static field of the
 * class and its superclasses is a column of the same name, unless it carries {@link Transient} or
 * its type has no converter. The field {@code id} (or {@code _id}) is the primary key, and an
 * int/long key is {@code INTEGER PRIMARY KEY AUTOINCREMENT}. Values are read through getX/isX and
 * written through setX when those exist, else through the field.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<String, DbUtils> instances = new HashMap<>();
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * One instance per database name. When the stored version differs from dbVersion and is not 0
     * (a fresh file), the listener is called before the new version is stored.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
                                              DbUpgradeListener dbUpgradeListener) {
        DbUtils dbUtils = instances.get(dbName);
        if (dbUtils == null || !dbUtils.database.isOpen()) {
            dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            instances.put(dbName, dbUtils);
        }
        int oldVersion = dbUtils.database.getVersion();
        if (oldVersion != dbVersion) {
            // When the stored version differs from dbVersion and no listener is given, this stub
            // only stores the new version; xUtils 2 instead drops every table in the database in
            // that case.
            if (oldVersion != 0 && dbUpgradeListener != null) {
                dbUpgradeListener.onUpgrade(dbUtils, oldVersion, dbVersion);
            }
            dbUtils.database.setVersion(dbVersion);
        }
        return dbUtils;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    // ---------------------------------------------------------------- schema

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{TableUtils.getTableName(entityType)});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = tableInfo(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
        boolean first = true;
        for (ColumnInfo column : table.columns.values()) {
            if (!first) sql.append(", ");
            first = false;
            sql.append(quote(column.name)).append(' ');
            if (column == table.id && table.autoIncrement) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (column == table.id) {
                sql.append(column.converter.getColumnDbType()).append(" PRIMARY KEY");
            } else {
                sql.append(column.converter.getColumnDbType());
            }
        }
        sql.append(')');
        execNonQuery(sql.toString());
    }

    public void createIndexIfNotExist(Class<?> entityType, String indexName, String... columnNames) throws DbException {
        createTableIfNotExist(entityType);
        StringBuilder columns = new StringBuilder();
        for (String column : columnNames) {
            if (columns.length() > 0) columns.append(", ");
            columns.append(quote(column));
        }
        execNonQuery("CREATE INDEX IF NOT EXISTS " + quote(indexName) + " ON "
                + quote(TableUtils.getTableName(entityType)) + " (" + columns + ")");
    }

    // ---------------------------------------------------------------- raw SQL

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        execNonQuery(sqlInfo.getSql());
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** The caller closes the cursor. */
    public Cursor execQuery(String sql) throws DbException {
        try {
            return database.rawQuery(sql, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---------------------------------------------------------------- find

    /** All matching rows, or null when the table does not exist. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> entityType = selector.getEntityType();
        if (!tableIsExist(entityType)) return null;
        return (List<T>) query(tableInfo(entityType), selector.toString(), selector.getBindArgs());
    }

    /** The first matching row, or null when there is none or the table does not exist. */
    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        Class<?> entityType = selector.getEntityType();
        if (!tableIsExist(entityType)) return null;
        List<Object> rows = query(tableInfo(entityType), selector + " LIMIT 1", selector.getBindArgs());
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    // ---------------------------------------------------------------- save

    public void save(final Object entity) throws DbException {
        inTransaction(() -> insert(entity, false));
    }

    public void saveWithOutTransaction(Object entity) throws DbException {
        insert(entity, false);
    }

    /** Inserts the entity and writes the generated id back into it. */
    public boolean saveBindingId(final Object entity) throws DbException {
        final boolean[] saved = new boolean[1];
        inTransaction(() -> saved[0] = insertBindingId(entity));
        return saved[0];
    }

    /** An auto-increment id of 0 inserts and binds the id; any other id updates that row. */
    public void saveOrUpdate(final Object entity) throws DbException {
        inTransaction(() -> saveOrUpdateRow(entity));
    }

    public void saveOrUpdateAll(final List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        inTransaction(() -> {
            for (Object entity : entities) {
                saveOrUpdateRow(entity);
            }
        });
    }

    // ---------------------------------------------------------------- delete

    /** Deletes the entity's row by id. */
    public void delete(Object entity) throws DbException {
        // This stub runs the delete outside a transaction, while xUtils 2 wraps it in one. An
        // entity whose id is null here binds NULL, so the delete matches no row; xUtils 2 throws
        // DbException for a null id.
        TableInfo table = tableInfo(entity.getClass());
        if (!tableIsExist(entity.getClass())) return;
        executeUpdateDelete("DELETE FROM " + quote(table.name) + " WHERE " + quote(requireId(table).name) + " = ?",
                new Object[]{table.id.columnValue(entity)});
    }

    public void delete(final Class<?> entityType, final WhereBuilder whereBuilder) throws DbException {
        inTransaction(() -> deleteWithOutTransaction(entityType, whereBuilder));
    }

    public void deleteWithOutTransaction(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) return;
        executeUpdateDelete("DELETE FROM " + quote(TableUtils.getTableName(entityType)) + where(whereBuilder),
                bindArgs(whereBuilder));
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        deleteWithOutTransaction(entityType, null);
    }

    // ---------------------------------------------------------------- update

    /** Updates the entity's row by id; no column names means every column. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        if (!tableIsExist(entity.getClass())) return;
        // This stub updates outside a transaction and, for a null id, binds NULL so no row
        // matches; xUtils 2 runs this update in a transaction and throws DbException when the id
        // value is null.
        ColumnInfo id = requireId(table);
        updateRows(entity, " WHERE " + quote(id.name) + " = ?", new Object[]{id.columnValue(entity)},
                updateColumnNames);
    }

    /** Updates every row matching the clause; no column names means every column. */
    public void update(final Object entity, final WhereBuilder whereBuilder, final String... updateColumnNames)
            throws DbException {
        if (!tableIsExist(entity.getClass())) return;
        inTransaction(() -> updateRows(entity, where(whereBuilder), bindArgs(whereBuilder), updateColumnNames));
    }

    /** Updates every column of the rows matching the clause. */
    public void updateWithOutTransaction(Object entity, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entity.getClass())) return;
        updateRows(entity, where(whereBuilder), bindArgs(whereBuilder));
    }

    // ---------------------------------------------------------------- internals

    private interface Work {
        void run() throws DbException;
    }

    private void inTransaction(Work work) throws DbException {
        try {
            database.beginTransaction();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        try {
            work.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private long insert(Object entity, boolean replace) throws DbException {
        Class<?> entityType = entity.getClass();
        createTableIfNotExist(entityType);
        TableInfo table = tableInfo(entityType);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (ColumnInfo column : table.columns.values()) {
            if (column == table.id && table.autoIncrement) continue;
            names.add(quote(column.name));
            values.add(column.columnValue(entity));
        }
        String sql;
        if (names.isEmpty()) {
            sql = "INSERT INTO " + quote(table.name) + " DEFAULT VALUES";
        } else {
            sql = (replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + quote(table.name)
                    + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        }
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            bind(statement, values.toArray());
            return statement.executeInsert();
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(statement);
        }
    }

    private boolean insertBindingId(Object entity) throws DbException {
        long rowId = insert(entity, false);
        if (rowId == -1) return false;
        TableInfo table = tableInfo(entity.getClass());
        if (table.id != null && table.autoIncrement) {
            table.id.setValue(entity, table.id.field.getType() == int.class || table.id.field.getType() == Integer.class
                    ? (Object) (int) rowId : (Object) rowId);
        }
        return true;
    }

    private void saveOrUpdateRow(Object entity) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        if (table.id == null) {
            insert(entity, false);
            return;
        }
        if (!table.autoIncrement) {
            insert(entity, true);
            return;
        }
        Object id = table.id.fieldValue(entity);
        if (id == null || ((Number) id).longValue() == 0) {
            insertBindingId(entity);
        } else {
            createTableIfNotExist(entity.getClass());
            updateRows(entity, " WHERE " + quote(table.id.name) + " = ?", new Object[]{id});
        }
    }

    /** UPDATE of the given columns (all but the id when none are given) on the rows the clause selects. */
    private void updateRows(Object entity, String whereSql, Object[] whereArgs, String... columnNames)
            throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        List<String> only = columnNames == null ? null : Arrays.asList(columnNames);
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (ColumnInfo column : table.columns.values()) {
            if (column == table.id) continue;
            if (only != null && !only.isEmpty() && !only.contains(column.name)) continue;
            sets.add(quote(column.name) + " = ?");
            args.add(column.columnValue(entity));
        }
        if (sets.isEmpty()) return;
        args.addAll(Arrays.asList(whereArgs));
        executeUpdateDelete("UPDATE " + quote(table.name) + " SET " + String.join(", ", sets) + whereSql,
                args.toArray());
    }

    private void executeUpdateDelete(String sql, Object[] args) throws DbException {
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            bind(statement, args);
            statement.executeUpdateDelete();
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(statement);
        }
    }

    private List<Object> query(TableInfo table, String sql, Object[] args) throws DbException {
        Cursor cursor = null;
        try {
            // rawQuery binds text; the INTEGER/REAL columns' affinity compares it as a number
            String[] textArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                textArgs[i] = String.valueOf(args[i]);
            }
            cursor = database.rawQuery(sql, textArgs);
            List<Object> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(table.read(cursor));
            }
            return rows;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    private static void bind(SQLiteStatement statement, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = i + 1;
            if (arg == null) {
                statement.bindNull(index);
            } else if (arg instanceof Double || arg instanceof Float) {
                statement.bindDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                statement.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                statement.bindLong(index, ((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof byte[]) {
                statement.bindBlob(index, (byte[]) arg);
            } else {
                statement.bindString(index, arg.toString());
            }
        }
    }

    private static Object[] bindArgs(WhereBuilder whereBuilder) {
        return whereBuilder == null ? new Object[0] : whereBuilder.getBindArgs();
    }

    private static String where(WhereBuilder whereBuilder) {
        if (whereBuilder == null || whereBuilder.toString().length() == 0) return "";
        return " WHERE " + whereBuilder;
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static ColumnInfo requireId(TableInfo table) throws DbException {
        if (table.id == null) {
            throw new DbException("table " + table.name + " has no id column");
        }
        return table.id;
    }

    private static TableInfo tableInfo(Class<?> entityType) {
        TableInfo table = tables.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tables.put(entityType, table);
        }
        return table;
    }

    /** The table of one entity class. */
    private static final class TableInfo {
        final Class<?> type;
        final String name;
        final Map<String, ColumnInfo> columns = new LinkedHashMap<>();
        final ColumnInfo id;
        final boolean autoIncrement;

        TableInfo(Class<?> type) {
            this.type = type;
            this.name = TableUtils.getTableName(type);
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                            || field.isAnnotationPresent(Transient.class)
                            || columns.containsKey(field.getName())) {
                        continue;
                    }
                    ColumnConverter<Object> converter = ColumnConverterFactory.getColumnConverter(field.getType());
                    if (converter == null) continue;
                    columns.put(field.getName(), new ColumnInfo(type, field, converter));
                }
            }
            // This stub finds the key only by the names id and _id; xUtils 2 first takes a field
            // carrying its Id annotation and falls back to these names only when there is none.
            ColumnInfo idColumn = columns.get("id");
            this.id = idColumn != null ? idColumn : columns.get("_id");
            Class<?> idType = id == null ? null : id.field.getType();
            this.autoIncrement = idType == int.class || idType == Integer.class
                    || idType == long.class || idType == Long.class;
            if (id != null) {
                // keep the key as the first column of the table
                Map<String, ColumnInfo> ordered = new LinkedHashMap<>();
                ordered.put(id.name, id);
                ordered.putAll(columns);
                columns.clear();
                columns.putAll(ordered);
            }
        }

        Object read(Cursor cursor) throws DbException {
            Object entity;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DbException("cannot create " + type.getName(), e);
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                ColumnInfo column = columns.get(cursor.getColumnName(i));
                if (column != null) {
                    column.setValue(entity, column.converter.getFieldValue(cursor, i));
                }
            }
            return entity;
        }
    }

    /** One column: its field, accessors and converter. */
    private static final class ColumnInfo {
        final String name;
        final Field field;
        final Method getter;
        final Method setter;
        final ColumnConverter<Object> converter;

        ColumnInfo(Class<?> entityType, Field field, ColumnConverter<Object> converter) {
            this.name = field.getName();
            this.field = field;
            this.converter = converter;
            field.setAccessible(true);
            Class<?> fieldType = field.getType();
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method get = null;
            if (fieldType == boolean.class || fieldType == Boolean.class) {
                get = findMethod(entityType, "is" + cap, fieldType);
                if (get == null && name.startsWith("is") && name.length() > 2) {
                    get = findMethod(entityType, name, fieldType);
                }
            }
            if (get == null) {
                get = findMethod(entityType, "get" + cap, fieldType);
            }
            Method set = findMethod(entityType, "set" + cap, null, fieldType);
            if (set == null && (fieldType == boolean.class || fieldType == Boolean.class)
                    && name.startsWith("is") && name.length() > 2) {
                set = findMethod(entityType, "set" + name.substring(2), null, fieldType);
            }
            this.getter = get;
            this.setter = set;
        }

        Object fieldValue(Object entity) throws DbException {
            try {
                return getter != null ? getter.invoke(entity) : field.get(entity);
            } catch (InvocationTargetException e) {
                throw new DbException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        Object columnValue(Object entity) throws DbException {
            Object value = fieldValue(entity);
            return value == null ? null : converter.fieldValue2ColumnValue(value);
        }

        void setValue(Object entity, Object value) throws DbException {
            if (value == null && field.getType().isPrimitive()) return;
            try {
                if (setter != null) {
                    setter.invoke(entity, value);
                } else {
                    field.set(entity, value);
                }
            } catch (InvocationTargetException e) {
                throw new DbException(e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new DbException(e);
            }
        }

        /** A method declared on the class or a superclass, with these parameters and return type (null: any). */
        private static Method findMethod(Class<?> type, String methodName, Class<?> returnType, Class<?>... params) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName, params);
                    if (Modifier.isStatic(method.getModifiers())) return null;
                    if (returnType != null && method.getReturnType() != returnType) return null;
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            return null;
        }
    }
}

// Stand-in for xUtils 2 (not served by any registry): finds the converter of a field type (registered ones first, then the built-in types), written from this app's calls.
package com.lidroid.xutils.db.converter;

import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.ColumnDbType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColumnConverterFactory {

    private static final Map<Class<?>, ColumnConverter<?>> registered = new ConcurrentHashMap<>();

    /** The types stored without a registered converter, and their column types. */
    private static final Map<Class<?>, ColumnDbType> builtIn = new HashMap<>();

    static {
        // char and Character are not among the built-in types in this stub, so getColumnConverter
        // gives null for a char field unless a converter is registered for it, while xUtils 2
        // ships a converter for char and Character.
        for (Class<?> c : new Class<?>[]{boolean.class, Boolean.class, byte.class, Byte.class, short.class,
                Short.class, int.class, Integer.class, long.class, Long.class,
                java.util.Date.class, java.sql.Date.class}) {
            builtIn.put(c, ColumnDbType.INTEGER);
        }
        for (Class<?> c : new Class<?>[]{float.class, Float.class, double.class, Double.class}) {
            builtIn.put(c, ColumnDbType.REAL);
        }
        builtIn.put(String.class, ColumnDbType.TEXT);
        builtIn.put(byte[].class, ColumnDbType.BLOB);
    }

    private ColumnConverterFactory() {
    }

    public static void registerColumnConverter(Class<?> columnType, ColumnConverter<?> columnConverter) {
        registered.put(columnType, columnConverter);
    }

    /** The converter for this field type, or null when the type cannot be stored. */
    @SuppressWarnings("unchecked")
    public static ColumnConverter<Object> getColumnConverter(Class<?> fieldType) {
        ColumnConverter<?> converter = registered.get(fieldType);
        if (converter != null) {
            return (ColumnConverter<Object>) converter;
        }
        ColumnDbType dbType = builtIn.get(fieldType);
        return dbType == null ? null : new BuiltIn(fieldType, dbType);
    }

    /** Booleans as 0/1, dates as epoch milliseconds, the rest as they are. */
    private static final class BuiltIn implements ColumnConverter<Object> {
        private final Class<?> type;
        private final ColumnDbType dbType;

        BuiltIn(Class<?> type, ColumnDbType dbType) {
            this.type = type;
            this.dbType = dbType;
        }

        @Override
        public Object getFieldValue(Cursor cursor, int index) {
            if (cursor.isNull(index)) return null;
            if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) == 1;
            if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(index);
            if (type == short.class || type == Short.class) return cursor.getShort(index);
            if (type == int.class || type == Integer.class) return cursor.getInt(index);
            if (type == long.class || type == Long.class) return cursor.getLong(index);
            if (type == float.class || type == Float.class) return cursor.getFloat(index);
            if (type == double.class || type == Double.class) return cursor.getDouble(index);
            if (type == java.util.Date.class) return new java.util.Date(cursor.getLong(index));
            if (type == java.sql.Date.class) return new java.sql.Date(cursor.getLong(index));
            if (type == byte[].class) return cursor.getBlob(index);
            return cursor.getString(index);
        }

        @Override
        public Object getFieldValue(String s) {
            if (s == null) return null;
            if (type == boolean.class || type == Boolean.class) return "1".equals(s) || "true".equalsIgnoreCase(s);
            if (type == byte.class || type == Byte.class) return Byte.valueOf(s);
            if (type == short.class || type == Short.class) return Short.valueOf(s);
            if (type == int.class || type == Integer.class) return Integer.valueOf(s);
            if (type == long.class || type == Long.class) return Long.valueOf(s);
            if (type == float.class || type == Float.class) return Float.valueOf(s);
            if (type == double.class || type == Double.class) return Double.valueOf(s);
            if (type == java.util.Date.class) return new java.util.Date(Long.parseLong(s));
            if (type == java.sql.Date.class) return new java.sql.Date(Long.parseLong(s));
            if (type == byte[].class) return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return s;
        }

        @Override
        public Object fieldValue2ColumnValue(Object fieldValue) {
            if (fieldValue instanceof Boolean) return ((Boolean) fieldValue) ? 1 : 0;
            if (fieldValue instanceof java.util.Date) return ((java.util.Date) fieldValue).getTime();
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return dbType;
        }
    }
}

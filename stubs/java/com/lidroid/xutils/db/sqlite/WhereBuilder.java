// Stand-in for xUtils 2 (not served by any registry): builds a SQL WHERE clause with quoted values, written from this app's calls.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are written into the clause as SQL literals: numbers as they are, booleans as 1/0, dates as
 * epoch milliseconds, enums through their registered converter, text in single quotes with quotes
 * doubled. {@code "in"} takes an Iterable or an array and renders {@code col IN (a,b,c)}.
 */
public class WhereBuilder {

    private final StringBuilder clause = new StringBuilder();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder builder = new WhereBuilder();
        builder.append(null, columnName, op, value);
        return builder;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append("AND", columnName, op, value);
        return this;
    }

    /** The clause without the WHERE keyword. */
    @Override
    public String toString() {
        return clause.toString();
    }

    private void append(String conjunction, String columnName, String op, Object value) {
        if (conjunction != null && clause.length() > 0) {
            clause.append(' ').append(conjunction).append(' ');
        }
        clause.append('"').append(columnName).append('"');
        String operator = op.trim();
        String lower = operator.toLowerCase();

        if (lower.equals("in") || lower.equals("not in")) {
            List<String> items = new ArrayList<>();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    items.add(literal(item));
                }
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(literal(Array.get(value, i)));
                }
            } else {
                items.add(literal(value));
            }
            clause.append(' ').append(operator.toUpperCase()).append(" (")
                    .append(String.join(",", items)).append(')');
        } else if (value == null && lower.equals("=")) {
            clause.append(" IS NULL");
        } else if (value == null && (lower.equals("!=") || lower.equals("<>"))) {
            clause.append(" IS NOT NULL");
        } else {
            clause.append(' ').append(operator).append(' ').append(literal(value));
        }
    }

    private static String literal(Object value) {
        if (value == null) return "NULL";
        Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
        ColumnConverter<Object> converter = ColumnConverterFactory.getColumnConverter(type);
        Object columnValue = converter == null ? value : converter.fieldValue2ColumnValue(value);
        if (columnValue == null) return "NULL";
        if (columnValue instanceof Boolean) return ((Boolean) columnValue) ? "1" : "0";
        if (columnValue instanceof Number) return columnValue.toString();
        if (columnValue instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) columnValue) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('\'').toString();
        }
        return "'" + columnValue.toString().replace("'", "''") + "'";
    }
}

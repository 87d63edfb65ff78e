// Stand-in for xUtils 2 (not served by any registry): builds a SQL WHERE clause with bound values, written from this app's calls.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are bound as parameters ({@code ?}), converted as columns are: booleans as 1/0, dates as
 * epoch milliseconds, enums through their registered converter. {@code "in"} takes an Iterable or
 * an array and renders {@code col IN (?,?,?)}.
 */
public class WhereBuilder {

    private final StringBuilder clause = new StringBuilder();
    private final List<Object> bindArgs = new ArrayList<>();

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

    /** The values of the clause's parameters, in order. */
    public Object[] getBindArgs() {
        return bindArgs.toArray();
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
                    items.add(parameter(item));
                }
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(parameter(Array.get(value, i)));
                }
            } else {
                items.add(parameter(value));
            }
            clause.append(' ').append(operator.toUpperCase()).append(" (")
                    .append(String.join(",", items)).append(')');
        } else if (value == null && lower.equals("=")) {
            clause.append(" IS NULL");
        } else if (value == null && (lower.equals("!=") || lower.equals("<>"))) {
            clause.append(" IS NOT NULL");
        } else {
            clause.append(' ').append(operator).append(' ').append(parameter(value));
        }
    }

    private String parameter(Object value) {
        bindArgs.add(columnValue(value));
        return "?";
    }

    private static Object columnValue(Object value) {
        if (value == null) return null;
        Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
        ColumnConverter<Object> converter = ColumnConverterFactory.getColumnConverter(type);
        Object columnValue = converter == null ? value : converter.fieldValue2ColumnValue(value);
        return columnValue instanceof Boolean ? (((Boolean) columnValue) ? 1 : 0) : columnValue;
    }
}

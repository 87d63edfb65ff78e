// Stand-in for xUtils 2 (not served by any registry): maps an entity class to its table name, written from this app's calls.
package com.lidroid.xutils.db.table;

import com.lidroid.xutils.db.annotation.Table;

public class TableUtils {

    private TableUtils() {
    }

    /** {@code @Table(name)} when given, else the class name with '.' replaced by '_'. */
    public static String getTableName(Class<?> entityType) {
        Table table = entityType.getAnnotation(Table.class);
        if (table != null && table.name().trim().length() > 0) {
            return table.name();
        }
        return entityType.getName().replace('.', '_');
    }
}

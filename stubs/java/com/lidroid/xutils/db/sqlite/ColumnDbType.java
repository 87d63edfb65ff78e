// Stand-in for xUtils 2 (not served by any registry): SQLite column types; toString() is the SQL type name, written from this app's calls.
package com.lidroid.xutils.db.sqlite;

public enum ColumnDbType {
    INTEGER, REAL, TEXT, BLOB
}

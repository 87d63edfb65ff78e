// Stand-in for xUtils 2 (not served by any registry): one SQL statement for DbUtils.execNonQuery, written from this app's calls.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {

    private final String sql;

    public SqlInfo(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}

/*
 * Pair of an id and a display name, used as the item type of BaseArrayListAdapter.
 */
package com.gardevik.field365.models;

/**
 * 选项列：编号与名称，如角色列表中的一项
 */
public class Column {
    public String columnID;
    public String columnName;

    public Column(String columnID, String columnName) {
        this.columnID = columnID;
        this.columnName = columnName;
    }
}

/*
 * Read-only project record with id, name and the server data version. It has no setters.
 */
package com.gardevik.field365.models;

/**
 * 项目
 */
public class Project {
    private long projectID;
    private String projectName;
    /**
     * 服务器上项目图库的数据版本
     */
    private int curVersion;

    public long getProjectID() {
        return projectID;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getCurVersion() {
        return curVersion;
    }
}

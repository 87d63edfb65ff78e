/*
 * Member or invitee record for a project. isManager is stored as an int flag, and only id and
 * telPhone can be read back. The other fields are write-only through setters.
 */
package com.gardevik.field365.models;

/**
 * 项目成员(或已邀请的人)，id大于0表示已加入项目
 */
public class ProjectUser {
    private long id;
    private int isManager;
    private long projectId;
    private String telPhone;
    private String userName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsManager(int isManager) {
        this.isManager = isManager;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

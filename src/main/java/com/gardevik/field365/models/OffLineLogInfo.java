/*
 * Plain record of one offline action, with public fields and no behaviour.
 */
package com.gardevik.field365.models;

import java.util.Date;

/**
 * 离线使用日志，存于本地数据库，登录后上传
 */
public class OffLineLogInfo {
    public long id;
    public long userID;
    public long projectID;
    public Date actionTime;
    public String tag;
    public String device_Mod;
    public String detail;
    public String version;
    public String actionType;
}

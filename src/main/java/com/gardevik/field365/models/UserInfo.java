/*
 * Profile of the signed-in user, holding the token and sequence used for background login, plus
 * the local avatar path derived from the user id. photoPath is fixed when the class first loads,
 * so AppConfig.init must have run by then. Otherwise the path starts with "null".
 */
package com.gardevik.field365.models;

import com.gardevik.field365.config.AppConfig;

/**
 * 登录用户信息，以JSON保存在缓存中
 */
public class UserInfo {
    /**
     * 头像文件所在目录，以分隔符结尾
     */
    public static String photoPath = AppConfig.getFileSavePath() + "photo/";

    private long userID;
    private String name;
    private String cellPhoneNumber;
    private String email;
    /**
     * 登录返回的bind_id，用于后台自动登录
     */
    private String userToken;
    /**
     * 后台自动登录的序号
     */
    private Long sequence;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellPhoneNumber() {
        return cellPhoneNumber;
    }

    public void setCellPhoneNumber(String cellPhoneNumber) {
        this.cellPhoneNumber = cellPhoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Boxed Long, so it stays null until set.
     */
    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    /**
     * @return 用户头像的本地文件路径
     */
    public String getPhotoUrl() {
        // Built only from photoPath and the id, whether or not the file exists. For example, user
        // 42 gives photoPath + "42.png".
        return photoPath + userID + ".png";
    }
}

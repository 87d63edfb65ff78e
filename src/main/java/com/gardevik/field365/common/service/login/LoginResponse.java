/*
 * Parses a login reply in two stages. The outer JSON fills this object, and its data field, itself
 * a JSON string, is parsed again into dataObj. The getters read from dataObj and fall back to an
 * empty string, or -1 for the user id, when dataObj or its extra_data part is absent. toUserInfo
 * gathers these values, together with sequecne, into a UserInfo.
 */
package com.gardevik.field365.common.service.login;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.UserInfo;

/**
 * 登录返回类
 * <p/>
 * data 字段是一个 JSON 字符串，包含 token_id、bind_id、ticket 和 extra_data
 */
public class LoginResponse extends BaseBusinessResponse {
    private Long sequecne;

    public Long getSequecne() {
        return sequecne;
    }

    public void setSequecne(Long sequecne) {
        this.sequecne = sequecne;
    }

    /**
     * Filled by fromJSON from the data string; the getters below read only from this object.
     */
    private responseData dataObj;

    class responseData {
        String bind_id;
        String ticket;
        String token_id;
        extraData extra_data;
    }

    class extraData {
        String email;
        String mobile_number;
        long user_id;
        String user_name;
    }

    private String data;

    public static LoginResponse fromJSON(String json) {
        LoginResponse loginResponse = null;

        try {
            loginResponse = JSONHelper.fromJson(json, LoginResponse.class);
            // Any exception, such as a null result from the first parse, makes the method return
            // null instead of a half-filled object, so callers must check for null.
            loginResponse.dataObj = JSONHelper.fromJson(loginResponse.data, responseData.class);
        } catch (Exception e) {
            loginResponse = null;
        }
        return loginResponse;
    }


    public String getTicket() {
        return dataObj != null ? dataObj.ticket : "";
    }

    public long getUser_id() {
        // The -1 fallback covers only a missing dataObj or extra_data; an extra_data without
        // user_id gives the long default 0, and the string getters likewise give null for a
        // missing key.
        return dataObj != null && dataObj.extra_data != null ? dataObj.extra_data.user_id : -1;
    }

    public String getUser_name() {
        return dataObj != null && dataObj.extra_data != null ? dataObj.extra_data.user_name : "";
    }

    public String getEmail() {
        return dataObj != null && dataObj.extra_data != null ? dataObj.extra_data.email : "";
    }

    public String getMobile_number() {
        return dataObj != null && dataObj.extra_data != null ? dataObj.extra_data.mobile_number : "";
    }

    public String getToken_id() {
        return dataObj != null ? dataObj.token_id : "";
    }

    /**
     * @return 是365的access_token~
     */
    public String getBind_id() {
        return dataObj != null ? dataObj.bind_id : "";
    }

    public void setBind_id(String bind_id) {
        // No effect while dataObj is null, so a value set before a successful fromJSON never
        // reaches getBind_id.
        if (dataObj != null)
            dataObj.bind_id = bind_id;
    }

    public UserInfo toUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setCellPhoneNumber(getMobile_number());
        userInfo.setEmail(getEmail());
        userInfo.setName(getUser_name());
        userInfo.setSequence(getSequecne());
        userInfo.setUserID(getUser_id());
        // The user token is taken from bind_id.
        userInfo.setUserToken(getBind_id());
        return userInfo;
    }


}

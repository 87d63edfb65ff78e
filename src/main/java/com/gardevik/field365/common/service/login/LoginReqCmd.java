/*
 * Plain request command with two int flags and two strings, set only through the four-argument
 * constructor, with no getters.
 */
package com.gardevik.field365.common.service.login;

public class LoginReqCmd {
    private int ajax;
    private int validate_type;
    private String data;
    private String data1;

    public LoginReqCmd() {
    }

    public LoginReqCmd(int ajax, int validate_type, String data, String data1) {
        this.ajax = ajax;
        this.validate_type = validate_type;
        this.data = data;
        this.data1 = data1;
    }

}

package com.gardevik.field365.module.login;

import com.gardevik.field365.base.BaseBusinessResponse;

/**
 * 获取验证码的返回：验证码序号，注册时随验证码一起提交
 */
public class SMSCodeResponse extends BaseBusinessResponse {
    private String code_index;

    public String getCode_index() {
        return code_index;
    }
}

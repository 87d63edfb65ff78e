/*
 * Common envelope read from server replies: a success flag with an error code and message. The
 * fields have getters but no setters.
 */
package com.gardevik.field365.base;

/**
 * 服务器返回的公共信封：是否成功、错误码、错误信息
 */
public class BaseBusinessResponse {
    private boolean success;
    private String error_code;
    private String error_msg;

    public boolean isSuccess() {
        return success;
    }

    public String getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }
}

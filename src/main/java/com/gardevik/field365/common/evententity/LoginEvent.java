/*
 * Immutable event carrying only whether a login attempt succeeded; the constructor sets it and
 * isLoginSuccess reads it.
 */
package com.gardevik.field365.common.evententity;

/**
 * @ClassName: LoginEvent
 * @Description: 登录完成事件
 */
public class LoginEvent {
    // 是否登录成功
    private boolean isLoginSuccess;

    public LoginEvent(
            boolean isLoginSuccess
    ) {
        this.isLoginSuccess = isLoginSuccess;
    }

    public boolean isLoginSuccess() {
        return isLoginSuccess;
    }

}

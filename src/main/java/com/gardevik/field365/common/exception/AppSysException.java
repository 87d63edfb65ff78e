/*
 * System-level counterpart of AppBizException that flags itself as system, not business. Its
 * three-argument constructor passes an HttpException up, so AppException logs it and
 * getInnerException returns it.
 */
package com.gardevik.field365.common.exception;

import com.lidroid.xutils.exception.HttpException;

/**
 * 系统相关异常 比如远程读取错误，网络错误及系统服务错误
 */
public class AppSysException extends AppException {
    private static final long serialVersionUID = -3208383658391673901L;

    public AppSysException(int errorCode, String msg) {
        super(errorCode, msg);
    }

    public AppSysException(int errorCode, String msg,HttpException error) {
        super(errorCode, msg, error);
    }

    @Override
    public boolean isBizException() {
        return false;
    }

    @Override
    public boolean isAppSysException() {
        return true;
    }

}

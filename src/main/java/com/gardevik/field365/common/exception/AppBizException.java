/*
 * Business-error exception. It reports itself as business rather than system, and can carry a
 * string business code beside the integer code it inherits.
 */
package com.gardevik.field365.common.exception;

/**
 * 业务异常类
 * 
 */
public class AppBizException extends AppException {

    private static final long serialVersionUID = -568495418598761540L;

    /**
     * 业务错误码
     */
    private String bizErrorCode;

    public AppBizException(int errorCode) {
        super(errorCode);
    }

    public AppBizException(int errorCode, String msg) {
        super(errorCode, msg);
    }
    /**
     * This is the only constructor that sets bizErrorCode.
     */
    public AppBizException(int errorCode, String msg,String bizErrorCode) {
        super(errorCode, msg);
        this.bizErrorCode=bizErrorCode;
    }

    /**
     * Returns null when the instance was built with one of the first two constructors.
     */
    public String getBizErrorCode(){
    	return this.bizErrorCode;
    }
    
    @Override
    public boolean isBizException() {
        return true;
    }

    @Override
    public boolean isAppSysException() {
        return false;
    }
}

/*
 * Abstract unchecked base for app errors. It holds an integer error code and an optional
 * HttpException. Every constructor that takes a code chains down to the three-argument one, which
 * logs the code, message and inner exception when the exception is created. Subclasses fix the
 * category through isBizException and isAppSysException.
 */
package com.gardevik.field365.common.exception;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

/**
 * 运行时异常
 * 
 */
public abstract class AppException extends RuntimeException {

    private static final long serialVersionUID = 1889667212521996309L;

    /**
     * Leaves the error code at 0 and logs nothing, unlike the constructors that take a code.
     */
    public AppException(){
    	
    }
    
    public AppException(int errorCode) {
        this(errorCode, null);

    }

    public AppException(int errorCode, String msg) {
        this(errorCode, msg, null);
    }

    public AppException(int errorCode, String msg, HttpException exception) {
        // The message becomes the RuntimeException message, so getMessage returns it and it may be
        // null.
        super(msg);
        this._errorCode = errorCode;
        this._exception = exception;
        // Both branches log; they differ only in how the inner exception is described.
        if(exception != null){
            LogUtils.e("errorCode="+errorCode+"  msg="+msg+"exception="+exception.toString());
        } else {
            LogUtils.e("errorCode="+errorCode+"  msg="+msg+"exception is null");
        }
    }

    /**
     * 错误码
     */
    private int _errorCode;

    /**
     * 错误码
     * 
     * @return 错误码
     */
    public int getErrorCode() {
        return _errorCode;
    }
    
    /**
     * 异常内部传递之网络请求异常
     */
    private HttpException _exception; 
    
    /**
     * Null unless the three-argument constructor received an HttpException.
     */
    public HttpException getInnerException(){
    	return this._exception;
    }

    /**
     * 是否业务相关
     * 
     * @return 是否业务异常
     */
    public abstract boolean isBizException();
    
    /**
     * 是否系统相关
     * 
     * @return 是否系统异常
     */
    public abstract boolean isAppSysException(); 
   
}

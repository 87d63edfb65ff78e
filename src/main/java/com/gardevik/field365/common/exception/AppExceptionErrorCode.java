/*
 * Integer error-code constants, each value distinct, so they can be compared with == against
 * getErrorCode results. Login and connectivity states use 98 to 100; other failures use multiples
 * of ten from 110 to 200.
 */
package com.gardevik.field365.common.exception;

public class AppExceptionErrorCode {

	public static final int NO_LOGIN = 100;
	// 正在登录
	public static final int LOGIN_ING = 98;
	// 没有网络连接
	public static final int NO_CONNECTION = 99;
    public static final int ERROR_CONNECT_TIMEOUT = 110;
    public static final int ERROR_UNKNOWN_HOST = 120;
    public static final int ERROR_NOT_ALLOWED = 130;
    public static final int ERROR_UNKNOWN = 150;
    public static final int FAILURE_NOT_CONNECT_WWW = 160;
    public static final int FAILURE_RETURN_RESULT_NOT_JSON = 170;
    public static final int FAILURE_RETURN_RESULT_EMPTY =180;
    public static final int FAILURE_SERVER_RETURN_ERROR_MSG = 190;
    public static final int FAILURE_UNKNOWN = 200;
}

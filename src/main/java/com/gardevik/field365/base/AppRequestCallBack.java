/*
 * Adapts xUtils string-response callbacks into three hooks: onRequestOver, onSuccess(String) and
 * onFailure(AppException). A reply that arrives is screened in a fixed order: empty, then an HTML
 * page, then not wrapped in braces, then not parseable, then a failure reported by the server.
 * Each rejection becomes an AppSysException or AppBizException and goes to
 * onFailure(AppException). Transport failures are sorted by their cause or HTTP status into
 * AppSysException codes. Both paths call onRequestOver first, so a subclass can hide its loading
 * indicator before success or failure handling runs.
 */
package com.gardevik.field365.base;

import android.app.Activity;

import com.gardevik.field365.common.exception.AppBizException;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.exception.AppExceptionErrorCode;
import com.gardevik.field365.common.exception.AppSysException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 一个基础的请求回调接口
 * 包装了请求回调的逻辑处理，包括业务逻辑异常、系统异常的封装和上报
 */
public abstract class AppRequestCallBack extends RequestCallBack<String> {
    /**
     * Stored by the constructor and only read back through getSender; no request logic in this
     * class uses it.
     */
    private Activity sender;

    /**
     * 暂未使用这个变量
     * @param sender 暂不使用
     */
    public AppRequestCallBack(Activity sender){
        this.sender = sender;
    }

    /**
     * 暂未使用这个变量
     * @return 这个对象
     */
    public Activity getSender() {
        return sender;
    }

    /**
     * 请求执行成功后，将调用此处
     * 依赖于BaseBusinessResponse类
     * @param responseInfo Response信息
     */
    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        //请求完成，调用此方法，一般用于关闭页面loading
        onRequestOver();

        String result = responseInfo.result;
        //log该次请求的结果
        String logged = result == null ? null : result.length() <= 200 ? result.substring(0, result.length()) : result.substring(0,200);
        // The logged text is cut to at most 200 characters, so a 500-character body logs only its
        // first 200.
        LogUtils.i("请求成功的result="+logged);

        // A null body and an empty body are treated the same and never reach the JSON parser.
        if (result == null || "".equals(result)){
            AppException ex = new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_EMPTY,
                    "服务器返回的数据为空.原因未知");
            onFailure(ex);

        } else if (result.startsWith("<html>")){
            AppException ex = new AppSysException(AppExceptionErrorCode.FAILURE_NOT_CONNECT_WWW,
                    "当前连接的网络无法访问外网");
            onFailure(ex);

        } else if (!result.startsWith("{") || !result.endsWith("}")) {
            AppException ex = new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_NOT_JSON,
                    "服务器返回的数据不是JSON格式.原因未知");
            onFailure(ex);

        } else {
            BaseBusinessResponse base;
            try {
                // The body is parsed only into the shared envelope fields so its success flag and
                // error details can be checked; the subclass later parses the full payload itself.
                base = JSONHelper.GetGson().fromJson(result, BaseBusinessResponse.class);
            } catch (JsonParseException e) {
                onFailure(new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_NOT_JSON, "服务器返回的数据不是JSON格式.原因未知"));
                // Returning here stops base from being used after parsing has failed.
                return;
            }

            if (base.isSuccess()){
                // The raw string is passed on rather than the parsed envelope, so
                // onSuccess(String) must parse the payload again into its own type.
                onSuccess(result);
            } else {
                //检测到业务级别的异常，直接将异常提出给UI层用
                AppException ex = new AppBizException(AppExceptionErrorCode.FAILURE_SERVER_RETURN_ERROR_MSG, base.getError_msg(), base.getError_code());
                // A business failure keeps the server's error message and error code, so the UI
                // can show the server's own text.
                onFailure(ex);
            }
        }
    }

    /**
     * 请求未执行成功时将会调用本方法
     * 因为调用本方法的条件在于内部会捕获所有的异常，或者是返回了错误状态码，所以该方法内，将所有的异常判定后转义为系统异常
     * @param error
     * @param msg
     */
    @Override
    public void onFailure(HttpException error, String msg) {
        onRequestOver();
        LogUtils.e("请求失败 msg="+ msg);

        // Causes are tested before the HTTP status, so a timeout is reported as a timeout whatever
        // status code the exception also holds.
        if (error.getCause() instanceof ConnectTimeoutException){
            AppException ex = new AppSysException(AppExceptionErrorCode.ERROR_CONNECT_TIMEOUT, msg, error);
            onFailure(ex);

        } else if (error.getCause() instanceof SocketTimeoutException) {
            // A read timeout maps to the same code as a connect timeout, so callers cannot tell
            // the two apart.
            AppException ex = new AppSysException(AppExceptionErrorCode.ERROR_CONNECT_TIMEOUT, msg, error);
            onFailure(ex);

        } else if (error.getCause() instanceof UnknownHostException){
            AppException ex = new AppSysException(AppExceptionErrorCode.ERROR_UNKNOWN_HOST, msg, error);
            onFailure(ex);
            
        } else if (error.getExceptionCode() == HttpStatus.SC_METHOD_NOT_ALLOWED) {
            // A 405 status replaces the library's message with a fixed text; every other case
            // keeps msg.
            AppException ex = new AppSysException(AppExceptionErrorCode.ERROR_NOT_ALLOWED, "当前网络阻塞，请稍后再试", error);
            onFailure(ex);

        } else {
            // Anything not matched above, including other HTTP error statuses, becomes
            // ERROR_UNKNOWN with the original HttpException as its cause.
            AppException ex = new AppSysException(AppExceptionErrorCode.ERROR_UNKNOWN, msg, error);
            onFailure(ex);
        }
    }

    /**
     * 当请求失败是，将会调用到此方法
     * 开发者使用的时候，应该根据类型判定，采取不同的错误提示或处理方案
     * @param ex 业务逻辑异常或系统异常, 都属于AppException类型
     * @return true为没有执行其他操作
     */
    public abstract boolean onFailure(AppException ex);

    /**
     * 请求完成后，将调用此方法，请求成功时将紧跟着调用onSuccess(String result)方法
     * 这个请求执行后，原先打开的loading由开发者判定关闭
     * eg：页面打开一个loading，请求执行，原先页面显示的请求加载loading不会关闭
     * @return true为没有执行其他操作
     */
    public abstract boolean onRequestOver();

    /**
     * 请求未发生异常的情况下，将调用此方法
     * 开发者使用的业务，应该手工解析result字串，再决定具体如何处理成功后的状态
     * @param result 请求回来的数据
     * @return true为没有执行其他操作
     */
    public abstract boolean onSuccess(String result);

}

/*
 * Supplies default failure handling for AppRequestCallBack: every AppException passed to onFailure
 * is dispatched by kind and shown as a short Toast. Business errors show the server's message.
 * System errors map their code to a fixed Chinese text, and unknown server errors have the
 * exception message appended. Subclasses only have to implement onSuccess(String), and may
 * override onRequestOver to close a loading view. On failure paths onRequestOver runs twice: once
 * in AppRequestCallBack and again in onException.
 */
package com.gardevik.field365.base;

import android.app.Activity;
import android.widget.Toast;

import com.gardevik.field365.common.exception.AppBizException;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.exception.AppExceptionErrorCode;
import com.gardevik.field365.common.exception.AppSysException;

/**
 * 基础的请求回调接口
 * 封装了错误提示后的动作
 */
public abstract class BaseRequestCallBack extends AppRequestCallBack {

    public BaseRequestCallBack(){
        // With no sender the field stays null, which the shown handling never reads.
        this(null);
    }

    public BaseRequestCallBack(Activity sender){
        super(sender);
    }

    /**
     * 响应业务逻辑异常
     * 默认执行的是onFailure(String msg)方法
     * @param ex 业务级别异常
     * @return 异常未展示给用户
     */
    public boolean onBizException(AppBizException ex) {
        // Business errors need no mapping: the server-supplied message is shown as it stands.
        return onFailure(ex.getMessage());
    }

    /**
     * 响应系统异常
     * 默认执行的是onFailure(String msg)方法
     * @param ex 系统级别异常
     * @return 是否展示给用户
     */
    public boolean onSysException(AppSysException ex) {
        int errCode = ex.getErrorCode();
        // Several network codes share one message. ERROR_UNKNOWN appends the exception message to
        // a fixed prefix. Any other code shows the exception's own message.
        switch (errCode){
            case AppExceptionErrorCode.NO_CONNECTION:
                return onFailure("当前网络不可用，请检查网络设置");
            case AppExceptionErrorCode.ERROR_CONNECT_TIMEOUT:
                return onFailure("您的网络环境不给力，请稍后重试");
            case AppExceptionErrorCode.ERROR_UNKNOWN_HOST:
                return onFailure("您的网络环境不给力，请稍后重试");
            case AppExceptionErrorCode.ERROR_NOT_ALLOWED:
                return onFailure("您的网络环境不给力，请稍后重试");
            case AppExceptionErrorCode.FAILURE_NOT_CONNECT_WWW:
                return onFailure("您的网络环境不给力，请稍后重试");
            case AppExceptionErrorCode.ERROR_UNKNOWN:
                return onFailure("服务器错误，请联系云图365客服人员" + ex.getMessage());
            default:
                return onFailure(ex.getMessage());
        }
    }

    /**
     * 各个异常的最终显示在这一步处理
     * 开发者可能重写到其他方法中
     * 例如重写onFailure(String msg)方法，实现定制化的弹出处理
     * @param ex 请求过程中产生的异常
     * @return 是否展示给用户
     */
    public boolean onException(AppException ex) {
        //隐藏请求时的页面loading
    	onRequestOver();
        // A null exception shows nothing and returns false, but only after onRequestOver has
        // already run.
        if (ex == null){
            return false;
        }

        if (ex.isBizException()){
            return onBizException((AppBizException) ex);
        } else if (ex.isAppSysException()){
            return onSysException((AppSysException) ex);
        }
        // Reached only by an AppException that is neither business nor system, which falls back to
        // its raw message.
        return onFailure(ex.getMessage());
    }

    /**
     * 在此处默认统一展示所有的异常信息
     * 开发者可重新定义
     */
    private boolean onFailure(String msg){
        // A null or empty message shows no Toast, yet the method still returns true.
        if (msg != null && !msg.equals("")) {
            // Uses the application context from the MyApplication singleton, so a Toast can appear
            // without an Activity; it needs MyApplication.onCreate to have run.
            Toast.makeText(MyApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * @param ex 调用者抛出的异常处理
     * @return 始终为false
     */
    @Override
    public boolean onFailure(AppException ex) {
        // The outcome of onException is dropped; this override returns false every time.
        onException(ex);
        return false;
    }

    /**
     * 开发者根据业务需要定义
     * 默认请求执行后，如果带了loading，执行关闭操作
     * @return 是否真实执行了onRequestOver方法
     */
    @Override
    public boolean onRequestOver() {
        // By default nothing is closed; override this to hide loading. It can run twice for one
        // failed request.
        return false;
    }

    /**
     * 处理请求成功后解析数据串JSON，具体逻辑由开发者来定
     * @param result 标准Json格式Bean
     * @return 是否真实执行了onSuccess方法
     */
    @Override
    public abstract boolean onSuccess(String result);

}

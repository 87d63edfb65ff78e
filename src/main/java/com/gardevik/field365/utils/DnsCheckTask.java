/*
 * Checks DNS off the main thread, then on the main thread sends a request either directly or
 * behind a login. If the check fails, cbk gets a NO_CONNECTION system exception and nothing is
 * sent. If the user is not logged in, loginAndSend logs in and then sends; otherwise the request
 * goes out with the current cookies, and an "unauthorized" business error triggers one login and
 * resend. Outcomes go to cbk when it exists, and otherwise to the base handlers.
 */
package com.gardevik.field365.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.exception.AppBizException;
import com.gardevik.field365.common.exception.AppExceptionErrorCode;
import com.gardevik.field365.common.exception.AppSysException;
import com.gardevik.field365.common.service.login.LoginService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

class DnsCheckTask extends AsyncTask<Void, Void, Boolean> {

    private final String url;
    private final HttpMethod method;
    private final RequestParams params;
    private final String contentType;
    private final BaseRequestCallBack cbk;

    DnsCheckTask(String url, HttpMethod method, RequestParams params, String contentType, BaseRequestCallBack cbk) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.contentType = contentType;
        this.cbk = cbk;
    }

    /**
     * checkDNS can sleep for about four seconds, which is why it runs here and not in
     * onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... p) {
        return HttpHelper.checkDNS();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            if (!LoginService.isLogin()) {
                HttpHelper.loginAndSend(url, method, params, contentType, cbk);
            } else {
                HttpUtils http = HttpHelper.getHttp();
                if (params != null && contentType != null)
                    params.setContentType(contentType);
                // With a null cbk the sender activity is null, and each handler below falls back
                // to false or the base class behaviour.
                Activity activity = this.cbk == null ? null : this.cbk.getSender();
                http.send(method, HttpHelper.getServerUrl() + url, params, new BaseRequestCallBack(
                        activity) {

                    @Override
                    public boolean onRequestOver() {
                        return cbk == null ? false : cbk.onRequestOver();
                    }

                    @Override
                    public boolean onSuccess(String result) {
                        return cbk == null ? false : cbk.onSuccess(result);
                    }

                    @Override
                    public boolean onBizException(AppBizException ex) {
                        // Compared case-insensitively, so "Unauthorized" also triggers login and a
                        // resend of the same url, method and params; the resend reports straight
                        // to cbk, so a second unauthorized is not retried.
                        String bizErrorCode = ex.getBizErrorCode();
                        if (bizErrorCode != null
                                && bizErrorCode.equalsIgnoreCase("unauthorized")) {
                            HttpHelper.loginAndSend(url, method, params, contentType, cbk);
                            return true;
                        } else {
                            return cbk == null ? super.onBizException(ex) : cbk.onException(ex);
                        }
                    }

                    @Override
                    public boolean onSysException(AppSysException ex) {
                        return cbk == null ? super.onSysException(ex) : cbk.onException(ex);
                    }

                });
            }
        } else {
            if (cbk != null) {
                AppSysException ex = new AppSysException(AppExceptionErrorCode.NO_CONNECTION, "当前无网络连接-DNS");
                cbk.onException(ex);
            }
        }
        super.onPostExecute(result);
    }

}

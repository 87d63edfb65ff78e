/*
 * Reacts to each LoginEvent from the event bus by downloading the user's photo, over Wi-Fi only.
 * The request URL carries the session user's ID as a query parameter. The file is written to the
 * path held in that user's info, using the HttpUtils instance supplied by HttpHelper.
 */
package com.gardevik.field365.common.subscriber;

import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.LoginEvent;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.service.network.NetworkService;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

import org.simple.eventbus.Subscriber;

public class DownloadUserPhotoSubscriber {

    @Subscriber
    private void downloadUserImg(LoginEvent loginEvent) {
        LogUtils.e("下载头像");
        // Both checks must pass, so a mobile connection or a logged-out session skips the download
        // and the session user info is not read.
        if (NetworkService.isWifi() && LoginService.isLogin()) {

            String url = "http://app.example/api/drawing/upload/DownloadUserImage";
            url = url + "?userID=" + SessionContext.getUserInfo().getUserID();

            // The photoUrl value of the user info serves as the local file path the download
            // writes to.
            String path = SessionContext.getUserInfo().getPhotoUrl();

            HttpUtils httpUtils = HttpHelper.getHttp();
            httpUtils.download(url, path, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {

                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }
            });
        }
    }

}

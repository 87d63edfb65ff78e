/*
 * On a LoginEvent over Wi-Fi, reads every stored OffLineLogInfo row, serialises the list to JSON
 * and posts it as a UTF-8 body through HttpHelper. The rows are deleted only in the success
 * callback, so a failed upload leaves them in place for a later login. A database read error is
 * logged and leaves the list null, which ends the handler without any request.
 */
package com.gardevik.field365.common.subscriber;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.evententity.LoginEvent;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.service.network.NetworkService;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.OffLineLogInfo;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.simple.eventbus.Subscriber;

public class UploadOffLineLogSubscriber {

    @Subscriber
    public void excute(LoginEvent loginEvent) {
        if (NetworkService.isWifi()) {
            LogUtils.e("上传离线日志-开始");
            if (NetworkService.isWifi()) {
                List<OffLineLogInfo> list = null;
                try {
                    // The selector names only the entity class, with no filter, so every stored
                    // row is loaded.
                    list = DbHelper.getUtils().findAll(Selector.from(OffLineLogInfo.class));
                } catch (DbException e) {
                    LogUtils.e(e.getMessage());
                }

                // A null list from a failed read, or an empty one, sends nothing.
                if (list != null && list.size() > 0) {
                    final String url = "/api/drawing/PhoneLog/UploadLogInfos";
                    RequestParams params = new RequestParams();
                    String s = JSONHelper.toJson(list);
                    try {
                        params.setBodyEntity(new StringEntity(s, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        // Only logged; the post below still runs, without a body entity.
                        LogUtils.e(e.getMessage());
                    }

                    LogUtils.e("上传离线日志-准备上传。日志条数="+list.size());
                    HttpHelper.post(url, params, new BaseRequestCallBack() {
                        @Override
                        public boolean onException(AppException e) {
                            // A failed request deletes nothing, so the stored rows stay for a
                            // later attempt.
                            return true;
                        }

                        @Override
                        public boolean onSuccess(String s) {
                            try {
                                LogUtils.e("上传离线日志-上传成功");
                                // deleteAll clears the whole table, not only the rows held in
                                // list.
                                DbHelper.getUtils().deleteAll(OffLineLogInfo.class);
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage());
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

}

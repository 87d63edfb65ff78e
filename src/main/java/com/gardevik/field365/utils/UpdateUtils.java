/*
 * Asks the server for the latest app version and compares its versionCode with the installed
 * package's. The result is stored through SessionContext.setUpdateState and reported to the
 * callback. An UpdateDialog appears only when a newer version exists, the check is not silent and
 * the activity is still open.
 */
package com.gardevik.field365.utils;

import android.app.Activity;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.module.setting.UpdateDialog;

/**
 * 应用更新：向服务器查询最新版本，有新版本时记录状态并提示下载安装
 */
public class UpdateUtils {

    /**
     * 检查新版本
     *
     * @param activity 发起检查的界面
     * @param isSilent 为true时只记录是否有新版本，不弹出更新对话框
     * @param cbk      OnSucceed(true) 已是最新版本；OnSucceed(false) 有新版本；请求失败时 OnFail
     */
    public static void Check(final Activity activity, final boolean isSilent, final CallBackBase<Boolean> cbk) {
        HttpHelper.get("/api/drawing/AppVersion/GetLatestVersion", null, new BaseRequestCallBack(activity) {
            @Override
            public boolean onSuccess(String result) {
                AppVersion latest = JSONHelper.fromJson(result, LatestVersionResponse.class).data;
                // A missing data object counts as no update, so the callback reports up to date.
                boolean hasNew = latest != null && latest.versionCode > OtherTools.getPackageInfo().versionCode;
                SessionContext.setUpdateState(hasNew);
                if (hasNew && !isSilent && !activity.isFinishing()) {
                    new UpdateDialog(activity, latest.versionName, latest.description, latest.downloadUrl).show();
                }
                // The callback runs whether or not the dialog was shown.
                cbk.OnSucceed(!hasNew);
                return true;
            }

            @Override
            public boolean onException(AppException ex) {
                cbk.OnFail(ex.getMessage());
                return super.onException(ex);
            }
        });
    }

    /**
     * JSONHelper parses the reply into this shape, and only versionCode, versionName, description
     * and downloadUrl of data are read.
     */
    static class LatestVersionResponse extends BaseBusinessResponse {
        AppVersion data;
    }

    static class AppVersion {
        int versionCode;
        String versionName;
        String description;
        String downloadUrl;
        long fileSize;
    }
}

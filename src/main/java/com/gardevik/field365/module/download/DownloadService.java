package com.gardevik.field365.module.download;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * 下载服务：全应用唯一的下载管理器，服务销毁时停止并备份所有下载
 */
public class DownloadService extends Service {

    private static DownloadManager DOWNLOAD_MANAGER;

    /**
     * 下载列表所属的项目，切换项目后重新加载
     */
    private static long prjId = -1;

    public static DownloadManager getDownloadManager(Context appContext) {
        if (!DownloadService.isServiceRunning(appContext)) {
            // 显式启动服务，保证下载期间进程存活
            Intent downloadSvr = new Intent(appContext, DownloadService.class);
            appContext.startService(downloadSvr);
        }
        if (DownloadService.DOWNLOAD_MANAGER == null) {
            DownloadService.DOWNLOAD_MANAGER = new DownloadManager();
            prjId = SessionContext.getCurrentPrjId();
        } else if (prjId != SessionContext.getCurrentPrjId()) {
            DOWNLOAD_MANAGER.init();
            prjId = SessionContext.getCurrentPrjId();
        }
        // 下载完成时通知主界面
        DOWNLOAD_MANAGER.setIMainActivityListener(MyApplication.getInstance().mainPage);
        return DOWNLOAD_MANAGER;
    }

    public DownloadService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (DOWNLOAD_MANAGER != null) {
            try {
                DOWNLOAD_MANAGER.stopAllDownload();
                DOWNLOAD_MANAGER.backupDownloadInfoList();
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        super.onDestroy();
    }

    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        if (serviceList == null || serviceList.size() == 0) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(DownloadService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}

/*
 * Keeps app settings in a named key-value cache and creates the on-device folders for saved files.
 * init must run before getFileSavePath returns a path, since only init fills it. UserInfo reads
 * that path when its class loads, so init also has to come before that.
 */
package com.gardevik.field365.config;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.cache.ICache;
import com.gardevik.field365.common.cache.ICacheFactory;

import java.io.File;

/**
 * 应用配置：文件保存目录、上次登录账号、网络设置、各项目的数据版本
 */
public class AppConfig {
    private static final String CACHE_NAME = "APP_CONFIG";
    private static final String LAST_USER_CELL = "LastUserCell";
    private static final String MOBILE_CONNECT = "MobileConnect";
    private static final String DATA_VERSION = "DataVersion:";
    private static final String CLEAR_ALL_DATA = "AppClearAllData";
    private static final String SERVICE_QQ = "800000365";

    private static String fileSavePath;

    /**
     * Looks the cache up by name on every call instead of holding a reference.
     */
    private static ICache cache() {
        return ICacheFactory.getCache(CACHE_NAME);
    }

    /**
     * 建立文件保存目录
     */
    public static void init() {
        File root = MyApplication.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal app
        // storage is used instead.
        if (root == null) {
            root = MyApplication.getInstance().getFilesDir();
        }
        // The trailing separator lets callers append a folder name directly, for example
        // fileSavePath + "photo".
        fileSavePath = root.getAbsolutePath() + File.separator;
        String[] dirs = {"errorlog", "version", "attach", "crash", "AnnotationImage", "BGFiles", "photo"};
        for (String dir : dirs) {
            // mkdirs leaves folders that already exist untouched, so init can run more than once.
            new File(fileSavePath + dir).mkdirs();
        }
    }

    /**
     * @return 文件保存目录，以分隔符结尾
     */
    public static String getFileSavePath() {
        return fileSavePath;
    }

    public static String getLastUserCell() {
        return cache().getString(LAST_USER_CELL);
    }

    public static void setLastUserCell(String cell) {
        cache().set(LAST_USER_CELL, cell);
    }

    /**
     * @return 是否允许使用移动网络下载
     */
    public static boolean isMobile() {
        // Only a stored 1 allows mobile data. Any other value means WIFI only.
        return cache().getInt(MOBILE_CONNECT) == 1;
    }

    /**
     * @param mobile 1 允许使用移动网络下载，0 仅WIFI
     */
    public static void setMobileConnect(int mobile) {
        cache().set(MOBILE_CONNECT, mobile);
    }

    public static int getDataVersion(long prjId) {
        // Each project has its own key; for example, project 42 uses "DataVersion:42".
        return cache().getInt(DATA_VERSION + prjId);
    }

    public static void setDataVersion(long prjId, int version) {
        cache().set(DATA_VERSION + prjId, version);
    }

    public static void clearAllVersions() {
        // Passes the prefix that every per-project version key starts with.
        cache().clearByLikeStr(DATA_VERSION);
    }

    public static boolean getAppClearAllDataFlag() {
        // Reads false when the flag was never set.
        return cache().getBoolean(CLEAR_ALL_DATA, false);
    }

    public static void setAppClearAllDataFlag(boolean flag) {
        cache().set(CLEAR_ALL_DATA, flag);
    }

    public static String getServiceQQ() {
        return SERVICE_QQ;
    }
}

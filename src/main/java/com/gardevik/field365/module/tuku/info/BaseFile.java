/*
 * Base for the two downloadable kinds, drawing versions and attachments. Subclasses supply the
 * type code, and from it plus serverId and fileName the class builds the local save path. fileKey
 * builds the download and thumbnail URLs, and loadType records each file's download progress.
 */
package com.gardevik.field365.module.tuku.info;

import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.utils.HttpHelper;

/**
 * 可下载的资源文件：图纸版本(1)或附件(2)
 */
public abstract class BaseFile extends File {

    /**
     * 服务器端ID
     */
    public long serverId;

    public LoadType loadType;

    /**
     * 下载状态，按名称存库
     */
    public enum LoadType {
        UPDATE, UNDOWN, CANCELLED, SUCCESS;

        /**
         * 由下载句柄的状态值(HttpHandler.State.value())得到下载状态：
         * 等待、开始、下载中为UPDATE，失败为UNDOWN，取消为CANCELLED，完成为SUCCESS
         */
        public static LoadType valueOf(int state) {
            // Any state not listed, such as 3, falls through default to UNDOWN.
            switch (state) {
                case 0:
                case 1:
                case 2:
                    return UPDATE;
                case 4:
                    return CANCELLED;
                case 5:
                    return SUCCESS;
                default:
                    return UNDOWN;
            }
        }
    }

    /**
     * @return 1 图纸版本，2 附件
     */
    public abstract int getBaseFileType();

    /**
     * 本地保存路径，版本存于version/，附件存于attach/，保留文件扩展名
     */
    public String getSavePath() {
        // The serverId prefix keeps same-named files apart: a version with serverId 42 and
        // fileName plan.dwg saves as the save path plus version/42_plan.dwg.
        return AppConfig.getFileSavePath() + (getBaseFileType() == 1 ? "version/" : "attach/")
                + serverId + "_" + fileName;
    }

    public String getDownloadUrl() {
        return HttpHelper.getServerUrl() + "/api/drawing/file/download?fileKey=" + fileKey;
    }

    public String getThumbUrl() {
        return HttpHelper.getServerUrl() + "/api/drawing/file/thumb?fileKey=" + fileKey;
    }
}

/*
 * Holds one file download's record in the xUtils database table: which source file it is, its
 * URLs, total and downloaded byte counts, the HttpHandler state, the save path, timestamps and the
 * resume and rename flags. The live request handle is marked @Transient, so it exists only in
 * memory and is not stored with the row. Equality and hashing use only the inherited id, so two
 * records with the same id count as the same download.
 */
package com.gardevik.field365.module.download.data;

import com.gardevik.field365.module.tuku.info.File;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.util.Date;

/**
 * 文件下载信息，继承自文件实体类 {@link com.gardevik.field365.module.tuku.info.File}
 *
 */
@Table(name = "com_gardevik_field365_module_mainpage_data_DownloadInfo")
public class DownloadInfo extends File {

    /**
     * 基础文件ID(资源文件实体类ID)
     */
    public long baseFileId;

    /**
     * 基础文件类型(资源文件实体类类型)
     */
    public int baseFileType;

    /**
     * 缩略图URL
     */
    public String thumbUrl;

    /**
     * 下载URL
     */
    public String downloadUrl;

    /**
     * 文件总长度
     */
    public long fileLength;

    /**
     * 当前下载文件长度
     */
    public long progress;

    public HttpHandler.State state;

    public String fileSavePath; //文件保存路径

    public Date startDate; //开始下载时间

    public Date lastUpdateDate; //最后更新时间

    public Date finishDate; //下载完成时间

    public boolean autoResume; //是否自动尝试断点续传

    public boolean autoRename; //是否自动重命名下载文件


    /**
     * Kept only in memory, so a record read back from the database has a null handler until a new
     * request is attached.
     */
    @Transient
    public HttpHandler<java.io.File> handler; //http请求句柄


    /**
     * 重写equals方法，判断类型，比较ID。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadInfo)) return false;

        DownloadInfo that = (DownloadInfo) o;

        if (id != that.id) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, e.g. id 0x100000002
        // gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
}

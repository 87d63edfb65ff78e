/*
 * Plain data holder for the fields that versions, attachments and download records share, with
 * java.sql.Date for the update time.
 */
package com.gardevik.field365.module.tuku.info;

import java.sql.Date;

/**
 * 文件实体类：图纸版本、附件与下载记录共有的字段
 */
public class File {

    public long id;

    /**
     * 所属项目
     */
    public long prjId;

    /**
     * 所属图纸(目录树节点)的ID
     */
    public long fileId;

    public String fileName;

    /**
     * 服务器上的文件键
     */
    public String fileKey;

    public long fileSize;

    public Date lastUpdateTime;

    /**
     * 文件类型(扩展名)
     */
    public String fileType;
}

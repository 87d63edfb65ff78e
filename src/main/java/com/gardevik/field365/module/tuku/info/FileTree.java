package com.gardevik.field365.module.tuku.info;

import com.gardevik.field365.module.download.data.DownloadInfo;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 图库目录树节点：目录或图纸
 */
@Table(name = "com_gardevik_field365_module_mainpage_data_FileTree")
public class FileTree {

    public long id;

    public long prjId;

    public long fileId;

    public long parentId;

    public String fileName;

    public boolean isFile;

    public Date lastUpdateTime;

    public int fileType;

    public boolean isRoot;

    public int version;

    @Transient
    public List<FileTree> children = new ArrayList<FileTree>();

    @Transient
    public FileTree parent;

    @Transient
    public List<FileVersion> fileVersions = new ArrayList<FileVersion>();

    @Transient
    public List<FileAttach> fileAttachs = new ArrayList<FileAttach>();

    /**
     * 正在进行的下载
     */
    @Transient
    public transient DownloadInfo info;

    /**
     * 子目录下的文件数量与大小
     */
    public static class CountSize {
        public double size;
        public int count;
    }

    public void addChild(FileTree child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * @return 从根节点到本节点的路径(包含两端)
     */
    public List<FileTree> getAllPath() {
        LinkedList<FileTree> path = new LinkedList<FileTree>();
        for (FileTree t = this; t != null; t = t.parent) {
            path.addFirst(t);
        }
        return path;
    }

    public CountSize getAllChildCountSize() {
        CountSize cs = new CountSize();
        addCountSize(cs);
        return cs;
    }

    private void addCountSize(CountSize cs) {
        for (FileTree child : children) {
            if (child.isFile) {
                cs.count++;
                cs.size += child.getSize();
            } else {
                child.addCountSize(cs);
            }
        }
    }

    /**
     * @return 最新的版本(按更新时间，时间相同时取服务器ID大的)，没有版本时为null
     */
    public FileVersion getNewVersion() {
        FileVersion newest = null;
        for (FileVersion v : fileVersions) {
            if (newest == null || isNewer(v, newest)) {
                newest = v;
            }
        }
        return newest;
    }

    private static boolean isNewer(FileVersion a, FileVersion b) {
        long ta = a.lastUpdateTime == null ? 0 : a.lastUpdateTime.getTime();
        long tb = b.lastUpdateTime == null ? 0 : b.lastUpdateTime.getTime();
        return ta != tb ? ta > tb : a.serverId > b.serverId;
    }

    public FileVersion getVersion(long serverId) {
        for (FileVersion v : fileVersions) {
            if (v.serverId == serverId) {
                return v;
            }
        }
        return null;
    }

    public FileAttach getAttach(long serverId) {
        for (FileAttach a : fileAttachs) {
            if (a.serverId == serverId) {
                return a;
            }
        }
        return null;
    }

    /**
     * @return 最新版本的文件类型(扩展名)，没有版本时为文件名
     */
    public String getType() {
        FileVersion v = getNewVersion();
        return v == null ? fileName : v.fileType;
    }

    public BaseFile.LoadType getLoadType() {
        FileVersion v = getNewVersion();
        return v == null ? null : v.loadType;
    }

    public String getThumbUrl() {
        FileVersion v = getNewVersion();
        return v == null ? null : v.getThumbUrl();
    }

    public long getSize() {
        FileVersion v = getNewVersion();
        return v == null ? 0 : v.fileSize;
    }
}

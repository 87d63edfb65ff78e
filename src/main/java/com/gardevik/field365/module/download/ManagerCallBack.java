/*
 * Handles the HTTP events for one download record. On each event it copies the handler's state
 * into the record, saves the record, and writes the matching load type onto the stored file
 * version or attachment. It then forwards the same event to whichever of the three page callbacks
 * are set. Page callbacks are ManagerCallBack instances that receive the forwarded events.
 * Database errors in these steps are only logged, and forwarding still goes ahead. Only a
 * successful download also notifies the main-activity listener.
 */
package com.gardevik.field365.module.download;

import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileAttach;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpHandler.State;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.Date;

public class ManagerCallBack extends RequestCallBack<File> {

  /**
   * Each instance takes its database handle when it is created.
   */
  private DbUtils db = DbHelper.getUtils();

  private DownloadInfo downloadInfo;
  private ManagerCallBack downloadPageCallBack;
  private ManagerCallBack filePageCallBack;
  private ManagerCallBack simplePageCallBack;
  private IMainActivityViewInterface mListener;
  /**
   * This class only stores the two tag slots below for callers and never reads them itself.
   */
  protected Object fileTag;
  protected Object downloadTag;

  public Object getFileTag() {
    return fileTag;
  }

  public void setFileTag(Object fileTag) {
    this.fileTag = fileTag;
  }

  public Object getDownloadTag() {
    return downloadTag;
  }

  public void setDownloadTag(Object downloadTag) {
    this.downloadTag = downloadTag;
  }

  public ManagerCallBack getDownloadPageCallBack() {
    return downloadPageCallBack;
  }

  public void setDownloadPageCallBack(ManagerCallBack downloadPageCallBack) {
    this.downloadPageCallBack = downloadPageCallBack;
  }

  public ManagerCallBack getSimplePageCallBack() {
    return simplePageCallBack;
  }

  public void setSimplePageCallBack(ManagerCallBack simplePageCallBack) {
    this.simplePageCallBack = simplePageCallBack;
  }

  public ManagerCallBack getFilePageCallBack() {
    return filePageCallBack;
  }

  public void setFilePageCallBack(ManagerCallBack filePageCallBack) {
    this.filePageCallBack = filePageCallBack;
  }

  /**
   * Replaces the download page callback, the same as setDownloadPageCallBack.
   */
  public void setBaseCallBack(ManagerCallBack baseCallBack) {
    this.downloadPageCallBack = baseCallBack;
  }

  /**
   * Leaves the record null. Because every event method reads the record, an instance made this way
   * must override the events it receives.
   */
  public ManagerCallBack() {

  }

  public ManagerCallBack(DownloadInfo downloadInfo) {
    this(downloadInfo, null, null, null, null);
  }

  public ManagerCallBack(DownloadInfo downloadInfo, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallBack, ManagerCallBack simplePageCallBack) {
    this(downloadInfo, downloadPageCallBack, filePageCallBack, simplePageCallBack, null);
  }

  public ManagerCallBack(DownloadInfo downloadInfo, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallback, ManagerCallBack simplePageCallback,
      IMainActivityViewInterface mListener) {
    // The empty constructor is called first so that field initialisers such as the database handle
    // run before the fields are assigned.
    this();
    this.downloadPageCallBack = downloadPageCallBack;
    this.filePageCallBack = filePageCallback;
    this.simplePageCallBack = simplePageCallback;
    this.downloadInfo = downloadInfo;
    this.mListener = mListener;
  }

  @Override
  public void onStart() {
    // If the handler has not been set on the record, its stored state and date are kept as they
    // are before saving.
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null) {
      downloadInfo.state = handler.getState();
      downloadInfo.lastUpdateDate = new Date();
    }
    try {
      db.saveOrUpdate(downloadInfo);
      this.updateFileState(downloadInfo);
    } catch (DbException e) {
      LogUtils.e(e.getMessage(), e);
    }
    if (downloadPageCallBack != null)
      downloadPageCallBack.onStart();
    if (filePageCallBack != null) {
      filePageCallBack.onStart();
    }
    if (simplePageCallBack != null) {
      simplePageCallBack.onStart();
    }
  }

  @Override
  public void onCancelled() {
    // As in onStart, the date is updated only when a handler is present.
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null) {
      downloadInfo.state = handler.getState();
      downloadInfo.lastUpdateDate = new Date();
    }
    try {
      db.saveOrUpdate(downloadInfo);
      this.updateFileState(downloadInfo);
    } catch (DbException e) {
      LogUtils.e(e.getMessage(), e);
    }
    if (downloadPageCallBack != null)
      downloadPageCallBack.onCancelled();
    if (filePageCallBack != null) {
      filePageCallBack.onCancelled();
    }
    if (simplePageCallBack != null) {
      simplePageCallBack.onCancelled();
    }
  }

  /**
   * Runs on each progress report: it stores total as fileLength and current as progress, and saves
   * the record every time.
   */
  @Override
  public void onLoading(long total, long current, boolean isUploading) {
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null) {
      downloadInfo.state = handler.getState();
    }
    // Unlike onStart and onCancelled, the date is updated here even when there is no handler.
    downloadInfo.lastUpdateDate = new Date();
    downloadInfo.fileLength = total;
    downloadInfo.progress = current;
    try {
      db.saveOrUpdate(downloadInfo);
      this.updateFileState(downloadInfo);
    } catch (DbException e) {
      LogUtils.e(e.getMessage(), e);
    }
    if (downloadPageCallBack != null)
      downloadPageCallBack.onLoading(total, current, isUploading);
    if (filePageCallBack != null) {
      filePageCallBack.onLoading(total, current, isUploading);
    }
    if (simplePageCallBack != null) {
      simplePageCallBack.onLoading(total, current, isUploading);
    }
  }

  @Override
  public void onSuccess(ResponseInfo<File> responseInfo) {
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null) {
      downloadInfo.state = handler.getState();
    }
    downloadInfo.lastUpdateDate = new Date();
    try {
      db.saveOrUpdate(downloadInfo);
      this.updateFileState(downloadInfo);
    } catch (DbException e) {
      LogUtils.e(e.getMessage(), e);
    }
    if (downloadPageCallBack != null)
      downloadPageCallBack.onSuccess(responseInfo);
    if (filePageCallBack != null) {
      filePageCallBack.onSuccess(responseInfo);
    }
    if (simplePageCallBack != null) {
      simplePageCallBack.onSuccess(responseInfo);
    }

    // Success is the only event that reaches the main-activity listener.
    if (mListener != null) {
      mListener.downloadFinish();
    }
  }

  @Override
  public void onFailure(HttpException error, String msg) {
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null) {
      downloadInfo.state = handler.getState();
    }
    downloadInfo.lastUpdateDate = new Date();
    try {
      db.saveOrUpdate(downloadInfo);
      this.updateFileState(downloadInfo);
    } catch (DbException e) {
      LogUtils.e(e.getMessage(), e);
    }
    if (downloadPageCallBack != null)
      downloadPageCallBack.onFailure(error, msg);
    if (filePageCallBack != null) {
      filePageCallBack.onFailure(error, msg);
    }
    if (simplePageCallBack != null) {
      simplePageCallBack.onFailure(error, msg);
    }
  }

  //DownloadInfo.baseFileType
  //	1:FileVersion | 2:FileAttach 
  private void updateFileState(DownloadInfo downloadInfo) throws DbException {
    // Converts the record's state to a load type through LoadType.valueOf, so every state value
    // must have a matching load type. Types other than 1 and 2 change nothing.
    long serverId = downloadInfo.baseFileId;
    State state = downloadInfo.state;
    FileTree tree = TukuService.findFileTree(downloadInfo.fileId);
    switch (downloadInfo.baseFileType) {
      case 1:
        // The blank version carries only the new loadType. The update writes just that column onto
        // every row whose serverId matches.
        FileVersion ver = new FileVersion();
        ver.loadType = BaseFile.LoadType.valueOf(state.value());
        db.update(ver, WhereBuilder.b("serverId", "=", serverId), "loadType");
        if (tree != null) {
          // Keeps the cached tree in step with the database by patching the first version with the
          // same serverId.
          for (FileVersion tempVer : tree.fileVersions) {
            if (tempVer.serverId == serverId) {
              tempVer.loadType = ver.loadType;
              break;
            }
          }
        }
        break;
      case 2:
        FileAttach att = new FileAttach();
        att.loadType = BaseFile.LoadType.valueOf(state.value());
        db.update(att, WhereBuilder.b("serverId", "=", serverId), "loadType");
        // For attachments, the in-memory copy is updated through the service instead of the tree.
        TukuService.updateFileAttachLoadType(serverId,
            BaseFile.LoadType.valueOf(state.value()));
        break;
    }
  }
}

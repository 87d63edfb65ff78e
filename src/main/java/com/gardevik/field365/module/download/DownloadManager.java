/*
 * Keeps an in-memory list of download records for the current project and mirrors each change to
 * that list into the local database. The list is loaded from the database when the manager is
 * built. Starting or resuming a download passes the record's URL and save path to the shared HTTP
 * helper, together with a ManagerCallBack that wraps the record, the optional page callbacks and
 * the main-activity listener. The returned handler is stored on the record so that later stop and
 * remove calls can cancel it. Group queries split the list by state: group 0 holds unfinished
 * records and any other group holds finished ones.
 */
package com.gardevik.field365.module.download;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpHandler.State;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class DownloadManager {

  /**
   * Holds the records of the project that was current when init last ran. It is returned directly
   * by getDownloadInfoList, so callers see and change this same list.
   */
  private List<DownloadInfo> downloadInfoList;
  private DbUtils db;
  /**
   * Copied into each ManagerCallBack as it is created, so callbacks built before a later set keep
   * the old listener.
   */
  private IMainActivityViewInterface mListener;

  protected DownloadManager() {
    init();
  }

  public void setIMainActivityListener(IMainActivityViewInterface mListener) {
    this.mListener = mListener;
  }

  /**
   * Calling init again replaces the list with newly loaded records, so records a caller kept from
   * the old list are no longer the ones this manager updates.
   */
  public void init() {
    db = DbHelper.getUtils();
    long prjId = SessionContext.getCurrentPrjId();
    try {
      downloadInfoList =
          db.findAll(Selector.from(DownloadInfo.class).where("prjId", "=", prjId));
    } catch (DbException e) {
      // The error is only logged. On the first load this leaves the list null, which the check
      // below then replaces.
      LogUtils.e(e.getMessage(), e);
    }
    // Null here means the query failed on the first load or returned null. On a later reload, a
    // failed query leaves the previous list in place instead.
    if (downloadInfoList == null) {
      downloadInfoList = new ArrayList<DownloadInfo>();
    }
  }

  public int getDownloadInfoListCount() {
    return downloadInfoList.size();
  }

  /**
   * Linear search that returns the first record matching all three keys, or null if none matches.
   */
  public DownloadInfo getDownloadInfo(long fileId, long serverId, int type) {
    DownloadInfo info = null;
    for (DownloadInfo temp : downloadInfoList) {
      if (temp.fileId == fileId && temp.baseFileId == serverId && temp.baseFileType == type) {
        info = temp;
        break;
      }
    }
    return info;
  }

  /**
   * Builds an unsaved record with resume on and auto-rename off. It is not added to the list until
   * addNewDownload is called.
   */
  public DownloadInfo createDownloadInfo(BaseFile file) {
    DownloadInfo downloadInfo = new DownloadInfo();
    downloadInfo.downloadUrl = file.getDownloadUrl();
    downloadInfo.autoRename = false;
    downloadInfo.autoResume = true;
    downloadInfo.fileName = file.fileName;
    downloadInfo.fileSavePath = file.getSavePath();
    downloadInfo.startDate = new Date();
    downloadInfo.fileId = file.fileId;
    downloadInfo.baseFileType = file.getBaseFileType();
    downloadInfo.fileKey = file.fileKey;
    downloadInfo.thumbUrl = file.getThumbUrl();
    downloadInfo.baseFileId = file.serverId;
    downloadInfo.fileSize = file.fileSize;
    downloadInfo.prjId = file.prjId;
    return downloadInfo;
  }

  /**
   * Counts records whose state is not SUCCESS, then for any group other than 0 takes the
   * complement. For example, 5 records with 2 succeeded give 3 for group 0 and 2 for group 1.
   * Every record must have a state, because equals is called on it.
   */
  public int getDownloadInfoGroupListCount(int groupPosition) {
    int i = 0;
    for (DownloadInfo info : downloadInfoList) {
      if (!info.state.equals(State.SUCCESS)) { // 正在下载
        i++;
      }
    }

    if (groupPosition != 0) { // 下载完成
      i = downloadInfoList.size() - i;
    }

    return i;
  }

  /**
   * Uses the same split as the count above and returns a new list on each call, but the records in
   * it are the shared ones.
   */
  public List<DownloadInfo> getDownloadInfoGroupList(int groupPosition) {
    List<DownloadInfo> list = new ArrayList<DownloadInfo>();
    for (DownloadInfo info : downloadInfoList) {
      if (groupPosition == 0) {
        if (!info.state.equals(State.SUCCESS)) { // 正在下载
          list.add(info);
        }
      } else {
        if (info.state.equals(State.SUCCESS)) {
          list.add(info);
        }
      }

    }

    return list;
  }

  public List<DownloadInfo> getDownloadInfoList() {
    return downloadInfoList;
  }

  /**
   * The index follows the order of the shared list; an out-of-range index throws.
   */
  public DownloadInfo getDownloadInfo(int index) {
    return downloadInfoList.get(index);
  }

  /**
   * 添加新的下载
   * 
   * @param info 下载信息
   * @param downloadPageCallBack 下载页面回调 可以为null
   * @throws DbException
   */
  public void addNewDownload(DownloadInfo info, ManagerCallBack downloadPageCallBack)
      throws DbException {
    this.addNewDownload(info, downloadPageCallBack, null, null);
  }

  /**
   * 添加新的下载
   * 
   * @param info 下载信息
   * @param downloadPageCallBack 下载页面回调 可以为null
   * @param filePageCallBack 文件管理页面回调 可以为null
   * @throws DbException
   */
  public void addNewDownload(DownloadInfo info, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallBack) throws DbException {
    this.addNewDownload(info, downloadPageCallBack, filePageCallBack, null);
  }

  /**
   * 添加新的下载
   * 
   * @param info 下载信息
   * @param downloadPageCallBack 下载页面回调 可以为null
   * @param filePageCallBack 文件管理页面回调 可以为null
   * @param simplePageCallBack 页面回调 可以为null
   * @throws DbException
   */
  public void addNewDownload(DownloadInfo info, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallBack, ManagerCallBack simplePageCallBack) throws DbException {
    HttpUtils http = HttpHelper.getHttp();

    HttpHandler<File> handler =
        http.download(info.downloadUrl, info.fileSavePath, info.autoResume, info.autoRename,
            new ManagerCallBack(info, downloadPageCallBack, filePageCallBack, simplePageCallBack,
                mListener));
    // The handler is kept so that stop and remove can cancel this request, and its current state
    // is captured as the record's starting state.
    info.handler = handler;
    info.state = handler.getState();
    downloadInfoList.add(info);
    // Inserts the new record and binds the generated id back onto it, so that later saveOrUpdate
    // calls update this row instead of adding another.
    db.saveBindingId(info);
  }

  /**
   * 继续下载
   * 
   * @param index 下载列表中的位置
   * @param downloadPageCallback 下载页面回调 可以为null
   * @throws DbException
   */
  public void resumeDownload(int index, ManagerCallBack downloadPageCallback) throws DbException {
    DownloadInfo downloadInfo = downloadInfoList.get(index);
    this.resumeDownload(downloadInfo, downloadPageCallback, null, null);
  }

  public void resumeDownload(DownloadInfo downloadInfo, ManagerCallBack downloadPageCallBack)
      throws DbException {
    this.resumeDownload(downloadInfo, downloadPageCallBack, null, null);
  }

  public void resumeDownload(DownloadInfo downloadInfo, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallBack) throws DbException {
    this.resumeDownload(downloadInfo, downloadPageCallBack, filePageCallBack, null);
  }

  /**
   * Expects a record already in the list: it starts a fresh request for it but does not add it to
   * the list again.
   */
  public void resumeDownload(DownloadInfo downloadInfo, ManagerCallBack downloadPageCallBack,
      ManagerCallBack filePageCallBack, ManagerCallBack simplePageCallBack) throws DbException {
    HttpUtils http = HttpHelper.getHttp();
    // Copies the application's cookies into a new store on the HTTP helper, so the resumed request
    // is sent with those cookies.
    List<Cookie> cookies =
        MyApplication.getInstance().getCookieStore().getCookies();
    BasicCookieStore st = new BasicCookieStore();
    st.addCookies(cookies.toArray(new Cookie[1]));
    http.configCookieStore(st);
    HttpHandler<File> handler =
        http.download(downloadInfo.downloadUrl, downloadInfo.fileSavePath,
            downloadInfo.autoResume, downloadInfo.autoRename, new ManagerCallBack(downloadInfo,
                downloadPageCallBack, filePageCallBack, simplePageCallBack, mListener));
    downloadInfo.handler = handler;
    downloadInfo.state = handler.getState();
    downloadInfo.lastUpdateDate = new Date();
    // The record is updated with the new handler's state and timestamp.
    db.saveOrUpdate(downloadInfo);
  }

  public void removeDownload(int index) throws DbException {
    DownloadInfo downloadInfo = downloadInfoList.get(index);
    this.removeDownload(downloadInfo);
  }

  public void removeDownload(DownloadInfo downloadInfo) throws DbException {
    this.removeDownload(downloadInfo, false);
  }

  /**
   * Cancels a request that is still live and not finished, then drops the record from memory and
   * from the database. The downloaded file itself is not touched here.
   */
  public void removeDownload(DownloadInfo downloadInfo, boolean deleteAll) throws DbException {
    HttpHandler<File> handler = downloadInfo.handler;
    if (handler != null && !handler.isCancelled()) {
      if (handler.getState() != State.SUCCESS) {
        handler.cancel();
      }
    }

    downloadInfoList.remove(downloadInfo);
    db.delete(downloadInfo);
  }

  /**
   * Unlike removeDownload, this leaves any running handler untouched and only forgets the record.
   */
  public void deleteDownload(DownloadInfo downloadInfo) throws DbException {
    downloadInfoList.remove(downloadInfo);
    db.delete(downloadInfo);
  }

  public void stopDownload(int index) throws DbException {
    DownloadInfo downloadInfo = downloadInfoList.get(index);
    this.stopDownload(downloadInfo);
  }

  public void stopDownload(DownloadInfo downloadInfo) throws DbException {
    HttpHandler<File> handler = downloadInfo.handler;
    // A live handler is cancelled and keeps its own state. A record without a live handler has no
    // request left to report, so it is marked CANCELLED directly.
    if (handler != null && !handler.isCancelled()) {
      handler.cancel();
    } else {
      downloadInfo.state = State.CANCELLED;
    }
    downloadInfo.lastUpdateDate = new Date();
    db.saveOrUpdate(downloadInfo);
  }

  public void stopAllDownload() throws DbException {
    // Loops over an array copy of the list, so changes to the list during the loop cannot break
    // the iteration.
    for (Object downloadInfo : downloadInfoList.toArray()) {
      HttpHandler<File> handler = ((DownloadInfo) downloadInfo).handler;
      // Records with no handler, or whose handler already succeeded, are left as they are. All
      // records are still saved in one batch afterwards.
      if (handler != null && handler.getState() != State.SUCCESS) {
        if (handler != null && !handler.isCancelled()) {
          handler.cancel();
        } else {
          ((DownloadInfo) downloadInfo).state = State.CANCELLED;
        }
        ((DownloadInfo) downloadInfo).lastUpdateDate = new Date();
      }
    }
    db.saveOrUpdateAll(downloadInfoList);
  }

  /**
   * Refreshes each record's state from its handler where one exists and stamps every record with
   * the current time before saving them all.
   */
  public void backupDownloadInfoList() throws DbException {
    for (DownloadInfo downloadInfo : downloadInfoList) {
      HttpHandler<File> handler = downloadInfo.handler;
      if (handler != null) {
        downloadInfo.state = handler.getState();
      }
      downloadInfo.lastUpdateDate = new Date();
    }
    db.saveOrUpdateAll(downloadInfoList);
  }

}

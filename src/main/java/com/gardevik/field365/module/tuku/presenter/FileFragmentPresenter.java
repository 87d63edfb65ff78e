/*
 * Connects the main activity and file fragment views to the drawing library data. It loads the
 * project's tree from the local database or the server, and it starts or removes downloads for
 * selected nodes. GetPostDataTask parses and merges network results off the UI thread and then
 * hands them to the fragment; DeleteTask handles deletes. Running downloads are attached to tree
 * nodes through FileTree.info, which list rows read, and RefreshEvent posts make the views redraw.
 */
package com.gardevik.field365.module.tuku.presenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.module.download.DownloadManager;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.service.MainPageService;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.info.GetFileTreeResponse;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simple.eventbus.EventBus;

public class FileFragmentPresenter {
	// View接口
	private IFragViewInterface frag;
	private IMainActivityViewInterface view;

	public FileFragmentPresenter(IMainActivityViewInterface mainListener,
			IFragViewInterface filesFragment) {
		this.frag = filesFragment;
		this.view = mainListener;
	}

	/**
	 * 获取本地数据(后台线程)
	 * 
	 * @return 当前项目的根目录，没有数据时为null
	 */
	public FileTree getLocalData() {
		FileTree root = TukuService.getFromDb(SessionContext.getCurrentPrjId());
		// This runs after the read so the nodes of the loaded tree can get their running
		// downloads.
		setDownloadInfo();
		LogUtils.e("加载【图库】本地数据-" + (root == null ? "无数据" : "成功"));
		return root;
	}

	/**
	 * 加载图库网络数据：切换服务器的当前项目，取目录树，保存到本地后显示
	 */
	public void loadNetData(boolean isClearData) {
		if (isClearData)
			frag.clearData();
		// The project id is captured now so the task can later discard a result that arrives after
		// a project switch.
		final long prjId = SessionContext.getCurrentPrjId();
		MainPageService.loadTree(AppConfig.getDataVersion(prjId), new BaseRequestCallBack(getActivity()) {
			@Override
			public boolean onSuccess(String result) {
				// 解析和保存在后台进行
				new GetPostDataTask(prjId).execute(result);
				return true;
			}

			@Override
			public boolean onException(AppException ex) {
				LogUtils.e("加载【图库】网络数据时失败");
				frag.closeDialog();
				return super.onException(ex);
			}
		});
	}

	/**
	 * 下载选中的图纸(目录展开为其中的图纸)，只下载未下载的最新版本
	 */
	public void download(Collection<FileTree> result) {
		final List<FileTree> files = new ArrayList<FileTree>();
		for (FileTree item : result) {
			for (FileTree temp : TukuService.getExpandList(item)) {
				FileVersion ver = temp.getNewVersion();
				// A node is queued only if it is a drawing with a version that is not already
				// queued, since a directory and its drawing may both be selected. Its newest
				// version must also be either not SUCCESS or missing from disk, so a deleted file
				// is downloaded again.
				if (temp.isFile && ver != null && !files.contains(temp)
						&& (temp.getLoadType() != BaseFile.LoadType.SUCCESS || !new File(ver.getSavePath()).exists())) {
					files.add(temp);
				}
			}
		}
		// With nothing to fetch, the user is told and no network check runs.
		if (files.size() == 0) {
			frag.showMsg("所选文件均已下载");
			return;
		}
		// 无网络时提示，移动网络时询问
		TukuHelper.validateNet(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDownloads(files);
			}
		});
	}

	/**
	 * 删除选中图纸的本地文件(目录展开为其中的图纸)
	 */
	public void delete(Collection<FileTree> result) {
		new DeleteTask().execute(result);
	}

	private Activity getActivity() {
		// Gives null when the main view is not an Activity, and callbacks then get a null
		// activity.
		return view instanceof Activity ? (Activity) view : null;
	}

	private void addDownloads(List<FileTree> files) {
		DownloadManager manager = DownloadService.getDownloadManager(MyApplication.getInstance());
		for (FileTree tree : files) {
			FileVersion ver = tree.getNewVersion();
			// Records are found by drawing id, version serverId and type. None means create and
			// queue, an idle record is resumed and a running one is left alone; tree.info is set
			// in each case.
			DownloadInfo info = manager.getDownloadInfo(tree.fileId, ver.serverId, ver.getBaseFileType());
			try {
				if (info == null) {
					info = manager.createDownloadInfo(ver);
					manager.addNewDownload(info, null);
				} else if (!isLoading(info)) {
					manager.resumeDownload(info, null);
				}
				tree.info = info;
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}
		// 列表行绑定下载进度
		EventBus.getDefault().post(new RefreshEvent());
	}

	private static boolean isLoading(DownloadInfo info) {
		// No handler means nothing is running for this record; the three states counted as active
		// are the ones LoadType.valueOf maps to UPDATE.
		if (info.handler == null) {
			return false;
		}
		HttpHandler.State state = info.handler.getState();
		return state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
				|| state == HttpHandler.State.LOADING;
	}

	/**
	 * 正在进行的下载挂到目录树的图纸上，列表行才能显示进度
	 */
	private void setDownloadInfo() {
		DownloadManager manager = DownloadService.getDownloadManager(MyApplication.getInstance());
		// Iterates over a copy so changes to the manager's list during the loop do not disturb it,
		// and links only running version downloads, never attachments.
		for (DownloadInfo info : new ArrayList<DownloadInfo>(manager.getDownloadInfoList())) {
			FileTree tree = TukuService.findFileTree(info.fileId);
			if (tree != null && info.baseFileType == 1 && isLoading(info)) {
				tree.info = info;
			}
		}
	}

	// ////////////////////////////异步任务//////////////////////////////

	/**
	 * 解析网络数据，首次保存或更新本地数据
	 */
	private class GetPostDataTask extends AsyncTask<String, Void, FileTree> {
		private long prjId;
		/**
		 * Set in the background and read in onPostExecute; AsyncTask makes the write visible on
		 * the UI thread.
		 */
		private boolean isFirst;

		GetPostDataTask(long prjId) {
			this.prjId = prjId;
		}

		@Override
		protected FileTree doInBackground(String... params) {
			GetFileTreeResponse response = JSONHelper.fromJson(params[0], GetFileTreeResponse.class);
			FileTree root = response.getData();
			// 期间切换了项目，结果作废
			if (root == null || prjId < 0 || prjId != SessionContext.getCurrentPrjId()) {
				return null;
			}
			// 根目录也属于本项目，重新加载时才能找到它
			root.prjId = prjId;
			// With no local tree, the raw tree is returned and saved later on the UI thread.
			// Otherwise it is merged into the stored children and the new data version is
			// recorded.
			FileTree old = TukuService.hasDb(prjId) ? TukuService.getFromDb(prjId) : null;
			if (old == null) {
				isFirst = true;
				return root;
			}
			FileTree result = new TukuService().updateFileTree(old.children, root, prjId);
			AppConfig.setDataVersion(prjId, root.version);
			return result;
		}

		@Override
		protected void onPostExecute(FileTree root) {
			super.onPostExecute(root);
			// The project is checked again because it may change between the background step and
			// this callback.
			if (root == null || prjId != SessionContext.getCurrentPrjId()) {
				frag.closeDialog();
				return;
			}
			if (isFirst) {
				FileTree saved = TukuService.findFileTree(root.fileId);
				// 本项目的首次保存已在进行(写库在后台)，不重复写库
				if (saved != null && saved.prjId == prjId) {
					root = saved;
				} else {
					// 写库在后台进行，内存中的树立即可用
					root = new TukuService().firstSaveAllData2Db(root, prjId, root.version);
				}
			} else if (TukuService.findFileTree(root.fileId) == null) {
				// 期间本地数据已清除(设置中清除缓存)，结果作废，主界面会重新加载
				frag.closeDialog();
				return;
			}
			setDownloadInfo();
			LogUtils.e("加载【图库】网络数据-成功");
			frag.loadData(root);
		}
	}

	/**
	 * 删除本地文件任务：删文件和下载记录，下载状态改为未下载
	 */
	private class DeleteTask extends AsyncTask<Collection<FileTree>, Void, Void> {

		@Override
		protected Void doInBackground(Collection<FileTree>... params) {
			DownloadManager manager = DownloadService.getDownloadManager(MyApplication.getInstance());
			DbUtils db = DbHelper.getUtils();
			for (FileTree item : params[0]) {
				for (FileTree tree : TukuService.getExpandList(item)) {
					if (!tree.isFile) {
						continue;
					}
					// Both versions and attachments of each drawing are cleared, not only the
					// newest version.
					List<BaseFile> files = new ArrayList<BaseFile>(tree.fileVersions);
					files.addAll(tree.fileAttachs);
					for (BaseFile file : files) {
						try {
							// For each file: drop its download record, delete the local file, then
							// mark it UNDOWN; a database error skips only the rest of that file.
							DownloadInfo info = manager.getDownloadInfo(tree.fileId, file.serverId, file.getBaseFileType());
							if (info != null) {
								manager.removeDownload(info);
							}
							new File(file.getSavePath()).delete();
							file.loadType = BaseFile.LoadType.UNDOWN;
							// Only the loadType column is written, on the row matching both
							// serverId and fileId.
							db.update(file, WhereBuilder.b("serverId", "=", file.serverId)
									.and("fileId", "=", file.fileId), "loadType");
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
					}
					// Clearing info stops list rows from showing progress for removed downloads.
					tree.info = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 刷新本地数据
			EventBus.getDefault().post(new RefreshEvent());
			frag.showMsg("删除本地文件成功！");
		}
	}
}

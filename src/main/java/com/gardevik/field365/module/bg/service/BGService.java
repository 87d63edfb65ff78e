package com.gardevik.field365.module.bg.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.DateTimePickDialogUtil;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.module.bg.ICallback;
import com.gardevik.field365.module.bg.activity.ShowPicActivity;
import com.gardevik.field365.module.bg.alarm.AlarmHelper;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BGItemResponse;
import com.gardevik.field365.module.bg.data.BGReminder;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.bg.data.ModifyState;
import com.gardevik.field365.module.bg.frag.BGFragment;
import com.gardevik.field365.module.bg.oss.OssDownload;
import com.gardevik.field365.module.bg.oss.OssUpload;
import com.gardevik.field365.module.bg.oss.UploadFile;
import com.gardevik.field365.module.recently.service.RecentlyService;
import com.gardevik.field365.utils.HttpHelper;
import com.gardevik.field365.utils.ImageUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import org.apache.http.entity.StringEntity;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * 变更记录的本地存储、上传、下载、删除与提醒
 */
public class BGService {
	public static final String EXTRA_BGITEMSTRID = "extra_bgitemstrid";
	public static final String EXTRA_MODE = "extra_mode";
	private static final String SAVE_URL = "/api/attachment/alteration/SaveAlteration";
	private static final String DELETE_URL = "/api/attachment/alteration/DeleteAlterations";
	/** 缩略图的宽高 **/
	private static final int THUMB_SIZE = 120;

	// ////////////////////////////本地数据//////////////////////////////

	/**
	 * 项目的全部变更记录(新建的在前)，带图片和提醒；从不返回null
	 */
	public static List<BGItem> get(long prjId) {
		List<BGItem> result = new ArrayList<BGItem>();
		try {
			List<BGItem> list = DbHelper.getUtils().findAll(
					Selector.from(BGItem.class).where("prjId", "=", prjId));
			if (list != null) {
				for (BGItem item : list) {
					fill(item);
					result.add(item);
				}
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
		Collections.sort(result, new Comparator<BGItem>() {
			@Override
			public int compare(BGItem a, BGItem b) {
				long ta = a.createDate == null ? 0 : a.createDate.getTime();
				long tb = b.createDate == null ? 0 : b.createDate.getTime();
				return ta < tb ? 1 : (ta == tb ? 0 : -1);
			}
		});
		return result;
	}

	/**
	 * 读出记录的图片与提醒；没有保存过提醒的记录也带一个(未保存的)提醒对象
	 */
	private static void fill(BGItem item) throws DbException {
		item.pics = getAllBgItemPic(item.strId);
		item.reminder = DbHelper.getUtils().findFirst(
				Selector.from(BGReminder.class).where("bgItemStrId", "=", item.strId));
		if (item.reminder == null) {
			item.reminder = new BGReminder();
			item.reminder.bgItemStrId = item.strId;
			item.reminder.prjId = item.prjId;
		}
	}

	public static BGItem getBgItemFromCache(String strId) {
		try {
			BGItem item = DbHelper.getUtils().findFirst(
					Selector.from(BGItem.class).where("strId", "=", strId));
			if (item != null)
				fill(item);
			return item;
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
			return null;
		}
	}

	public static List<BGItemPic> getAllBgItemPic(String strId) {
		List<BGItemPic> pics = null;
		try {
			pics = DbHelper.getUtils().findAll(
					Selector.from(BGItemPic.class).where("bgItemStrId", "=", strId));
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
		return pics == null ? new ArrayList<BGItemPic>() : pics;
	}

	/**
	 * 保存网络数据到本地：按strId合并，保留本地的下载状态；待上传的本地记录不被覆盖；
	 * 服务器上已删除的(上传过的)记录在本地删除
	 */
	public static void update(List<BGItem> fromServer) {
		if (fromServer == null)
			return;
		DbUtils db = DbHelper.getUtils();
		try {
			List<String> serverIds = new ArrayList<String>();
			for (BGItem remote : fromServer) {
				serverIds.add(remote.strId);
				BGItem local = db.findFirst(Selector.from(BGItem.class).where("strId", "=", remote.strId));
				if (local != null && local.bgState == BgStateEnum.UNUPLOAD)
					continue;
				List<BGItemPic> localPics = getAllBgItemPic(remote.strId);
				List<BGItemPic> remotePics = remote.pics == null ? new ArrayList<BGItemPic>() : remote.pics;
				boolean allDownload = true;
				for (BGItemPic pic : remotePics) {
					BGItemPic old = findPic(localPics, pic.fileKey);
					if (old != null) {
						localPics.remove(old);
						pic.id = old.id;
						pic.bgState = old.bgState;
						pic.thumbBgState = old.thumbBgState;
					}
					pic.bgItemStrId = remote.strId;
					db.saveOrUpdate(pic);
					allDownload &= pic.bgState == BgStateEnum.DOWNLOAD
							&& pic.thumbBgState == BgStateEnum.DOWNLOAD;
				}
				for (BGItemPic gone : localPics) {
					deletePicFiles(gone);
					db.delete(gone);
				}
				remote.id = local == null ? 0 : local.id;
				remote.bgState = allDownload ? BgStateEnum.DOWNLOAD : BgStateEnum.UNDOWNLOAD;
				db.saveOrUpdate(remote);
			}
			// 服务器上已删除的记录
			List<BGItem> locals = db.findAll(Selector.from(BGItem.class).where("prjId", "=",
					SessionContext.getCurrentPrjId()));
			List<BGItem> gone = new ArrayList<BGItem>();
			if (locals != null) {
				for (BGItem item : locals) {
					if (item.serverId > 0 && item.bgState != BgStateEnum.UNUPLOAD
							&& !serverIds.contains(item.strId))
						gone.add(item);
				}
			}
			deleteBGItems(gone);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	private static BGItemPic findPic(List<BGItemPic> pics, String fileKey) {
		for (BGItemPic pic : pics) {
			if (pic.fileKey != null && pic.fileKey.equals(fileKey))
				return pic;
		}
		return null;
	}

	/**
	 * 保存编辑过的记录(新建或修改)：新加的图片复制到本地并生成缩略图，删除的图片去掉，记录标记为待上传
	 */
	public static void saveBGItem(BGItem item) {
		DbUtils db = DbHelper.getUtils();
		try {
			List<BGItemPic> kept = new ArrayList<BGItemPic>();
			for (BGItemPic pic : item.pics) {
				if (pic.state == ModifyState.DELETE) {
					if (pic.id > 0)
						db.delete(pic);
					deletePicFiles(pic);
					continue;
				}
				if (pic.state == ModifyState.ADD) {
					File src = new File(pic.originalFilePath);
					pic.fileKey = "bg-" + UUID.randomUUID().toString();
					pic.bgItemStrId = item.strId;
					pic.prjId = item.prjId;
					pic.fileName = src.getName();
					int dot = pic.fileName.lastIndexOf('.');
					pic.fileType = dot < 0 ? "" : pic.fileName.substring(dot + 1).toLowerCase();
					pic.fileSize = src.length();
					copy(src, new File(pic.getPath()));
					saveThumb(pic.getPath(), pic.getThumbPath());
					pic.bgState = BgStateEnum.UNUPLOAD;
					pic.thumbBgState = BgStateEnum.UNUPLOAD;
					pic.state = ModifyState.NONE;
				}
				db.saveOrUpdate(pic);
				kept.add(pic);
			}
			item.pics = kept;
			item.bgState = BgStateEnum.UNUPLOAD;
			db.saveOrUpdate(item);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		} catch (IOException e) {
			LogUtils.e(e.getMessage());
		}
	}

	private static void copy(File src, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	private static void saveThumb(String path, String thumbPath) throws IOException {
		Bitmap bm = ImageUtils.getSmallBitmap(path, THUMB_SIZE, THUMB_SIZE);
		if (bm == null)
			throw new IOException("图片无法读取: " + path);
		FileOutputStream out = new FileOutputStream(thumbPath);
		try {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static void deletePicFiles(BGItemPic pic) {
		if (pic.fileKey == null)
			return;
		new File(pic.getPath()).delete();
		new File(pic.getThumbPath()).delete();
	}

	public static void updateBGItemPicState(String fileKey, BgStateEnum state, boolean isThumb) {
		DbUtils db = DbHelper.getUtils();
		try {
			List<BGItemPic> pics = db.findAll(Selector.from(BGItemPic.class).where("fileKey", "=", fileKey));
			if (pics == null)
				return;
			for (BGItemPic pic : pics) {
				if (isThumb) {
					pic.thumbBgState = state;
					db.update(pic, "thumbBgState");
				} else {
					pic.bgState = state;
					db.update(pic, "bgState");
				}
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	public static void updateBgItemState(String strId, BgStateEnum state) {
		DbUtils db = DbHelper.getUtils();
		try {
			BGItem item = db.findFirst(Selector.from(BGItem.class).where("strId", "=", strId));
			if (item != null) {
				item.bgState = state;
				db.update(item, "bgState");
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	// ////////////////////////////删除//////////////////////////////

	/**
	 * 删除本地缓存的图片文件；待上传的图片是唯一的一份，保留
	 */
	public static void deleteLocalCacheBGItems(List<BGItem> list) {
		for (BGItem item : list) {
			for (BGItemPic pic : getAllBgItemPic(item.strId)) {
				if (pic.bgState == BgStateEnum.UNUPLOAD)
					continue;
				deletePicFiles(pic);
				updateBGItemPicState(pic.fileKey, BgStateEnum.UNDOWNLOAD, false);
				updateBGItemPicState(pic.fileKey, BgStateEnum.UNDOWNLOAD, true);
			}
			if (item.bgState == BgStateEnum.DOWNLOAD)
				updateBgItemState(item.strId, BgStateEnum.UNDOWNLOAD);
		}
	}

	/**
	 * 删除本地数据库中的记录、图片、提醒及最近列表中的记录
	 */
	public static void deleteBGItems(List<BGItem> list) {
		DbUtils db = DbHelper.getUtils();
		for (BGItem item : list) {
			try {
				for (BGItemPic pic : getAllBgItemPic(item.strId))
					deletePicFiles(pic);
				db.delete(BGItemPic.class, WhereBuilder.b("bgItemStrId", "=", item.strId));
				db.delete(BGReminder.class, WhereBuilder.b("bgItemStrId", "=", item.strId));
				db.delete(BGItem.class, WhereBuilder.b("strId", "=", item.strId));
			} catch (DbException e) {
				LogUtils.e(e.getMessage());
			}
			AlarmHelper.cancelAlarm(item.strId);
			RecentlyService.deleteRecentlyByBg(item.strId);
		}
	}

	/**
	 * 删除服务器上的记录(只发送上传过的记录)
	 */
	public static void deleteBgItems(List<BGItem> list, final Handler handler) {
		if (list.size() == 0) {
			handler.sendEmptyMessage(BGFragment.NODATACANDELETE);
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (BGItem item : list) {
			if (item.serverId > 0)
				ids.append(ids.length() == 0 ? "" : ",").append(item.serverId);
		}
		if (ids.length() == 0) {
			handler.sendEmptyMessage(BGFragment.DELETEFINISH);
			return;
		}
		postJson(DELETE_URL, "{\"Ids\":[" + ids + "]}", new BaseRequestCallBack() {
			@Override
			public boolean onSuccess(String result) {
				handler.sendEmptyMessage(BGFragment.DELETEFINISH);
				return true;
			}
		});
	}

	private static void postJson(String url, String json, BaseRequestCallBack cbk) {
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(e.getMessage());
		}
		HttpHelper.postWithLogin(url, params, cbk);
	}

	// ////////////////////////////上传//////////////////////////////

	/**
	 * 上传自己创建的待上传记录：先把图片与缩略图传到OSS，再把记录保存到服务器
	 */
	public static void uploadBGItems(List<BGItem> list, final Handler handler) {
		final List<BGItem> items = new ArrayList<BGItem>();
		for (BGItem item : list) {
			if (item.createUserId == SessionContext.getUserId() && item.bgState == BgStateEnum.UNUPLOAD)
				items.add(item);
		}
		if (items.size() == 0) {
			handler.sendEmptyMessage(BGFragment.NODATACANDUPLOAD);
			return;
		}
		handler.sendEmptyMessage(BGFragment.BACKUPLOAD);
		final boolean[] failed = new boolean[1];
		for (BGItem item : items) {
			for (BGItemPic pic : getAllBgItemPic(item.strId)) {
				if (pic.bgState == BgStateEnum.UNUPLOAD)
					addUpload(pic.getPath(), pic.fileKey, pic.fileKey, false, failed);
				if (pic.thumbBgState == BgStateEnum.UNUPLOAD)
					addUpload(pic.getThumbPath(), pic.getThumbFileKey(), pic.fileKey, true, failed);
			}
		}
		OssUpload.start(new ICallback() {
			@Override
			public void doCallback(Object obj) {
				if (failed[0]) {
					handler.sendEmptyMessage(BGFragment.UPLOADFAILRUE);
					return;
				}
				saveOnServer(items, 0, handler);
			}
		});
	}

	private static void addUpload(String path, String key, final String picKey, final boolean isThumb,
			final boolean[] failed) {
		UploadFile file = new UploadFile();
		file.filePath = path;
		file.fileKey = key;
		file.isThumb = isThumb;
		OssUpload.addUpload(file, new SaveCallback() {
			public void onProgress(String objectKey, int byteCount, int totalSize) {
			}

			public void onFailure(String objectKey, OSSException ossException) {
				failed[0] = true;
			}

			public void onSuccess(String objectKey) {
				updateBGItemPicState(picKey, BgStateEnum.DOWNLOAD, isThumb);
			}
		});
	}

	/**
	 * 逐条保存到服务器，全部成功后发UPLOADFINISH
	 */
	private static void saveOnServer(final List<BGItem> items, final int index, final Handler handler) {
		if (index == items.size()) {
			handler.sendEmptyMessage(BGFragment.UPLOADFINISH);
			return;
		}
		final BGItem item = getBgItemFromCache(items.get(index).strId);
		if (item == null) {
			saveOnServer(items, index + 1, handler);
			return;
		}
		postJson(SAVE_URL, JSONHelper.toJson(item), new BaseRequestCallBack() {
			@Override
			public boolean onSuccess(String result) {
				BGItemResponse response = JSONHelper.fromJson(result, BGItemResponse.class);
				saveServerResult(item, response.data);
				saveOnServer(items, index + 1, handler);
				return true;
			}

			@Override
			public boolean onException(AppException ex) {
				handler.sendEmptyMessage(BGFragment.UPLOADFAILRUE);
				return super.onException(ex);
			}
		});
	}

	private static void saveServerResult(BGItem item, BGItem stored) {
		DbUtils db = DbHelper.getUtils();
		try {
			for (BGItemPic pic : item.pics) {
				BGItemPic s = findPic(stored.pics, pic.fileKey);
				if (s != null) {
					pic.serverId = s.serverId;
					pic.fileSize = s.fileSize;
					db.update(pic, "serverId", "fileSize");
				}
			}
			item.serverId = stored.serverId;
			item.createUserId = stored.createUserId;
			item.createDate = stored.createDate;
			item.bgDate = stored.bgDate;
			item.bgState = BgStateEnum.DOWNLOAD;
			db.update(item, "serverId", "createUserId", "createDate", "bgDate", "bgState");
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	// ////////////////////////////下载//////////////////////////////

	/**
	 * 下载所选记录中未下载的图片和缩略图；结束后刷新列表
	 */
	public static void downloadAllPic(List<BGItem> list, final Handler handler) {
		handler.sendEmptyMessage(4);
		final boolean[] failed = new boolean[1];
		final List<String> strIds = new ArrayList<String>();
		for (BGItem item : list) {
			strIds.add(item.strId);
			for (final BGItemPic pic : getAllBgItemPic(item.strId)) {
				if (pic.bgState == BgStateEnum.UNDOWNLOAD || !new File(pic.getPath()).exists())
					addDownload(pic.fileKey, pic.getPath(), pic.fileKey, false, failed);
				if (pic.thumbBgState == BgStateEnum.UNDOWNLOAD || !new File(pic.getThumbPath()).exists())
					addDownload(pic.getThumbFileKey(), pic.getThumbPath(), pic.fileKey, true, failed);
			}
		}
		OssDownload.start(new ICallback() {
			@Override
			public void doCallback(Object obj) {
				for (String strId : strIds) {
					boolean done = true;
					for (BGItemPic pic : getAllBgItemPic(strId)) {
						done &= pic.bgState == BgStateEnum.DOWNLOAD && pic.thumbBgState == BgStateEnum.DOWNLOAD;
					}
					if (done)
						updateBgItemState(strId, BgStateEnum.DOWNLOAD);
				}
				if (failed[0]) {
					Message msg = Message.obtain(handler, -1, "下载失败");
					msg.sendToTarget();
				} else {
					handler.sendEmptyMessage(BGFragment.DOWNLOADSUCCESS);
				}
				// 通知更新界面
				EventBus.getDefault().post(new RefreshEvent(), "BG");
			}
		});
	}

	private static void addDownload(String key, final String path, final String picKey, final boolean isThumb,
			final boolean[] failed) {
		OssDownload.addDownload(key, new GetBytesCallback() {
			public void onProgress(String objectKey, int byteCount, int totalSize) {
			}

			public void onFailure(String objectKey, OSSException ossException) {
				failed[0] = true;
				updateBGItemPicState(picKey, BgStateEnum.UNDOWNLOAD, isThumb);
			}

			public void onSuccess(String objectKey, byte[] data) {
				ImageUtils.saveFile(data, path);
				updateBGItemPicState(picKey, BgStateEnum.DOWNLOAD, isThumb);
			}
		});
	}

	// ////////////////////////////查看//////////////////////////////

	/**
	 * 打开记录的图片；mode 1 从变更列表打开，2 从最近列表打开。打开的记录加入最近列表
	 */
	public static void openBG(Activity ctx, String strId, int mode) {
		BGItem item = getBgItemFromCache(strId);
		if (item == null)
			return;
		RecentlyService.addBgItem(strId, item.prjId);
		Intent intent = new Intent(ctx, ShowPicActivity.class);
		intent.putExtra(EXTRA_BGITEMSTRID, strId);
		intent.putExtra(EXTRA_MODE, mode);
		ctx.startActivity(intent);
	}

	// ////////////////////////////提醒//////////////////////////////

	public static void showDateTimePickDialog(Activity activity, String initTime,
			DateTimePickDialogUtil.CallBack cbk) {
		new DateTimePickDialogUtil(activity, initTime).dateTimePicKDialog(cbk);
	}

	/**
	 * 保存记录的提醒时间；0为清除提醒，同时取消已设的闹钟
	 */
	public static void updateBGItemReminder(String strId, long time) {
		DbUtils db = DbHelper.getUtils();
		try {
			BGReminder reminder = db.findFirst(Selector.from(BGReminder.class).where("bgItemStrId", "=", strId));
			if (reminder == null) {
				reminder = new BGReminder();
				reminder.bgItemStrId = strId;
				BGItem item = db.findFirst(Selector.from(BGItem.class).where("strId", "=", strId));
				reminder.prjId = item == null ? SessionContext.getCurrentPrjId() : item.prjId;
			}
			reminder.reminderTime = time;
			db.saveOrUpdate(reminder);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
		if (time == 0L)
			AlarmHelper.cancelAlarm(strId);
	}
}

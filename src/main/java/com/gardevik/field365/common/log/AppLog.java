/*
 * Sets LogUtils output levels and writes usage records to the local database. Each record starts
 * from createLiXianLog, which stamps the session's user and project ids, the time, a device string
 * and the app version. Callers then set detail and actionType and save through DbHelper. init also
 * saves one record noting whether a fixed companion package is installed.
 */
package com.gardevik.field365.common.log;

import android.os.Build;

import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.models.OffLineLogInfo;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.Date;

/**
 * 公共日志管理类
 * 
 */
public class AppLog {

	public static void init(){
		// Debug, error and info output are on; verbose, warn and wtf are off.
		LogUtils.allowD = true;
		LogUtils.allowE = true;
		LogUtils.allowI = true;
		LogUtils.allowV = false;
		LogUtils.allowW = false;
		LogUtils.allowWtf = false;
		cadIsInstall();
	}
	
	/**
	 * 添加图库的日志记录
	 * @param fileKey
	 */
	public static void addTukuLog(String fileKey) {
		OffLineLogInfo log = createLiXianLog();
		log.detail = fileKey;
		// The action type is chosen by LoginService.isLogin at the moment of the call.
		log.actionType = LoginService.isLogin() ? "off-line-look":"on-line-look";
		try {
			// A database failure is logged and swallowed, so callers never see it.
			DbHelper.getUtils().save(log);
			LogUtils.e("日志记录，打开文件key="+fileKey);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * 添加了本地的日志缓存记录
	 * @param strId
	 *            模型id
	 */
	public static void addBGLog(String strId) {

		OffLineLogInfo log = createLiXianLog();
		log.detail = strId;
		log.actionType = LoginService.isLogin() ? "off-line-look-bg":"on-line-look-bg";
		try {
			DbHelper.getUtils().save(log);
			LogUtils.e("日志记录，打开文件key="+strId);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}

	}

	/**
	 * 创建离线日志
	 * 
	 * @return 离线日志
	 */
	private static OffLineLogInfo createLiXianLog() {

		OffLineLogInfo log = new OffLineLogInfo();
		// Both ids come from SessionContext; with no user, userID is -1.
		log.userID = SessionContext.getUserId();
		log.projectID = SessionContext.getCurrentPrjId();
		log.actionTime = new Date();
		log.tag = "Android";
		// Builds "Android:<model>:<release>" from the tag and the Build fields.
		log.device_Mod = new StringBuilder(log.tag).append(":")
				.append(Build.MODEL).append(":")
						.append(Build.VERSION.RELEASE).toString();
		// Default detail, which every caller in this class overwrites.
		log.detail = "=";
		log.version = OtherTools.getPackageInfo().versionName;

		return log;
	}

	/**
	 * 统计cad是否安装
	 */
	private static void cadIsInstall(){
		// Checked once per init call and saved as its own record.
		boolean cadAppInstall = OtherTools.isAppInstalled("com.gardevik.drawingexplorer");
		try {
			OffLineLogInfo log = createLiXianLog();
			// Stored as the text "true" or "false".
			log.detail = cadAppInstall + "";
			log.actionType = "cadAppInstall";
			DbHelper.getUtils().save(log);
		} catch (DbException e) {
			
		}
		
	}

}

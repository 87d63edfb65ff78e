/*
 * Keeps a per-project list of recently opened items as RecentlyInfo rows in the local xUtils
 * database. The mode column tells the two kinds apart: mode 1 is keyed by fileId and resolved
 * through TukuService, and mode 2 is keyed by a bg id in extend1 and resolved from the BGService
 * cache. Both add methods upsert, so opening an item again only refreshes its lastOpenTime. The
 * list query returns rows newest first and then attaches each row's related object. Every method
 * logs a DbException and returns instead of throwing it.
 */
package com.gardevik.field365.module.recently.service;

import android.database.Cursor;

import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentlyService {

	/**
	 * Upserts the mode 1 row for this (prjId, fileId) pair, so repeated opens never create
	 * duplicates.
	 */
	public static void addTukuFile(long fileId, long prjId) {
		DbUtils db = DbHelper.getUtils();
		try {
			// 查询是否已经添加在最近

			RecentlyInfo info = db.findFirst(Selector
					.from(RecentlyInfo.class).where("prjId", "=", prjId)
					.and("fileId", "=", fileId).and("mode", "=", 1));

			if (info == null) {
				info = new RecentlyInfo();
				info.fileId = fileId;
				info.prjId = prjId;
				info.mode = 1; // 1为图库
				info.lastOpenTime = new Date();
				db.save(info);
			} else {
				info.lastOpenTime = new Date();
				// Only the lastOpenTime column is written, so the other fields keep the values
				// from the first save.
				db.update(info, "lastOpenTime");
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * Same upsert as addTukuFile, except the row is matched on extend1 = bgId with mode 2 and
	 * fileId is left unset.
	 */
	public static void addBgItem(String bgId, long prjId) {

		DbUtils db = DbHelper.getUtils();
		try {
			// 查询是否已经添加在最近

			RecentlyInfo info = db.findFirst(Selector
					.from(RecentlyInfo.class).where("prjId", "=", prjId)
					.and("extend1", "=", bgId).and("mode", "=", 2));

			if (info == null) {
				info = new RecentlyInfo();
				info.extend1 = bgId;
				info.prjId = prjId;
				info.mode = 2; // 2为成果
				info.lastOpenTime = new Date();
				db.save(info);
			} else {
				info.lastOpenTime = new Date();
				db.update(info, "lastOpenTime");
			}

		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * 查询最近列表数据
	 */
	public static List<RecentlyInfo> getRecentlyFileList(long prjId) {
		String TableName = TableUtils.getTableName(RecentlyInfo.class);

		// The column order here must match the cursor indexes 0–7 read below. prjId is a long, so
		// concatenating it needs no quoting, and the descending sort puts the most recently opened
		// entry first.
		String sql = "select id,prjId,fileId,lastOpenTime,extend1,extend2,extend3,mode from "
				+ TableName + " where prjId = " + prjId + " order by lastOpenTime desc";

		DbUtils db = DbHelper.getUtils();

		List<RecentlyInfo> list = new ArrayList<RecentlyInfo>();
		Cursor cursor;
		try {
			cursor = db.execQuery(sql);
			RecentlyInfo info = new RecentlyInfo();
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						info = new RecentlyInfo();
						info.id = cursor.getLong(0);
						info.prjId = cursor.getLong(1);
						info.fileId = cursor.getLong(2);
						// Column 3 is read as a long and wrapped as java.sql.Date, which is a
						// java.util.Date subclass, so it fits the lastOpenTime field.
						info.lastOpenTime = new java.sql.Date(cursor.getLong(3));
						info.extend1 = cursor.getString(4);
						info.extend2 = cursor.getString(5);
						info.extend3 = cursor.getString(6);
						info.mode = cursor.getInt(7);
						list.add(info);
					}
				} catch (Throwable e) {
					// A failure while reading rows becomes a DbException that the outer catch
					// logs. The rows read so far are still returned, but the enrichment loop below
					// is skipped.
					throw new DbException(e);
				} finally {
					IOUtils.closeQuietly(cursor);
				}
			}

			// Enrichment runs after the cursor is closed. A row whose mode is neither 1 nor 2 gets
			// neither fileTree nor bgItem.
			for (RecentlyInfo recentlyInfo : list) {
				if (recentlyInfo.mode == 1) {
					recentlyInfo.fileTree = TukuService.getFileTreeFromDb(prjId, recentlyInfo.fileId);
				} else if (recentlyInfo.mode == 2) {
					recentlyInfo.bgItem = BGService.getBgItemFromCache(recentlyInfo.extend1);
				}
			}

		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}

		return list;
	}

	/**
	 * 删除最近列表中的图库图纸文件
	 */
	public static void deleteRecentlyByTuku(long fileId) {
		DbUtils db = DbHelper.getUtils();
		try {
			// Matches on fileId alone, so rows for this file are removed from every project.
			db.delete(RecentlyInfo.class,
					WhereBuilder.b("fileId", "=", fileId));
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * 删除最近列表中的成果
	 */
	public static void deleteRecentlyByBg(String bgId) {
		DbUtils db = DbHelper.getUtils();
		try {
			// Matches on extend1 alone, so rows for this bg id are removed from every project.
			db.delete(RecentlyInfo.class,
					WhereBuilder.b("extend1", "=", bgId));
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	/**
	 * 从最近列表中删除文件
	 */
	public static void deleteRecentlyInfos(List<Long> recentIds) {
		DbUtils db = DbHelper.getUtils();
		try {
			// Deletes by primary key using an "in" list of RecentlyInfo ids.
			db.delete(RecentlyInfo.class,
					WhereBuilder.b("id", "in", recentIds));
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}
}

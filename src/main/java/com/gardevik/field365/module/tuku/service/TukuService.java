/*
 * Stores a project's file tree (folders, files, and each file's versions and attachments) in local
 * SQLite tables and mirrors it in two static caches. getFromDb reads a project's rows, hangs
 * versions and attachments on their files, links children to parents and rebuilds both caches.
 * firstSaveAllData2Db fills the caches from a server tree and writes it through SaveDataTask in
 * the background. updateFileTree diffs a server tree against local nodes, deletes, inserts and
 * updates rows, then reloads through getFromDb. updateFileTree consults treeMap while saving
 * versions and attachments, so it relies on an earlier load or first save having filled that
 * cache.
 */
package com.gardevik.field365.module.tuku.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.BaseFile.LoadType;
import com.gardevik.field365.module.tuku.info.FileAttach;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TukuService {
	/**
	 * Holds every node of the most recently loaded or first-saved project, keyed by fileId.
	 * getFromDb and firstSaveAllData2Db replace it whole, clearTreeCache drops it, and
	 * findFileTree and updateFileTree read it.
	 */
	private static Map<Long, FileTree> treeMap;
	/**
	 * Groups that project's attachments by serverId. Each key holds a list because several files
	 * may carry attachments with the same serverId, and updateFileAttachLoadType changes all of
	 * them at once.
	 */
	private static Map<Long, List<FileAttach>> attachMap;

	/**
	 * Raised for a first save until its task's onPostExecute, and during updateFileTree's write
	 * block. getFromDb also lowers it on entry.
	 */
	public static boolean isWriting = false;

	/**
	 * 判断图库项目是否有数据库
	 * 
	 * @param prjId
	 * @return
	 */
	public static boolean hasDb(long prjId) {
		// Any single FileTree row with this prjId counts as local data. A DbException is printed
		// and the method falls through to return false.
		DbUtils db = DbHelper.getUtils();
		FileTree temp = null;
		try {
			temp = db.findFirst(Selector.from(FileTree.class).where("prjId",
					"=", prjId));
		} catch (DbException e) {
			e.printStackTrace();
		}

		return temp != null;
	}

	/**
	 * 从数据库取出文件树数据
	 * 
	 * @param prjId
	 * @return
	 */
	public static FileTree getFromDb(long prjId) {
		// Reading never writes, so the flag is lowered on entry. A negative prjId returns null
		// before either cache is touched.
		isWriting = false;
		if(prjId<0)
			return null;
		
		FileTree root = null;
		try {
			// When there are no tree rows, null is returned before the maps below are replaced, so
			// the earlier caches stay as they were.
			List<FileTree> list = getAllFileTree(prjId);
			if (list == null || list.size() == 0)
				return null;

			List<FileVersion> vers = getAllFileVersion(prjId);
			if (vers == null)
				vers = new ArrayList<FileVersion>();

			List<FileAttach> atts = getAllFileAttach(prjId);
			if (atts == null)
				atts = new ArrayList<FileAttach>();

			treeMap = new HashMap<Long, FileTree>();
			attachMap = new HashMap<Long, List<FileAttach>>();

			// Every attachment row is grouped here before the loop further down removes matched
			// ones from atts. attachMap therefore also keeps rows whose fileId matches no node.
			for (FileAttach att : atts) {
				if (!attachMap.containsKey(att.serverId)) {
					List<FileAttach> tempList = new ArrayList<FileAttach>();
					attachMap.put(att.serverId, tempList);
				}

				attachMap.get(att.serverId).add(att);
			}

			for (FileTree item : list) {
				treeMap.put(item.fileId, item);
			}

			// Walking backwards lets remove(i) drop a matched version without shifting entries not
			// yet visited. The query returns versions newest first, so each file's fileVersions
			// fills oldest first. Versions whose fileId matches no node stay in vers and are
			// dropped.
			for (int i = vers.size() - 1; i >= 0; i--) {
				FileVersion v = vers.get(i);
				long fileId = v.fileId;
				if (treeMap.containsKey(fileId)) {
					treeMap.get(fileId).fileVersions.add(v);
					vers.remove(i);
				}
			}

			for (int i = atts.size() - 1; i >= 0; i--) {
				FileAttach a = atts.get(i);
				long fileId = a.fileId;
				if (treeMap.containsKey(fileId)) {
					treeMap.get(fileId).fileAttachs.add(a);
					atts.remove(i);
				}
			}

			List<FileTree> roots = new ArrayList<FileTree>();

			// Rows arrive sorted by fileName, so each folder receives its children in name order.
			// A node whose parentId matches no loaded fileId becomes a root candidate.
			for (FileTree fileTree : list) {
				long parentId = fileTree.parentId;
				if (treeMap.containsKey(parentId)) {
					treeMap.get(parentId).addChild(fileTree);
				} else {
					roots.add(fileTree);
				}
			}

			// Only the first parentless node in name order is returned. Any other parentless nodes
			// are still reachable through treeMap.
			if (roots.size() == 0)
				root = null;
			else
				root = roots.get(0);

		} catch (DbException e) {
			// A DbException from any of the reads is logged and the method returns null.
			LogUtils.e(e.getMessage());
		}

		return root;
	}

	/**
	 * 首次保存文件树等数据
	 * 
	 * @param root
	 *            根目录
	 * @param prjId
	 *            项目id
	 * 
	 * @return
	 */
	public FileTree firstSaveAllData2Db(FileTree root, long prjId, int version) {
		// Everything up to the execute call runs on the caller's thread. It stamps prjId on every
		// descendant and its versions and attachments, refills both caches and links each
		// descendant to its parent object. It then hands the insert to SaveDataTask and returns
		// the same root at once, before any row is stored; isWriting stays true until the task
		// finishes.
		isWriting = true;
		// Expansion starts from the root's children, so the root is put into treeMap separately
		// and does not get prjId stamped by the loop below.
		List<FileTree> children = getExpandList(root.children);
		
		treeMap = new HashMap<Long, FileTree>();
		treeMap.put(root.fileId, root);
		attachMap = new HashMap<Long, List<FileAttach>>();

		for (FileTree node : children) {
			node.prjId = prjId;
			treeMap.put(node.fileId, node);

			// Only file nodes contribute versions and attachments to the cache and, later, to the
			// tables.
			if (node.isFile) {
				for (FileAttach att : node.fileAttachs) {
					att.prjId = prjId;

					if (!attachMap.containsKey(att.serverId)) {
						List<FileAttach> tempList = new ArrayList<FileAttach>();
						attachMap.put(att.serverId, tempList);
					}

					attachMap.get(att.serverId).add(att);
				}

				for (FileVersion ver : node.fileVersions) {
					ver.prjId = prjId;
				}
			}
		}

		// Each descendant is linked to its parent object by looking the parentId up in treeMap. A
		// parentId that matches no node leaves parent unset.
		for (FileTree fileTree : children) {
			long parentId = fileTree.parentId;
			if (treeMap.containsKey(parentId)) {
				fileTree.parent = treeMap.get(parentId);
			}
		}

		TaskArgs args = new TaskArgs();
		args.tree = root;
		args.prjId = prjId;
		args.version = version;
		// The task writes these nodes, not treeMap, which a later load or a cache clear may replace.
		args.nodes = new ArrayList<FileTree>(treeMap.values());

		// AsyncTask runs doInBackground off the main thread and onPostExecute back on it; execute
		// is meant to be called from the main thread.
		new SaveDataTask().execute(args);

		return root;
	}

	/**
	 * 更新fileTree
	 * 
	 * @param olds
	 *            本地旧的数据
	 * @param tree
	 *            服务器端新的数据
	 * @param prjId
	 * @return
	 */
	public FileTree updateFileTree(List<FileTree> olds, FileTree tree, long prjId) {

		// A node's identity is the pair fileId plus parentId, so a node moved to another folder
		// counts as deleted and re-added. Example: old pairs (5,1),(6,1) and new pairs (5,1),(6,2)
		// give add (6,2) and delete (6,1), while (5,1) is checked for changes.
		DbUtils db = DbHelper.getUtils();

		// The local nodes are expanded with their whole subtrees. The server tree is expanded from
		// its root's children, so the server root never takes part in the diff.
		List<FileTree> oldlist = findAllChildrenFile(olds);

		List<FileTree> news = tree.children;
		List<FileTree> newlist = getExpandList(news);

		List<FileTree> updatelist = new ArrayList<FileTree>();
		List<FileTree> addlist = new ArrayList<FileTree>();
		List<FileTree> dellist = new ArrayList<FileTree>();

		List<FileVersion> updateVersionList = new ArrayList<FileVersion>();
		List<FileVersion> delVersionList = new ArrayList<FileVersion>();

		List<FileAttach> updateAttachList = new ArrayList<FileAttach>();
		List<FileAttach> delAttachList = new ArrayList<FileAttach>();

		// 遍历找出更新和新增的项
		for (FileTree newTree : newlist) {
			// Every server node gets the project id before any write.
			newTree.prjId = prjId;
			boolean isAdd = true;
			for (FileTree oldTree : oldlist) {
				if ((newTree.fileId == oldTree.fileId)
						&& (newTree.parentId == oldTree.parentId)) {
					isAdd = false;

					// Attachments are diffed for every matched file, even when the file node
					// itself is unchanged.
					if (newTree.isFile) {
						compare2(newTree.fileAttachs, oldTree.fileAttachs,
								updateAttachList, delAttachList);
					}

					// 1.判断版本號，不一致更新
					// 2.判断文件名，文件名有改变更新
					if (newTree.version != oldTree.version
							|| newTree.fileName == null
							|| !newTree.fileName.equals(oldTree.fileName)) {
						// A null new fileName also counts as a change. Versions are diffed only
						// for nodes that changed.
						updatelist.add(newTree);

						// 判断文件版本列表是否有变化，更新
						if (newTree.isFile) {
							compare2(newTree.fileVersions,
									oldTree.fileVersions, updateVersionList,
									delVersionList);
						}
					}
				}
			}

			if (isAdd) {
				addlist.add(newTree);
			}
		}

		// 遍历找出需要删除的项
		for (FileTree oldTree : oldlist) {
			boolean isDel = true;

			for (FileTree newTree : newlist) {
				if (newTree.fileId == oldTree.fileId
						&& newTree.parentId == oldTree.parentId) {
					isDel = false;
					break;
				}
			}

			if (isDel) {
				dellist.add(oldTree);
			}
		}
		try {
			// The flag covers only the write block. The finally clause lowers it even when a
			// DbException stops the writes midway.
			isWriting = true;
			// Creating all four tables first keeps the deletes and updates below from failing when
			// the tables do not exist yet.
			db.createTableIfNotExist(FileTree.class);
			db.createTableIfNotExist(FileVersion.class);
			db.createTableIfNotExist(FileAttach.class);
			db.createTableIfNotExist(DownloadInfo.class);

			// 删除
			for (FileTree fileTree : dellist) {

				// Deleting by fileId alone clears the node's rows in all five tables, including
				// DownloadInfo and RecentlyInfo. Deletes run before insertFileTree, so a moved
				// node's new row, which shares the fileId, is inserted after its old row is
				// removed and survives.
				long fileId = fileTree.fileId;
				db.deleteWithOutTransaction(FileTree.class,
						WhereBuilder.b("fileId", "=", fileId));
				db.deleteWithOutTransaction(FileVersion.class,
						WhereBuilder.b("fileId", "=", fileId));
				db.deleteWithOutTransaction(FileAttach.class,
						WhereBuilder.b("fileId", "=", fileId));
				db.deleteWithOutTransaction(DownloadInfo.class,
						WhereBuilder.b("fileId", "=", fileId));
				db.deleteWithOutTransaction(RecentlyInfo.class,
						WhereBuilder.b("fileId", "=", fileId));
			}

			// 插入
			insertFileTree(addlist);

			// 更新
			for (FileTree fileTree : updatelist) {
				// Changed nodes are matched by fileId alone, and the row's new values come from
				// the server node.
				db.updateWithOutTransaction(fileTree,
						WhereBuilder.b("fileId", "=", fileTree.fileId));
			}

			// 文件版本添加更新
			for (FileVersion ver : updateVersionList) {
				// A version is written only when its file is in treeMap. If the cached node
				// already holds a version with the same serverId, the row is updated by serverId
				// and fileId; otherwise it is saved as a new row. treeMap here is still the cache
				// from before this call, since it is rebuilt only by getFromDb at the end.
				long fileId = ver.fileId;
				ver.prjId = prjId;

				if (treeMap.containsKey(fileId)) {
					FileTree temp = treeMap.get(fileId);
					boolean isFind = false;
					for (FileVersion tempVer : temp.fileVersions) {
						if (tempVer.serverId == ver.serverId) {
							isFind = true;
							break;
						}
					}

					if (!isFind)
						db.saveWithOutTransaction(ver);
					else
						db.updateWithOutTransaction(
								ver,
								WhereBuilder
										.b("serverId", "=", ver.serverId)
										.and("fileId", "=", ver.fileId));
				}
			}
			// 删除版本
			for (FileVersion ver : delVersionList) {
				// Rows are deleted only when both serverId and fileId match, the same key compare2
				// uses.
				db.deleteWithOutTransaction(FileVersion.class, WhereBuilder.b(
						"serverId", "=", ver.serverId).and("fileId", "=",
						ver.fileId));
			}

			// 文件附件添加更新
			for (FileAttach att : updateAttachList) {
				// Attachments follow the same save-or-update rule as versions, checked against the
				// cached node's fileAttachs.
				long fileId = att.fileId;
				att.prjId = prjId;

				if (treeMap.containsKey(fileId)) {
					FileTree temp = treeMap.get(fileId);
					boolean isFind = false;
					for (FileAttach tempAtt : temp.fileAttachs) {
						if (tempAtt.serverId == att.serverId) {
							isFind = true;
							break;
						}
					}

					if (!isFind)
						db.saveWithOutTransaction(att);
					else
						db.updateWithOutTransaction(
								att,
								WhereBuilder
										.b("serverId", "=", att.serverId)
										.and("fileId", "=", att.fileId));
				}
			}
			// 删除附件
			for (FileAttach att : delAttachList) {
				db.deleteWithOutTransaction(FileAttach.class, WhereBuilder.b(
						"serverId", "=", att.serverId)
						.and("fileId", "=", att.fileId));
			}

		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		} finally{
			isWriting = false;
		}

		// Reloading rebuilds both caches and returns the fresh root, or null when no rows remain
		// for prjId.
		return getFromDb(prjId);
	}

	/**
	 * 根据fileId，返回一个filetree
	 * 
	 * @param fileId
	 * @return
	 */
	public static FileTree findFileTree(long fileId) {
		// Returns null when nothing has been loaded, after clearTreeCache, or when fileId belongs
		// to no node of the cached project.
		if (treeMap != null && treeMap.containsKey(fileId))
			return treeMap.get(fileId);
		else
			return null;
	}

	/**
	 * 清除treemap缓存
	 */
	public static void clearTreeCache() {
		// Only treeMap is dropped; attachMap keeps its entries.
		if (treeMap != null)
			treeMap = null;
	}

	/**
	 * 更新缓存内下载状态
	 * @param serverId
	 * @param loadType
	 */
	public static void updateFileAttachLoadType(long serverId, LoadType loadType){
		// Only cached objects change; nothing is written to the database. An unknown serverId or
		// an empty cache is ignored.
		if(attachMap == null || !attachMap.containsKey(serverId))
			return ; 
		
		List<FileAttach> list = attachMap.get(serverId);
		for(FileAttach fileAttach : list){
			fileAttach.loadType = loadType;
		}
	}
	
	/**
	 * 找到一个目录下面的所有文件
	 * 
	 * @param fileId
	 * @return
	 */
	private static List<FileTree> findAllChildrenFile(long fileId) {
		// Returns the cached node with this fileId followed by its expanded descendants. An
		// unknown fileId or an empty cache yields an empty list.
		List<FileTree> result = null;
		FileTree tem = findFileTree(fileId);

		if (tem != null) {
			result = getExpandList(tem);
		} else
			result = new ArrayList<FileTree>();

		return result;
	}

	/**
	 * 对比两个数组
	 * 
	 * @param newVers
	 * @param oldVers
	 * @param updateVersionList
	 * @param delVersionList
	 */
	private static <T extends BaseFile> void compare2(List<T> newVers,
			List<T> oldVers, List<T> updateVersionList, List<T> delVersionList) {

		// Both passes match on serverId plus fileId, and each inner loop breaks on a match, so an
		// index that reaches the length means no match was found. Example: old {A,B} and new
		// {B,C}. The first pass puts A in the delete list, the second puts C in the update list,
		// and B goes in neither. The update list therefore only receives entries missing from the
		// old list.
		int i, j, oldLen = oldVers.size(), newLen = newVers.size();

		for (i = 0; i < oldLen; i++) {
			T oldVer = oldVers.get(i);
			for (j = 0; j < newLen; j++) {
				T newVer = newVers.get(j);
				if (oldVer.serverId == newVer.serverId
						&& oldVer.fileId == newVer.fileId) {
					break;
				}
			}

			// 没找到就添加到删除集合
			if (j == newLen)
				delVersionList.add(oldVer);
		}

		for (j = 0; j < newLen; j++) {
			T newVer = newVers.get(j);
			for (i = 0; i < oldLen; i++) {
				T oldVer = oldVers.get(i);
				if (oldVer.serverId == newVer.serverId
						&& oldVer.fileId == newVer.fileId) {
					break;
				}
			}

			// 没找到就添加到更新集合
			if (i == oldLen)
				updateVersionList.add(newVer);
		}
	}

	/**
	 * 找到一个目录下面的所有文件
	 * 
	 * @param list
	 * @return
	 */
	private static List<FileTree> findAllChildrenFile(List<FileTree> list) {
		// A null list gives an empty result. Each node is expanded with its subtree, so a node
		// listed together with one of its ancestors appears twice.
		List<FileTree> result = new ArrayList<FileTree>();

		if (list != null) {
			for (FileTree fileTree : list) {
				List<FileTree> temp = getExpandList(fileTree);
				result.addAll(temp);
			}
		}
		return result;
	}

	/**
	 * 列表展开
	 * 
	 * @param nodes
	 * @return
	 */
	private static List<FileTree> getExpandList(List<FileTree> nodes) {
		// Each top node is added and then expanded, whether or not it is a file.
		List<FileTree> result = new ArrayList<FileTree>();
		for (FileTree fileTree : nodes) {
			result.add(fileTree);
			expandFn(result, fileTree);
		}

		return result;
	}

	/**
	 * 列表展开
	 * 
	 * @param node
	 * @return
	 */
	public static List<FileTree> getExpandList(FileTree node) {
		// A null node yields an empty list.
		List<FileTree> result = new ArrayList<FileTree>();
		if (node != null) {
			result.add(node);
			expandFn(result, node);
		}
		return result;
	}

	/**
	 * 展开函数
	 * 
	 * @param result
	 * @param node
	 */
	private static void expandFn(List<FileTree> result, FileTree node) {

		// Builds a pre-order walk: folder A holding file f and folder B, with B holding g, gives
		// A, f, B, g. Recursion enters only non-file children, so entries under a file child are
		// skipped.
		if (node.children.size() > 0) {
			for (FileTree n : node.children) {
				result.add(n);
				if (!n.isFile)
					expandFn(result, n);
			}
		}

	}

	/**
	 * 从数据库中,根据prjId查出所有的fileTree信息
	 * 
	 * @param prjId
	 * @return
	 * @throws DbException
	 */
	private static List<FileTree> getAllFileTree(long prjId) throws DbException {
		// The select order fixes the column indexes read below. Sorting by fileName gives
		// getFromDb its child order. The version and isRoot columns are not read.
		List<FileTree> result = new ArrayList<FileTree>();
		FileTree fileTree = new FileTree();
		DbUtils db = DbHelper.getUtils();
		String fileTreeTableName = TableUtils.getTableName(fileTree
				.getClass());
		String sql = "select id,prjId,fileId,parentId,fileName,"
				+ "isFile,lastUpdateTime,fileType" + " from " + fileTreeTableName
				+ " where prjId = " + prjId + " order by fileName";

		Cursor cursor = db.execQuery(sql);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileTree = new FileTree();

					fileTree.id = cursor.getLong(0);
					fileTree.prjId = cursor.getLong(1);
					fileTree.fileId = cursor.getLong(2);
					fileTree.parentId = cursor.getLong(3);
					fileTree.fileName = cursor.getString(4);
					// insertFileTree stores isFile as 1 or 0, so any other value reads as false.
					// lastUpdateTime is stored as epoch milliseconds.
					fileTree.isFile = cursor.getInt(5) == 1 ? true : false;
					fileTree.lastUpdateTime = new Date(cursor.getLong(6));
					fileTree.fileType = cursor.getInt(7);
					result.add(fileTree);
				}
			} catch (Throwable e) {
				// Any failure while reading rows is rethrown as a DbException; the finally block
				// closes the cursor either way.
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}
		return result;
	}
	
	
	/**
	 * 从数据库中,根据prjId和fileId查出fileTree的信息
	 * 
	 * @param prjId
	 * @param fileId
	 * @return
	 * @throws DbException
	 */
	public static FileTree getFileTreeFromDb(long prjId, long fileId) throws DbException {
		// If several rows match, the last one read wins. If none match, a new empty FileTree is
		// returned with only the versions and attachments attached below.
		FileTree fileTree = new FileTree();
		DbUtils db = DbHelper.getUtils();
		String fileTreeTableName = TableUtils.getTableName(fileTree
				.getClass());
		String sql = "select id,prjId,fileId,parentId,fileName,"
				+ "isFile,lastUpdateTime,fileType" + " from " + fileTreeTableName
				+ " where prjId = " + prjId + " and  fileId = " + fileId;

		Cursor cursor = db.execQuery(sql);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileTree = new FileTree();
					fileTree.id = cursor.getLong(0);
					fileTree.prjId = cursor.getLong(1);
					fileTree.fileId = cursor.getLong(2);
					fileTree.parentId = cursor.getLong(3);
					fileTree.fileName = cursor.getString(4);
					fileTree.isFile = cursor.getInt(5) == 1 ? true : false;
					fileTree.lastUpdateTime = new Date(cursor.getLong(6));
					fileTree.fileType = cursor.getInt(7);
				}
			} catch (Throwable e) {
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}
		
		fileTree.fileVersions = getFileVersionsFromDB(prjId, fileId);
		fileTree.fileAttachs = getFileAttachsFromDB(prjId, fileId); 
		
		return fileTree;
	}
	
	
	/**
	 * 从数据库中，根据perjectId查出所有fileVersion的信息
	 * 
	 * @param prjId
	 * @return
	 * @throws DbException
	 */
	private static List<FileVersion> getAllFileVersion(long prjId)
			throws DbException {
		List<FileVersion> result = new ArrayList<FileVersion>();
		FileVersion fileVersion = new FileVersion();
		DbUtils db = DbHelper.getUtils();
		String fileVersionTableName = TableUtils.getTableName(fileVersion
				.getClass());
		String sql = "select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,serverId,loadType,fileType"
				+ " from "
				+ fileVersionTableName
				+ " where prjId = " + prjId + " order by lastUpdateTime desc";

		Cursor cursor = db.execQuery(sql);
		 
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileVersion = new FileVersion();

					fileVersion.id = cursor.getLong(0);
					fileVersion.prjId = cursor.getLong(1);
					fileVersion.fileId = cursor.getLong(2);
					fileVersion.fileName = cursor.getString(3);
					fileVersion.fileKey = cursor.getString(4);
					fileVersion.fileSize = cursor.getLong(5);
					fileVersion.lastUpdateTime = new Date(cursor.getLong(6));
					fileVersion.serverId = cursor.getLong(7);
					// loadType is stored by enum name. A name not in LoadType makes valueOf throw,
					// and the catch rewraps that as a DbException.
					fileVersion.loadType = cursor.getString(8) == null ? null : LoadType.valueOf(cursor.getString(8));
					fileVersion.fileType = cursor.getString(9);
					
					result.add(fileVersion);
				}
			} catch (Throwable e) {
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}

		return result;
	}

	
	/**
	 * 从数据库中，根据perjectId和fileId查出所有fileVersion的信息
	 * 
	 * @param prjId
	 * @param fileId
	 * @return
	 * @throws DbException
	 */
	private static List<FileVersion> getFileVersionsFromDB(long prjId, long fileId)
			throws DbException {
		// Reads like getAllFileVersion but limited to one file, still newest first.
		List<FileVersion> result = new ArrayList<FileVersion>();
		FileVersion fileVersion = new FileVersion();
		DbUtils db = DbHelper.getUtils();
		String fileVersionTableName = TableUtils.getTableName(fileVersion
				.getClass());
		String sql = "select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,serverId,loadType,fileType"
				+ " from "
				+ fileVersionTableName
				+ " where prjId = " + prjId + " and " + "fileId = " + fileId + " order by lastUpdateTime desc";

		Cursor cursor = db.execQuery(sql);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileVersion = new FileVersion();
					
					fileVersion.id = cursor.getLong(0);
					fileVersion.prjId = cursor.getLong(1);
					fileVersion.fileId = cursor.getLong(2);
					fileVersion.fileName = cursor.getString(3);
					fileVersion.fileKey = cursor.getString(4);
					fileVersion.fileSize = cursor.getLong(5);
					fileVersion.lastUpdateTime = new Date(cursor.getLong(6));
					fileVersion.serverId = cursor.getLong(7);
					fileVersion.loadType = cursor.getString(8) == null ? null : LoadType.valueOf(cursor.getString(8));
					fileVersion.fileType = cursor.getString(9);
					result.add(fileVersion);
				}
			} catch (Throwable e) {
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}

		return result;
	}
	
	/**
	 * 从数据库中，根据prjId查出所有fileAttach的信息
	 * 
	 * @param prjId
	 * @return
	 * @throws DbException
	 */
	private static List<FileAttach> getAllFileAttach(long prjId)
			throws DbException {
		List<FileAttach> result = new ArrayList<FileAttach>();
		FileAttach fileAttach = new FileAttach();
		DbUtils db = DbHelper.getUtils();
		String fileAttachTableName = TableUtils.getTableName(fileAttach
				.getClass());
		// attachType sits between lastUpdateTime and serverId, so serverId is read at index 8,
		// loadType at 9 and fileType at 10.
		String sql = "select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,attachType,serverId,loadType,fileType"
				+ " from "
				+ fileAttachTableName
				+ " where prjId = " + prjId + " order by lastUpdateTime desc";

		Cursor cursor = db.execQuery(sql);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileAttach = new FileAttach();

					fileAttach.id = cursor.getLong(0);
					fileAttach.prjId = cursor.getLong(1);
					fileAttach.fileId = cursor.getLong(2);
					fileAttach.fileName = cursor.getString(3);
					fileAttach.fileKey = cursor.getString(4);
					fileAttach.fileSize = cursor.getLong(5);
					fileAttach.lastUpdateTime = new Date(cursor.getLong(6));
					fileAttach.attachType = cursor.getString(7);
					fileAttach.serverId = cursor.getLong(8);
					fileAttach.loadType = cursor.getString(9) == null ? null : LoadType.valueOf(cursor.getString(9));
					fileAttach.fileType = cursor.getString(10);
					result.add(fileAttach);
				}
			} catch (Throwable e) {
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}

		return result;
	}

	/**
	 * 从数据库中，根据projectId和flleId查出所有FileAttach的信息
	 * 
	 * @param prjId
	 * @param fileId
	 * @return
	 * @throws DbException
	 */
	private static List<FileAttach> getFileAttachsFromDB(long prjId, long fileId)
			throws DbException {
		// Reads like getAllFileAttach but limited to one file.
		List<FileAttach> result = new ArrayList<FileAttach>();
		FileAttach fileAttach = new FileAttach();
		DbUtils db = DbHelper.getUtils();
		String fileAttachTableName = TableUtils.getTableName(fileAttach
				.getClass());
		String sql = "select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,attachType,serverId,loadType,fileType"
				+ " from "
				+ fileAttachTableName
				+ " where prjId = " + prjId + " and " + "fileId = " + fileId + " order by lastUpdateTime desc";

		Cursor cursor = db.execQuery(sql);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					fileAttach = new FileAttach();

					fileAttach.id = cursor.getLong(0);
					fileAttach.prjId = cursor.getLong(1);
					fileAttach.fileId = cursor.getLong(2);
					fileAttach.fileName = cursor.getString(3);
					fileAttach.fileKey = cursor.getString(4);
					fileAttach.fileSize = cursor.getLong(5);
					fileAttach.lastUpdateTime = new Date(cursor.getLong(6));
					fileAttach.attachType = cursor.getString(7);
					fileAttach.serverId = cursor.getLong(8);
					fileAttach.loadType = cursor.getString(9) == null ? null : LoadType.valueOf(cursor.getString(9));
					fileAttach.fileType = cursor.getString(10);
					result.add(fileAttach);
				}
			} catch (Throwable e) {
				throw new DbException(e);
			} finally {
				IOUtils.closeQuietly(cursor);
			}
		}

		return result;
	}
	
	/**
	 * 插入fileTree
	 * 
	 * @param list
	 */
	public void insertFileTree(Collection<FileTree> list) {
		// In each SQL string, the column order sets the bind index; for example, fileName is the
		// eighth FileTree column, hence bindString(8, ...). The whole collection is one
		// transaction: setTransactionSuccessful is reached only after every row, so any throw
		// leaves endTransaction to roll everything back.
		SQLiteDatabase db = DbHelper.getUtils().getDatabase();
		SQLiteStatement statement;

		String sql = "INSERT INTO com_gardevik_field365_module_mainpage_data_FileTree "
				+ "(fileId,parentId,fileType,prjId,isFile,lastUpdateTime,isRoot,fileName,version)"
				+ " VALUES (?,?,?,?,?,?,?,?,?)" ;

		String verSql = "INSERT INTO com_gardevik_field365_module_mainpage_data_FileVersion"
				+ " (fileId,fileSize,prjId,fileType,loadType,fileKey,lastUpdateTime,fileName,serverId,versionName)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?)";

		String attSql = "INSERT INTO com_gardevik_field365_module_mainpage_data_FileAttach"
				+ " (fileId,fileSize,attachType,prjId,fileType,loadType,fileKey,lastUpdateTime,fileName,serverId)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?)";

		// Each statement is compiled anew for every row and closed once its row is inserted.
		// bindString throws on a null fileName or fileKey; the transaction is then rolled back.
		db.beginTransaction();
		try {
			for (FileTree node : list) {
				statement = db.compileStatement(sql);
				statement.bindLong(1, node.fileId);
				statement.bindLong(2, node.parentId);
				statement.bindLong(3, node.fileType);
				statement.bindLong(4, node.prjId);
				statement.bindLong(5, node.isFile ? 1 : 0);
				if (node.lastUpdateTime == null)
					statement.bindNull(6);
				else
					statement.bindLong(6, node.lastUpdateTime.getTime());

				statement.bindLong(7, node.isRoot ? 1 : 0);
				statement.bindString(8, node.fileName);
				statement.bindLong(9, node.version);
				statement.executeInsert();
				statement.close();

				// Versions and attachments are inserted only for file nodes. Each takes its node's
				// prjId, so child rows always carry their node's project.
				if (node.isFile == true) {
					for (FileVersion ver : node.fileVersions) {
						ver.prjId = node.prjId;

						statement = db.compileStatement(verSql);
						statement.bindLong(1, ver.fileId);
						statement.bindLong(2, ver.fileSize);
						statement.bindLong(3, ver.prjId);
						statement.bindString(4, ver.fileType);
						// loadType is written by name, matching the valueOf used when reading it
						// back.
						if (ver.loadType == null)
							statement.bindNull(5);
						else
							statement.bindString(5, ver.loadType.name());
						statement.bindString(6, ver.fileKey);

						if (ver.lastUpdateTime == null)
							statement.bindNull(7);
						else
							statement.bindLong(7, ver.lastUpdateTime.getTime());

						if (ver.fileName == null)
							statement.bindNull(8);
						else
							statement.bindString(8, ver.fileName);

						statement.bindLong(9, ver.serverId);

						if (ver.versionName == null)
							statement.bindNull(10);
						else
							statement.bindString(10, ver.versionName);

						statement.executeInsert();
						statement.close();
					}

					for (FileAttach att : node.fileAttachs) {
						att.prjId = node.prjId;

						statement = db.compileStatement(attSql);
						statement.bindLong(1, att.fileId);
						statement.bindLong(2, att.fileSize);
						if (att.attachType == null)
							statement.bindNull(3);
						else
							statement.bindString(3, att.attachType);
						statement.bindLong(4, att.prjId);

						if (att.fileType == null)
							statement.bindNull(5);
						else
							statement.bindString(5, att.fileType);

						if (att.loadType == null)
							statement.bindNull(6);
						else
							statement.bindString(6, att.loadType.name());
						statement.bindString(7, att.fileKey);

						if (att.lastUpdateTime == null)
							statement.bindNull(8);
						else
							statement.bindLong(8, att.lastUpdateTime.getTime());

						statement.bindString(9, att.fileName);
						statement.bindLong(10, att.serverId);
						statement.executeInsert();
						statement.close();
					}

				}

			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Carries the root, project id, data version and the snapshot of nodes from the calling thread
	 * into the task, and back to onPostExecute as the task's result.
	 */
	private class TaskArgs {
		public FileTree tree;
		public long prjId;
		public int version;
		public Collection<FileTree> nodes;
	}

	private class SaveDataTask extends AsyncTask<TaskArgs, Void, TaskArgs> {
		@Override
		protected TaskArgs doInBackground(TaskArgs... params) {

			DbUtils db = DbHelper.getUtils();
			try {
				// Each table is created with a prjId index before inserting; the index serves the
				// per-project selects in the readers above.
				db.createTableIfNotExist(FileTree.class);
				db.createIndexIfNotExist(FileTree.class, "fileTree_index1",
						"prjId");

				db.createTableIfNotExist(FileVersion.class);
				db.createIndexIfNotExist(FileVersion.class,
						"fileVersion_index1", "prjId");

				db.createTableIfNotExist(FileAttach.class);
				db.createIndexIfNotExist(FileAttach.class,
						"fileAttach_index1", "prjId");

				// 插入所有数据
				long start = new java.util.Date().getTime();
				// Inserts the nodes firstSaveAllData2Db took from treeMap: the root plus all
				// expanded descendants.
				insertFileTree(params[0].nodes);
				// Logs the current time, the elapsed milliseconds and the number of tree nodes,
				// without counting their versions and attachments.
				LogUtils.e("数据库插入:" + new java.util.Date().getTime()
						+ " 时间差" + (new java.util.Date().getTime() - start)
						+ " 数据条数" + params[0].nodes.size());

			} catch (DbException e) {
				LogUtils.e(e.getMessage());
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(TaskArgs result) {
			// Runs on the main thread. It records the version given to firstSaveAllData2Db for
			// this project and then lowers the isWriting flag that firstSaveAllData2Db raised.
			if(result != null)
				AppConfig.setDataVersion(result.prjId, result.version);
			isWriting = false;
			super.onPostExecute(result);
		}
	}
}

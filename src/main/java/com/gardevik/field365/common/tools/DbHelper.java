/*
 * Owns the app's single DbUtils database handle, which is created once when the class loads and
 * returned by getUtils. Column converters for three enum types are registered before the handle
 * exists, so entity fields of those types map to TEXT or INTEGER columns. When the stored schema
 * version is below dbVersion, the upgrade listener runs three version steps inside one
 * transaction. Each step checks its own old/new range, so only steps whose boundary is crossed do
 * any work. Together they rename and copy the file tables, add columns to the offline-log and
 * recently-opened tables, and reset a mode flag.
 */
package com.gardevik.field365.common.tools;

import android.database.Cursor;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.log.Logger;
import com.gardevik.field365.models.OffLineLogInfo;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileAttach;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;

public class DbHelper {
    /**
     * Shared by every caller of getUtils; it is assigned once in the static block and not
     * reassigned anywhere.
     */
    private static DbUtils db;
    /**
     * Schema version passed to DbUtils.create; raising it makes the listener run with the stored
     * version as oldVersion and this value as newVersion.
     */
    private static int dbVersion = 4;

    static {
        // Registration comes before DbUtils.create, so tables built or read through the handle
        // already use these converters for the three enum types.
        ColumnConverterFactory.registerColumnConverter(HttpHandler.State.class, new HttpHandlerStateConverter());
        ColumnConverterFactory.registerColumnConverter(BaseFile.LoadType.class, new LoadTypeConverter());
        ColumnConverterFactory.registerColumnConverter(BgStateEnum.class, new BgStateEnumConverter());
        // The first use of DbHelper runs this block, so MyApplication.getInstance() must already
        // be available by then.
        db = DbUtils.create(MyApplication.getInstance(), "filed365.db", dbVersion,
                new DbUtils.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
                        // 升级在一个事务中完成；失败时全部回滚并抛出，版本号不更新，下次启动重新升级
                        db.getDatabase().beginTransaction();
                        try {
                            // Steps run as 3, then 2, then 4, and each is a no-op outside its
                            // range: from 1 to 4 all three run, from 2 to 4 only steps 3 and 4
                            // run, and from 3 to 4 only step 4 runs.
                            upgradeToVersion3(db, oldVersion, newVersion);
                            upgradeToVersion2(db, oldVersion, newVersion);
                            upgradeToVersion4(db, oldVersion, newVersion);
                            db.getDatabase().setTransactionSuccessful();
                        } catch (DbException e) {
                            Logger l = new Logger();
                            l.e("", e.getMessage());
                            // Only DbException is logged here; any other runtime exception skips
                            // the log but still passes through the finally block.
                            throw new RuntimeException(e);
                        } finally {
                            db.getDatabase().endTransaction();
                        }
                    }
                });
    }

    /**
     * OffLineLogInfo 表中添加一个version 字段
     */
    private static void upgradeToVersion2(DbUtils db, int oldVersion, int newVersion) throws DbException {
        // Works only when the upgrade crosses version 2; for example, 1→4 adds the column and 2→4
        // skips it.
        if (oldVersion < 2 && newVersion >= 2) {
            Class<?> entityType = OffLineLogInfo.class;
            // A missing table is left alone; this step creates nothing.
            if (db.tableIsExist(entityType)) {
                String tableName = TableUtils.getTableName(entityType);
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("ALTER TABLE ");
                sqlBuffer.append(tableName);
                sqlBuffer.append(" ADD COLUMN ");
                sqlBuffer.append(" version ");
                sqlBuffer.append(ColumnDbType.TEXT);
                SqlInfo sqlInfo = new SqlInfo(sqlBuffer.toString());
                // Adds a column named version to the offline-log table; rows that already exist
                // get NULL in it.
                db.execNonQuery(sqlInfo);
            }
        }
    }

    private static void upgradeToVersion3(DbUtils db, int oldVersion, int newVersion) throws DbException {
        // Works only when the upgrade crosses version 3, moving data from the tuku_data tables to
        // the module_mainpage_data tables.
        if (oldVersion < 3 && newVersion >= 3) {
            // sql1 to sql4 rename the counters in sqlite_sequence from the old table names to the
            // new ones, so new tables keep counting past the highest id the old tables issued.
            String sql1 = "update sqlite_sequence set name = 'com_gardevik_field365_module_mainpage_data_FileTree' where name = 'com_gardevik_field365_tuku_data_FileTree' ";
            String sql2 = "update sqlite_sequence set name = 'com_gardevik_field365_module_mainpage_data_FileVersion' where name = 'com_gardevik_field365_tuku_data_FileVersion' ";
            String sql3 = "update sqlite_sequence set name = 'com_gardevik_field365_module_mainpage_data_FileAttach' where name = 'com_gardevik_field365_tuku_data_FileAttach' ";
            String sql4 = "update sqlite_sequence set name = 'com_gardevik_field365_module_mainpage_data_DownloadInfo' where name = 'com_gardevik_field365_tuku_data_DownloadInfo' ";
            // Gives the recently-opened table a counter entry of 9999 in sqlite_sequence.
            String sql5 = "insert into sqlite_sequence (name,seq ) values ('com_gardevik_field365_module_mainpage_data_FileRecentlyInfo',9999)";

            // Each copy lists its columns in the same order on both sides and keeps the original
            // id, so rows keep their identity across the move.
            String versionSql = "insert into com_gardevik_field365_module_mainpage_data_FileVersion (id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,serverId,loadType,fileType) select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,serverId,loadType,fileType from com_gardevik_field365_tuku_data_FileVersion";
            String fileSql = "insert into com_gardevik_field365_module_mainpage_data_FileTree (id,prjId,fileId,parentId,fileName,isFile,lastUpdateTime,fileType) select id,prjId,fileId,parentId,fileName,isFile,lastUpdateTime,fileType from com_gardevik_field365_tuku_data_FileTree";
            String attachSql = "insert into com_gardevik_field365_module_mainpage_data_FileAttach (id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,attachType,serverId,loadType,fileType) select id,prjId,fileId,fileName,fileKey,fileSize,lastUpdateTime,attachType,serverId,loadType,fileType from com_gardevik_field365_tuku_data_FileAttach";
            String downSql = "insert into com_gardevik_field365_module_mainpage_data_DownloadInfo (id,progress,startDate,fileType,lastUpdateTime,state,finishDate,downloadUrl,autoResume,lastUpdateDate,fileId,fileSize,baseFileId,prjId,fileKey,baseFileType,fileLength,fileName,thumbUrl,autoRename) " +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tselect id,progress,startDate,fileType,lastUpdateTime,state,finishDate,downloadUrl,autoResume,lastUpdateDate,fileId,fileSize,baseFileId,prjId,fileKey,baseFileType,fileLength,fileName,thumbUrl,autoRename from com_gardevik_field365_tuku_data_DownloadInfo";
            // Takes only FileVersion rows whose loadType text is SUCCESS, the constant-name form
            // LoadTypeConverter writes, and stores their lastUpdateTime as lastOpenTime.
            String recentlyInfoSql = "insert into com_gardevik_field365_module_mainpage_data_FileRecentlyInfo (id,fileId,lastOpenTime,prjId) select id, fileId,lastUpdateTime,prjId from com_gardevik_field365_module_mainpage_data_FileVersion where loadType = 'SUCCESS'";
            // Tables for the five entity classes are created if absent before any statement below
            // runs, so the copies have targets.
            db.createTableIfNotExist(FileTree.class);
            db.createTableIfNotExist(FileVersion.class);
            db.createTableIfNotExist(FileAttach.class);
            db.createTableIfNotExist(DownloadInfo.class);
            db.createTableIfNotExist(RecentlyInfo.class);
            // Counters are renamed before the copies, so inserts with explicit ids find the
            // renamed counter rows instead of adding second ones under the same name.
            db.execNonQuery(sql1);
            db.execNonQuery(sql2);
            db.execNonQuery(sql3);
            db.execNonQuery(sql4);
            db.execNonQuery(sql5);
            db.execNonQuery(fileSql);
            db.execNonQuery(attachSql);
            db.execNonQuery(versionSql);
            db.execNonQuery(downSql);
            // Runs last because it reads the FileVersion table that versionSql has just filled.
            db.execNonQuery(recentlyInfoSql);

        }
    }

    /**
     * 为RecentlyInfo添加一个extend字段和其他的字段
     *
     * @throws DbException
     */
    private static void upgradeToVersion4(DbUtils db, int oldVersion, int newVersion) throws DbException {
        // Works only when the upgrade crosses version 4.
        if (oldVersion < 4 && newVersion >= 4) {
            Class<?> entityType = RecentlyInfo.class;
            if (db.tableIsExist(entityType)) {
                String tableName = TableUtils.getTableName(entityType);
                String sql1 = "ALTER TABLE " + tableName + " ADD COLUMN extend1 TEXT";
                String sql2 = "ALTER TABLE " + tableName + " ADD COLUMN extend2 TEXT";
                String sql3 = "ALTER TABLE " + tableName + " ADD COLUMN extend3 TEXT";
                String sql4 = "ALTER TABLE " + tableName + " ADD COLUMN mode INTEGER";
                // 从3以下升级时，表已由upgradeToVersion3按现在的字段建好
                if (oldVersion == 3) {
                    // Only a version-3 database lacks these columns; re-adding an existing column
                    // makes ALTER TABLE fail and would roll back the whole upgrade. From version 1
                    // these ALTERs are skipped and only the update below runs.
                    db.execNonQuery(new SqlInfo(sql1));
                    db.execNonQuery(new SqlInfo(sql2));
                    db.execNonQuery(new SqlInfo(sql3));
                    db.execNonQuery(new SqlInfo(sql4));
                }
                // Sets mode to 1 on every row already in the table, on both the version-3 path and
                // the path from below 3.
                String updateSql = "update " + tableName + " set mode = 1";
                db.execNonQuery(new SqlInfo(updateSql));
            }
        }
    }

    /**
     * Returns the handle made at class load; every caller shares this one instance.
     */
    public static DbUtils getUtils() {
        return db;
    }


    /**
     * Stores BaseFile.LoadType as its constant name in a TEXT column; NULL maps to null in both
     * directions.
     */
    private static class LoadTypeConverter implements ColumnConverter<BaseFile.LoadType> {

        @Override
        public BaseFile.LoadType getFieldValue(final Cursor cursor, int index) {
            // getString gives null for a NULL column, which the string overload turns into null.
            return getFieldValue(cursor.getString(index));
        }

        @Override
        public BaseFile.LoadType getFieldValue(final String fieldStringValue) {
            // valueOf throws IllegalArgumentException for text that names no constant.
            return fieldStringValue == null ? null : BaseFile.LoadType.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(BaseFile.LoadType fieldValue) {
            return fieldValue == null ? null : fieldValue.name();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.TEXT;
        }
    }

    /**
     * Stores BgStateEnum by constant name in a TEXT column, with NULL and null matching in both
     * directions.
     */
    private static class BgStateEnumConverter implements ColumnConverter<BgStateEnum> {

        @Override
        public BgStateEnum getFieldValue(final Cursor cursor, int index) {
            return getFieldValue(cursor.getString(index));
        }

        @Override
        public BgStateEnum getFieldValue(final String fieldStringValue) {
            return fieldStringValue == null ? null : BgStateEnum.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(BgStateEnum fieldValue) {
            return fieldValue == null ? null : fieldValue.name();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.TEXT;
        }
    }

    /**
     * Stores HttpHandler.State as the integer from value() in an INTEGER column and reads it back
     * through valueOf(int).
     */
    private static class HttpHandlerStateConverter implements ColumnConverter<HttpHandler.State> {

        @Override
        public HttpHandler.State getFieldValue(final Cursor cursor, int index) {
            return HttpHandler.State.valueOf(cursor.getInt(index));
        }

        @Override
        public HttpHandler.State getFieldValue(final String fieldStringValue) {
            // The string overload resolves by constant name, while the cursor path reads an
            // integer.
            return fieldStringValue == null ? null : HttpHandler.State.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(HttpHandler.State fieldValue) {
            return fieldValue.value();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }


    }
}

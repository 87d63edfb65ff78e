/*
 * One recent-use record, a row of the named xUtils table, tied to a project and a file. The
 * fileTree and bgItem fields are @Transient, so they are not stored and must be filled in
 * separately; mode says which one a row uses.
 */
package com.gardevik.field365.module.recently.info;

import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

/**
 * 最近使用
 * 
 */
@Table(name = "com_gardevik_field365_module_mainpage_data_FileRecentlyInfo")
public class RecentlyInfo implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = -3895061750816650153L;

	// 关联项目
	public long prjId;
	// 关联文件id
	public long fileId;
	// 文件信息
	@Transient
	public FileTree fileTree;
	// 表id
	public long id;
	// 最近打开时间
	public Date lastOpenTime;
	// 存放方式:1：文件、2：报告
	public int mode;
	/**
	 * The report is not a table column; it is used only when mode is 2.
	 */
	@Transient
	// 报告内容
	public BGItem bgItem;
	// 扩展字段
	public String extend1;
	// 扩展字段
	public String extend2;
	// 扩展字段
	public String extend3;
	
}

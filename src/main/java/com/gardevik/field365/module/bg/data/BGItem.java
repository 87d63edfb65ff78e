/*
 * Describes one filing-material record that Gson reads from server JSON and that is stored as a
 * local xUtils table row. Java-transient fields stay out of JSON, and xUtils @Transient fields
 * stay out of the table, so pics comes from JSON but not the table, and reminder comes from
 * neither.
 */
package com.gardevik.field365.module.bg.data;

import com.gardevik.field365.common.context.SessionContext;
import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 报建资料
 * 
 */
@Table(name = "com_gardevik_field365_module_attachment_data_BGItem")
public class BGItem {
	/**
	 * Local row key, which Gson skips by its default handling of transient fields.
	 */
	public transient long id;
	/** 服务端ID **/
	@SerializedName("Id")
	public long serverId;
	@SerializedName("StringId")
	public String strId;
	@SerializedName("ProjectId")
	public long prjId;
	/** 资料名称 **/
	@SerializedName("Name")
	public String bgName;
	/** 日期 **/
	@SerializedName("ChangeTime")
	public Date bgDate;
	/** 报建人 **/
	@SerializedName("UploadUser")
	public long createUserId;
	/** 创建时间 **/
	@SerializedName("UplaodTime")
	public Date createDate;
	/** 状态 **/
	public transient BgStateEnum bgState = BgStateEnum.UNDOWNLOAD;
	/** 提醒时间 **/
	@Transient
	public transient BGReminder reminder;
	/** 备注，描述 **/
	@SerializedName("Description")
	public String remark;
	/** 图片列表 **/
	@SerializedName("DetailInfos")
	@Transient
	public List<BGItemPic> pics = new ArrayList<>();
	/** 保存图片的filedId **/
	@Transient
	public transient List<Long> filedIds;

	public BGItem(String name, BgStateEnum state) {
		this(name, state, null);
	}

	public BGItem(String name, BgStateEnum state, String remark) {
		bgName = name;
		bgState = state;
		this.remark = remark;
	}

	public BGItem() {
	}

	/**
	 * Items parsed by Gson keep the UNDOWNLOAD default from the no-arg constructor, whereas a
	 * device-made item gets a random UUID string id, the current time, the session user and
	 * project, and UNUPLOAD.
	 */
	public static BGItem createNew() {
		BGItem bgItem = new BGItem();
		bgItem.strId = UUID.randomUUID().toString();
		bgItem.createDate = new Date(System.currentTimeMillis());
		bgItem.createUserId = SessionContext.getUserId();
		bgItem.prjId = SessionContext.getCurrentPrjId();
		bgItem.bgState = BgStateEnum.UNUPLOAD;
		return bgItem;
	}
}

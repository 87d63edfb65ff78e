/*
 * Describes one picture of a filing item, mapped from JSON and stored as its own xUtils row, with
 * separate download states for the full image and its thumbnail.
 */
package com.gardevik.field365.module.bg.data;

import com.gardevik.field365.utils.ImageUtils;
import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

@Table(name = "com_gardevik_field365_module_attachment_data_BGItemPic")
public class BGItemPic {
	public transient long id;
	/** 服务端ID **/
	@SerializedName("Id")
	public long serverId;
	/**
	 * Uses the same StringId JSON key as BGItem.strId, which ties the picture to its item.
	 */
	@SerializedName("StringId")
	public String bgItemStrId;
	@SerializedName("ProjectId")
	public long prjId;
	/** 文件名 **/
	@SerializedName("FileName")
	public String fileName;
	/** 文件key **/
	@SerializedName("FileKey")
	public String fileKey;
	/** 图片状态 **/
	public transient BgStateEnum bgState = BgStateEnum.UNDOWNLOAD;
	/** thumb 图片状态 **/
	public transient BgStateEnum thumbBgState = BgStateEnum.UNDOWNLOAD;
	@SerializedName("FileType")
	public String fileType;
	@SerializedName("FileSize")
	public long fileSize;
	@Transient
	public transient String originalFilePath;
	@Transient
	public transient ModifyState state = ModifyState.NONE;

	/**
	 * Keys and paths all derive from fileKey: key abc gives thumb key abc-Reduced, thumb file
	 * <BGFiles dir>/abc_t.png and full file <BGFiles dir>/abc.png.
	 */
	public String getThumbFileKey() {
		return fileKey + "-Reduced";
	}

	public String getThumbPath() {
		return ImageUtils.getAbsoluteDir("BGFiles") + "/" + fileKey + "_t.png";
	}
	
	public String getPath(){
		return ImageUtils.getAbsoluteDir("BGFiles") + "/" + fileKey + ".png";
	}

}

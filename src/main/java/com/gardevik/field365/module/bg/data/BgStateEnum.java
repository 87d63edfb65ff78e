package com.gardevik.field365.module.bg.data;

/**
 * Holds the transfer state of an item or picture.
 */
public enum BgStateEnum {
	/** 需要下载 **/
	UNDOWNLOAD,
	/** 已下载 **/
	DOWNLOAD,
	/** 需要上传 **/
	UNUPLOAD;
}

package com.gardevik.field365.module.bg.choosepic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取相机相册(媒体库中Camera目录)的图片
 */
public class AlbumHelper {
	private static final String CAMERA_BUCKET = "Camera";
	private static AlbumHelper instance;
	private ContentResolver cr;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null)
			instance = new AlbumHelper();
		return instance;
	}

	public void init(Context context) {
		if (this.cr == null)
			this.cr = context.getContentResolver();
	}

	/**
	 * 相机拍的照片，新的在前；只取文件还在的
	 */
	public List<ImageItem> getCamera() {
		List<ImageItem> list = new ArrayList<ImageItem>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { CAMERA_BUCKET },
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cur == null)
			return list;
		try {
			while (cur.moveToNext()) {
				String path = cur.getString(1);
				if (path == null || !new File(path).exists())
					continue;
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(0);
				item.imagePath = path;
				list.add(item);
			}
		} finally {
			cur.close();
		}
		return list;
	}
}

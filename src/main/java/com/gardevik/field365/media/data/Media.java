/*
 * Extends MediaObject with the view state of one media item: the ImageView that shows it, a
 * thumbnail bitmap and a full bitmap, each read and set through plain accessors. ImageSize names
 * three size variants.
 */
package com.gardevik.field365.media.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 业务-媒体
 * 
 * @ClassName: Media
 */
public class Media extends MediaObject {

	private ImageView imageView;

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public Bitmap getThumbsBm() {
		return thumbsBm;
	}

	public void setThumbsBm(Bitmap thumbsBm) {
		this.thumbsBm = thumbsBm;
	}

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}

	private Bitmap thumbsBm;
	private Bitmap bm;

	public enum ImageSize {
		THUMB, FULL, INSTAGRAM
	}

}

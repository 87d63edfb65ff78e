/*
 * Shows a pop-up viewer for one attachment picture at a time, with previous/next buttons in its
 * layout and Delete/Close dialog buttons. setDataAndIndex must be called first: it keeps only
 * pictures whose state is not DELETE, finds the start position and calls show. show picks a file
 * path, reuses or decodes a bitmap and opens the dialog. delete hands the picture to the owning
 * AttachmentActivity, then moves to a neighbouring picture or closes.
 */
package com.gardevik.field365.module.bg.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.activity.AttachmentActivity;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.ModifyState;
import com.gardevik.field365.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DisplayImageView implements View.OnClickListener {
	private int index;
	private List<BGItemPic> pics;
	/**
	 * Bitmaps keyed by file path and held softly, so memory pressure can drop them; show decodes
	 * the file again when a reference comes back empty.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private ImageView img;
	private Button bt1;
	private Button bt2;
	private AlertDialog ad;
	private Context mContext;

	@SuppressLint("InflateParams")
	public DisplayImageView(AttachmentActivity attachmentActivity) {
		this.mContext = attachmentActivity;
		LinearLayout layout = (LinearLayout) LayoutInflater.from(
				mContext).inflate(R.layout.attachment_display_imageivew, null);
		bt1 = (Button) layout.findViewById(R.id.attachment_display_imageivew_btn1);
		bt2 = (Button) layout.findViewById(R.id.attachment_display_imageivew_btn2);
		img = (ImageView) layout.findViewById(R.id.attachment_display_imageivew_img);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);

		ad = new AlertDialog.Builder(mContext)
				.setTitle("").setView(layout)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						delete();
					}
				}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						close();
					}
				}).create();

		// 增加返回键事件监听
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isDeal = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					close();
					isDeal = true;
					break;
				}
				}
				return isDeal;
			}
		});
	}

	private void show() {
		// The original file path wins when it is set; otherwise the picture's own path is used,
		// and the chosen path is also the cache key.
		String path = pics.get(index).originalFilePath;
		if (path == null || "".equals(path))
			path = pics.get(index).getPath();
		// A cached entry whose bitmap was collected is decoded again at 450x800 and replaced, and
		// a missing entry is decoded and added the same way.
		if (imageCache.containsKey(path)) {
			SoftReference<Bitmap> ref = imageCache.get(path);
			Bitmap bm = ref.get();
			if (bm != null)
				img.setImageBitmap(bm);
			else {
				bm = ImageUtils.getSmallBitmap(path, 450, 800);//TODO 加上配置参数
				img.setImageBitmap(bm);
				imageCache.put(path, new SoftReference<Bitmap>(bm));
			}
		} else {
			Bitmap bm = ImageUtils.getSmallBitmap(path, 450, 800);//TODO 加上配置参数
			img.setImageBitmap(bm);
			imageCache.put(path, new SoftReference<Bitmap>(bm));
		}

		// Navigation and delete call show while the dialog is already open, so it is only opened
		// once.
		if (!ad.isShowing())
			ad.show();
	}

	private void close() {
		try {
			ad.dismiss();
		} catch (Exception e) {
		}
	}

	private void delete() {
		if (mContext instanceof AttachmentActivity) {
			AttachmentActivity activity = (AttachmentActivity) mContext;
			BGItemPic pic = pics.get(index);
			activity.deleteImg(pic);
			// Removing the picture shifts later ones down, so the same index now points at the
			// next picture.
			pics.remove(pic);
			if (index >= 0 && index < pics.size()) {
				// 显示下一张
				show();
			} else if (index == pics.size()) {
				// Example: with 3 pictures at index 2, deleting leaves size 2, so index becomes 1
				// and the previous picture shows; deleting the only picture drops index to -1 and
				// closes.
				index--;
				if (index < 0){
					close();
				} else {
					// 显示前一张
					show();
				}
			}
		}
	}

	private void destroy() {
		if (img != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) img.getDrawable();
			Bitmap bmp = bitmapDrawable.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.attachment_display_imageivew_btn1:
			// Previous (btn1) and next (btn2) stop at the ends of the list and do not wrap around.
			if (index > 0) {
				index--;
				show();
			}
			break;
		case R.id.attachment_display_imageivew_btn2:
			if (index < pics.size() - 1) {
				index++;
				show();
			}
			break;

		default:
			break;
		}
	}

	public void setDataAndIndex(List<BGItemPic> pics, BGItemPic data) {
		// Because this is a filtered copy, removals in delete do not change the caller's list.
		List<BGItemPic> tempPics = new ArrayList<BGItemPic>();
		for (BGItemPic pic : pics) {
			if(pic.state != ModifyState.DELETE)
				tempPics.add(pic);
		}
		this.pics = tempPics;
		// indexOf matches by equals, so data must be one of the non-deleted pictures for show to
		// get a valid index.
		index = this.pics.indexOf(data);
		show();
	}
}

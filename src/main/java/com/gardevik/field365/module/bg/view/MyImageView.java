/*
 * A RelativeLayout that wraps a MatrixImageView with a progress bar and a status icon, used as one
 * picture page. The constructor inflates its layout into itself and lets xUtils fill the annotated
 * fields. The setters below depend on that init, which is skipped in the layout editor. Callers
 * then report download progress and outcome through the status methods.
 */
package com.gardevik.field365.module.bg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gardevik.field365.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 自定义ImageView控件：用来展示服务器图片，并实现双击缩放，拖动图片
 * 
 */
public class MyImageView extends RelativeLayout {
	@ViewInject(R.id.attachment_imageview_img)
	private MatrixImageView img;
	@ViewInject(R.id.attachment_imageview_progressbar)
	private ProgressBar progressbar;
	@ViewInject(R.id.attachment_imageview_img_state)
	private ImageView imgState;

	boolean isShowTitle = false;

	public MyImageView(Context context, boolean littleMode) {
		this(context, littleMode, null);
	}

	public MyImageView(Context context, boolean littleMode, IHideTitle ht) {
		super(context, null);
		if (!isInEditMode()) {
			init(context, littleMode, ht);
		}
	}

	private void init(Context context, boolean littleMode, final IHideTitle ht) {
		View view = RelativeLayout.inflate(context,
				R.layout.attachment_one_imageivew, this);
		ViewUtils.inject(this, view);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.initMode(littleMode);// 缩略图模式可相应用户点击事件、大图模式不相应用户点击事件
		// The title callback is only wired in large mode; in thumbnail mode ht is ignored.
		if (!littleMode && ht != null) {
			img.setHideTitle(ht);
		}
	}

	public void setImg(String path) {
		// Decodes the file at full size with no scaling, unlike the scaled bitmaps callers pass to
		// setImg(Bitmap).
		this.img.setImageBitmap(BitmapFactory.decodeFile(path));
	}

	public void setImg(Bitmap bm) {
		this.img.setImageBitmap(bm);
	}

	/**
	 * Any progress value shows the bar and hides the status icon; setSuccess, setDownload and
	 * setUnDownload hide the bar again.
	 */
	public void setProgress(int value) {
		this.progressbar.setVisibility(View.VISIBLE);
		this.progressbar.setProgress(value);
		this.imgState.setVisibility(View.GONE);
	}

	/**
	 * On success the bar is hidden and the done icon appears only when isVisible is true; on
	 * failure the error icon is always shown.
	 */
	public void setSuccess(boolean isSuccess, boolean isVisible) {
		if (isSuccess) {
			this.progressbar.setVisibility(View.GONE);
			if (isVisible) {
				this.imgState.setVisibility(View.VISIBLE);
				this.imgState.setImageResource(R.drawable.sign_done);
			} else
				this.imgState.setVisibility(View.GONE);
		} else {
			this.progressbar.setVisibility(View.GONE);
			this.imgState.setImageResource(R.drawable.sing_error);
			this.imgState.setVisibility(View.VISIBLE);
		}
	}
	
	public void setDownload() {
		this.progressbar.setVisibility(View.GONE);
		this.imgState.setVisibility(View.VISIBLE);
		this.imgState.setImageResource(R.drawable.sign_done);
	}
	
	public void setUnDownload() {
		this.progressbar.setVisibility(View.GONE);
		this.imgState.setVisibility(View.VISIBLE);
		this.imgState.setImageResource(R.drawable.sign_down);
	}

	public void reset() {
		img.reset();
	}
}

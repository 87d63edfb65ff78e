package com.gardevik.field365.module.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.utils.ImageUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪：取图片中间的正方形，缩小到不超过 CROP_SIZE 后存为PNG，
 * 传入 INTENT_REQ_IMG_URI(文件路径)，返回 INTENT_RST_IMG_URI(裁剪后的文件路径)
 */
public class ImgCropActivity extends BaseActivity {
	public static final String INTENT_REQ_IMG_URI = "INTENT_REQ_IMG_URI";
	public static final String INTENT_RST_IMG_URI = "INTENT_RST_IMG_URI";
	private static final int CROP_SIZE = 300;

	@ViewInject(R.id.img_crop_image)
	private ImageView imageView;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_crop);
		ViewUtils.inject(this);
		UIHelper.makeActionBarBeauty(this);
		String path = getIntent().getStringExtra(INTENT_REQ_IMG_URI);
		bitmap = path == null ? null : ImageUtils.getSmallBitmap(path, CROP_SIZE, CROP_SIZE);
		if (bitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
	}

	@OnClick(R.id.img_crop_ok)
	private void OnOkClick(View v) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		if (side > CROP_SIZE) {
			square = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		}
		String out = UserInfo.photoPath + "crop.png";
		ImageUtils.createFile(out);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			square.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
			return;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent data = new Intent();
		data.putExtra(INTENT_RST_IMG_URI, out);
		setResult(RESULT_OK, data);
		finish();
	}

	@OnClick(R.id.img_crop_cancel)
	private void OnCancelClick(View v) {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

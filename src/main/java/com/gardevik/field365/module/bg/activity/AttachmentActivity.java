/*
 * Screen that creates or edits a change record with a name, a remark and pictures. An id in the
 * intent loads the record from the BGService cache. Otherwise a new record is built from image
 * paths in the intent, with each picture marked ADD. Tapping a thumbnail offers view or delete.
 * The record is written only when save calls BGService, which then returns RESULT_OK and closes
 * the screen.
 */
package com.gardevik.field365.module.bg.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.media.view.MediaClickDialogFragment;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.bg.data.ModifyState;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.bg.view.DisplayImageView;
import com.gardevik.field365.module.bg.view.MyImageView;
import com.gardevik.field365.utils.ImageUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.List;

/**
 * 编辑自己的变更记录(名称、备注、图片)；带图片路径启动时新建一条记录。保存后为待上传
 */
public class AttachmentActivity extends BaseActivity {
	public static final String EXTRA_IMAGEPATHS = "extra_imagepaths";
	/**
	 * Pixel size used to decode thumbnails. It is separate from the 96 dp size of the view.
	 */
	private static final int THUMB_SIZE = 120;

	@ViewInject(R.id.bg_attachment_name)
	private EditText name;
	@ViewInject(R.id.bg_attachment_remark)
	private EditText remark;
	@ViewInject(R.id.bg_attachment_pics)
	private LinearLayout picsLayout;
	@ViewInject(R.id.bg_attachment_save)
	private Button save;

	private BGItem item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bg_attachment);
		ViewUtils.inject(this);

		// The key has the same value as AlarmHelper.EXTRA_BGITEMSTRID.
		String strId = getIntent().getStringExtra("extra_bgitemstrid");
		if (strId != null) {
			item = BGService.getBgItemFromCache(strId);
		}
		// A missing id and an id not found in the cache both lead to a new record.
		if (item == null) {
			// 新建：相册中选中的图片
			item = BGItem.createNew();
			// Paths are used as given. A missing list gives a record with no pictures.
			List<String> paths = getIntent().getStringArrayListExtra(EXTRA_IMAGEPATHS);
			if (paths != null) {
				for (String path : paths) {
					BGItemPic pic = new BGItemPic();
					pic.state = ModifyState.ADD;
					pic.originalFilePath = path;
					item.pics.add(pic);
				}
			}
			setTitle("新建变更记录");
		} else {
			setTitle("编辑变更记录");
			name.setText(item.bgName);
			remark.setText(item.remark);
		}
		showPics();

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String n = name.getText().toString().trim();
				// Names that are empty after trimming are refused, and nothing is saved.
				if (n.length() == 0) {
					Toast.makeText(AttachmentActivity.this, "请输入变更名称", Toast.LENGTH_SHORT).show();
					return;
				}
				item.bgName = n;
				item.remark = remark.getText().toString().trim();
				// Name and remark are copied into the record only here; nothing is written before
				// this call.
				BGService.saveBGItem(item);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * 缩略图：本地有文件的显示文件，没有下载的显示待下载
	 */
	private void showPics() {
		// Rebuilds every thumbnail from scratch, so it can be called after any change to
		// item.pics.
		picsLayout.removeAllViews();
		for (final BGItemPic pic : item.pics) {
			// Pictures marked DELETE stay in the list but are hidden.
			if (pic.state == ModifyState.DELETE)
				continue;
			MyImageView img = new MyImageView(this, true);
			// New pictures show their original file, and existing ones their thumbnail path.
			String path = pic.state == ModifyState.ADD ? pic.originalFilePath : pic.getThumbPath();
			// A missing file leaves the view without an image, but the state mark below is still
			// set.
			if (new File(path).exists()) {
				img.setImg(ImageUtils.getSmallBitmap(path, THUMB_SIZE, THUMB_SIZE));
			}
			// New and not-yet-uploaded pictures take the same mark, DOWNLOAD gets the downloaded
			// mark, and any other state is shown as not downloaded.
			if (pic.state == ModifyState.ADD || pic.bgState == BgStateEnum.UNUPLOAD) {
				img.setSuccess(true, false);
			} else if (pic.bgState == BgStateEnum.DOWNLOAD) {
				img.setDownload();
			} else {
				img.setUnDownload();
			}
			img.setTag(pic);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickDialog(pic);
				}
			});
			// Fixed 96 dp square, converted to pixels by dp.
			picsLayout.addView(img, new LinearLayout.LayoutParams(dp(96), dp(96)));
		}
	}

	private int dp(int v) {
		// The cast truncates toward zero. For example, 96 at density 1.5 gives 144, and at density
		// 2.75 gives 264.
		return (int) (v * getResources().getDisplayMetrics().density);
	}

	private void showClickDialog(final BGItemPic pic) {
		// A null file name shows as empty text.
		final MediaClickDialogFragment dialog = new MediaClickDialogFragment(pic.fileName == null ? "" : pic.fileName);
		dialog.getListeners().put("view", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Passes the full picture list, including pictures marked DELETE, with this
				// picture as the starting one.
				new DisplayImageView(AttachmentActivity.this).setDataAndIndex(item.pics, pic);
			}
		});
		dialog.getListeners().put("delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				deleteImg(pic);
			}
		});
		dialog.show(getFragmentManager(), "mediaclickdialog");
	}

	/**
	 * 删除图片：新加的直接去掉，已有的标记为删除，保存时生效
	 */
	public void deleteImg(BGItemPic pic) {
		if (pic.state == ModifyState.ADD)
			item.pics.remove(pic);
		else
			pic.state = ModifyState.DELETE;
		showPics();
	}
}

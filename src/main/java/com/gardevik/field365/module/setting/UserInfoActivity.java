/*
 * Lets the signed-in user view and edit their name, cell phone, email and profile photo, and send
 * the changes to the server. Values load from SessionContext.getUserInfo() in onCreate. Text edits
 * go through TextEditorActivity, and photos through ImageUtils pick or capture and, for larger
 * images, ImgCropActivity; every result comes back through onActivityResult, which sets
 * isInfoChanged or isPhotoChanged. Those two flags decide whether the confirm menu item appears,
 * whether back asks before leaving, and which uploads run. Each upload's success clears its own
 * flag and finishes only if the other flag is already clear, so when both run, whichever succeeds
 * second closes the screen.
 */
package com.gardevik.field365.module.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.utils.HttpHelper;
import com.gardevik.field365.utils.ImageUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class UserInfoActivity extends BaseActivity {
	/**
	 * Request codes for TextEditorActivity results; they share one switch in onActivityResult with
	 * the ImageUtils codes and the crop code 1001, so all must stay distinct.
	 */
	public static final int INTENT_REQ_CODE_NAME = 10000;
	public static final int INTENT_REQ_CODE_CELLPHONE = 10002;
	public static final int INTENT_REQ_CODE_EMAIL = 10003;
	public static final int INTENT_REQ_CODE_NOTE = 10004;
	@ViewInject(R.id.PropertyRightIcon)
	private ImageView userPhoneImg;
	@ViewInject(R.id.DisplayNameTV)
	private TextView userNameText;
	@ViewInject(R.id.CellPhoneNumberTV)
	private TextView mobileText;
	@ViewInject(R.id.tv_email)
	private TextView emailText;
	@ViewInject(R.id.tv_company)
	private TextView tv_company;
	/**
	 * Filled from the session in initData; collectUserInfo writes the edited labels back into it
	 * just before the info upload.
	 */
	private UserInfo info;

	/**
	 * Discard-changes dialog, built lazily on the first back press with unsaved changes and reused
	 * after that.
	 */
	private AlertDialog dialog;
	private boolean isInfoChanged = false;
	private boolean isPhotoChanged = false;
	/**
	 * Path of the photo now shown, used as the upload source and by the image viewer; it stays
	 * null until a stored photo file exists or a new one is chosen.
	 */
	private String tempPhonePath;
	private Dialog loaddingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		ViewUtils.inject(this);
		// Must follow ViewUtils.inject, because initData writes into the injected views.
		initData();
		loaddingDialog = BaseLoadingDialog.getInstance().getDialog(this,
				"保存信息中。。。");
		UIHelper.makeActionBarBeauty(this);
	}

	private void initData() {
		info = SessionContext.getUserInfo();
		if (info != null) {
			userNameText.setText(info.getName());
			mobileText.setText(info.getCellPhoneNumber());
			emailText.setText(info.getEmail());
		}

		// The photo is shown only when the stored path names an existing file; otherwise
		// tempPhonePath stays null and tapping the photo does nothing.
		if (info != null && new File(info.getPhotoUrl()).exists()) {
			tempPhonePath = info.getPhotoUrl();
			userPhoneImg.setImageBitmap(BitmapFactory
					.decodeFile(tempPhonePath));
		}

	}

	/**
	 * Requires info to be non-null; copies the on-screen labels, which hold edits not yet saved,
	 * into the model before updateUserInfo serializes it.
	 */
	private void collectUserInfo() {
		info.setName(userNameText.getText().toString());
		info.setEmail(emailText.getText().toString());
		info.setCellPhoneNumber(mobileText.getText().toString());
	}

	/**
	 * Full-screen focusable popup with three choices; each choice dismisses it after starting its
	 * action, and the result arrives in onActivityResult under the matching ImageUtils request
	 * code.
	 */
	private void showSelectPhotoPopWindow(final Activity activity, View parent) {
		PopupWindow popupWindow;
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.select_pic_layout, null);
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		layout.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
		layout.findViewById(R.id.btn_pick_photo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageUtils.selectPhoto(activity);
						popupWindow.dismiss();
					}
				});
		layout.findViewById(R.id.btn_tack_photo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The camera is asked to write to a fixed temp.jpg under
						// UserInfo.photoPath, so each capture overwrites the previous one.
						ImageUtils.takePicture(activity,UserInfo.photoPath + "temp.jpg");
						popupWindow.dismiss();
					}
				});
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@OnClick(R.id.UserPhotoRowImg)
	private void OnUserPhotoRowImgClick(View v) {
		showSelectPhotoPopWindow(this, v);
	}

	@OnClick(R.id.UserPhotoImg)
	private void OnUserPhotoImgClick(View v) {
		if (tempPhonePath == null) {
			return;
		}
		Intent intent = new Intent(this, ImageViewerActivity.class);
		intent.putExtra(ImageViewerActivity.INTENT_REQ_IMG_PATH, tempPhonePath);
		startActivity(intent);
	}

	/**
	 * Maps the clicked row to a request code, title, hint and input type for TextEditorActivity;
	 * for example, the name row gives code 10000 and type 1, with the current name as the starting
	 * text. For any other id, code stays 0 and nothing is started.
	 */
	@OnClick({ R.id.UserInfo_Name_ly, R.id.uinfo_email_lay })
	private void OnTextColClick(View v) {
		// 跳转到信息编辑页面
		int code = 0;
		String title = "", content = "", hint = "";
		int type = 0;
		switch (v.getId()) {
		case R.id.UserInfo_Name_ly:
			code = INTENT_REQ_CODE_NAME;
			title = "修改姓名";
			hint = "姓名";
			type = 1;
			content = userNameText.getText().toString();
			break;
		case R.id.UserInfo_cellphone_ly:
			code = INTENT_REQ_CODE_CELLPHONE;
			title = "修改电话";
			hint = "电话";
			type = 4;
			content = mobileText.getText().toString();
			break;
		case R.id.uinfo_email_lay:
			code = INTENT_REQ_CODE_EMAIL;
			title = "修改邮箱";
			type = 2;
			hint = "邮箱";
			content = emailText.getText().toString();
			break;
		default:
			break;
		}
		if (code > 0) {
			Intent t = new Intent(this, TextEditorActivity.class);
			t.putExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TEXT, content);
			t.putExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TITLE, title);
			t.putExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TYPE_INT, type);
			t.putExtra(TextEditorActivity.INTENT_REQ_BUNDLE_HINT, hint);
			startActivityForResult(t, code);
		}
	}
	
	/**
	 * A bounds-only decode fills outWidth and outHeight without loading pixels. For example, a
	 * 640x480 image exceeds 60 in both sides and goes to cropping, while a 50x800 one is decoded
	 * and shown at once. On the crop path, isPhotoChanged is set only when the crop result
	 * returns.
	 */
	private void usePickedImage(String filePath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // 仅解码图像尺寸
		BitmapFactory.decodeFile(filePath, opts);
		// Reset so that the second decode below returns a bitmap; left true, decodeFile would
		// return no image.
		opts.inJustDecodeBounds = false; // 解码整个图像

		if (bitmapIsLarge(opts)) {
			cropImg(filePath);
		} else {
			isPhotoChanged = true;
			tempPhonePath = filePath;
			userPhoneImg.setImageBitmap(BitmapFactory.decodeFile(filePath,opts));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled result skips the switch and the super
		// call. invalidateOptionsMenu lets onCreateOptionsMenu run again so the confirm item can
		// appear once a flag is set below.
		if (resultCode == RESULT_OK) {
			invalidateOptionsMenu();

			switch (requestCode) {
			case ImageUtils.REQUEST_SELECT_PHOTO:
				if (data != null) {
					Uri selectedImage = data.getData();
					// Resolves the picked content Uri to a file path by reading the MediaStore
					// DATA column of the first row.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
						cursor.close();
						usePickedImage(picturePath);
					}
				}
				break;
			case ImageUtils.REQUEST_TAKE_PICTURE:
				if (data != null) {
					String imagePath = ImageUtils.getImagePathFromUri(this,
							data.getData());
					usePickedImage(imagePath);
				}
				break;
			// Matches the code used in cropImg; the crop screen returns the cropped file's path
			// under the extra "INTENT_RST_IMG_URI".
			case 1001:// 裁剪之后的图像
				if (resultCode == RESULT_OK && data != null) {
					String filepath = data
							.getStringExtra("INTENT_RST_IMG_URI");
					isPhotoChanged = true;
					Bitmap bm = BitmapFactory.decodeFile(filepath);
					userPhoneImg.setImageBitmap(bm);
					tempPhonePath = filepath;
				}
				break;
			// Only the label changes here; info itself is updated from the labels at confirm time
			// by collectUserInfo.
			case INTENT_REQ_CODE_NAME:
				String name = data
						.getStringExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TEXT);
				userNameText.setText(name);
				isInfoChanged = true;
				break;
			case INTENT_REQ_CODE_CELLPHONE:
				if (resultCode == RESULT_OK && data != null) {
					String cellphone = data
							.getStringExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TEXT);
					mobileText.setText(cellphone);
					isInfoChanged = true;
				}
				break;
			case INTENT_REQ_CODE_EMAIL:
				if (resultCode == RESULT_OK && data != null) {
					String email = data
							.getStringExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TEXT);
					emailText.setText(email);
					isInfoChanged = true;
				}
				break;
			case INTENT_REQ_CODE_NOTE:
				data.getStringExtra(TextEditorActivity.INTENT_REQ_BUNDLE_TEXT);
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The confirm item is inflated only after something has changed, so it stays hidden on a
		// fresh screen.
		if (isInfoChanged || isPhotoChanged) {
			getMenuInflater().inflate(R.menu.userinfo, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// With no changes, back closes at once. Otherwise the dialog's OK discards the edits
			// and finishes, and Cancel just closes the dialog.
			if (!isInfoChanged && !isPhotoChanged) {
				finish();
			} else {
				if (dialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("个人信息已经修改，是否放弃修改")
							.setCancelable(true)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (dialog != null) {
												dialog.dismiss();
											}

											finish();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (dialog != null) {
												dialog.dismiss();
											}
										}
									});
					dialog = builder.create();
				}
				dialog.show();
			}
			break;

		case R.id.UserInfoChangeConfirm:
			// The loading dialog is shown once, even when both uploads run; each callback's
			// onRequestOver dismisses it.
			if (isInfoChanged || isPhotoChanged) {
				loaddingDialog.show();
			}

			// The info and photo requests are both started here without waiting for each other,
			// and their success callbacks coordinate finishing through the flags.
			if (isInfoChanged) {
				collectUserInfo();
				updateUserInfo();
			}

			if (isPhotoChanged) {
				updateUserImg();
			}
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	/**
	 * Sends the photo as a multipart file part, with the user id in the query string; for user id
	 * 42, fileName becomes "42.png".
	 */
	private void updateUserImg() {
		if (tempPhonePath != null && !tempPhonePath.equals("")) {
			final File imgFile = new File(tempPhonePath);

			String url = "/api/drawing/upload/UploadUserImage";
			RequestParams params = new RequestParams();
			params.addBodyParameter("file", imgFile, "image/png");
			params.addQueryStringParameter("fileName",
					SessionContext.getUserId() + ".png");
			params.addQueryStringParameter("userID",
					SessionContext.getUserId() + "");

			BaseRequestCallBack cbk = new BaseRequestCallBack(this) {
				@Override
				public boolean onRequestOver() {
					loaddingDialog.dismiss();
					return super.onRequestOver();
				}

				@Override
				public boolean onSuccess(String response) {
					isPhotoChanged = false;
					// After upload the file is copied to info's photo path, so initData finds it
					// the next time the screen opens.
					copyFile(imgFile, info.getPhotoUrl());
					Toast.makeText(UserInfoActivity.this, "更新头像成功",
							Toast.LENGTH_SHORT).show();
					if (!isInfoChanged) {
						setResult(RESULT_OK);
						finish();
					}
					return true;
				}
			};

			HttpHelper.postWithLogin(url, params, null, cbk);
		}
	}

	private void cropImg(String path) {
		Intent t = new Intent(this, ImgCropActivity.class);
		t.putExtra("INTENT_REQ_IMG_URI", path);
		startActivityForResult(t, 1001);
	}

	/**
	 * Posts a JSON body built from only the email and name; the phone number set by
	 * collectUserInfo is not included in this request.
	 */
	private void updateUserInfo() {
		String url = "/api/account/user/update";
		String json = JSONHelper.toJson(new UpdateInfo(info.getEmail(), info
				.getName()));
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("Field365", e.getMessage());
		}
		HttpHelper.postWithLogin(url, params, new BaseRequestCallBack(this) {
			@Override
			public boolean onRequestOver() {
				loaddingDialog.dismiss();
				return super.onRequestOver();
			}

			@Override
			public boolean onSuccess(String result) {
				isInfoChanged = false;
				Toast.makeText(UserInfoActivity.this, "更新个人信息成功",
						Toast.LENGTH_SHORT).show();
				if (!isPhotoChanged) {
					setResult(RESULT_OK);
					finish();
				}
				return true;
			}
		});
	}

	/**
	 * Reads the sizes from a bounds-only decode; if that decode failed, BitmapFactory leaves them
	 * at -1, which yields false and sends the image down the no-crop path.
	 */
	private boolean bitmapIsLarge(BitmapFactory.Options bitmapOptions) {
		int width = bitmapOptions.outWidth;
		int height = bitmapOptions.outHeight;
		return width > 60 && height > 60;
	}

	/**
	 * Streams the file in 1444-byte chunks to newPath after preparing the target with
	 * ImageUtils.createFile. It does nothing when the source is missing, and any exception is
	 * printed and not rethrown to the caller.
	 */
	private void copyFile(File oldfile, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldfile); // 读入原文件
				ImageUtils.createFile(newPath);
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				int byteread = 0; // 读取的字节数
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.close();
				inStream.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}

	}

	/**
	 * Request body for updateUserInfo; its public fields are what JSONHelper.toJson receives, so
	 * renaming them can change the body the server gets.
	 */
	class UpdateInfo {
		public String email;
		public String user_name;

		UpdateInfo(String email, String user_name) {
			this.email = email;
			this.user_name = user_name;
		}
	}
}

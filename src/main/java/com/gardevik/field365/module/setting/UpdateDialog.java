package com.gardevik.field365.module.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 新版本提示对话框：显示版本与说明，"立即更新"下载安装包后启动安装
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
	private final Activity activity;
	private final String versionName;
	private final String description;
	private final String downloadUrl;
	private Button okBtn;
	private ProgressBar progressBar;
	private TextView progressText;

	public UpdateDialog(Activity activity, String versionName, String description, String downloadUrl) {
		super(activity);
		this.activity = activity;
		this.versionName = versionName;
		this.description = description;
		this.downloadUrl = downloadUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("发现新版本 " + versionName);
		setContentView(R.layout.dialog_update);
		((TextView) findViewById(R.id.update_description)).setText(description);
		progressBar = (ProgressBar) findViewById(R.id.update_progress);
		progressText = (TextView) findViewById(R.id.update_progress_text);
		okBtn = (Button) findViewById(R.id.update_ok);
		okBtn.setOnClickListener(this);
		findViewById(R.id.update_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.update_cancel) {
			dismiss();
		} else if (v.getId() == R.id.update_ok) {
			download();
		}
	}

	private void download() {
		okBtn.setEnabled(false);
		okBtn.setText("下载中");
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		String target = AppConfig.getFileSavePath() + "field365_" + versionName + ".apk";
		new File(target).delete();
		HttpHelper.getSimpleHttp().download(downloadUrl, target, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (total > 0) {
					progressBar.setProgress((int) (current * 100 / total));
					progressText.setText(current * 100 / total + "%");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				dismiss();
				install(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				okBtn.setEnabled(true);
				okBtn.setText("立即更新");
				Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 启动系统安装程序
	 */
	private void install(File apk) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		activity.startActivity(installIntent);
	}
}

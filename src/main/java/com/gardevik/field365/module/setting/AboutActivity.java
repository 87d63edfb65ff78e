/*
 * Shows the about screen. It enables up navigation, injects the views, and fills the version line
 * with the installed package's version name plus a fixed label, followed by static description and
 * contact text. Tapping the home icon finishes the activity.
 */
package com.gardevik.field365.module.setting;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.common.tools.OtherTools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * The layout is applied by ViewUtils.inject in onCreate, not by an explicit setContentView call.
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.about_text_verison)
    private TextView version;
	@ViewInject(R.id.about_text_content)
    private TextView textContent;
	@ViewInject(R.id.about_text_content1)
    private TextView textContent1;
	@ViewInject(R.id.about_text_qq)
    private TextView textQQ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}

		// Injection must come before the setText calls below, because the TextView fields stay
		// null until it runs.
		ViewUtils.inject(this);

		PackageInfo info = OtherTools.getPackageInfo();
		
		String versionName = info.versionName;
		
		// For a version name X, the text shown is "X(尝鲜版)".
		version.setText(String.format("%s(%s)", versionName, "尝鲜版"));
		textContent.setText("项目部的图纸协同平台");
		textContent1.setText("一人传图，全员使用\n压缩包上传自动解压\n下载图纸，方便快捷\n本地看图，不占流量\n操作简单，一用就会\n快看技术，极速体验\n发布新图，省时省心");
		textQQ.setText("QQ群：123456789");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		switch (itemid) {
		case android.R.id.home: // 点中应用程序的图标，关闭本页面
			this.finish();
			break;
		}
		// After finish() the event is still passed to the base class, which decides the return
		// value.
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Settings screen whose rows are wired to actions through xUtils annotations: version check,
 * clearing downloads, the download list, logout, share, QQ customer service, about, and the
 * download network type. The network preference lives in AppConfig and can be changed from a
 * Switch or from a list dialog. Both paths call setMobileConnect with 1 for mobile plus Wi-Fi or 0
 * for Wi-Fi only, and both refresh the label. isFromInternal stops the switch listener from
 * writing config while onCreate sets the initial state. An update badge is shown according to
 * SessionContext.
 */
package com.gardevik.field365.module.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.utils.UIHelper;
import com.gardevik.field365.utils.UpdateUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.io.File;

/**
 * 设置界面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so it is read once when the class is loaded and later config changes do not reach
	 * it.
	 */
	private static String ServiceQQ = AppConfig.getServiceQQ();

	@ViewInject(R.id.settings_aboutLayout)
    private RelativeLayout aboutLayout;
	@ViewInject(R.id.settings_checkVersionLayout)
    private RelativeLayout checkVersionLayout;
	@ViewInject(R.id.settings_checkVersionLayout_content)
    private TextView checkVersionLayout_content;
	@ViewInject(R.id.settings_downloadLayout)
    private RelativeLayout downloadLayout;
	@ViewInject(R.id.settings_downloadTypeLayout)
    private RelativeLayout downloadTypeLayout;
	@ViewInject(R.id.settings_downloadTypeLayout_switch)
    private Switch downloadTypeLayout_switch;
	@ViewInject(R.id.settings_downloadTypeLayout_content)
    private TextView downloadTypeLayout_content;
	@ViewInject(R.id.settings_restartLayout)
    private RelativeLayout restartLayout;
	@ViewInject(R.id.settings_invitateLayout)
    private RelativeLayout invitateLayout;
	@ViewInject(R.id.settings_QQServiceLayout)
    private RelativeLayout QQServiceLayout;
	@ViewInject(R.id.settings_logoutAccount)
    private Button logoutAccount;

	@OnClick(R.id.settings_checkVersionLayout)
	private void OnCheckVersionClick(View v) {
		OtherTools.getPackageInfo();
		checkUpdate();
	}

	private void checkUpdate() {
		// The "no new version" toast appears only when the callback reports true; every other
		// outcome is left to UpdateUtils.
		UpdateUtils.Check(this, false, new CallBackBase<Boolean>() {

			@Override
			public void OnSucceed(Boolean t) {
				if(t)
					Toast.makeText(SettingsActivity.this,"暂未检测到新版本...", Toast.LENGTH_SHORT).show();
			}

		});
	}

	@OnClick(R.id.settings_restartLayout)
	private void OnClearCacheBtnClick(View v) {
		TukuHelper.clearDownloadFile(this);
	}

	@OnClick(R.id.settings_downloadLayout)
	private void OnTransListBtnClick(View v) {
		TukuHelper.startDownloadListActivity(this);
	}

	@OnClick(R.id.settings_logoutAccount)
	private void OnLogoutAccountClick(View v) {
		// The session is cleared before the sign-in screen is started.
		SessionContext.Logout();
		Intent loginintent = new Intent(this, SigninActivity.class);
		loginintent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loginintent);
		finish();
	}



	@OnClick(R.id.settings_invitateLayout)
	private void OnShareBtnClick(View v) {
		Intent shareIntent = new Intent(this, ShareActivity.class);
		startActivity(shareIntent);
	}

	/**
	 * 联系客服
	 */
	@OnClick(R.id.settings_QQServiceLayout)
	private void OnQQServiceClick(View v) {
		// The mqqwpa URL needs the QQ app to handle it; without a handler, startActivity would
		// throw, so the install check comes first.
		if (OtherTools.isQQInstalled()) {
			String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + ServiceQQ;
			Intent qqintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(qqintent);
		} else {
			Toast.makeText(this, "请安装QQ后再次尝试", Toast.LENGTH_SHORT).show();
		}
	}

	private void initEvent() {

	}

	/**
	 * True only while onCreate sets the switch, so OnSwitcherClick ignores that programmatic
	 * change instead of writing config.
	 */
	private boolean isFromInternal;
	/**
	 * A non-cancelable, empty dialog that setActivityEnable(false) shows to block input and
	 * setActivityEnable(true) dismisses.
	 */
	private AlertDialog maskDialog;

	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and the views are injected before super.onCreate, matching the other
		// setting screens.
		setContentView(R.layout.activity_settings);
		ViewUtils.inject(this);
		super.onCreate(savedInstanceState);
		UIHelper.makeActionBarBeauty(this);
		isFromInternal = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setIcon(null);
		maskDialog = builder.create();
		// If isMobile is true, the switch starts checked and the label reads allType; if false, it
		// starts unchecked and reads wifiType.
		boolean isAllowMobil = AppConfig.isMobile();
		downloadTypeLayout_switch.setChecked(isAllowMobil);
		downloadTypeLayout_content.setText(isAllowMobil ? allType : wifiType);
		isFromInternal = false;

		initEvent();
		checkVersionLayout_content.setText(OtherTools.getPackageInfo().versionName);

		// The update badge's visibility follows the session's update state each time the screen is
		// created.
		if(SessionContext.getUpdateState()){
			updateImg.setVisibility(View.VISIBLE);
		}
		else{
			updateImg.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * OnProgressClick does nothing while this is null.
	 */
	private File installFile;

	private void OnProgressClick(View v) {
		// 安装
		if (installFile != null) {
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			// The intent is started from the application context, which requires
			// FLAG_ACTIVITY_NEW_TASK.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setDataAndType(Uri.fromFile(installFile),
					"application/vnd.android.package-archive");
			try {
				MyApplication.getInstance().getApplicationContext()
						.startActivity(installIntent);
			} catch (Exception e) {
				Log.e("Field365", e.getMessage());
			}
		}
	}

	private void setActivityEnable(boolean enable) {
		if (enable) {
			maskDialog.dismiss();
		} else {
			maskDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * switch状态修改事件
	 *
	 * @param v
	 *            switch对象
	 * @param isChecked
	 *            switch状态
	 */

	@OnCompoundButtonCheckedChange(R.id.settings_downloadTypeLayout_switch)
	private void OnSwitcherClick(View v, boolean isChecked) {
		// For example, when the user turns the switch on, setMobileConnect(1) is called and the
		// label becomes allType.
		if (!isFromInternal) {
			AppConfig.setMobileConnect(isChecked ? 1 : 0);
			downloadTypeLayout_content.setText(isChecked ? allType : wifiType);
		}
	}

	AlertDialog.Builder builder;
	AlertDialog.Builder builder2;
	AlertDialog dlg;
	AlertDialog dlg2;

	private static final String allType = "2G/3G/4G以及WIFI";
	private static final String wifiType = "仅WIFI";

	/**
	 * 切换连接网络类型
	 */
	@OnClick(R.id.settings_downloadTypeLayout)
	private void OnConnectTypeLyClick(View v) {
		// The builder and dialog are created on the first click and reused on later clicks.
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
			builder.setItems(new CharSequence[] { allType, wifiType },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows the order of the items array: 0 is allType and 1 is
							// wifiType.
							downloadTypeLayout_content
									.setText(which == 0 ? allType : wifiType);
							switch (which) {
								case 0:
									AppConfig.setMobileConnect(1);
									break;
								case 1:
									AppConfig.setMobileConnect(0);
									break;
							}
							// If this changes the switch state, OnSwitcherClick also runs with
							// isFromInternal false and writes the same value and label again.
							downloadTypeLayout_switch.setChecked(which == 0);
							dlg.dismiss();
						}
					});
			dlg = builder.create();
		}
		dlg.show();
	}

	/**
	 * Injected by ViewUtils.inject along with the other views, before onCreate sets its
	 * visibility.
	 */
	@ViewInject(R.id.settings_checkVersionLayout_update_img)
    private ImageView updateImg;

	@OnClick(R.id.settings_aboutLayout)
	private void OnAboutBtnClick(View v) {
		// Opens the about screen as a new activity on top of this one.
		Intent intent = new Intent(this, AboutActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
}

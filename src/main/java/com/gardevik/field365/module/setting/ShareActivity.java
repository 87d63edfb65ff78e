package com.gardevik.field365.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 推荐给好友：短信推荐或分享到微信
 */
public class ShareActivity extends BaseActivity {
	private static final String WX_APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String WX_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
	private static final String SHARE_TEXT = "我在用Field365看图纸，项目部的图纸协同平台，一人传图，全员使用。";

	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		ViewUtils.inject(this);
		UIHelper.makeActionBarBeauty(this);
	}

	@OnClick(R.id.share_sms)
	private void OnSMSClick(View v) {
		startActivity(new Intent(this, SMSShareActivity.class));
	}

	@OnClick(R.id.share_weixin)
	private void OnWeixinClick(View v) {
		UMWXHandler wxHandler = new UMWXHandler(this, WX_APP_ID, WX_APP_SECRET);
		if (!wxHandler.isClientInstalled()) {
			Toast.makeText(this, "请安装微信后再次尝试", Toast.LENGTH_SHORT).show();
			return;
		}
		wxHandler.addToSocialSDK();
		mController.setShareContent(SHARE_TEXT);
		mController.postShare(this, SHARE_MEDIA.WEIXIN);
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

/*
 * Sends an SMS recommendation to one phone number typed by the user. The share button normalises
 * the input with UIHelper.fixCellPhone and validates it. A valid number is sent through
 * AuthUtils.SendSMS as a single-element array while a loading dialog is shown. The callback
 * dismisses the dialog and shows a success or failure toast, and an invalid number only shows a
 * hint toast.
 */
package com.gardevik.field365.module.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.ctrl.PhoneSpanner;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.utils.AuthUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SMSShareActivity extends BaseActivity {
	@ViewInject(R.id.SMSContactCellPhone)
	private EditText SMSTxt;

	@OnClick(R.id.sharebtn)
	private void onBtnClick(View v) {
		// SMSTxt is injected in onCreate, so this handler relies on onCreate having run.
		String txt = SMSTxt.getText().toString();
		txt = UIHelper.fixCellPhone(txt);
		if (UIHelper.getInstance().checkCellPhone(txt)) {
			String[] array = new String[] { txt };
			// Declared final so both callbacks can dismiss it; the success path and the failure
			// path each close it before their toast.
			final Dialog dialog = BaseLoadingDialog.getInstance().getDialog(
					this, "发送中");
			dialog.show();
			AuthUtils.getInstance().SendSMS(SMSShareActivity.this, array,
					new CallBackBase<Boolean>() {
						@Override
						public void OnSucceed(Boolean t) {
							dialog.dismiss();
							Toast.makeText(SMSShareActivity.this, "分享成功", Toast.LENGTH_SHORT)
									.show();

						}

						@Override
						public void OnFail(String msg) {
							dialog.dismiss();
							Toast.makeText(SMSShareActivity.this, "分享失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
		} else {
			Toast.makeText(SMSShareActivity.this, "请检查手机号", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Created by the field initializer, so it already exists when onCreate calls setUp on the
	 * input.
	 */
	private PhoneSpanner textwatcher = new PhoneSpanner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and the views are injected before super.onCreate, so the base class's
		// onCreate runs with the views already in place.
		setContentView(R.layout.activity_sms_share);
		ViewUtils.inject(this);
		setTitle("短信推荐");
		// Attaches PhoneSpanner to the input field once the field has been injected.
		textwatcher.setUp(SMSTxt);
		UIHelper.makeActionBarBeauty(this);
		super.onCreate(savedInstanceState);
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
}

/*
 * Screen where the user enters a new password twice for the account whose phone number arrives in
 * the launching intent. onCreate inflates the layout and binds the annotated views and click
 * handlers through xUtils ViewUtils.inject. It then reads the intent extras into fields and sets
 * the action bar title. The show-password checkbox switches masking on both fields together. The
 * submit handler rejects empty or mismatched entries with a toast before going further. Every way
 * of closing the screen goes through the overridden finish, so it always plays the push-up
 * transition.
 */
package com.gardevik.field365.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.utils.AuthUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ResetPwdCommitActivity extends BaseActivity {

	@ViewInject(R.id.login_account)
	private TextView login_account;
	@ViewInject(R.id.input_password)
	private EditText input_password;
	@ViewInject(R.id.input_password_again)
	private EditText input_password_again;

	@ViewInject(R.id.cb_showpassword)
	private CheckBox cb_showpassword;

	private String phonenumber;
	private String code_index;
	private String code;

	/**
	 * Unchecked means masked and checked means plain text; both fields are switched together so
	 * they never differ.
	 */
	private void OnShowPwdClick(boolean isChecked){
		input_password.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance()
				: HideReturnsTransformationMethod.getInstance());
		input_password_again
				.setTransformationMethod(!isChecked ? PasswordTransformationMethod
						.getInstance() : HideReturnsTransformationMethod
						.getInstance());
	}

	@OnClick({
		R.id.ll_showpassword,
		R.id.tv_showpassword,
		R.id.cb_showpassword
	})
	private void OnShowPwdLabelClick(View v){
		// Clicking the row, the label or the box all land here; the box has already flipped itself,
		// the row and label flip it by hand, and the state is then applied to both fields.
		if (v != cb_showpassword)
			cb_showpassword.setChecked(!cb_showpassword.isChecked());
		OnShowPwdClick(cb_showpassword.isChecked());
	}

	@OnClick(R.id.btn_submit)
	private void Onbtn_submitClick(View v){
		String pwd = input_password.getText().toString();
		String pwd_again = input_password_again.getText().toString();
		// Emptiness is tested before equality, so an empty pair gets the empty-password message
		// rather than the mismatch one.
		if(pwd.isEmpty()||pwd_again.isEmpty()){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!pwd.equals(pwd_again)){
			Toast.makeText(this, "请保证输入的密码一致", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		AuthUtils.getInstance();
	}

	private void initData() {
		Intent it = getIntent();
		phonenumber = it.getStringExtra("phonenumber");
		login_account.setText(phonenumber);
		code_index = it.getStringExtra("code_index");
		code = it.getStringExtra("code");
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_reset_commit);

		// Must come after setContentView so the @ViewInject ids resolve against the inflated
		// layout, and before initData, which writes to login_account.
		ViewUtils.inject(this);
		initData();

		// makeActionBarBeauty
		UIHelper.makeActionBarBeauty(this);

		getActionBar().setTitle(R.string.resetpwd);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar home button closes the screen, and the call still falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	public void finish() {
		super.finish();
		// Runs after super.finish so this animation replaces the default transition for every
		// close, including the home button.
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

}

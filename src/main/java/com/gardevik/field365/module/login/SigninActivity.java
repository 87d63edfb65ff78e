/*
 * Password sign-in screen. onCreate looks up the views, passes the launching intent to
 * handleIntent and wires listeners in initEvents. It then prefills the account field with the last
 * phone number stored in AppConfig. One onClick handles the two clear buttons, the close button
 * and the login button. Login checks the account only after UIHelper.fixCellPhone, but passes the
 * raw account text and the password to LoginService. Back and close both start SigninFirstActivity
 * and finish this screen, and the forgot-password link opens ResetPwdActivity the same way.
 */
package com.gardevik.field365.module.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.utils.UIHelper;

public class SigninActivity extends BaseActivity  implements View.OnClickListener{
	public final static String LOGIN_ACTION = "MINA_LOGINFIRST";
	
	public final static String LOGIN_000001 ="login_001";
	public final static String LOGIN_000002 ="login_002";
	
	// 账号的文字输入框
	private EditText accountText;
	private EditText passwordText;
	private Button loginBtn;
	private ImageView closeLoginBtn;
	private TextView forgetPwdText;
	// true is correct
	private boolean mValidAccount = false;
	private boolean mValidPassword = false;
	
	private ImageView accountClearImg;// 清理账号编辑框的按钮
	private ImageView pwdClearImg;// 清理密码编辑框的按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		loginBtn = (Button)findViewById(R.id.btn_login);
		accountText = (EditText) findViewById(R.id.login_nametext);
		closeLoginBtn = (ImageView)findViewById(R.id.closeLoginBtn);
	    passwordText =(EditText)findViewById(R.id.login_password);
	    accountClearImg = (ImageView)findViewById(R.id.login_user_tips_btn);
	    pwdClearImg = (ImageView)findViewById(R.id.login_password_tips_btn);
	    
	    forgetPwdText = (TextView)findViewById(R.id.forgetPwdTv);
        handleIntent(getIntent());
	    initEvents();
	    
	  //自动显示输入的手机号
	    String userCell = AppConfig.getLastUserCell();
		// Focus goes where typing is needed next: the password when an account is prefilled,
		// otherwise the account field.
		if(userCell != null ){
			accountText.setText(userCell + "");
			passwordText.requestFocus();
		}else{
			accountText.requestFocus();
		}
		

	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back replaces this screen with SigninFirstActivity instead of simply closing it; other
	    // keys keep their usual handling.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	/*
	    	 * 此处代码是点击返回，强制退出当前页面
	    	 */
	    	Intent it = new Intent(this, SigninFirstActivity.class);
			startActivity(it);
			finish();
	    	return true;
	    }
    	return super.onKeyDown(keyCode, event); 
    }
	
	//closeKeyBoard
    public void	CloseKeyBoard(){
		// Clears focus from the account field, then hides the soft keyboard using that field's
		// window token.
		accountText.clearFocus();

    	// 这句代码的存在，不会导致软键盘出现
    	InputMethodManager imm = (InputMethodManager) this
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(accountText.getWindowToken(), 0);
    	
    }
	private void handleIntent(Intent intent){

		final String action = intent.getAction();
		if(SigninFirstActivity.ACTION_LOGIN_BY_QR.equals(action)){
		}

	}
	// 事件
	private void initEvents() {
		loginBtn.setOnClickListener(this);
		accountClearImg.setOnClickListener(this);
		pwdClearImg.setOnClickListener(this);
		closeLoginBtn.setOnClickListener(this);

		passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A clear button shows only while its field has focus and holds text. Visibility
				// is recomputed only when focus changes, not on each keystroke.
				if (!hasFocus) {
					pwdClearImg.setVisibility(View.GONE);
				} else {
					String string = ((EditText)v).getText().toString();
					boolean isEmpty = TextUtils.isEmpty(string);
					pwdClearImg.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

				}

			}
		});

		// Same rule as the password field, applied to the account field and its clear button.
		accountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					accountClearImg.setVisibility(View.GONE);
				} else {
					String string = ((EditText)v).getText().toString();
					boolean isEmpty = TextUtils.isEmpty(string);
					accountClearImg.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
				}

			}
		});
		
		forgetPwdText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening password reset also finishes this screen, so it is not left on the back
				// stack.
				Intent resetPwd = new Intent(SigninActivity.this,ResetPwdActivity.class);
				startActivity(resetPwd);
				finish();
			}
		});
	}
		
	// 检查用户名密码的合法性
	private void checkUsername(String username) {

		// 检查用户名是否合法
		if (TextUtils.isEmpty(username)) {
			mValidAccount = false;
		} else
			mValidAccount = true;

	}

	private void checkPassword(String password) {


		if (TextUtils.isEmpty(password)) {
			mValidPassword = false;
		} else {
			mValidPassword = true;

		}

	}

	public static final int PHONE_NEED = 8001;
	public static final int APP_ID_NEED = 8002;
	public static final int PHONE_PROVIDE =8003;
	public static final int APP_ID_PROVIDE =8004;
	
	@Override
	public void onClick(View v) {
		// All three values are read on every click, even when the click only clears a field.
		String account = accountText.getText().toString();
		String mobileNumber = UIHelper.fixCellPhone(accountText.getText().toString());
		String pwd = passwordText.getText().toString();
		switch (v.getId()) {
		case R.id.login_user_tips_btn:
			accountText.setText("");
			break;
		case R.id.login_password_tips_btn:
			passwordText.setText("");
			break;
		case R.id.btn_login:
			// Only the fixCellPhone result is tested for emptiness; if either check fails, a toast
			// appears and no login is attempted.
			if(mobileNumber.isEmpty()||pwd.isEmpty()){
				Toast.makeText(this, "请检查用户名密码", Toast.LENGTH_SHORT).show();
			}else{

				LoginService service = new LoginService();
				// A new LoginService is created for each tap and given this activity, the
				// unmodified account text and the password.
				service.loginWithPassword(this, account, pwd);
			}
			break;
		case R.id.closeLoginBtn:
			// Closing works like Back: go to SigninFirstActivity and finish this screen.
			Intent it = new Intent(this, SigninFirstActivity.class);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}

	}

}

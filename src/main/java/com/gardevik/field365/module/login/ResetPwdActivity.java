/*
 * Resets a forgotten password in two steps: request an SMS code for a phone number, then submit
 * the code with a new password entered twice. The number that the code was requested for is held
 * in moblieNumber. VerifyData and resetPassword use that field, not the phone text field. The send
 * button runs a 60-second countdown through handler and runnable, like registration does. After a
 * successful reset, the task is cleared and the sign-in screen is opened.
 */
package com.gardevik.field365.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.utils.AuthUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPwdActivity extends BaseActivity {

    @ViewInject(R.id.phonenumber)
    private EditText phonenumberText;
    @ViewInject(R.id.VerifySMSCodeForRSTPWD)
    private EditText verifyCodeText;
    @ViewInject(R.id.input_password)
    private EditText passwordText;
    @ViewInject(R.id.input_password_again)
    private EditText againPasswordText;
    @ViewInject(R.id.GetPwdSMSVerifyCodeBtm)
    private TextView verifyCodeBtn;
    /**
     * These are the seconds left before another code can be requested. onSuccess sets it to 60,
     * and each runnable tick subtracts one.
     */
    private int totalSeconds;
    /**
     * This stays null until a code request finishes. Once set, it keeps the number used for that
     * request, even if the phone field is edited later.
     */
    private String moblieNumber;

    /**
     * Counts down once per second. Example: 60 shows the label followed by "(59s)" on the first
     * tick; at 0, the plain label, enabled state and transparent background come back and the
     * runnable is removed.
     */
    private void UpdateMsg() {
        totalSeconds--;
        String BtnStr = String.format("%s(%ds)", MyApplication.getInstance().getApplicationContext().getString(R.string.GetVerifieCode), totalSeconds);
        verifyCodeBtn.setText(BtnStr);
        if (totalSeconds <= 0) {
            verifyCodeBtn.setText(R.string.GetVerifieCode);
            verifyCodeBtn.setEnabled(true);
            verifyCodeBtn.setBackgroundResource(R.color.transparent);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Checks the stored moblieNumber against the same optional +86/86 prefix pattern used for
     * input, and requires a non-empty code field. Passwords are checked later, in resetPassword.
     */
    private boolean VerifyData() {
        String cellphone = moblieNumber;
        // no verification code has been requested yet
        if (cellphone == null) {
            return false;
        }
        Pattern p = Pattern.compile("^((\\+86)|(86))?(1)\\d{10}$");
        Matcher m = p.matcher(cellphone);
        return m.matches() && !"".equals(verifyCodeText.getText().toString());
    }

    @OnClick(R.id.btn_reset_next)
    private void Onbtn_reset_nextClick(View v) {
        if (!VerifyData()) {
            Toast.makeText(this, "请填写正确格式的数据", Toast.LENGTH_SHORT).show();
        } else {
            // Stops the countdown and re-enables the send button before submitting. The countdown
            // text stays until the next request.
            handler.removeCallbacks(runnable);
            verifyCodeBtn.setEnabled(true);
            resetPassword();
        }
    }

    private final Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            UpdateMsg();
        }
    };

    /**
     * 发送短信验证码
     */
    @OnClick(R.id.GetPwdSMSVerifyCodeBtm)
    private void OnQuerySMSVerifyCodeBtmClick(View v) {
        // The typed number is normalised by UIHelper.fixCellPhone and must match the optional
        // +86/86 prefix followed by 1 and ten digits.
        final String cellphone = UIHelper.fixCellPhone(phonenumberText.getText().toString());
        Pattern p = Pattern.compile("^((\\+86)|(86))?(1)\\d{10}$");
        Matcher m = p.matcher(cellphone);
        if (!m.matches()) {
            Toast.makeText(ResetPwdActivity.this, "请输入正确格式的手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        verifyCodeBtn.setEnabled(false);
        verifyCodeBtn.setBackgroundResource(R.color.shadow);
        // The "reset" argument marks the code request as being for a password reset.
        AuthUtils.getInstance().GetSMS(cellphone, "reset", new BaseRequestCallBack(ResetPwdActivity.this) {
            public boolean onRequestOver() {
                // The number is recorded here as well as in onSuccess, so the Next button can
                // proceed once the request has finished.
                moblieNumber = cellphone;
                verifyCodeBtn.setEnabled(true);
                handler.removeCallbacks(runnable);
                return true;
            }

            @Override
            public boolean onSuccess(String content) {
                moblieNumber = cellphone;
                // onRequestOver ran first and re-enabled the button: lock it for the countdown.
                verifyCodeBtn.setEnabled(false);
                totalSeconds = 60;
                // Removing the runnable before posting it keeps a single countdown running, even
                // after repeated requests.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 1000);
                Toast.makeText(ResetPwdActivity.this, "校验码发送成功！", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    public void resetPassword() {
        String moblie = moblieNumber;
        final String pwd = passwordText.getText().toString();
        String pwd_again = againPasswordText.getText().toString();
        String verifyCode = verifyCodeText.getText().toString();

        // Both password fields must be non-empty and identical. There is no minimum length here,
        // unlike the 6-character check in RegisterActivity.
        if (pwd.isEmpty() || pwd_again.isEmpty()) {
            Toast.makeText(ResetPwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!pwd.equals(pwd_again)) {
            Toast.makeText(ResetPwdActivity.this, "请保证输入的密码一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // The reset is sent for moblieNumber, the number the code was requested for, not whatever
        // the phone field shows now.
        AuthUtils.getInstance().ResetPwd(AuthUtils.getInstance().new ResetPwdParam(moblie, verifyCode, pwd), new BaseRequestCallBack(this) {
            @Override
            public boolean onSuccess(String content) {
                Toast.makeText(ResetPwdActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                Intent toLogin = new Intent(ResetPwdActivity.this, SigninFirstActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from
                // the sign-in screen can't return to this form.
                toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(toLogin);
                finish();
                return true;
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_reset_by_phone);
        ViewUtils.inject(this);
        UIHelper.makeActionBarBeauty(this);
        getActionBar().setTitle(R.string.resetpwd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens SigninFirstActivity instead of returning to the previous screen. Other keys
        // keep their usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent it = new Intent();
            it.setClass(ResetPwdActivity.this, SigninFirstActivity.class);
            startActivity(it);
            ResetPwdActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}

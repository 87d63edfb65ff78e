/*
 * Drives sign-up: the user enters a name, phone number, password and SMS code, then submits. A
 * shared TextWatcher re-checks every field on each edit and toggles the check icons and the
 * send-code and submit buttons. Requesting a code disables the send button and starts a
 * once-per-second countdown through handler and runnable. A successful registration logs straight
 * in with the same phone and password. The half-filled form is saved to a cache in onPause and
 * restored in onResume, unless the user left through the action-bar home button.
 */
package com.gardevik.field365.module.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.cache.ICache;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.utils.AuthUtils;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.RegUserName)
    private EditText RegUserName;
    @ViewInject(R.id.RegCellPhoneNumber)
    private EditText RegCellPhoneNumber;
    @ViewInject(R.id.RegPassword)
    private EditText RegPassword;
    @ViewInject(R.id.RegTextView)
    private Button RegTextView;
    @ViewInject(R.id.QuerySMSVerifyCodeBtm)
    private TextView QuerySMSVerifyCodeBtm;
    @ViewInject(R.id.VerifySMSCode)
    private EditText VerifySMSCode;
    @ViewInject(R.id.CellPhoneCheckStatu)
    private ImageView CellPhoneCheckStatu;
    @ViewInject(R.id.UserNameCheckStatu)
    private ImageView UserNameCheckStatu;
    @ViewInject(R.id.PasswordCheckStatu)
    private ImageView PasswordCheckStatu;
    @ViewInject(R.id.SMSCode_index)
    private TextView SMSCode_index;

    /**
     * This is the single cache key under which the draft RegistReqCmd is stored as JSON in the
     * "field365_regist_temp_cache" cache.
     */
    private static final String REG_SCENE_KEY = "REG_SCENE_KEY";
    private Dialog dlg;
    /**
     * These are the seconds left on the resend countdown. onSuccess sets it to 60 and each
     * UpdateMsg tick subtracts one.
     */
    private int TotalSeconds;
    /**
     * This becomes true only when the user leaves through the action-bar home button. onPause then
     * clears the saved draft instead of writing it.
     */
    private boolean isNormal = false;
    /**
     * While this is true, the TextWatcher leaves the send-code button alone, so typing can't
     * re-enable it mid-request or mid-countdown.
     */
    private boolean isWaitingSMS = false;

    /**
     * The number is normalised by UIHelper.fixCellPhone first. The pattern allows an optional
     * "+86" or "86" prefix, then a 1 and exactly ten more digits. An 11-digit number starting with
     * 1 matches, with or without the prefix; a 10-digit one fails.
     */
    private boolean isCellPhoneNumberVerified() {
        String cellphone = UIHelper.fixCellPhone(RegCellPhoneNumber.getText().toString());
        Pattern p = Pattern.compile("^((\\+86)|(86))?(1)\\d{10}$");
        Matcher m = p.matcher(cellphone);
        return m.matches();
    }


    private final Handler handler = new Handler();
    /**
     * Each run re-posts itself one second later, then ticks the countdown. It stops only when some
     * caller removes it from handler, which UpdateMsg does at zero.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            UpdateMsg();
        }
    };

    /**
     * 得到验证码
     */
    @OnClick(R.id.QuerySMSVerifyCodeBtm)
    private void OnWaitSMSLabelClick(View v) {
        String cellphone = UIHelper.fixCellPhone(RegCellPhoneNumber.getText().toString());
        Pattern p = Pattern.compile("^((\\+86)|(86))?(1)\\d{10}$");
        Matcher m = p.matcher(cellphone);
        if (!m.matches()) {
            Toast.makeText(this, "请输入正确格式的手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled and isWaitingSMS is set before the request goes out, so edits
        // made while it is in flight can't turn the button back on.
        setSMSEnable(false);
        isWaitingSMS = true;
        // The "signup" argument marks the code request as being for registration; ResetPwdActivity
        // sends "reset" instead.
        AuthUtils.getInstance().GetSMS(cellphone, "signup", new BaseRequestCallBack(this) {
            // This override restores the button, clears the waiting flag and cancels any
            // countdown.
            public boolean onRequestOver() {
                setSMSEnable(true);
                isWaitingSMS = false;
                handler.removeCallbacks(runnable);
                return true;
            }

            @Override
            public boolean onSuccess(String content) {
                // Starts a 60-second countdown. The runnable is removed first so a repeated
                // success never leaves two copies posted, which would count down twice per second.
                TotalSeconds = 60;
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 1000);
                // onRequestOver ran first and re-enabled the button: lock it for the countdown,
                // then fill the code index from the reply.
                setSMSEnable(false);
                isWaitingSMS = true;
                SMSCode_index.setText(JSONHelper.fromJson(content, SMSCodeResponse.class).getCode_index());
                return true;
            }
        });
    }

    /**
     * 注册过程
     */
    @OnClick(R.id.RegTextView)
    private void OnRegTextViewClick(View v) {
        // Submitting cancels any running countdown and puts the plain label back on the send-code
        // button.
        handler.removeCallbacks(runnable);

        QuerySMSVerifyCodeBtm.setText(R.string.GetVerifieCode);
        final String PhoneNumber = UIHelper.fixCellPhone(RegCellPhoneNumber.getText().toString());
        final String Password = RegPassword.getText().toString();
        if (Password == null || Password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        final String UserName = RegUserName.getText().toString();
        if (UserName == null || UserName.isEmpty()) {
            Toast.makeText(this, "请输姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = VerifySMSCode.getText().toString();
        if (code == null || code.isEmpty()) {
            Toast.makeText(this, "请输验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The code index is read from the SMSCode_index view rather than typed by the user. The
        // TextWatcher keeps the code field and submit button disabled while it is empty.
        String code_index = SMSCode_index.getText().toString();
        // The phone format is checked last, after the empty-field checks, so the first missing
        // field is the one reported.
        Pattern p = Pattern.compile("^((\\+86)|(86))?(1)\\d{10}$");
        Matcher m = p.matcher(PhoneNumber);
        if (!m.matches()) {
            Toast.makeText(this, "请输入正确格式的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The password goes into both password and confirm_pwd because the form has only one
        // password field.
        AuthUtils.RegistReqCmd cmd = AuthUtils.getInstance().new RegistReqCmd();
        cmd.setConfirm_pwd(Password);
        cmd.setIs_web(false);
        cmd.setMobile(PhoneNumber);
        cmd.setPassword(Password);
        cmd.setUser_name(UserName);
        cmd.setCode(code);
        cmd.setCode_index(code_index);

        // The loading dialog is dismissed in onRequestOver, which then defers to the base class's
        // handling.
        dlg.show();
        AuthUtils.getInstance().Register(cmd, new BaseRequestCallBack(RegisterActivity.this) {
            @Override
            public boolean onRequestOver() {
                dlg.dismiss();
                return super.onRequestOver();
            }

            @Override
            public boolean onSuccess(String content) {
                LoginService ls = new LoginService();
                // After registering, the same phone number and password are used to log in, so the
                // user doesn't have to sign in again.
                ls.loginWithPassword(RegisterActivity.this, PhoneNumber, Password);
                return true;
            }
        });

    }


    /**
     * Example: one second after TotalSeconds is set to 60, this shows the label followed by
     * "(59s)". On the sixtieth tick it reaches 0, restores the button and stops the runnable. The
     * "(0s)" text is replaced at once by setSMSEnable.
     */
    private void UpdateMsg() {
        TotalSeconds--;
        String BtnStr = String.format("%s(%ds)", MyApplication.getInstance().getApplicationContext().getString(R.string.GetVerifieCode), TotalSeconds);
        QuerySMSVerifyCodeBtm.setText(BtnStr);
        if (TotalSeconds <= 0) {
            isWaitingSMS = false;
            setSMSEnable(true);
            handler.removeCallbacks(runnable);
        }
    }

    private void initEvent() {
        TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // A name, phone and code each count as filled when non-empty. The password needs
                // at least 6 characters.
                boolean isRegName = RegUserName.getText().toString().length() > 0;
                boolean isRegPwd = RegPassword.getText().toString().length() >= 6;
                boolean isCellNumber = RegCellPhoneNumber.getText().toString().length() > 0;
                boolean isVerifySMS = VerifySMSCode.getText().toString().length() > 0;
                boolean isSMSIDX = SMSCode_index.getText().toString().length() > 0;
                // "Complete user info" allows a code to be requested. Submit additionally needs a
                // typed code and a non-empty code index.
                boolean isCompleteUserInfo = isRegName && isRegPwd && isCellNumber && isCellPhoneNumberVerified();
                boolean isEnable = isRegName && isRegPwd && isCellNumber && isVerifySMS && isCellPhoneNumberVerified() && isSMSIDX;
                CellPhoneCheckStatu.setImageResource(isCellPhoneNumberVerified() ? R.drawable.job_status_finished : R.drawable.job_status_fail);
                UserNameCheckStatu.setImageResource(isRegName ? R.drawable.job_status_finished : R.drawable.job_status_fail);
                PasswordCheckStatu.setImageResource(isRegPwd ? R.drawable.job_status_finished : R.drawable.job_status_fail);
                // The code field opens only once the user info is complete and a code index
                // exists.
                VerifySMSCode.setEnabled(isCompleteUserInfo && isSMSIDX);
                if (!isWaitingSMS) {
                    setSMSEnable(isCompleteUserInfo);
                }
                RegTextView.setEnabled(isEnable);
                RegTextView.setClickable(isEnable);
            }
        };
        RegUserName.addTextChangedListener(tw);
        RegPassword.addTextChangedListener(tw);
        RegCellPhoneNumber.addTextChangedListener(tw);
        VerifySMSCode.addTextChangedListener(tw);
        SMSCode_index.addTextChangedListener(tw);

        // The check icons for name, password and phone are made visible only once their field
        // loses focus. After that, afterTextChanged keeps the icons updated.
        View.OnFocusChangeListener lostFocus = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    switch (v.getId()) {
                        case R.id.RegUserName:
                            UserNameCheckStatu.setVisibility(View.VISIBLE);
                            break;
                        case R.id.RegPassword:
                            PasswordCheckStatu.setVisibility(View.VISIBLE);
                            break;
                        case R.id.RegCellPhoneNumber:
                            CellPhoneCheckStatu.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        };
        RegUserName.setOnFocusChangeListener(lostFocus);
        RegPassword.setOnFocusChangeListener(lostFocus);
        RegCellPhoneNumber.setOnFocusChangeListener(lostFocus);

    }

    /**
     * Enabling also resets the label, so it clears any countdown text left on the button.
     * Disabling leaves the current text as it is.
     */
    private void setSMSEnable(boolean IsEnable) {
        if (IsEnable) {
            QuerySMSVerifyCodeBtm.setText(R.string.GetVerifieCode);
            QuerySMSVerifyCodeBtm.setEnabled(true);
            QuerySMSVerifyCodeBtm.setClickable(true);
            QuerySMSVerifyCodeBtm.setBackgroundResource(R.color.transparent);
        } else {
            QuerySMSVerifyCodeBtm.setBackgroundResource(R.color.shadow);
            QuerySMSVerifyCodeBtm.setEnabled(false);
            QuerySMSVerifyCodeBtm.setClickable(false);
        }
    }

    @Override
    protected void onResume() {
        // The draft is restored before super.onResume. Each setText fires the TextWatcher, so the
        // button states match the restored values.
        ICache cache = ICacheFactory.getCache("field365_regist_temp_cache");
        AuthUtils.RegistReqCmd cmd = cache.getObject(REG_SCENE_KEY, AuthUtils.RegistReqCmd.class);
        if (cmd != null) {
            RegCellPhoneNumber.setText(cmd.getMobile());
            RegPassword.setText(cmd.getPassword());
            RegUserName.setText(cmd.getUser_name());
            VerifySMSCode.setText(cmd.getCode());
            SMSCode_index.setText(cmd.getCode_index());
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // On any exit except the home button (Back, switching apps, or being covered by another
        // screen), every field, including the password, is saved as a RegistReqCmd in JSON.
        if (!isNormal) {

            String PhoneNumber = RegCellPhoneNumber.getText().toString();
            String Password = RegPassword.getText().toString();
            String UserName = RegUserName.getText().toString();
            String code = VerifySMSCode.getText().toString();
            String code_index = SMSCode_index.getText().toString();
            AuthUtils.RegistReqCmd cmd = AuthUtils.getInstance().new RegistReqCmd();
            cmd.setConfirm_pwd(Password);
            cmd.setIs_web(false);
            cmd.setMobile(PhoneNumber);
            cmd.setPassword(Password);
            cmd.setUser_name(UserName);
            cmd.setCode(code);
            cmd.setCode_index(code_index);
            ICache cache = ICacheFactory.getCache("field365_regist_temp_cache");
            cache.set(REG_SCENE_KEY, JSONHelper.toJson(cmd));

        } else {
            ICache cache = ICacheFactory.getCache("field365_regist_temp_cache");
            // Leaving by the home button clears the key, so the next onResume finds no draft.
            cache.clearObject(REG_SCENE_KEY);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ViewUtils.inject(this);
        setSMSEnable(false);
        dlg = BaseLoadingDialog.getInstance().getDialog(this, "注册中");
        initEvent();
        UIHelper.makeActionBarBeauty(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                // 直接back而不是重新启动
                isNormal = true;
                this.finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_from_right);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back doesn't simply pop this screen: it opens SigninFirstActivity and finishes this one,
        // and isNormal stays false, so the draft is kept. Other keys keep their usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent it = new Intent();
            it.setClass(RegisterActivity.this, SigninFirstActivity.class);
            startActivity(it);
            RegisterActivity.this.finish();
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

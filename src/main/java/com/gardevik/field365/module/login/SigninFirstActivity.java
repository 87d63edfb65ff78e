/*
 * Entry screen of the login flow with three choices, each starting another activity and finishing
 * this one. The user image opens SigninActivity, the QR image opens RegisterActivity, and the
 * switch-account text opens ResetPwdActivity. onCreate looks up the views before initEvents
 * registers this activity as their shared click listener.
 */
package com.gardevik.field365.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;

public class SigninFirstActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_select);


        login_UserName = (ImageView)findViewById(R.id.image_user_login);
        login_Qr = (ImageView)findViewById(R.id.image_user_qr);
        btn_switching_account = (TextView) findViewById(R.id.btn_switching_account);

        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Action string that SigninActivity.handleIntent compares against its launching intent's
     * action.
     */
    public static final String ACTION_LOGIN_BY_QR = "client.action.login_by_qr";

    private ImageView login_UserName;
    private ImageView login_Qr;
    private TextView btn_switching_account;
    private void initEvents() {
        login_UserName.setOnClickListener(this);
        login_Qr.setOnClickListener(this);
        btn_switching_account.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switching_account:
                // Each branch finishes this screen after starting the next one, so this screen is
                // not kept underneath.
                Intent resetPwd = new Intent(this,ResetPwdActivity.class);;
                startActivity(resetPwd);
                finish();
                break;
            case R.id.image_user_qr:
                Intent reg = new Intent(this,RegisterActivity.class);
                startActivity(reg);
                finish();
                break;

            case R.id.image_user_login:
                Intent it = new Intent(this,SigninActivity.class);
                startActivity(it);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the screen; other keys keep their usual handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows a full-screen splash screen with the app version, then after one second routes the user.
 * With no UserInfo in SessionContext it opens SigninFirstActivity; otherwise
 * LoginService.goMainPage takes over. onCreate draws the screen and then calls login(), which
 * schedules that routing.
 */
package com.gardevik.field365.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.setting.UpdateDialog;

import java.io.File;

public class LogoActivity extends BaseActivity {
    UpdateDialog dialog;
    File updateFile = null;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flag are set before setContentView, because a window
        // feature requested after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo);
        TextView versionText = (TextView) findViewById(R.id.logo_textView1);

        // The label is the installed versionName followed by a fixed tag in parentheses, built
        // with the %s(%s) format.
        versionText.setText(String.format("%s(%s)", OtherTools.getPackageInfo().versionName, "尝鲜版"));

        login();
    }

    private void login() {

        // The Handler is created on the main thread with the activity, so the delayed Runnable runs
        // there and can start activities; onDestroy drops it if the screen goes first. Only the
        // signed-out branch calls finish().
        handler.postDelayed(new Runnable() {
            public void run() {
                UserInfo uinfo = SessionContext.getUserInfo();
                if (uinfo == null) {
                    Intent intent = new Intent(LogoActivity.this, SigninFirstActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    LoginService.goMainPage(LogoActivity.this);
                }

            }
        }, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}

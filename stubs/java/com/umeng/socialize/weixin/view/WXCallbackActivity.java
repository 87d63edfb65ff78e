// Stand-in for the Umeng share SDK (a share and sign-in service, not rebuilt): the WeChat callback
// screen that WXEntryActivity extends; with no WeChat on this machine it only closes itself.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

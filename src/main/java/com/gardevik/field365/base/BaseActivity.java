package com.gardevik.field365.base;

import android.app.Activity;

/**
 * 所有界面的基类，带系统ActionBar
 */
public class BaseActivity extends Activity {
}

/*
 * Shared singleton that builds progress dialogs. Each call to getDialog makes a new dialog bound
 * to the given activity, so the singleton itself holds no dialog state between calls.
 */
package com.gardevik.field365.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * 加载中对话框
 */
public class BaseLoadingDialog {
    private static final BaseLoadingDialog instance = new BaseLoadingDialog();

    public static BaseLoadingDialog getInstance() {
        return instance;
    }

    /**
     * @return 一个新的、不可取消的加载对话框，由调用者显示和关闭
     */
    public Dialog getDialog(Activity ctx, String message) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

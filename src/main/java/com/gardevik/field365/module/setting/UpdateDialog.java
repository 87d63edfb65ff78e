package com.gardevik.field365.module.setting;

/**
 * 新版本提示对话框
 */
public class UpdateDialog {
}

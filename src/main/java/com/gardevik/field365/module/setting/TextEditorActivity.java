package com.gardevik.field365.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 单行文字编辑页面：标题、原文字、提示由调用者传入，保存后以RESULT_OK返回新文字
 */
public class TextEditorActivity extends BaseActivity {
	public static final String INTENT_REQ_BUNDLE_TEXT = "INTENT_REQ_BUNDLE_TEXT";
	public static final String INTENT_REQ_BUNDLE_TITLE = "INTENT_REQ_BUNDLE_TITLE";
	/** 输入类型：1 姓名，2 邮箱，4 电话 */
	public static final String INTENT_REQ_BUNDLE_TYPE_INT = "INTENT_REQ_BUNDLE_TYPE_INT";
	public static final String INTENT_REQ_BUNDLE_HINT = "INTENT_REQ_BUNDLE_HINT";

	@ViewInject(R.id.text_editor_edit)
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_editor);
		ViewUtils.inject(this);
		UIHelper.makeActionBarBeauty(this);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra(INTENT_REQ_BUNDLE_TITLE));
		editText.setHint(intent.getStringExtra(INTENT_REQ_BUNDLE_HINT));
		switch (intent.getIntExtra(INTENT_REQ_BUNDLE_TYPE_INT, 1)) {
		case 2:
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 4:
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		default:
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			break;
		}
		String text = intent.getStringExtra(INTENT_REQ_BUNDLE_TEXT);
		if (text != null) {
			editText.setText(text);
			editText.setSelection(text.length());
		}
	}

	@OnClick(R.id.text_editor_save)
	private void OnSaveClick(View v) {
		Intent data = new Intent();
		data.putExtra(INTENT_REQ_BUNDLE_TEXT, editText.getText().toString().trim());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

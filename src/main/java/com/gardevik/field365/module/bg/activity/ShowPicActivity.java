/*
 * Full-screen picture viewer for one change record, loaded from the BGService cache by id. It
 * closes at once when the id is unknown. The action bar starts hidden, and the slideshow receives
 * this activity as its IHideTitle so it can bring the bar back through showTitle.
 */
package com.gardevik.field365.module.bg.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.bg.view.IHideTitle;
import com.gardevik.field365.module.bg.view.SlideShowView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 查看变更记录的图片(电子相册)；标题栏隐藏，单击图片时还原
 */
public class ShowPicActivity extends BaseActivity implements IHideTitle {
	@ViewInject(R.id.bg_show_pic_slideshow)
	private SlideShowView slideShowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bg_show_pic);
		ViewUtils.inject(this);

		BGItem item = BGService.getBgItemFromCache(getIntent().getStringExtra(BGService.EXTRA_BGITEMSTRID));
		if (item == null) {
			// The return is needed because finish does not stop the rest of onCreate.
			finish();
			return;
		}
		setTitle(item.bgName);
		ActionBar bar = getActionBar();
		if (bar != null) {
			// Set before hiding so the up arrow is ready when showTitle shows the bar. Tapping it
			// finishes the activity.
			bar.setDisplayHomeAsUpEnabled(true);
			bar.hide();
		}
		slideShowView.initData(this, item, this);
	}

	@Override
	public void showTitle() {
		ActionBar bar = getActionBar();
		if (bar != null)
			bar.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}

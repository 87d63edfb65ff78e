/*
 * Shows a local image file in a zoomable PhotoView. The file path arrives as an intent extra. A
 * tap on the photo, a click on it, or any options item closes the screen.
 */
package com.gardevik.field365.module.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends BaseActivity {

    /**
     * Used as the intent extra key for the image path, so callers must put the path under this
     * same key value.
     */
    public static String INTENT_REQ_IMG_PATH;
	
	@ViewInject(R.id.ImageViewItem)
	private PhotoView ImageViewItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		ViewUtils.inject(this);
		UIHelper.makeActionBarBeauty(this);
		Intent intent = getIntent();
		// The path extra is required, because new File(null) throws a NullPointerException.
		String reqpath = intent.getStringExtra(INTENT_REQ_IMG_PATH);
		Uri fileURI = Uri.fromFile(new File(reqpath));
		ImageViewItem.setImageURI(fileURI);
		// A tap on the displayed image closes the viewer.
		ImageViewItem.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including home, closes the viewer and consumes the event.
		finish();
		return true;
	}

	@OnClick(R.id.ImageViewItem)
	private void OnImageViewItemClick(View v){
		finish();
	}
	
}

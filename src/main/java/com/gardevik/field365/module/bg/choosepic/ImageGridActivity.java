package com.gardevik.field365.module.bg.choosepic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.module.bg.activity.AttachmentActivity;
import com.gardevik.field365.utils.ImageUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片，选中的图片建一条新的变更记录
 */
public class ImageGridActivity extends BaseActivity {
	private static final int THUMB_SIZE = 120;

	@ViewInject(R.id.bg_image_grid)
	private GridView grid;
	@ViewInject(R.id.bg_image_grid_btn)
	private Button btn;
	@ViewInject(R.id.bg_image_grid_empty)
	private TextView empty;

	private List<ImageItem> dataList;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bg_image_grid);
		ViewUtils.inject(this);
		setTitle("选择图片");

		dataList = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
		if (dataList == null)
			dataList = new ArrayList<ImageItem>();
		grid.setEmptyView(empty);
		final ImageAdapter adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = dataList.get(position);
				item.isSelected = !item.isSelected;
				adapter.notifyDataSetChanged();
				updateButton();
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> paths = new ArrayList<String>();
				for (ImageItem item : dataList) {
					if (item.isSelected)
						paths.add(item.imagePath);
				}
				if (paths.size() == 0) {
					Toast.makeText(ImageGridActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(ImageGridActivity.this, AttachmentActivity.class);
				intent.putStringArrayListExtra(AttachmentActivity.EXTRA_IMAGEPATHS, paths);
				startActivityForResult(intent, 0);
			}
		});
		updateButton();
	}

	private void updateButton() {
		int n = 0;
		for (ImageItem item : dataList) {
			if (item.isSelected)
				n++;
		}
		btn.setText("完成(" + n + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 新记录已保存(或放弃)，回到变更列表
		setResult(resultCode);
		finish();
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.bg_image_grid_item, parent, false);
			ImageItem item = dataList.get(position);
			ImageView img = (ImageView) convertView.findViewById(R.id.bg_image_grid_item_img);
			ImageView check = (ImageView) convertView.findViewById(R.id.bg_image_grid_item_check);
			img.setImageBitmap(ImageUtils.getSmallBitmap(item.imagePath, THUMB_SIZE, THUMB_SIZE));
			check.setImageResource(item.isSelected ? R.drawable.sel_tick : R.drawable.sel);
			return convertView;
		}
	}
}

/*
 * Builds the picture editor's bottom toolbar of colour and tool buttons and forwards each tap to a
 * ClickListener. init must be called after construction: it stores the listener, inflates the
 * toolbar layout, attaches one shared click handler to every button, fills the tools list in a
 * fixed order and adds the inflated view. A colour tap calls setColor and records the colour. A
 * tool tap calls the matching listener method and records the tool's index, then change swaps that
 * tool's background to its selected icon and restores the previously selected tool. Tool indexes
 * must match both the order of tools and the rows of resource.
 */
package com.gardevik.field365.media.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevik.field365.R;

import java.util.ArrayList;
import java.util.List;

public class EditPicBbarLayout extends LinearLayout {
	/**
	 * Set in init; the shared click handler calls it on every tap, so it must not be null.
	 */
	private ClickListener mCickListener;

	private ImageView red, black, white, blue, green, yellow, pen1, pen2,
			eraser, crop, rect, circle;
	private View.OnClickListener listener;
	/**
	 * Colour from the last colour tap, starting at red.
	 */
	private int tempSelectColor = Color.RED;// 默认选中第一个
	/**
	 * Index into tools and resource of the tool last tapped; 0 is pen1.
	 */
	private int tempSelectTool = 0;// 默认选中第一个
	/**
	 * Index of the tool currently showing its selected icon; -1 until the first tool tap, so
	 * change has nothing to restore.
	 */
	private int beforeSelectTool = -1;// 默认一个都没选中

	// 点击图片资源
	private int[][] resource = {
			{ R.drawable.editpic_bbar_icon_marker_s,
					R.drawable.editpic_bbar_icon_marker_selected },
			{ R.drawable.editpic_bbar_icon_marker_s,
					R.drawable.editpic_bbar_icon_marker_selected },
			{ R.drawable.editpic_bbar_icon_crop_s,
					R.drawable.editpic_bbar_icon_crop_selected },
			{ R.drawable.editpic_bbar_icon_rect_s,
					R.drawable.editpic_bbar_icon_rect_selected },
			{ R.drawable.editpic_bbar_icon_ellipse_s,
					R.drawable.editpic_bbar_icon_ellipse_selected },
			{ R.drawable.editpic_bbar_icon_highlighter_s,
					R.drawable.editpic_bbar_icon_highlighter_selected } };
	/**
	 * Tool buttons in index order pen1, pen2, crop, rect, circle, eraser; row i of resource holds
	 * the normal and selected backgrounds for tools.get(i).
	 */
	private List<ImageView> tools = new ArrayList<ImageView>();

	/**
	 * Inflation happens in init, not here, so the buttons do not exist until init runs.
	 */
	public EditPicBbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(ClickListener click) {
		this.mCickListener = click;

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Colour buttons are not in tools, so they change only the colour and never the
				// tool icons.
				switch (v.getId()) {
				case R.id.editpic_bbar_color_red:
					mCickListener.setColor(Color.RED);
					tempSelectColor = Color.RED;
					break;
				case R.id.editpic_bbar_color_yellow:
					mCickListener.setColor(Color.YELLOW);
					tempSelectColor = Color.YELLOW;
					break;
				case R.id.editpic_bbar_color_green:
					mCickListener.setColor(Color.GREEN);
					tempSelectColor = Color.GREEN;
					break;
				case R.id.editpic_bbar_color_blue:
					mCickListener.setColor(Color.BLUE);
					tempSelectColor = Color.BLUE;
					break;
				case R.id.editpic_bbar_color_black:
					mCickListener.setColor(Color.BLACK);
					tempSelectColor = Color.BLACK;
					break;
				case R.id.editpic_bbar_color_white:

					mCickListener.setColor(Color.WHITE);
					tempSelectColor = Color.WHITE;
					break;
				case R.id.editpic_bbar_pen1:

					// The two pens differ only in the stroke width passed on: 10 for pen1 and 20
					// for pen2.
					mCickListener.setPen(10);// 笔触宽度
					tempSelectTool = 0;
					break;
				case R.id.editpic_bbar_pen2:

					mCickListener.setPen(20);// 笔触宽度
					tempSelectTool = 1;
					break;
				case R.id.editpic_bbar_crop:

					mCickListener.setCrop();// 裁剪
					tempSelectTool = 2;
					break;
				case R.id.editpic_bbar_rect:

					mCickListener.setRect();// 矩形
					tempSelectTool = 3;
					break;
				case R.id.editpic_bbar_circle:

					mCickListener.setCircle();// 圆形
					tempSelectTool = 4;
					break;
				case R.id.editpic_bbar_eraser:

					mCickListener.setEraser();// 橡皮擦
					tempSelectTool = 5;
					break;
				}
				// 工具按钮换成选中的图标
				if (tools.contains(v)) {
					// Runs only for tool buttons; for example, tapping rect after pen1 marks index
					// 3 as selected and restores index 0.
					change();
				}
			}
		};

		// Inflated with no parent and then attached through addView, so the toolbar becomes a
		// child of this layout.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.editpic_bbar_layout, null);

		red = (ImageView) view.findViewById(R.id.editpic_bbar_color_red);
		red.setOnClickListener(listener);

		black = (ImageView) view.findViewById(R.id.editpic_bbar_color_black);
		black.setOnClickListener(listener);

		white = (ImageView) view.findViewById(R.id.editpic_bbar_color_white);
		white.setOnClickListener(listener);

		blue = (ImageView) view.findViewById(R.id.editpic_bbar_color_blue);
		blue.setOnClickListener(listener);
		green = (ImageView) view.findViewById(R.id.editpic_bbar_color_green);
		green.setOnClickListener(listener);
		yellow = (ImageView) view.findViewById(R.id.editpic_bbar_color_yellow);
		yellow.setOnClickListener(listener);

		pen1 = (ImageView) view.findViewById(R.id.editpic_bbar_pen1);
		pen1.setOnClickListener(listener);

		pen2 = (ImageView) view.findViewById(R.id.editpic_bbar_pen2);
		pen2.setOnClickListener(listener);

		eraser = (ImageView) view.findViewById(R.id.editpic_bbar_eraser);
		eraser.setOnClickListener(listener);
		crop = (ImageView) view.findViewById(R.id.editpic_bbar_crop);
		crop.setOnClickListener(listener);
		rect = (ImageView) view.findViewById(R.id.editpic_bbar_rect);
		rect.setOnClickListener(listener);

		circle = (ImageView) view.findViewById(R.id.editpic_bbar_circle);
		circle.setOnClickListener(listener);

		// Insertion order gives each button the index that the click handler stores in
		// tempSelectTool.
		tools.add(pen1);
		tools.add(pen2);
		tools.add(crop);
		tools.add(rect);
		tools.add(circle);
		tools.add(eraser);

		addView(view);
	}

	public interface ClickListener {

		/**
		 * 画笔
		 */
		void setPen(int size);

		/**
		 * 橡皮擦
		 */
		void setEraser();

		/**
		 * 裁剪
		 */
		void setCrop();

		/**
		 * 矩形
		 */
		void setRect();

		/**
		 * 圆形
		 */
		void setCircle();

		/**
		 * 颜色
		 */
		void setColor(int color);

	}

	/**
	 * Sets the selected background on the current tool, restores the normal background on the
	 * previous one, then remembers the current index. If the same tool is tapped twice, both steps
	 * hit the same view and the restore runs last, so it ends up showing its normal background.
	 */
	private void change() {

		// 设置选中
		tools.get(tempSelectTool).setBackgroundResource(
				resource[tempSelectTool][1]);

		if (beforeSelectTool != -1) {
			// 设置恢复
			tools.get(beforeSelectTool).setBackgroundResource(
					resource[beforeSelectTool][0]);
		}

		beforeSelectTool = tempSelectTool;
	}

	/**
	 * Copies the view's current bitmap onto a new ARGB bitmap of the view's size, outlines a
	 * circle in the given colour and shows the result. The view must already have a non-zero size
	 * and a BitmapDrawable, or bitmap creation or the cast fails.
	 */
	private void createSizeView(ImageView fountView, int color) {

		Bitmap output = Bitmap.createBitmap(fountView.getWidth(),
				fountView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Bitmap bitmap = ((BitmapDrawable) fountView.getDrawable())
				.getBitmap();

		canvas.drawBitmap(bitmap, 0, 0, null);

		// The width sets both centre coordinates and the radius; for example, a 60-pixel view
		// gives centre (30,30) and radius 28.
		float x = fountView.getWidth();

		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(color);
		// Taking 2 off the radius keeps the 2-pixel stroke, which straddles the circle's line,
		// inside the bitmap.
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x / 2, x / 2, x / 2 - 2, paint);

		fountView.setImageDrawable(new BitmapDrawable(getResources(), output));

	}
}

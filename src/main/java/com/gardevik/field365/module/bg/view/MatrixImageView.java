package com.gardevik.field365.module.bg.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可缩放的图片：大图模式双击放大/还原、放大后拖动、单击还原标题栏；缩略图模式不处理手势，点击交给外层
 */
public class MatrixImageView extends ImageView {
	private static final float ZOOM = 2.5f;
	private boolean littleMode = true;
	private IHideTitle ht;
	private boolean zoomed = false;
	private final Matrix matrix = new Matrix();
	private GestureDetector detector;

	public MatrixImageView(Context context) {
		this(context, null);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (ht != null)
					ht.showTitle();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (zoomed) {
					reset();
				} else {
					startMatrix();
					matrix.postScale(ZOOM, ZOOM, e.getX(), e.getY());
					setImageMatrix(matrix);
					zoomed = true;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!zoomed)
					return false;
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * @param littleMode true 缩略图模式
	 */
	public void initMode(boolean littleMode) {
		this.littleMode = littleMode;
	}

	public void setHideTitle(IHideTitle ht) {
		this.ht = ht;
	}

	/** 还原为未缩放的显示 **/
	public void reset() {
		zoomed = false;
		setScaleType(ScaleType.FIT_CENTER);
	}

	private void startMatrix() {
		// 从当前FIT_CENTER的显示开始缩放
		matrix.set(getImageMatrix());
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (littleMode)
			return super.onTouchEvent(event);
		boolean handled = detector.onTouchEvent(event);
		// 放大时不让ViewPager翻页
		if (zoomed && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return handled || super.onTouchEvent(event);
	}
}

/*
 * Pen tool that builds a smoothed Path from touch points and paints it with Brush's pen on
 * fingerUp.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * 画笔：手指轨迹画成曲线
 */
public class MyPen extends Drawing {

	private float mX, mY;

	/**
	 * Moves under this many pixels on both axes add no segment, so small jitter is ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/** 正在画笔路径 */
	private Path mPath = new Path();

	public MyPen() {

	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(mPath, Brush.getPen());
	}

	@Override
	public void fingerDown(float x, float y, Canvas canvas) {
		super.fingerDown(x, y, canvas);
		mPath = new Path();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	@Override
	public void fingerMove(float x, float y, Canvas canvas) {
		super.fingerMove(x, y, canvas);
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// 移动超过4像素才画曲线，曲线终点取两点中点
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The last kept point is the control point. For example, moving from (0,0) to (10,0)
			// adds a curve ending at (5,0).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	@Override
	public void fingerUp(float x, float y, Canvas canvas) {
		// Ends the path at the last kept point, not at the final touch point, before drawing.
		mPath.lineTo(mX, mY);
		super.fingerUp(x, y, canvas);
	}
}

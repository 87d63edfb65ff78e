/*
 * Shape class that MyDrawing creates for the CAMERA type, whose box comes from the first step
 * point; it declares its own start, stop and path fields.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;
import android.graphics.Path;

public class MyPic extends Drawing {

	public float startX;
	public float startY;
	public float stopX;
	public float stopY;
	private float mX, mY;

	private static final float TOUCH_TOLERANCE = 4;

	/** 正在画笔路径 */
	private Path mPath = null;

	@Override
	public void draw(Canvas canvas) {
	}
}

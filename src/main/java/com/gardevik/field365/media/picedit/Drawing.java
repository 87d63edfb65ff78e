/*
 * Subclasses supply draw. fingerUp calls it with the final points before clearing them, so draw
 * must read the points during that call.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;

/**
 * 画笔基类：按下记起点，移动记终点，抬起时画到画布上并清除当前状态
 */
public abstract class Drawing {

	// 起点
	protected float startX;
	protected float startY;
	// 终点
	protected float stopX;
	protected float stopY;

	public abstract void draw(Canvas canvas);

	public void fingerDown(float x, float y, Canvas canvas) {
		reset();
		this.startX = x;
		this.startY = y;
		this.stopX = x;
		this.stopY = y;
	}

	public void fingerMove(float x, float y, Canvas canvas) {
		this.stopX = x;
		this.stopY = y;
	}

	public void fingerUp(float x, float y, Canvas canvas) {
		this.stopX = x;
		this.stopY = y;

		draw(canvas);
		reset();
	}

	/**
	 * 清除正在画的坐标
	 */
	protected void reset() {
		// Zeroes the points between strokes. fingerDown also calls this before recording a new
		// start.
		startX = 0;
		startY = 0;
		stopX = 0;
		stopY = 0;
	}
}

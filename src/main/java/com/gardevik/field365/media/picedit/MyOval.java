/*
 * Draws an ellipse with the shared Brush pen inside the box spanned by the start and stop points
 * from Drawing. draw orders the two points into rectF according to the direction the finger moved,
 * and reuses the same RectF on every call.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;
import android.graphics.RectF;

public class MyOval extends Drawing {

	// 正在画笔路径
	RectF rectF = null;

	public MyOval() {
		rectF = new RectF();

	}

	@Override
	public void draw(Canvas canvas) {

		// For example, start (50,10) and stop (20,40) take the first branch and give left 20,
		// right 50, top 10, bottom 40.
		if (startX > stopX && startY <= stopY) {
			// 向←下移动

			rectF.left = stopX;
			rectF.right = startX;
			rectF.top = startY;
			rectF.bottom = stopY;

		} else if (startX > stopX && startY > stopY) {
			// 向←上移动

			rectF.left = stopX;
			rectF.right = startX;
			rectF.top = stopY;
			rectF.bottom = startY;

		} else if (startX < stopX && startY > stopY) {
			// 向→上移动

			rectF.left = startX;
			rectF.right = stopX;
			rectF.top = stopY;
			rectF.bottom = startY;

		} else {
			// 向→下移动

			rectF.left = startX;
			rectF.right = stopX;
			rectF.top = startY;
			rectF.bottom = stopY;

		}
		canvas.drawOval(rectF, Brush.getPen());

	}

}

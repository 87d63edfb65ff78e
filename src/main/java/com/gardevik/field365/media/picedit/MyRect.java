/*
 * Draws a rectangle with the shared Brush pen between the start and stop points from Drawing. A
 * finger move only updates the stop point. Lifting the finger sets the final stop point, draws the
 * rectangle onto the given canvas, then calls reset.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;

public class MyRect extends Drawing {

	public MyRect() {

	}

	@Override
	public void draw(Canvas canvas) {

		// Each branch passes the smaller x and y first; for example, start (50,40) and stop
		// (20,10) take the second branch and draw from 20,10 to 50,40.
		if (startX > stopX && startY <= stopY) {
			// 向←下移动
			canvas.drawRect(stopX, startY, startX, stopY, Brush.getPen());

		} else if (startX > stopX && startY > stopY) {
			// 向←上移动
			canvas.drawRect(stopX, stopY, startX, startY, Brush.getPen());

		} else if (startX < stopX && startY > stopY) {
			// 向→上移动
			canvas.drawRect(startX, stopY, stopX, startY, Brush.getPen());

		} else {
			// 向→下移动
			canvas.drawRect(startX, startY, stopX, stopY, Brush.getPen());

		}

	}

	@Override
	public void fingerMove(float x, float y, Canvas canvas) {
		// Nothing is drawn here, so the canvas gets the rectangle only in fingerUp.
		this.stopX = x;
		this.stopY = y;
	}

	@Override
	public void fingerUp(float x, float y, Canvas canvas) {
		this.stopX = x;
		this.stopY = y;

		draw(canvas);
		reset();
	}

}

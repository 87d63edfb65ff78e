/*
 * Offers a path setter, an action type setter and a draw-to-canvas call for one drawn path.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Canvas;
import android.graphics.Path;

public class DrawPath {

	public void setPath(Path tempPath) {
	}

	/** 画笔状态 */
	public void setType(int action) {

	} 

	public void draw(Canvas paper) {

	}
 

}

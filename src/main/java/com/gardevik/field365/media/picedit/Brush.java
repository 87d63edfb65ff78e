/*
 * Shares one static Paint as the pen that the shape classes draw with; getPen returns whichever
 * instance is current.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Color;
import android.graphics.Paint;

public class Brush extends Paint {

	private static Brush brush = new Brush();

	public static Brush getPen() {
		return brush;
	}

	private Brush() {
	}

	@Override
	public void reset() {
		// Replaces the shared instance instead of changing this one, so a caller still holding the
		// old reference keeps the old settings.
		brush = new Brush();
		brush.setAntiAlias(true);// 设置画笔的锯齿效果
		brush.setDither(true);// 使用位图进行显示图像和绘制线
		brush.setColor(Color.RED);// 设置颜色
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeJoin(Paint.Join.ROUND); // 画笔样式设为圆形
		brush.setStrokeCap(Paint.Cap.ROUND);// 结合处为圆
		brush.setStrokeWidth(5);// 设置默认笔触的宽度为5像素

	}
}

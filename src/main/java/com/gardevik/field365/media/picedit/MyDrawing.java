/*
 * Models one annotation drawn on a picture: its shape type, the touch points that trace it, an
 * optional picture file and a record state. drawingType links the stored text to the live shape.
 * getDrawing builds a MyPen, MyRect, MyOval or MyPic from it on first use, and setDrawing sets it
 * from the class of the shape given. getRectf turns the points into an Annotation box, and save
 * writes the type, picture path and points as key=value text separated by semicolons. Fields
 * marked Transient are not stored as xutils database columns and are either rebuilt lazily or set
 * by callers.
 */
package com.gardevik.field365.media.picedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.artifex.mupdfdemo.Annotation;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyDrawing {
	public long id;
	/**
	 * 版本号
	 */
	public long versionId;
	/**
	 * 图片地址
	 */
	public String picUrl;
	/**
	 * 图片
	 */
	@Transient
	private Bitmap bitmap;

	/**
	 * 画笔数据
	 */
	@Transient
	private List<DrawingStep> steps;
	/**
	 * 画笔uuid
	 */
	private String uuid;

	/**
	 * Type names used in drawingType and in save; getDrawing and setDrawing must map each one to
	 * the same class.
	 */
	public static String PEN = "PEN";
	public static String RECT = "RECT";
	public static String OVAl = "OVAl";
	public static String CAMERA = "CAMERA";

	/**
	 * 画笔类型
	 */
	public String drawingType;
	/**
	 * 创建
	 */
	public static int CREATE = 1;
	/**
	 * 删除
	 */
	public static int DELETE = 2;
	/**
	 * 保存
	 */
	public static int SAVE = 3;

	/**
	 * 原数据状态 1.create 2.delete 3.save
	 */
	private int state;

	/**
	 * 当前画笔
	 */
	@Transient
	private Drawing drawing;

	/**
	 * 区域
	 */
	@Transient
	private Annotation rectf;

	public int getState() {
		// A state of 0 means unset, so a new record reports CREATE, and the field keeps CREATE
		// from then on.
		if (state == 0) {
			state = CREATE;
		}
		return state;
	}

	public Drawing getDrawing() {

		if (drawing == null) {
			// With no type, nothing is built and null is returned; an unrecognised type also
			// leaves drawing null.
			if (drawingType == null || drawingType.equals("")) {
				return drawing;
			}
			if (drawingType.equals(PEN)) {
				drawing = new MyPen();
			} else if (drawingType.equals(RECT)) {
				drawing = new MyRect();
			} else if (drawingType.equals(OVAl)) {
				drawing = new MyOval();
			} else if (drawingType.equals(CAMERA)) {
				drawing = new MyPic();
			}
		}
		return drawing;
	}

	/**
	 * 设置画笔类型
	 */
	public void setDrawing(Drawing drawing) {
		this.drawing = drawing;
		// A shape of any other class leaves drawingType unchanged.
		if (this.drawing instanceof MyPen) {
			drawingType = PEN;
		} else if (this.drawing instanceof MyRect) {
			drawingType = RECT;

		} else if (this.drawing instanceof MyOval) {
			drawingType = OVAl;

		} else if (this.drawing instanceof MyPic) {
			drawingType = CAMERA;

		}
	}

	/**
	 * Points are used as stored; scale only sizes the fixed box for CAMERA.
	 */
	public Annotation getRectf(float scale) {
		return getRectFFromPointF(getSteps(), scale);
	}

	/**
	 * 点对象转换为矩形
	 */
	private Annotation getRectFFromPointF(List<DrawingStep> startDrawingArray,
			float scale) {

		float left = 0, top = 0, right = 0, bottom = 0;
		Annotation annotation;

		/**
		 * 获取视图上的图片边的坐标
		 */

		if (PEN.equals(drawingType)) {// 笔
			// For a pen, 0 stands for unset left and top, while right and bottom start at 0 and
			// only grow. For example, points (10,20) and (5,30) give the box 5,20,10,30.
			for (DrawingStep drawingStep : startDrawingArray) {

				float tempx = drawingStep.x;

				float tempy = drawingStep.y;

				if (left == 0) {

					left = tempx;
				}
				if (top == 0) {

					top = tempy;
				}

				if (left > tempx) {

					left = tempx;
				}

				if (top > tempy) {

					top = tempy;
				}

				if (right < tempx) {

					right = tempx;
				}
				if (bottom < tempy) {
					bottom = tempy;
				}
			}

			annotation = new Annotation(left, top, right, bottom,
					Annotation.Type.INK.ordinal());

		} else if (CAMERA.equals(drawingType)) {
			// Uses only the first point, which must exist or get throws. The box half-size is
			// 50/scale, so scale 2 gives a square 50 units wide around the point.
			float tempx = getSteps().get(0).x;

			float tempy = getSteps().get(0).y;

			annotation = new Annotation(tempx - 50 / scale, tempy - 50 / scale,
					tempx + 50 / scale, tempy + 50 / scale,
					Annotation.Type.MOVIE.ordinal());
		} else {
			// RECT, OVAl and unset types use the first and last points as opposite corners,
			// ordered so left<=right and top<=bottom; with no points the box is all zeros.
			int startDrawingArraySize = startDrawingArray.size();
			if (startDrawingArraySize > 0) {
				DrawingStep p1 = startDrawingArray.get(0);
				DrawingStep p2 = startDrawingArray.get(startDrawingArraySize - 1);
				if (p1.x > p2.x) {
					left = p2.x;
					right = p1.x;
				} else {
					left = p1.x;
					right = p2.x;
				}

				if (p1.y > p2.y) {
					top = p2.y;
					bottom = p1.y;
				} else {
					top = p1.y;
					bottom = p2.y;
				}
			}
			annotation = new Annotation(left, top, right, bottom,
					Annotation.Type.INK.ordinal());
		}

		return annotation;
	}

	/**
	 * 获取图片
	 */
	public Bitmap getBitmap() {
		// Decodes the file at picUrl once and caches it. Returns null when picUrl is null or
		// empty, when opening fails, or when decoding gives null; in the last case the next call
		// tries again.
		if (bitmap == null) {
			if (picUrl != null && !picUrl.equals("")) {
				File file = new File(picUrl);
				// try-with-resources closes the stream whether or not decoding succeeds.
				try (InputStream fis = new FileInputStream(file)) {

					bitmap = BitmapFactory.decodeStream(fis);
					return bitmap;

				} catch (IOException e) {
					Log.e("Exception", e.getMessage(), e);
				}
			}
		} else {

			return bitmap;
		}
		return null;
	}

	/**
	 * 数据转换为String
	 * 
	 * @return
	 * @Title: save
	 */
	public String save() {

		// annotationStr is always written with an empty value.
		String result = String.format("annotationStr=%s;picUrl=%s;drawingType=%s;", "",
				picUrl, drawingType);

		String format = "%s";

		/**
		 * 点转换为字符串
		 */
		StringBuffer stringText = new StringBuffer();
		stringText.append(result);

		for (DrawingStep step : getSteps()) {
			// RECT and OVAl keep only non-MOVE points, since their box comes from the two ends;
			// for example, DOWN, MOVE, MOVE, UP saves two entries. drawingType must be non-null
			// whenever there are steps, or equals throws.
			if (drawingType.equals(RECT) || drawingType.equals(OVAl)) {
				if (step.step != DrawingStep.MOVE) {
					stringText.append(String.format(format, step.save()));
				}
			} else {

				stringText.append(String.format(format, step.save()));

			}
		}
		return stringText.toString();
	}

	public String getUuid() {
		// Generated on first read and kept, so a drawing keeps the same uuid unless setUuid
		// replaces it.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public List<DrawingStep> getSteps() {
		// Created lazily so callers never get null; setSteps(null) only resets it to a new empty
		// list on the next read.
		if (steps == null) {
			steps = new ArrayList<DrawingStep>();
		}
		return steps;
	}

	public void setSteps(List<DrawingStep> steps) {
		this.steps = steps;
	}

	public void setState(int state) {
		this.state = state;
	}

}

package com.gardevik.field365.media.picedit;

public class DrawingStep {

	/**
	 * These step codes tag touch events; MyDrawing.save drops MOVE steps for rectangles and ovals.
	 */
	public static int DOWN = 1;
	public static int MOVE = 2;
	public static int UP = 3;

	public int step;
	public long versionId;
	public float x;
	public float y;
	public long id;
	public String uuid;

	/**
	 * 数据转换为String
	 * 
	 * @return
	 * @Title: save
	 */
	public String save() {

		// 画笔数据
		// step x y
		// Only step, x and y are written. For example step=1;x=10.0;y=20.0;. The id, versionId and
		// uuid fields are not included.
		return String.format("step=%s;x=%s;y=%s;", step, x, y);
	}
}

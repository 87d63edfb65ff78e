package com.gardevik.field365.module.bg.data;

/**
 * Records a picture's pending local change.
 */
public enum ModifyState {

	/* 添加了 */
	ADD,
	/* 删除了 */
	DELETE,
	/* 没有变化 */
	NONE,
	/* 修改了 */
	MODIFY;

}

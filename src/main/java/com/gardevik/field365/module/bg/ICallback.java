/*
 * Single-method callback whose result type is left to each caller.
 */
package com.gardevik.field365.module.bg;

/**
 * 异步任务(上传、下载队列)全部结束后的回调
 */
public interface ICallback {
	public void doCallback(Object obj);
}

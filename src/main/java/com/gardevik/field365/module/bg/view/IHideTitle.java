/*
 * Callback passed to full-size MyImageView pages for restoring the title bar.
 */
package com.gardevik.field365.module.bg.view;

public interface IHideTitle {
	/**
	 * 还原标题栏
	 */
	public void showTitle();
}

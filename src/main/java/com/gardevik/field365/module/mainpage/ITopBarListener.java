/*
 * Top bar listener for selected count, select-all text and bar visibility.
 */
package com.gardevik.field365.module.mainpage;

public interface ITopBarListener {
	public void updataCheckCount(int checkCount);
	public void updateText(boolean isChecked);

	public void showBar(boolean show);

	public boolean barIsShow();
}

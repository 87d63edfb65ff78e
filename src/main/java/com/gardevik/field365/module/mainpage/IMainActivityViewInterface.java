/*
 * Contract the main activity gives its fragments: current page index, file top bar listener and
 * select-all text. It covers project switching through a dialog the caller later closes, plus
 * load, refresh and download-finished notices.
 */
package com.gardevik.field365.module.mainpage;

import android.app.Dialog;

import com.gardevik.field365.module.mainpage.view.FileFragTopBarView;

public interface IMainActivityViewInterface {
	public int getCurrentIndex();

	public void initTopBarListener(FileFragTopBarView.ITopBarListener listener, int mode);

	public void updateCheckAllText(boolean isChecked);

	public void cancleTopBar();

	public void setCurrentProject();

	public Dialog showPrjChangeDialog();

	public void closePrjChangeDialog(Dialog dialog);
	
	public void startLoadData();
	
	public void childFragRefresh();
	
	public void downloadFinish();

    // 工具栏属性
    public void showBar(boolean show);

    public boolean barIsShow();
}

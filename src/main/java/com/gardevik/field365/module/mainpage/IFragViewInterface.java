/*
 * Fragment view contract: pager callbacks plus loading data, clearing, messages and closing
 * dialogs.
 */
package com.gardevik.field365.module.mainpage;

public interface IFragViewInterface extends IPagerAdapterInterface {
    public void loadData(Object data);
    public void clearData();
    public void showMsg(String strMsg);
    public void closeDialog();
}

/*
 * Hooks a pager page receives for back handling, refreshing, network loading and UI updates.
 */
package com.gardevik.field365.module.mainpage;

public interface IPagerAdapterInterface {

	public void onBackLoadData();
	
	public boolean onBackPressed();

	public void onRefresh();

	public void onLoadNetData();
	
	public void onUpdateUI();

}

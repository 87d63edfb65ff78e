/*
 * Loads BG items for the current project and hands them to the fragment view. A network load asks
 * MainPageService for the data, then a background task parses the JSON, stores the items with
 * BGService.update and re-reads the stored list by project id. A local load skips straight to that
 * re-read. Either way the list reaches frag.loadData in onPostExecute on the UI thread, and
 * uploads and picture downloads go to BGService with the caller's Handler.
 */
package com.gardevik.field365.module.bg.presenter;

import android.os.AsyncTask;
import android.os.Handler;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemListResponse;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.service.MainPageService;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class BgFragmentPresenter {
	// View接口
	private IFragViewInterface frag;
	private IMainActivityViewInterface view;

	public BgFragmentPresenter(IMainActivityViewInterface mainListener,
			IFragViewInterface bgFragment) {
		this.frag = bgFragment;
		this.view = mainListener;
	}

	/**
	 * 加载变更网络数据
	 * 
	 */
	public void loadNetData(boolean isClearData) {
		// When isClearData is true the fragment is emptied before the request, so old rows
		// disappear even if the request then fails.
		if (isClearData)
			frag.clearData();
		// 调用网络服务，异步加载数据
		MainPageService.loadAttachment(new BaseRequestCallBack() {
					@Override
					public boolean onSuccess(String result) {
						// Parsing and storing run on the task's worker thread, not in this
						// callback.
						new GetPostDataTask().execute(result);
						return true;
					}

					@Override
					public boolean onException(AppException ex) {
						LogUtils.e("加载【变更】网络数据时失败");
						// On failure the fragment's dialog is closed and its list keeps whatever
						// it already showed, or stays empty if it was cleared above.
						frag.closeDialog();
						return super.onException(ex);
					}
				});
	}

	/**
	 * 加载本地数据
	 */
	public void loadLocalData() {
		new GetDataTask().execute();
	}

	/**
	 * 获取本地数据
	 */
	public List<BGItem> getLocalData() {
		// Both async tasks call this from their worker thread, and the project id is read from the
		// session at call time.
		long prjId = SessionContext.getCurrentPrjId();
		List<BGItem> result = BGService.get(prjId);
		LogUtils.e("加载【变更】本地数据-成功-" + result.size() + "条");
		return result;
	}

	public void uploadBGItems(List<BGItem> list, Handler msgHandler) {
		BGService.uploadBGItems(list, msgHandler);
	}

	public void downloadAllPic(List<BGItem> checkList, Handler msgHandler) {
		BGService.downloadAllPic(checkList, msgHandler);
	}

	// ////////////////////////////异步任务//////////////////////////////

	/**
	 * 加载本地数据异步方法
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, List<BGItem>, List<BGItem>> {
		@Override
		protected List<BGItem> doInBackground(Void... arg0) {
			return getLocalData();
		}

		@Override
		protected void onPostExecute(List<BGItem> data) {
			super.onPostExecute(data);
			frag.loadData(data);
		}
	}

	/**
	 * 加载网络数据异步方法
	 * 
	 */
	private class GetPostDataTask extends AsyncTask<String, List<BGItem>, List<BGItem>> {
		@Override
		protected List<BGItem> doInBackground(String... params) {
			BGItemListResponse response = JSONHelper.fromJson(params[0], BGItemListResponse.class);
			// The view later receives the list re-read from the store after the update below, not
			// this raw response list.
			List<BGItem> root = response.data;
			// 保存网络数据到本地
			BGService.update(root);
			// 加载本地数据
			return getLocalData();
		}

		@Override
		protected void onPostExecute(List<BGItem> root) {
			super.onPostExecute(root);
			LogUtils.e("加载【变更】网络数据-成功");
			frag.loadData(root);
		}
	}
}

/*
 * Loads and deletes recent-use records on AsyncTasks and reports back through IFragViewInterface
 * on the UI thread. loadLocalData reads the current project's records and passes them to
 * frag.loadData. delete removes records by id, then posts a RefreshEvent so subscribers reload,
 * and shows a message. getLocalData is the shared synchronous read, which the fragment also calls
 * directly.
 */
package com.gardevik.field365.module.recently.presenter;

import android.os.AsyncTask;

import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.recently.service.RecentlyService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simple.eventbus.EventBus;

public class RecentlyFragPresenter {

	private IFragViewInterface frag;

	public RecentlyFragPresenter(IMainActivityViewInterface mainListener,
			IFragViewInterface recentlyFragment) {
		this.frag = recentlyFragment;
	}

	/**
	 * 加载本地数据
	 */
	public void loadLocalData() {
		// A new task is made on every call, since an AsyncTask instance can be executed only once.
		new GetDataTask().execute();
	}

	/**
	 * 删除
	 * 
	 * @param result
	 *            选中数据
	 */
	public void delete(Collection<RecentlyInfo> result) {
		new DeleteTask().execute(result);
	}

	/**
	 * This never returns null: a null or empty result becomes a new empty list. A DbException goes
	 * to the caller.
	 */
	public List<RecentlyInfo> getLocalData(long prjId) throws DbException {
		List<RecentlyInfo> data = RecentlyService.getRecentlyFileList(prjId);
		if (data == null || data.size() == 0) {
			data = new ArrayList<RecentlyInfo>();
			LogUtils.e("加载【最近使用】本地数据-无数据");
		} else {
			LogUtils.e("加载【最近使用】本地数据-成功");
		}
		return data;
	}

	/* 数据操作 *************************************************************************************************************************** */

	/**
	 * 加载本地数据任务
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, List<RecentlyInfo>, List<RecentlyInfo>> {

		@Override
		protected List<RecentlyInfo> doInBackground(Void... params) {
			// Starting from an empty list means onPostExecute gets a list even when the read
			// throws.
			List<RecentlyInfo> data = new ArrayList<RecentlyInfo>();
			try {
				//加载当前项目的
				data = getLocalData(SessionContext.getCurrentPrjId());
			} catch (DbException e) {
				LogUtils.e(e.getMessage());
			}

			return data;
		}

		@Override
		protected void onPostExecute(List<RecentlyInfo> data) {
			super.onPostExecute(data);
			LogUtils.e("加载【最近使用】本地数据-成功");
			// onPostExecute runs on the UI thread, so the fragment can update its views here.
			frag.loadData(data);
		}
	}

	

	/**
	 * 删除本地数据任务
	 * 
	 */
	private class DeleteTask extends
			AsyncTask<Collection<RecentlyInfo>, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Collection<RecentlyInfo>... params) {
			try {
				// Only the first argument is used, and the records are deleted by their table id.
				Collection<RecentlyInfo> dels = params[0];
				List<Long> ids = new ArrayList<Long>();
				for (RecentlyInfo item : dels) {
					ids.add(item.id);
				}
				RecentlyService.deleteRecentlyInfos(ids);
			} catch (Exception e) {
				// Any exception is only logged, and onPostExecute still runs.
				LogUtils.e(e.getMessage());
			}
			return null;
		}

		/**
		 * The posted RefreshEvent makes RecentlyFragment's subscriber reload the list without the
		 * deleted rows.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// 刷新本地数据
			EventBus.getDefault().post(new RefreshEvent());
			frag.showMsg("删除本地文件成功！");
		}
	}
}

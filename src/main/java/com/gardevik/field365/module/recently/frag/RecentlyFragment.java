/*
 * Shows the current project's recently used files and reports in a pull-to-refresh list, and lets
 * the user check entries and delete them. RecentlyFragPresenter loads records on a background task
 * and calls back loadData, or onBackLoadData then onUpdateUI, which create or refill the
 * LocalFileAdapter. The checkbox listener keeps a running count of checked rows and drives the
 * main page's top bar. The bar's delete action opens a confirm dialog, whose ok hands the checked
 * rows to presenter.delete. Each RefreshEvent on the EventBus reloads the list; the fragment
 * registers in its constructor and unregisters in onDestroy.
 */
package com.gardevik.field365.module.recently.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.view.CustomDialogFragment;
import com.gardevik.field365.module.mainpage.view.FileFragTopBarView;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.recently.presenter.RecentlyFragPresenter;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 
 * 最近使用
 * 
 */
public class RecentlyFragment extends Fragment implements
		IFragViewInterface {

	// 列表
	@ViewInject(R.id.recently_frag_main_list)
	private PullToRefreshListView listView;
	// 列表适配器
	private LocalFileAdapter mAdapter;

	// 数据处理
	private RecentlyFragPresenter presenter;

	/**
	 * 删除提示对话框
	 */
	private CustomDialogFragment mDialog;
	/**
	 * 选中删除的项目数
	 */
	private int count;

	// 上次加载数据的时间
	private Date lastLoadTime;

	/**
	 * 消息处理Hendler
	 */
	private Handler msgHandler = new Handler(Looper.getMainLooper()) {

		// The handler is bound to the main looper, so the toast is shown on the UI thread
		// whichever thread sends the message.
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled; the item click listener sends it when a row is tapped
			// while the edit bar is shown.
			switch (msg.what) {
			case 0: {
				Toast.makeText(getActivity(), "请先关闭菜单栏再进行操作",
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}

	};

	// 删除监听
	private CustomDialogFragment.ICustomDialogFragmentClickListener deleteListener = new CustomDialogFragment.ICustomDialogFragmentClickListener() {

		@Override
		public void ok() {
			// Clearing mDialog lets the next delete build a new dialog, because delete only
			// creates one when the field is null.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// The checked rows must be read before topBarListener.cancle runs, because cancle
			// calls mAdapter.cancle and sets count to 0.
			presenter.delete(getCheckFileTreeList());
			if (topBarListener != null) {
				topBarListener.cancle();
			}
		}

		@Override
		public void cancle() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			if (topBarListener != null) {
				topBarListener.cancle();
			}
		}
	};
	// 工具栏监听
	private FileFragTopBarView.ITopBarListener topBarListener = new FileFragTopBarView.ITopBarListener() {

		@Override
		public void upload() {
		}

		@Override
		public void remind() {
		}

		@Override
		public void delete() {
			// With nothing checked there is nothing to delete, so the bar just closes.
			if (count == 0) {
				cancle();
			} else {

				// Repeated delete taps reuse the open dialog and only reset its text, so at most
				// one dialog is shown.
				if (mDialog == null) {
					mDialog = new CustomDialogFragment("刪除", getActivity());
					mDialog.setBtnText("确定");
					// 加载确定对话框监听
					mDialog.setListener(deleteListener);
					// Not cancelable, so the dialog closes only through ok or cancle, which reset mDialog.
					mDialog.setCancelable(false);
					mDialog.show(getActivity().getFragmentManager(),
							"mediaeditdialog");
				}
				mDialog.updateText("确定要删除最近使用记录吗？");
			}
		}

		@Override
		public void edit() {
		}

		@Override
		public void dowload() {
		}

		@Override
		public void checkAll(boolean isCheckAll) {
			// The counter takes whatever the adapter's checkAll returns, so it matches the rows
			// now checked.
			count = mAdapter.checkAll(isCheckAll);
		}

		@Override
		public void cancle() {
			// Resetting the counter here keeps later checkbox clicks counting up from zero.
			count = 0;
			if (mAdapter != null) {
				mAdapter.cancle();
			}
			// 通知activity界面隐藏
			if (mainListener != null) {
				mainListener.showBar(false);
			}
		}
	};

	// item监听
	private IListItemCheckBoxClickListener checkClickListener = new IListItemCheckBoxClickListener() {

		@Override
		public void listItemCheckBoxClick(boolean isShow) {
			// Every checkbox click registers this fragment's toolbar with the main page, in the
			// mode for the recent page.
			mainListener.initTopBarListener(topBarListener, FileFragTopBarView.RECENTLY_MODE);
			// For example, with 3 rows and 2 checked, checking the third makes count 3, which
			// equals getCount, so updateCheckAllText gets false. Unchecking all rows brings count
			// to 0 and hides the bar.
			count = isShow ? count + 1 : count - 1;
			if (count == mAdapter.getCount()) {
				mainListener.updateCheckAllText(false);
			} else {
				mainListener.updateCheckAllText(true);
			}
			if (count == 0) {
				mainListener.showBar(false);
			} else {
				mainListener.showBar(true);
			}
		}
	};

	// 主页面接口
	private IMainActivityViewInterface mainListener;

	/**
	 * The presenter and the EventBus registration are set up here rather than in onCreateView, so
	 * RefreshEvents can reach the fragment before its view exists.
	 */
	public RecentlyFragment(IMainActivityViewInterface mainListener) {
		this.mainListener = mainListener;
		presenter = new RecentlyFragPresenter(mainListener, this);
		EventBus.getDefault().register(this);
	}

	/**
	 * 更新本地数据
	 * 
	 * @param event
	 */
	@Subscriber
	private void Refresh(RefreshEvent event) {
		// The bus calls this for each RefreshEvent, including the one DeleteTask posts after a
		// delete, and a fresh load is started.
		LogUtils.e("更新【最近使用】本地数据");
		presenter.loadLocalData();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 获取选中的记录
	 */
	private Collection<RecentlyInfo> getCheckFileTreeList() {
		// An empty list is the default before any adapter exists, so presenter.delete gets an
		// empty collection rather than null.
		List<RecentlyInfo> result = new ArrayList<RecentlyInfo>();
		if (mAdapter != null) {
			result = mAdapter.getCheckMap();
		}
		return result;
	}

	/* 初始化操作 ********************************************************************************************** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载View
		View view = inflater
				.inflate(R.layout.recently_frag_main, container, false);
		// This fills the @ViewInject fields; initListView needs listView set, so it must run after
		// this call.
		ViewUtils.inject(this, view);
		initListView();
		return view;
	}

	// 自动加载本地数据
	private void autoLoadData() {
		// Loads on the first call, then only if more than 1000 ms have passed since the last load.
		// For example, a resume at 0 ms loads, one at 500 ms is skipped, and one at 1500 ms loads.
		Date now = new Date();
		if (lastLoadTime != null) {
			if (now.getTime() - lastLoadTime.getTime() > 1 * 1000) {
				this.presenter.loadLocalData();
				lastLoadTime = new Date();
			}
		} else {
			this.presenter.loadLocalData();
			lastLoadTime = new Date();
		}
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		// 设置刷新监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 显示最后更新的时间
				String label = DateUtils.formatDateTime(listView.getContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示的label
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// The reload ends in loadData, whose onRefreshComplete stops the pull-to-refresh
				// indicator.
				presenter.loadLocalData();
			}
		});

		// 设置点击监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows open only while the edit bar is hidden; in edit mode a tap only shows a
				// hint.
				if (!mainListener.barIsShow()) {
					// 获取当前选中的文件
					RecentlyInfo item = (RecentlyInfo) listView
							.getRefreshableView().getItemAtPosition(position);
					// Mode 1 opens the file tree's newest version and mode 2 opens the report by
					// its id; any other mode does nothing.
					if (item.mode == 1) {
						
							// 文件，直接打开
							TukuHelper.openFileVersion(getActivity(),
									item.fileTree.getNewVersion(),
									true);
						
					} else if (item.mode == 2) {
						// 打开报告
						BGService.openBG(getActivity(), item.bgItem.strId, 2);
					}
				} else {
					msgHandler.sendEmptyMessage(0);
				}
			}
		});

		// 加载空视图
		View emptyView = TukuHelper.createEmptyView(getActivity());
		((ViewGroup) listView.getParent()).addView(emptyView);
		// The empty view is added to the list's parent so it can take the list's place when there
		// are no rows.
		listView.setEmptyView(emptyView);

		// mAdapter stays null until the first load, which then creates the adapter and sets it on
		// the list.
		listView.setAdapter(mAdapter);
	}

	/**
	 * 返回键处理 当编辑栏出现时，返回键只关闭编辑栏
	 */
	@Override
	public boolean onBackPressed() {
		// Returns true only when this page (index 2) is current and the edit bar is shown; then
		// back closes the bar instead of leaving.
		boolean result = false;
		if (mainListener != null) {
			// 判断当前是否为最近使用页
			if (mainListener.getCurrentIndex() == 2) {
				// 判断编辑栏是否显示
				if (mainListener.barIsShow()) {
					topBarListener.cancle();
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public void onResume() {
		// Each resume asks for a reload, subject to the one-second throttle in autoLoadData.
		autoLoadData();
		super.onResume();
	}
	
	@Override
	public void onBackLoadData() {
		 // Reads synchronously into backLoadData for onUpdateUI to apply; if a DbException is
		 // thrown, the empty list stays.
		 backLoadData=new ArrayList<RecentlyInfo>();
		try {
			 backLoadData=presenter.getLocalData(SessionContext.getCurrentPrjId());
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
	}

	@Override
	public void onUpdateUI() {
		// The first call builds the adapter with the checkbox listener; later calls only swap the
		// data.
		if (mAdapter == null) {
			mAdapter = new LocalFileAdapter(getActivity(), backLoadData);
			
			// 保存监听

			mAdapter.setListener(checkClickListener);
			
			listView.setAdapter(mAdapter);
		} else {
			mAdapter.updateDatas(backLoadData);
		}
		listView.onRefreshComplete();
	}
	
	
	/**
	 * Shared between onBackLoadData, which fills it, and onUpdateUI, which hands it to the
	 * adapter.
	 */
	private List<RecentlyInfo> backLoadData;

	@Override
	public void onRefresh() {
		//判断当前Tag
		if(mainListener.getCurrentIndex()==2){
			// Starting the refreshing state shows the indicator, and the library then calls the
			// onRefresh listener set in initListView.
			listView.setRefreshing(true);
		}
	}

	/* 数据操作 ********************************************************************************************** */
	@Override
	public void clearData() {
		// Clearing also leaves edit mode, so no checked rows or open bar remain after the data is
		// gone.
		if (mAdapter != null) {
			// 清除数据
			mAdapter.clearData();
		}
		if (topBarListener != null) {
			topBarListener.cancle();
		}
	}

	@Override
	public void closeDialog() {

	}

	@Override
	public void showMsg(String string) {
		// The presenter calls this after a delete has finished.
		Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void loadData(Object obj) {
		// The presenter passes the List<RecentlyInfo> that its GetDataTask returned.
		@SuppressWarnings("unchecked")
		List<RecentlyInfo> data = (List<RecentlyInfo>) obj;
		// Like onUpdateUI, this creates the adapter once and refills it on every later load.
		if (mAdapter == null) {
			mAdapter = new LocalFileAdapter(getActivity(), data);
			// 保存监听
			mAdapter.setListener(checkClickListener);
			listView.setAdapter(mAdapter);
		} else {
			mAdapter.updateDatas(data);
		}
		listView.onRefreshComplete();
	}

	/**
	 * Recent-use records exist only in the local database, so a network load request reloads local
	 * data.
	 */
	@Override
	public void onLoadNetData() {
		// 最近使用不需要网络数据
		presenter.loadLocalData();
	}

}

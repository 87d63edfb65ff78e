/*
 * Shows a browsable tree of files on the main screen's first tab, with pull-to-refresh, a path
 * bar, multi-select download and delete, and back-key navigation up the folder tree. The presenter
 * supplies a FileTree root through loadData, onBackLoadData plus onUpdateUI, or network loads, and
 * the fragment hands it to FileItemAdapter. Checkbox clicks update the shared count and drive the
 * host activity's top bar, whose actions call back into the presenter. All toasts and dialog
 * closing go through msgHandler, so timer and presenter callbacks reach the UI thread.
 */
package com.gardevik.field365.module.tuku.frag;

import android.app.Activity;
import android.app.Dialog;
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
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.evententity.ChangePrjEvent;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.view.CustomDialogFragment;
import com.gardevik.field365.module.mainpage.view.FileFragTopBarView;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.presenter.FileFragmentPresenter;
import com.gardevik.field365.module.tuku.view.LocationBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class FilesFragment extends Fragment implements IFragViewInterface {
	/**
	 * Message codes for msgHandler; SELFCUSTOMEMSG carries its text in msg.obj.
	 */
	private static final int CLOSE_MENU = 0;
	private static final int CLOSE_DIALOG = 1;
	private static final int SELFCUSTOMEMSG = -1;
	@ViewInject(R.id.file_frag_main_list_location_bar)
	private LocationBarView locationBar;
	@ViewInject(R.id.file_frag_main_list)
	private PullToRefreshListView listView;
	private IMainActivityViewInterface mainListener;
	private FileItemAdapter mAdapter;
	private CustomDialogFragment mDialog;
	FileFragmentPresenter presenter;
	/**
	 * Path from the root to the folder now shown, root first; onBackPressed steps to its
	 * second-to-last entry.
	 */
	private List<FileTree> locationBarList = null;
	/**
	 * Local tree read by onBackLoadData and shown by onUpdateUI; while it is null, onLoadNetData
	 * also shows the loading dialog.
	 */
	private FileTree backLoadDataRoot;
	private Dialog mLoadingDialog; // 加载对话框
	/**
	 * One timer holds every timeout task; onDestroy cancels it.
	 */
	private final Timer timer = new Timer();

	/**
	 * Bound to the main looper so the timer thread and showMsg callers can safely touch toasts,
	 * the dialog and the list.
	 */
	private Handler msgHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_MENU:
				Toast.makeText(getActivity(), "请先关闭菜单栏再进行操作",
						Toast.LENGTH_SHORT).show();
				break;
			// Carries the toast text in msg.obj, as built by showMsg.
			case SELFCUSTOMEMSG:
				String text = (String) msg.obj;
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
				break;
			// Used both after data arrives and on timeout, so it also ends the pull-to-refresh
			// spinner.
			case CLOSE_DIALOG:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				if (listView != null) {
					listView.onRefreshComplete();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Keeps count equal to the number of checked rows, e.g. with 3 rows, checking all 3 makes
	 * count 3 and updateCheckAllText(false) is called; unchecking down to 0 hides the bar.
	 */
	private IListItemCheckBoxClickListener checkClickListener = new IListItemCheckBoxClickListener() {

		@Override
		public void listItemCheckBoxClick(boolean isShow) {
			mainListener.initTopBarListener(topBarListener, FileFragTopBarView.FILE_MODE);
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

	private CustomDialogFragment.ICustomDialogFragmentClickListener deleteListener = new CustomDialogFragment.ICustomDialogFragmentClickListener() {

		@Override
		public void ok() {
			// The dialog is cleared first so the next delete builds a new one; the checked list is
			// read before cancle resets the checks.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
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
			// Dismissing without deleting still resets the adapter and the selection.
			if (mAdapter != null) {
				mAdapter.cancleCountTask();
			}
			if (topBarListener != null) {
				topBarListener.cancle();
			}
		}
	};

	private FileFragTopBarView.ITopBarListener topBarListener = new FileFragTopBarView.ITopBarListener() {

		@Override
		public void remind() {

		}

		@Override
		public void edit() {

		}

		@Override
		public void dowload() {
			// With nothing checked, download only resets the selection; otherwise cancle runs
			// after the checked list has been passed on.
			if (count == 0) {
				this.cancle();
			} else {
				presenter.download(getCheckFileTreeList());
				this.cancle();
			}

		}

		@Override
		public void delete() {
			if (count == 0) {
				this.cancle();
			} else {
				// The dialog is built once and reused while shown; the prompt text is set on every
				// call.
				if (mDialog == null) {
					mDialog = new CustomDialogFragment("删除", FilesFragment.this
							.getActivity());
					mDialog.setBtnText("确定");
					mDialog.setListener(deleteListener);
					mDialog.setCancelable(false);
					mDialog.show(getActivity().getFragmentManager(),
							"mediaeditdialog");
				}
				mDialog.updateText("确定要删除本地文件吗？");

			}
		}

		@Override
		public void checkAll(boolean isCheckAll) {
			// The adapter returns how many rows are now checked, which replaces count.
			count = mAdapter.checkAll(isCheckAll);
		}

		// Resets the selection state: count to zero, adapter checks cleared, top bar hidden.
		@Override
		public void cancle() {
			count = 0;
			if (mAdapter != null) {
				mAdapter.cancle();
			}
			if (mainListener != null) {
				mainListener.showBar(false);
			}
		}

		@Override
		public void upload() {

		}
	};

	/**
	 * Registers with EventBus at construction; onDestroy unregisters.
	 */
	public FilesFragment(IMainActivityViewInterface barListener) {
		super();
		mainListener = barListener;
		presenter = new FileFragmentPresenter(mainListener, this);
		locationBarList = new ArrayList<FileTree>();
		EventBus.getDefault().register(this);
	}

	/**
	 * Number of checked rows, shared by the checkbox and top bar listeners.
	 */
	private int count;

	@Subscriber
	private void Refresh(RefreshEvent event) {
		LogUtils.e("更新【图库】本地数据");
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Project change after login reloads network data on the main thread.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "login-change-Prj")
	private void onLoginSuccess(ChangePrjEvent event) {
		presenter.loadNetData(false);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_frag_main, container, false);// 将布局转换成view，最后一个参数须为false
		ViewUtils.inject(this, view); // 注入view和事件
		locationBar.setListener(new LocationBarView.ILocationBarClickListener() {

			@Override
			public void locationBarItemClick(FileTree file) {
				// While the top bar is shown, navigation is blocked and a toast asks the user to
				// close the menu.
				if (!mainListener.barIsShow()) {
					doClick(file);
				} else {
					msgHandler.sendEmptyMessage(CLOSE_MENU);
				}
			}
		});
		initListView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only after the activity exists, since later steps use getActivity().
		mainListener.startLoadData(); // 请求加载数据
	}

	/**
	 * Schedules CLOSE_DIALOG after 10 seconds so the dialog and spinner close even if no data
	 * comes back; each call adds its own task.
	 */
	private void startTimeTase() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				msgHandler.sendEmptyMessage(CLOSE_DIALOG); // 超时，关闭对话框
			}
		};
		timer.schedule(task, 10000);
	}

	private void showLoadingDialog(String msg) {
		if (mLoadingDialog == null && mainListener != null) {
			// mainListener is cast to Activity, so the host must be an Activity for the dialog to
			// build.
			mLoadingDialog = BaseLoadingDialog.getInstance().getDialog(
					(Activity) mainListener, msg);
		}
		if (mLoadingDialog != null) {
			mLoadingDialog.show();

			startTimeTase(); // 开启倒计时器
		}
	}

	private void initListView() {
		// 下拉刷新处理，加载网络数据
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The time of this refresh is shown as the list header's last-updated label.
				String label = DateUtils.formatDateTime(
						listView.getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 刷新加载网络数据
				presenter.loadNetData(false);

				// 设置超时任务
				startTimeTase();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				if (!mainListener.barIsShow()) {
					FileTree item = (FileTree) listView
							.getRefreshableView().getItemAtPosition(position);
					doClick(item);
				} else {
					msgHandler.sendEmptyMessage(CLOSE_MENU);
				}

			}
		});

		// The empty view is added to the list's parent so the list can show it when the adapter
		// has no rows.
		View emptyView = TukuHelper.createEmptyView(getActivity());
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
	}

	/**
	 * Folders make the adapter show that folder's children and reset the path bar from
	 * item.getAllPath(); files open their newest version.
	 */
	private void doClick(FileTree item) {
		if (!item.isFile) {
			if (mAdapter != null) {
				mAdapter.updateDatas(item.fileId);
				locationBarList = item.getAllPath();
				locationBar.setPath(locationBarList);
			}
		} else {
			TukuHelper.openFileVersion(getActivity(), item.getNewVersion(), true);
		}
	}

	/**
	 * Collects the adapter's check-map keys whose value is true; with no adapter the list is
	 * empty.
	 */
	private Collection<FileTree> getCheckFileTreeList() {
		List<FileTree> result = new ArrayList<FileTree>();
		if (mAdapter != null) {
			Map<FileTree, Boolean> tempMap = mAdapter.getCheckMap();
			for (FileTree item : tempMap.keySet()) {
				if (tempMap.get(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public void loadData(Object obj) {
		// Closes the dialog and spinner first, even when obj is null.
		msgHandler.sendEmptyMessage(CLOSE_DIALOG);
		if (obj != null) {
			FileTree root = (FileTree) obj;
			if (root != null) {
				// 初始化位置条目，返回键用的路径也回到根目录
				locationBarList = root.getAllPath();
				locationBar.setPath(root);

				// The first root builds the adapter; later roots only switch it to root.fileId,
				// and only when the root has children, so an empty result keeps the rows now
				// shown.
				if (mAdapter == null) {
					mAdapter = new FileItemAdapter(getActivity(), root);
					mAdapter.setListener(checkClickListener);
					listView.setAdapter(mAdapter);
				} else {
					if (root.children.size() > 0) {
						mAdapter.updateDatas(root.fileId);
					}
				}
			}
		}

	}

	@Override
	public void clearData() {
		// Empties the adapter, clears the selection and the path, leaving the adapter in place for
		// the next loadData.
		if (mAdapter != null) {
			mAdapter.clearData();
		}
		if (topBarListener != null) {
			topBarListener.cancle();
		}
		locationBarList = new ArrayList<FileTree>();
		if (locationBar != null) {
			locationBar.setPath(new ArrayList<FileTree>());
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean isHandledByThisFrag = false;
		// Only acts on tab 0: first it closes an open selection, else it moves one folder up, e.g.
		// path [root, A, B] has size 3, so doClick(A) runs.
		if (mainListener != null && mainListener.getCurrentIndex() == 0
				&& mainListener.barIsShow()) {
			topBarListener.cancle();
			isHandledByThisFrag = true;
		} else if (mainListener.getCurrentIndex() == 0
				&& locationBarList != null) {
			int size = locationBarList.size();
			// At the root (size 1) or with no path, false lets the activity handle back.
			if (size != 1 && size != 0) {
				doClick(locationBarList.get(size - 2));
				isHandledByThisFrag = true;
			}
		}
		return isHandledByThisFrag;
	}

	/**
	 * Sends a GET with only the first stored cookie; returns the UTF-8 body on status 200,
	 * otherwise the empty string, including after an exception.
	 */
	private String httpGetFileTree(String uri) {
		String result = "";
		HttpGet httpGet = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		try {

			List<Cookie> newcookie = MyApplication.getInstance()
					.getCookieStore().getCookies();
			if (newcookie != null && newcookie.size() > 0) {
				Cookie cookie = newcookie.get(0);
				StringBuilder sb = new StringBuilder(20000);
				sb.append(cookie.getName()).append("=")// key/value
						.append(cookie.getValue());
				httpGet.addHeader("Cookie", sb.toString());
			}

			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void onRefresh() {
		if (mainListener.getCurrentIndex() == 0) {
			// Starting the refresh by code fires the pull-to-refresh listener, which loads network
			// data and starts a timeout.
			listView.setRefreshing(true);
		}
	}

	@Override
	public void showMsg(String string) {
		// Posted through msgHandler so callers on any thread can show a toast.
		Message msg = Message.obtain(msgHandler);
		msg.obj = string;
		msg.what = SELFCUSTOMEMSG;
		msg.sendToTarget();
	}

	@Override
	public void onBackLoadData() {
		// Only stores the local tree; onUpdateUI is what displays it.
		backLoadDataRoot = presenter.getLocalData();
	}

	@Override
	public void onUpdateUI() {
		// Clears before loading so the old selection and path do not outlive the new tree.
		clearData();
		loadData(backLoadDataRoot);
	}

	@Override
	public void closeDialog() {
		msgHandler.sendEmptyMessage(CLOSE_DIALOG);
	}

	@Override
	public void onLoadNetData() {
		// A loading dialog is shown only when no local tree is on screen; the network load runs
		// either way.
		if (backLoadDataRoot == null) {
			showLoadingDialog("加载网络数据中");
		}
		presenter.loadNetData(false);
	}
}

/*
 * Keeps a pull-to-refresh list filled by BgFragmentPresenter and sends all user feedback through
 * msgHandler, a main-looper Handler whose message code picks a toast or closes the loading dialog.
 * Checkbox clicks keep the count field in step with the adapter's checked rows and show or hide
 * the main activity's top bar. Each top-bar action reads count and mAdapter.getCheckList(), and
 * cancle resets both. Deleting has two stages: one confirmation clears local caches, and a second
 * dialog, shown only when some checked records were created by the session user, removes those
 * from the database and server. A shared Timer posts CLOSE_DIALOG ten seconds after a refresh or
 * loading dialog starts, so the dialog and the refresh indicator close even if no data arrives.
 */
package com.gardevik.field365.module.bg.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.ChangePrjEvent;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.common.tools.DateTimePickDialogUtil;
import com.gardevik.field365.module.bg.activity.AttachmentActivity;
import com.gardevik.field365.module.bg.alarm.AlarmHelper;
import com.gardevik.field365.module.bg.alarm.MyReceiver;
import com.gardevik.field365.module.bg.choosepic.AlbumHelper;
import com.gardevik.field365.module.bg.choosepic.ImageGridActivity;
import com.gardevik.field365.module.bg.choosepic.ImageItem;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.presenter.BgFragmentPresenter;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.view.CustomDialogFragment;
import com.gardevik.field365.module.mainpage.view.FileFragTopBarView;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * Fragment for the list of records: it shows them, and a checkbox-driven top bar on it uploads,
 * downloads, deletes, edits or sets reminders for them. It registers with EventBus in its
 * constructor, and onDestroy unregisters it.
 */
public class BGFragment extends Fragment implements IFragViewInterface {
	/**
	 * Request code for the image grid screen; it is a different channel from the message code
	 * CLOSE_MENU, which also has the value 0.
	 */
	public static final int CHOOSE_PIC = 0;
	private IMainActivityViewInterface mainListener;
	/**
	 * Private message codes for msgHandler; handleMessage also matches the literal codes 2, 3 and
	 * 4 next to these.
	 */
	private static final int CLOSE_MENU = 0;
	private static final int CLOSE_DIALOG = 1;
	private static final int SELFCUSTOMEMSG = -1;
	/**
	 * Codes from 100 up are public, and msgHandler is handed to BGService.deleteBgItems,
	 * presenter.uploadBGItems and presenter.downloadAllPic, so those calls can post results back
	 * here.
	 */
	public static final int UPLOADFINISH = 100;
	public static final int DELETEFINISH = 101;
	public static final int NODATACANDELETE = 200;
	public static final int CANNOTEDIT = 201;
	public static final int NODATACANDUPLOAD = 202;
	public static final int BACKUPLOAD = 203;
	public static final int LOCALDATACLEARSUCCESS = 204;
	public static final int DOWNLOADSUCCESS = 205;
	public static final int UPLOADFAILRUE = 206;
	public static final int PICSISEMPTY = 207;
	/**
	 * Same value as Activity.RESULT_OK.
	 */
	public static final int RESULT_OK = -1;

	@ViewInject(R.id.bg_frag_main_btn)
	private Button btn;

	@ViewInject(R.id.bg_frag_main_list)
	private PullToRefreshListView listView;

	/**
	 * Created on the first non-null loadData and reused afterwards; its checked rows are what
	 * getCheckList returns to every top-bar action.
	 */
	private BGListItemAdapter mAdapter;
	private CustomDialogFragment mDialog;
	/**
	 * Built lazily by showLoadingDialog and set back to null by CLOSE_DIALOG, so the next call
	 * builds a fresh dialog.
	 */
	private Dialog mLoadingDialog;

	/**
	 * One Timer serves all scheduled closes; its tasks run on the timer thread, so they post to
	 * msgHandler instead of touching views.
	 */
	private final Timer timer = new Timer();
	/**
	 * Checked-row count as tracked here: +1 or -1 per checkbox click, set by checkAll and zeroed
	 * by cancle; e.g. check two rows, then uncheck one, and count is 1, so remind and edit go
	 * ahead.
	 */
	private int count = 0;

	// 该handler用于处理修改UI的任务,不影响子线程运行
	@SuppressLint("HandlerLeak")
	private Handler msgHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// One message closes both the loading dialog and the pull-to-refresh spinner, so the
			// refresh path and the showLoadingDialog path can share the same timeout.
			case CLOSE_DIALOG:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}

				if (listView != null)
					listView.onRefreshComplete();

				break;
			// Item clicks send this while the top bar is showing.
			case CLOSE_MENU:
				Toast.makeText(getActivity(), "请先关闭菜单栏再进行操作", Toast.LENGTH_SHORT)
						.show();
				break;
			// Carries the String that showMsg put in msg.obj.
			case SELFCUSTOMEMSG:
				String str = (String) msg.obj;
				Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
				break;
			// Sent by remind and edit when more than one row is checked.
			case 2:
				Toast.makeText(getActivity(), "请选择一条记录进行操作",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getActivity(), "后台自动上传中",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getActivity(), "后台自动下载中",
						Toast.LENGTH_SHORT).show();
				break;
			// Reloads local data so the list shows the state after the upload.
			case UPLOADFINISH:
				Toast.makeText(getActivity(), "上传成功",
						Toast.LENGTH_SHORT).show();
				presenter.loadLocalData();
				break;
			case DELETEFINISH:
				Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case NODATACANDELETE:
				Toast.makeText(getActivity(), "只能删除自己创建的变更记录",
						Toast.LENGTH_SHORT).show();
				break;
			case CANNOTEDIT:
				Toast.makeText(getActivity(), "只能修改自己创建的变更记录",
						Toast.LENGTH_SHORT).show();
				break;
			case NODATACANDUPLOAD:
				Toast.makeText(getActivity(), "不存在需要上传的变更记录",
						Toast.LENGTH_SHORT).show();
				break;
			case BACKUPLOAD:
				Toast.makeText(getActivity(), "后台自动上传中。。。",
						Toast.LENGTH_SHORT).show();
				break;
			case LOCALDATACLEARSUCCESS:
				Toast.makeText(getActivity(), "本地缓存数据清除成功",
						Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOADSUCCESS:
				Toast.makeText(getActivity(), "下载完成",
						Toast.LENGTH_SHORT).show();
				break;
			case UPLOADFAILRUE:
				Toast.makeText(getActivity(), "上传失败",Toast.LENGTH_SHORT).show();
				break;
			case PICSISEMPTY:
				Toast.makeText(getActivity(), "图片不存在。无法查看",Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	BgFragmentPresenter presenter;

	/**
	 * Registering here lets both subscribers receive events from construction until onDestroy,
	 * including before the view exists.
	 */
	public BGFragment(IMainActivityViewInterface listener) {
		super();
		this.mainListener = listener;
		presenter = new BgFragmentPresenter(this.mainListener, this);
		EventBus.getDefault().register(this);
	}

	// 设置该闹钟 如果不想要闹钟,则取消闹钟
	@SuppressWarnings("unused")
	private void setReminder(boolean bl) {
		AlarmManager am = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0,
				new Intent(getActivity(), MyReceiver.class), 0);
		if (bl) {
			// 响应的时间
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 10);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		} else {
			am.cancel(pi);
		}
	}

	/**
	 * Both buttons end by resetting the selection and reloading local data; setCancelable(false)
	 * below means one of them always runs.
	 */
	protected void showDeleteBGOnServerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("确定要删除服务器\n上面的变更记录吗？");
		builder.setTitle("警告");
		builder.setIcon(R.drawable.job_status_fail);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// excuteDelete2 reads the adapter's checked list, so it must run before cancle
				// clears the checks.
				excuteDelete2();
				topBarListener.cancle();
				presenter.loadLocalData();

				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				topBarListener.cancle();
				presenter.loadLocalData();

			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * 删除本地缓存记录
	 */
	private void excuteDelete() {
		// Local caches go for every checked record, and only records whose createUserId matches
		// the session user are offered for server deletion; e.g. three checked with one own opens
		// the server dialog, and none own just resets and reloads.
		List<BGItem> list = mAdapter.getCheckList();

		// 删除本地图片缓存
		BGService.deleteLocalCacheBGItems(list);
		if (list.size() > 0)
			msgHandler.sendEmptyMessage(LOCALDATACLEARSUCCESS);
		List<BGItem> canDeleteOnServer = new ArrayList<BGItem>();
		for (BGItem item : list) {
			if (item.createUserId == SessionContext.getUserId()) {
				canDeleteOnServer.add(item);
			}
		}
		if (canDeleteOnServer.size() > 0)
			showDeleteBGOnServerDialog();
		else {
			topBarListener.cancle();
			presenter.loadLocalData();
		}
	}

	/**
	 * 删除服务器上记录
	 */
	private void excuteDelete2() {
		// Rebuilds the same own-records filter because the dialog callback gets no list, then
		// deletes those rows from the local database before asking the server to delete them.
		List<BGItem> list = mAdapter.getCheckList();
		List<BGItem> canDeleteOnServer = new ArrayList<BGItem>();
		for (BGItem item : list) {
			if (item.createUserId == SessionContext.getUserId()) {
				canDeleteOnServer.add(item);
			}
		}
		// 删除本地数据库数据
		BGService.deleteBGItems(canDeleteOnServer);
		// 调用网络方法删除服务器上纪录
		BGService.deleteBgItems(canDeleteOnServer, msgHandler);
	}

	/**
	 * 上传
	 */
	private void excuteUpload() {
		// Passes every checked record, not only the user's own, to the presenter.
		List<BGItem> list = mAdapter.getCheckList();

		presenter.uploadBGItems(list, msgHandler);

	}

	/**
	 * Runs on the main thread for events posted with tag "BG".
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag="BG")
	private void Refresh(RefreshEvent event) {
		LogUtils.e("更新【变理】本地数据");
		presenter.loadLocalData();
	}

	/**
	 * Runs on the main thread for events tagged "login-change-Prj" and reloads from the network.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag="login-change-Prj")
	private void onLoginSuccess(ChangePrjEvent event) {
		presenter.loadNetData(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bg_frag_main, container, false);
		// Fills the @ViewInject fields from the inflated view, so btn and listView can only be
		// used after this call.
		ViewUtils.inject(this, view);

		if (btn != null)
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The helper is initialised with the application context before its camera
					// images are read and passed to the grid in view-only mode.
					AlbumHelper helper = AlbumHelper.getHelper();
					helper.init(MyApplication.getInstance());
					List<ImageItem> list = helper.getCamera();
					Intent intent = new Intent(MyApplication.getInstance(),
							ImageGridActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra("imagelist", (Serializable) list);
					intent.putExtra("checkMode", false);
					// onActivityResult ignores the code and the result, so returning from
					// this screen always reloads local data.
					startActivityForResult(intent, CHOOSE_PIC);
				}
			});

		// Must follow inject because it uses listView.
		initListView();

		return view;

	}

	private void initListView() {

		// A manual pull refreshes the timestamp label, requests network data and schedules the
		// 10-second close, so the spinner stops even when no data comes back.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(listView.getContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				presenter.loadNetData(false);
				startTimeTase();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While the top bar is open, taps only warn and never open a record.
				if (mainListener.barIsShow()) {
					msgHandler.sendEmptyMessage(CLOSE_MENU);
				} else {
					// Looking the item up through the inner ListView, whose adapter includes any
					// header views, keeps position aligned with the tapped row.
					BGItem item = (BGItem) listView.getRefreshableView()
							.getItemAtPosition(position);
					open(item);
				}
			}
		});

		// A placeholder from TukuHelper shows whenever the adapter has no rows.
		View emptyView = TukuHelper.createEmptyView(getActivity());
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
	}

	/**
	 * Each call queues another one-shot task on the shared timer; extra CLOSE_DIALOG messages do
	 * no harm because that case checks for null.
	 */
	private void startTimeTase() {

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				msgHandler.sendEmptyMessage(CLOSE_DIALOG);
			}
		};
		// 10秒后关闭加载框
		timer.schedule(task, 10000);
	}

	/**
	 * Records with no pictures only toast; the others open by strId.
	 */
	private void open(BGItem item) {
		if(item.pics.size()==0)
			msgHandler.sendEmptyMessage(PICSISEMPTY);
		else	
			BGService.openBG(getActivity(), item.strId, 1);
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Both the image grid (CHOOSE_PIC) and the edit screen (request code 0) return here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		presenter.loadLocalData();

	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * The dialog needs mainListener to be the hosting Activity because of the cast; with no
	 * listener, nothing is shown and no timeout is scheduled.
	 */
	private void showLoadingDialog(String tips) {
		if (null == mLoadingDialog) {
			if (mainListener != null)
				mLoadingDialog = BaseLoadingDialog.getInstance().getDialog(
						(Activity) mainListener, tips);
		}

		if (mLoadingDialog != null) {
			mLoadingDialog.show();
			startTimeTase();
		}
	}

	@Override
	public void loadData(Object object) {
		// Closing first means a null result still stops the dialog and the spinner.
		msgHandler.sendEmptyMessage(CLOSE_DIALOG);
		if (object != null) {
			// The list is assumed to hold BGItem; the first list creates the adapter and wires the
			// checkbox callback, and later lists replace its data.
			List<BGItem> list = (List<BGItem>) object;
			if (mAdapter == null) {
				mAdapter = new BGListItemAdapter(getActivity(), list);
				mAdapter.setListener(checkBoxClickListener);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateDatas(list);
			}

		}

	}

	@Override
	public void clearData() {
		if (null != mAdapter) {
			mAdapter.clearData();

		}

		if (null != topBarListener) {
			topBarListener.cancle();
		}

	}

	@Override
	public boolean onBackPressed() {
		boolean result = false;
		if (null != mainListener && mainListener.getCurrentIndex() == 1
				&& mainListener.barIsShow()) {
			result = true;
			topBarListener.cancle();
		}
		return result;
	}

	@Override
	public void onRefresh() {
		// Starts the pull-to-refresh state only when this fragment's tab (index 1) is current.
		if (mainListener.getCurrentIndex() == 1) {
			listView.setRefreshing(true);
		}
	}

	/**
	 * Both callbacks act on mDialog only while it is non-null, and ok sets it to null before
	 * deleting, so a repeated ok tap deletes nothing twice.
	 */
	private CustomDialogFragment.ICustomDialogFragmentClickListener deleteListener = new CustomDialogFragment.ICustomDialogFragmentClickListener() {

		@Override
		public void ok() {
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;
				excuteDelete();
			}

		}

		@Override
		public void cancle() {
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;
			}
			topBarListener.cancle();

		}
	};

	/**
	 * Every click re-registers topBarListener with mode 3; the check-all text is set to false once
	 * count equals the row count (e.g. 5 of 5 checked), and the bar hides at 0.
	 */
	private IListItemCheckBoxClickListener checkBoxClickListener = new IListItemCheckBoxClickListener() {

		@Override
		public void listItemCheckBoxClick(boolean bl) {
			mainListener.initTopBarListener(topBarListener, 3);
			if (bl) {
				count++;
			} else
				count--;

			if (count == mAdapter.getCount()) {
				mainListener.updateCheckAllText(false);
			} else {
				mainListener.updateCheckAllText(true);
			}

			if (0 == count) {
				mainListener.showBar(false);
			} else {
				mainListener.showBar(true);
			}
		}
	};

	private FileFragTopBarView.ITopBarListener topBarListener = new FileFragTopBarView.ITopBarListener() {

		@Override
		public void upload() {
			// Every action treats count 0 as a plain reset; upload reads the checked list in the
			// network callback before cancle clears it.
			if (count == 0) {
				cancle();
			} else {
				TukuHelper.validateNet2(getActivity(), new TukuHelper.ICallback() {
					
					@Override
					public void ok() {
						presenter.uploadBGItems(mAdapter.getCheckList(),msgHandler);
						topBarListener.cancle();
					}
					
					@Override
					public void no() {
						topBarListener.cancle();
					}
				});
			}
		}

		@Override
		public void remind() {

			// Needs exactly one checked row; only a reminder still in the future fills the
			// picker's start text, otherwise it opens empty.
			if (count == 0) {
				cancle();
			} else if (count > 1) {
				msgHandler.sendEmptyMessage(2);
			} else {
				List<BGItem> list = mAdapter.getCheckList();
				if (list.size() > 0) {
					final BGItem item = list.get(0);
					String initTime = "";
					if (item.reminder != null
							&& item.reminder.reminderTime > System
									.currentTimeMillis()) {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy年MM月dd日 HH:mm");
						initTime = format
								.format(new java.sql.Date(
										item.reminder.reminderTime));
					}
					BGService.showDateTimePickDialog(getActivity(), initTime,
							new DateTimePickDialogUtil.CallBack() {

								@Override
								public void setResult(Calendar calendar) {
									if (null != calendar) {
										long time = calendar.getTime()
												.getTime();
										// Rejects a picked time earlier than now with a toast; a
										// valid time is saved to storage, copied to the in-memory
										// item, armed as an alarm and redrawn.
										if (time < System
												.currentTimeMillis()) {
											Toast.makeText(
													getActivity(),
													"提醒时间不能小于当前时间",
													Toast.LENGTH_SHORT).show();
										} else {
											BGService.updateBGItemReminder(
													item.strId, time);
											item.reminder.reminderTime = time;
											AlarmHelper.startAlarm(time,
													item.reminder.id,
													item.reminder.bgItemStrId);
											mAdapter.notifyDataSetChanged();
										}
									}
								}

								@Override
								public void clearResult() {
									BGService.updateBGItemReminder(
											item.strId, 0L);
									item.reminder.reminderTime = 0L;
									mAdapter.notifyDataSetChanged();
								}
							});
					// The selection is reset as soon as the picker opens; the callbacks hold item
					// as a final local, so they still reach the record afterwards.
					cancle();
				}

			}

		}

		@Override
		public void dowload() {
			// Same flow as upload, but downloads all pictures of the checked records.
			if (count == 0) {
				cancle();
			} else {
				TukuHelper.validateNet2(getActivity(), new TukuHelper.ICallback() {
					
					@Override
					public void ok() {
						presenter.downloadAllPic(mAdapter.getCheckList(),msgHandler);
						topBarListener.cancle();
					}
					
					@Override
					public void no() {
						topBarListener.cancle();
					}
				});
			}
		}

		@Override
		public void delete() {
			if (count == 0) {
				cancle();
			} else {
				// The dialog cannot be dismissed by back, so only deleteListener's ok or cancle
				// closes it.
				mDialog = new CustomDialogFragment("刪除", getActivity());
				mDialog.setBtnText("确定");
				mDialog.setListener(deleteListener);
				mDialog.setCancelable(false);
				mDialog.show(getActivity().getFragmentManager(),
						"mediaeditdialog");

				mDialog.updateText("确定要删除本地缓存文件吗？");
			}

		}

		@Override
		public void checkAll(boolean bl) {
			// count takes whatever the adapter reports after checking or unchecking all rows,
			// keeping it in step with the adapter.
			count = mAdapter.checkAll(bl);
		}

		@Override
		public void cancle() {
			// The null checks let this run before any data has loaded.
			count = 0;
			if (null != mAdapter) {
				mAdapter.cancle();
			}
			if (null != mainListener) {
				mainListener.showBar(false);
			}

		}

		@Override
		public void edit() {
			// Needs exactly one checked row; the list is read before cancle, and only records
			// created by the session user open the attachment editor.
			if (count == 0) {
				cancle();
			} else if (count > 1) {
				msgHandler.sendEmptyMessage(2);
			} else {
				List<BGItem> list = mAdapter.getCheckList();
				if (list.size() > 0) {
					cancle();
					BGItem item = list.get(0);
					if (item.createUserId != SessionContext.getUserId()) {
						msgHandler.sendEmptyMessage(CANNOTEDIT);
					} else {
						Intent intent = new Intent(getActivity(),
								AttachmentActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("extra_bgitemstrid", item.strId);
						// Request code 0 equals CHOOSE_PIC, so onActivityResult treats this return
						// the same way.
						startActivityForResult(intent, 0);
					}
				}
			}
		}
	};

	/**
	 * 本地数据做后台操作 的数据备份
	 */
	private List<BGItem>backLoadData;
	/**
	 * Keeps the presenter's local records for onUpdateUI; while it is still null, onLoadNetData
	 * shows a loading dialog.
	 */
	@Override
	public void onBackLoadData() {

		backLoadData = presenter.getLocalData();
	}

	@Override
	public void onUpdateUI() {

		// clearData also drops any checked rows, so a UI update always starts with no selection.
		clearData();
		loadData(backLoadData);
	}

	/**
	 * 关闭加载对话框
	 */
	@Override
	public void closeDialog() {
		msgHandler.sendEmptyMessage(CLOSE_DIALOG);
	}

	/**
	 * 加载网络数据
	 */
	@Override
	public void onLoadNetData() {
		// The dialog appears only before any local backup exists; later network loads run without
		// it.
		if (backLoadData == null) {
			// 提示框
			showLoadingDialog("加载网络数据中");
		}

		presenter.loadNetData(false);
	}

	@Override
	public void showMsg(String message) {
		// Message.obtain with msgHandler sets the target, so sendToTarget shows the toast on the
		// main looper from whatever thread calls showMsg.
		Message msg = Message.obtain(msgHandler);
		msg.obj = message;
		msg.what = SELFCUSTOMEMSG;
		msg.sendToTarget();
	}
}

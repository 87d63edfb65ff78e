/*
 * Side-menu fragment that shows the signed-in user's name, phone and header photo from
 * SessionContext and lists projects through ProjListAdapter. Tapping a row switches the current
 * project. Pulling the list or tapping either refresh control fetches the list again from
 * PrjService. A successful fetch stores the new list in SessionContext and in the adapter. The
 * hosting activity must call setHolderAndLoadData after onCreateView has run: it creates the
 * adapter on the list view and stores the activity that the click handlers use both as the
 * listener and as their Activity context.
 */
package com.gardevik.field365.module.mainpage.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.Project;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.mainpage.data.ProjListAdapter;
import com.gardevik.field365.module.project.GetProjectResponse;
import com.gardevik.field365.module.project.PrjService;
import com.gardevik.field365.module.setting.SettingsActivity;
import com.gardevik.field365.module.setting.UserInfoActivity;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;

public class PortalMenuFragment extends Fragment {

	/**
	 * Request code for UserInfoActivity, matched in onActivityResult.
	 */
	private static final int SHOW_USER_INFO = 1001;
	private RelativeLayout fragment_portal_menu;
	private PullToRefreshListView prjtListView;
	private TextView userNameText;
	private ImageView userHeaderImg;
	private ProjListAdapter prjListAdapter;
	private View userInfoView;
	private TextView reflushBtn;
	private ImageView reflushBtn2;
	private ImageView updateState;

	private IMainActivityViewInterface holder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.fragment_portal_menu = (RelativeLayout) inflater.inflate(
				R.layout.fragment_portal_menu, container, false);
		this.prjtListView = (PullToRefreshListView) fragment_portal_menu
				.findViewById(R.id.ProjListView);
		this.userNameText = (TextView) fragment_portal_menu
				.findViewById(R.id.UserNameTxt);
		this.userHeaderImg = (ImageView) fragment_portal_menu
				.findViewById(R.id.UserImgView);
		this.reflushBtn = (TextView) fragment_portal_menu
				.findViewById(R.id.fragment_portal_menu_prj_refresh_text);
		this.reflushBtn2 = (ImageView) fragment_portal_menu
				.findViewById(R.id.fragment_portal_menu_prj_refresh_img);
		UserInfo info = SessionContext.getUserInfo();
		userNameText.setText(info.getName());
		TextView cellphone = (TextView) fragment_portal_menu
				.findViewById(R.id.menu_cellphone_tv);
		if (cellphone != null) {
			cellphone.setText(info.getCellPhoneNumber());
		}
		String phoneImgPath = info.getPhotoUrl();

		// The photo URL is used as a local file path. The header image changes only when that file
		// exists; otherwise the layout's own image stays.
		if (new File(phoneImgPath).exists()) {
			userHeaderImg.setImageBitmap(BitmapFactory
					.decodeFile(phoneImgPath));
		}
		this.updateState = (ImageView) fragment_portal_menu
				.findViewById(R.id.fragment_portal_menu_setting_state);

		initEvent();
		return this.fragment_portal_menu;
	}

	private void initEvent() {
		prjtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read through the inner ListView, the same view that reported the
				// position, instead of indexing the adapter directly.
				Project prj = (Project) PortalMenuFragment.this.prjtListView
						.getRefreshableView().getItemAtPosition(position);
				// Tapping a null row or the project that is already current does nothing.
				if (prj != null
						&& prj.getProjectID() != SessionContext
								.getCurrentPrjId()) {
					// Switching is refused while TukuService.isWriting is set. The toast asks the
					// user to wait until cached data has been processed.
					if (TukuService.isWriting) {
						Toast.makeText(MyApplication.getInstance(),
								"正在处理缓存数据，请稍后再切换项目",
								Toast.LENGTH_SHORT).show();
					} else {
						// 存储到设备的项目编号
						SessionContext.setCurrentPrjId(
								prj.getProjectID(), true);
						// Rebinding the rows moves the current-project marker. The holder is then
						// told about the new current project.
						prjListAdapter.notifyDataSetChanged();
						holder.setCurrentProject();
					}
				}
			}
		});
		final PullToRefreshBase.OnRefreshListener<ListView> refreshListener =
				new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The current date and time, abbreviated, become the list's last-updated
						// label.
						String label = DateUtils.formatDateTime(
								prjtListView.getContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						PrjService.getProjectList(new BaseRequestCallBack(
								getActivity()) {

							@Override
							public boolean onException(AppException ex) {
								// On failure the spinner is closed through closeListViewLoading,
								// and the base handler still handles the exception.
								new closeListViewLoading().execute();
								return super.onException(ex);
							}

							@Override
							public boolean onSuccess(String s) {
								GetProjectResponse response = JSONHelper.fromJson(s,
										GetProjectResponse.class);
								List<Project> plist = response.getData();
								// An empty or null reply keeps the old rows, and SessionContext
								// keeps the list they show.
								if (plist == null || plist.isEmpty()) {
								} else {
									SessionContext.setPrjList(plist);
									prjListAdapter.set_projs(plist);
									prjListAdapter.notifyDataSetChanged();
								}
								// The spinner stops after every successful reply, whether or not
								// the rows changed.
								prjtListView.onRefreshComplete();
								return true;
							}

						});
					}
				};
		prjtListView.setOnRefreshListener(refreshListener);

		// Opens UserInfoActivity through the host activity with SHOW_USER_INFO, so the result
		// comes back tagged with that code.
		userInfoView = fragment_portal_menu.findViewById(R.id.UserInfoZone);
		userInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent t = new Intent(((Activity) holder),
						UserInfoActivity.class);
				((Activity) holder).startActivityForResult(t,
						SHOW_USER_INFO);
			}

		});

		reflushBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the pull-refresh state, then runs the list listener as if the user had
				// pulled (setRefreshing alone does not call it).
				prjtListView.setRefreshing(true);
				refreshListener.onRefresh(prjtListView);
			}

		});
		// The second refresh control behaves exactly like the first.
		reflushBtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prjtListView.setRefreshing(true);
				refreshListener.onRefresh(prjtListView);
			}

		});
		
		ImageButton sysbtn = (ImageButton)fragment_portal_menu.findViewById(R.id.SystemBtn);
		
		View view = fragment_portal_menu.findViewById(R.id.SystemBtnLy);
		
		// The settings button and its surrounding layout share one listener, so tapping either
		// opens SettingsActivity.
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				Intent t = new Intent(((Activity) holder),
						SettingsActivity.class);
				((Activity) holder).startActivity(t);
			}};
		view.setOnClickListener(listener);
		sysbtn.setOnClickListener(listener);
		
	}

	public void setHolderAndLoadData(MainFragmentActivity holder) {
		// The holder must be stored before loading, because the click handlers cast it to
		// Activity.
		this.holder = holder;
		reflushPrjList();
	}

	/**
	 * The list comes from SessionContext. The first call creates the adapter and attaches it to
	 * the list view; later calls reuse it and swap in the list. The settings update image follows
	 * SessionContext.getUpdateState.
	 */
	public void reflushPrjList() {
		List<Project> list = SessionContext.getPrjList();
		if (prjListAdapter == null) {
			prjListAdapter = new ProjListAdapter(list);
			this.prjtListView.setAdapter(prjListAdapter);
		} else {
			prjListAdapter.set_projs(list);
		}
		prjListAdapter.notifyDataSetChanged();
		updateState
				.setVisibility(SessionContext.getUpdateState() ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * Reloads only the header bitmap, and only when the photo file exists. The user name is left
	 * as it is.
	 */
	public void reflushUserHeaderPhone() {
		UserInfo info = SessionContext.getUserInfo();
		String phoneImgPath = info.getPhotoUrl();
		if (new File(phoneImgPath).exists()) {
			userHeaderImg.setImageBitmap(BitmapFactory
					.decodeFile(phoneImgPath));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SHOW_USER_INFO:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK reloads the name and photo; any other result leaves them
				// unchanged.
				final UserInfo info = SessionContext.getUserInfo();
				userNameText.setText(info.getName());
				String path = info.getPhotoUrl();
				if (new File(path).exists()) {
					((Activity) holder).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Decoding and setting the bitmap are posted to the host activity's UI
							// thread.
							Bitmap bm = BitmapFactory.decodeFile(info.getPhotoUrl());
							userHeaderImg.setImageBitmap(bm);
						}
					});
				}
			}
			break;
		default:
			// Any other request code goes to the base Fragment handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * The background step does nothing. The task exists so that onPostExecute calls
	 * onRefreshComplete on the main thread, and the null check covers a list view that was never
	 * created.
	 */
	private class closeListViewLoading extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (prjtListView != null) {
				prjtListView.onRefreshComplete();
			}
			super.onPostExecute(result);
		}

	}
}

/*
 * Loads the device's phone contacts into a searchable list and lets the user invite any of them to
 * the current project by mobile number. An AsyncQueryHandler reads the phone rows in the
 * background. Its callback fills `list`, then marks each row from a per-project, per-user cache of
 * earlier invitations. `MyAdapter` always renders `currentList`, which the search box swaps
 * between the full list and filtered subsets. Tapping a row's invite control validates the number,
 * posts an invite command over HTTP, and on callback marks the row invited and merges it into the
 * cache.
 */
package com.gardevik.field365.module.invitation;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.cache.ICache;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.models.InviteToProjectCommand;
import com.gardevik.field365.models.ProjectUser;
import com.gardevik.field365.utils.HttpHelper;
import com.gardevik.field365.utils.UIHelper;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;

public class InvitationByContactActivity extends BaseActivity implements
		TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * These indexes follow the projection order in startQuery (_ID, DISPLAY_NAME, NUMBER), so
	 * reordering that projection means changing these too.
	 */
	private static final int NUMBER_INDEX = 2;
	private static final int DISPLAY_NAME_INDEX = 1;
	private static final int ID_INDEX = 0;
	private AsyncQueryHandler asyncQuery;// 用于处理数据库查询句柄
	private ListView mListView;
	private EditText mEtSearch;
	private ImageButton mBackBtn;
	private MyAdapter adapter;
	private ImageView mIvClear;
	/**
	 * `list` holds every loaded phone row; `currentList` is what the adapter shows, either `list`
	 * itself or a filtered copy holding the same TempData objects.
	 */
	ArrayList<TempData> list = new ArrayList<TempData>();
	ArrayList<TempData> currentList = new ArrayList<TempData>();
	/**
	 * Accepts an optional "+86" or "86" prefix, then a 1 and ten more digits, so "8612345678901"
	 * matches but a ten-digit "2345678901" does not.
	 */
	private String regexStr = "^((\\+86)|(86))?(1)\\d{10}$";
	private Pattern regex = Pattern.compile(regexStr);

	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			onQuery(token, cookie, cursor);
		}

		/**
		 * 查询结束的回调函数
		 */
		private void onQuery(int token, Object cookie, Cursor cursor) {

			// The cached invitations are read once, before walking the cursor, and reused for
			// every row.
			List<ProjectUser> inviteList = getInviteState();
			// A null or empty cursor leaves `list` and the display unchanged.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					int id = cursor.getInt(ID_INDEX);

					String cusorName = cursor.getString(DISPLAY_NAME_INDEX);
					String phoneNum = cursor.getString(NUMBER_INDEX);
					list.add(new TempData(id, cusorName, phoneNum));
				}
				cursor.close();
				// 判断手机号是否已邀请加入项目
				for (TempData td : list) {
					for (ProjectUser u : inviteList) {
						// Matching is exact string equality, so the cached phone must have the
						// same formatting as the contact's raw number. Entries written after an
						// invite store td.number unchanged, so they match.
						if (td.number.equals(u.getTelPhone())) {
							// A positive server id means the person has joined (state 2). Locally
							// written entries carry id 0 and show as invited (state 1).
							td.state = u.getId() > 0 ? 2 : 1;
							break;
						}
					}
				}
				// After this, `currentList` and `list` are the same object, so state changes show
				// in both views of the data.
				currentList = list;
				adapter.notifyDataSetChanged();
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * One named cache is shared; entries are separated by the key from getCacheKey.
	 */
	private ICache cache = ICacheFactory.getCache("field365_regist_temp_cache");
	
	private String getCacheKey(){
		// For example, project 12 and user 34 give the key "12:34".
		return String.valueOf(SessionContext.getCurrentPrjId()) + ":" + SessionContext.getUserId();
	}
	
	/**
	 * Returns a fresh empty list when nothing is cached for this project and user.
	 */
	private List<ProjectUser> getInviteState() {
		List<ProjectUser> tmp = new ArrayList<ProjectUser>();
		if (cache.isContain(getCacheKey())) {
			tmp = cache.getObject(getCacheKey(),
					new TypeToken<List<ProjectUser>>() {
					}.getType());
		}
		return tmp;
	}
	
	/**
	 * Merges by phone number. Each incoming user replaces a cached entry with the same number, or
	 * is appended. For example, cached [A:111] plus incoming [A2:111, B:222] gives [A2:111,
	 * B:222].
	 */
	private void updateInviteState(List<ProjectUser> list) {
		List<ProjectUser> tmp = new ArrayList<ProjectUser>();
		if (cache.isContain(getCacheKey())) {
			tmp = cache.getObject(getCacheKey(),
					new TypeToken<List<ProjectUser>>() {
					}.getType());
		}
		for(int i = 0; i< list.size(); i++){
			ProjectUser pu = list.get(i);
			boolean isContain = false;
			for(int j = 0 ; j< tmp.size(); j++){
				if(tmp.get(j).getTelPhone().equals(pu.getTelPhone())){
					isContain = true;
					tmp.set(j, pu);
					break;
				}
			}
			if(isContain){
				continue;
			}else{
				tmp.add(pu);
			}
		}
		// An empty merge result is not written, so no empty list is stored under the key.
		if(tmp.size() > 0 ){
			cache.setObject(getCacheKey(), tmp);
		}
	}

	/**
	 * One phone row. `state` is 0 for not invited, 1 for invited and 2 for already in the project,
	 * and drives which of the three row views is visible.
	 */
	class TempData {
		int _id;
		String displayName;
		String number;
		int state;// ={未邀请,已经邀请/，/加入了项目}

		private TempData(int id, String displayName, String number) {
			this._id = id;
			this.displayName = displayName;
			this.number = number;

			this.state = 0;
		}

		private TempData(int id, String displayName, String number, int state) {
			this._id = id;
			this.displayName = displayName;
			this.number = number;

			this.state = state;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. Views must exist before listeners are attached, and the adapter is
		// created in initData before the query callback can notify it.
		super.onCreate(savedInstanceState);
		initWindow();
		initView();
		initEvent();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initWindow() {
		this.setContentView(R.layout.activity_invitate_with_contact);
		UIHelper.makeActionBarBeauty(this);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mEtSearch = (EditText) findViewById(R.id.et_search);
		mIvClear = (ImageView) findViewById(R.id.iv_clear);
		mBackBtn = (ImageButton) findViewById(R.id.btn_back);

	}

	private void initEvent() {
		mIvClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mEtSearch.getText().clear();

			}
		});
		mEtSearch.addTextChangedListener(this);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());

		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		// The query runs asynchronously. AsyncQueryHandler delivers onQueryComplete on the thread
		// that created it, here the main thread, so touching the adapter there is allowed.
		startQuery();
	}

	private void startQuery() {

		// Each phone data row is one number, so a contact with two numbers yields two list rows.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones");
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
		/**
		 * @param token
		 *            : it'll finally return to the onQueryComplete callback
		 *            method param
		 * @param cookie
		 *            : passed from the param of the method, and then passed to
		 *            the onQueryComplete callback method param
		 */
		asyncQuery.startQuery(0, null, uri, projection, null, null,
				"sort_key COLLATE LOCALIZED asc "); // 按照字母排序查询
	}

	/**
	 * Every method reads the field `currentList` at call time, so reassigning it and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			this.inflater = LayoutInflater.from(InvitationByContactActivity.this);
		}

		@Override
		public int getCount() {
			return currentList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			final Holder viewHolder;
			// Recycled rows reuse their Holder from the tag instead of calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_invitation_list_item, null);
				viewHolder = new Holder();
				viewHolder.mDisplayName = (TextView) convertView.findViewById(R.id.tv_displayname);
				viewHolder.mInvitate = (TextView) convertView.findViewById(R.id.btn_invitate);
				viewHolder.mOperated = (TextView) convertView.findViewById(R.id.tv_operated);
				viewHolder.mTelePhoneNum = (TextView) convertView.findViewById(R.id.tv_phonenumber);
				viewHolder.mInProject = (TextView) convertView.findViewById(R.id.tv_inProject);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			final TempData tempData = currentList.get(position);
			viewHolder.mInvitate.setTag(tempData);
			viewHolder.mDisplayName.setText(tempData.displayName);
			viewHolder.mTelePhoneNum.setText(tempData.number);

			// Exactly one of the three status views is visible for any state 0, 1 or 2.
			viewHolder.mInvitate.setVisibility(tempData.state == 0 ? View.VISIBLE: View.GONE);
			viewHolder.mOperated.setVisibility(tempData.state == 1 ? View.VISIBLE : View.GONE);
			viewHolder.mInProject.setVisibility(tempData.state == 2 ? View.VISIBLE : View.GONE);

			// The listener is reattached on every bind because a recycled row may now show a
			// different contact and position.
			viewHolder.mInvitate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InviteToProjectCommand inviteCmd = new InviteToProjectCommand();
					final TextView tv = viewHolder.mTelePhoneNum;
					// Keeps only digits and '+', so "+86 123-4567-8901" becomes "+8612345678901"
					// before it is checked against `regex`.
					String cellPhoneNum = tv.getText().toString()
							.replaceAll("[^0-9+]", "");
					cellPhoneNum = UIHelper.fixCellPhone(cellPhoneNum);
					Matcher matcher = regex.matcher(cellPhoneNum);
					if (!matcher.matches()) {
						Toast.makeText(
								InvitationByContactActivity.this,
								"请选择正确的手机号",
								Toast.LENGTH_SHORT).show();
					} else {
						// The number view is disabled while the request is in flight and
						// re-enabled in the callback.
						tv.setEnabled(false);
						inviteCmd.addMobilePhone(cellPhoneNum);
						inviteCmd.addManager(false);
						inviteToProject(InvitationByContactActivity.this,inviteCmd, new CallBackBase<Boolean>() {

									@Override
									public void OnSucceed(Boolean t) {
										// A failed invite only re-enables the number; the row's own
										// data is marked invited and stored in the cache with id 0,
										// so a later reload shows it as invited.
										if (!t) {
											tv.setEnabled(true);
											return;
										}
										tempData.state = 1;
										tv.setEnabled(true);
										adapter.notifyDataSetChanged();
										List<ProjectUser> inviteList = new ArrayList<ProjectUser>();
										ProjectUser pu = new ProjectUser();
										pu.setId(0L);
										pu.setIsManager(0);
										pu.setProjectId(SessionContext.getCurrentPrjId());
										pu.setTelPhone(tempData.number);
										pu.setUserName(tempData.displayName);
										inviteList.add(pu);
										updateInviteState(inviteList);
										Toast.makeText(
												InvitationByContactActivity.this,
												"邀请成功",
												Toast.LENGTH_LONG).show();

									}
								});

					}
				}
			});

			return convertView;
		}

	}

	/**
	 * Serializes the command to JSON, sends it as a UTF-8 body and reports the outcome to `cbk` as
	 * a Boolean.
	 */
	private void inviteToProject(Activity sender, InviteToProjectCommand cmd, final CallBackBase<Boolean> cbk) {
		String json = JSONHelper.toJson(cmd);
		RequestParams params = new RequestParams();

		try {
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, only a log line is written and the request is still posted
			// without a body.
			Log.e("Field365", e.getMessage());
		}
		HttpHelper.getHttp().configTimeout(5000);
		HttpHelper.post("/api/invite/sender/request", params, new BaseRequestCallBack(sender) {
					@Override
					public boolean onSuccess(String result) {
						// The server's business result, not just the HTTP success, becomes the
						// Boolean passed on.
						BaseBusinessResponse response = JSONHelper.fromJson(result, BaseBusinessResponse.class);
						cbk.OnSucceed(response.isSuccess());
						return true;
					}

					@Override
					public boolean onException(AppException ex) {
						// Failures call OnSucceed with false, before the base class handles
						// the exception.
						cbk.OnSucceed(false);
						return super.onException(ex);
					}
				});

	}

	private class Holder {
		TextView mDisplayName;
		TextView mInvitate;
		TextView mOperated;
		TextView mInProject;
		TextView mTelePhoneNum;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke toggles the clear icon and refilters the list.
		if (s != null && s.length() > 0) {
			mIvClear.setVisibility(View.VISIBLE);
		} else {
			mIvClear.setVisibility(View.GONE);
		}
		search(s);
	}

	private void search(CharSequence key) {
		currentList = searchProcess(key);
		adapter.notifyDataSetChanged();

	}

	private ArrayList<TempData> searchProcess(CharSequence key) {
		ArrayList<TempData> temp;
		// An empty key returns `list` itself, not a copy.
		if (key == null || key.length() == 0) {
			temp = list;
		} else {
			temp = new ArrayList<TempData>();
			for (TempData item : list) {
				// The test is a case-sensitive substring match on name or number; typing "138"
				// keeps every row whose number contains "138".
				if (item.displayName.contains(key) || item.number.contains(key)) {
					temp.add(item);
				} else {
					continue;
				}
			}
		}
		return temp;
	}

}

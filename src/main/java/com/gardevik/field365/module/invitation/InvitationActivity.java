/*
 * Screen for inviting people to a project by mobile number, one list row per person, each holding
 * a number and a role (成员 "0" or 管理员 "1"). MyAdapter draws currentList and writes edits back into
 * each row's TempData. The shared field selectItem marks the row being edited, so the role popup
 * (CheckListPopuAdapter inside a PopupWindow) knows which row to update. The commit button checks
 * every number, builds one InviteToProjectCommand and posts it, reporting the result in a Toast.
 * The contacts button and the menu item both open InvitationByContactActivity.
 */
package com.gardevik.field365.module.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.BaseArrayListAdapter;
import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyListView;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.models.Column;
import com.gardevik.field365.models.InviteToProjectCommand;
import com.gardevik.field365.utils.HttpHelper;
import com.gardevik.field365.utils.UIHelper;
import com.lidroid.xutils.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;

public class InvitationActivity extends BaseActivity implements View.OnClickListener{
	
	/** 返回按键 */
	private ImageButton mBtnPrevious;

	/** 通讯录邀请 按钮 */
	private Button mBtnInvitate;
	
	/** 邀请并提交 按钮 */
	private Button mBtnInviteCommit;
	
	/** 多邀请listview容器 */
	private MyListView mInvitateListView;
	
	/** 继续邀请 */
	private LinearLayout mLlContinueInvite;
	
	/** 在listview中展示单个邀请信息的类 */
	class TempData{
		private TempData(String phoneNumber, String roleID, String roleName) {
			super();
			this.phoneNumber = phoneNumber;
			this.roleID = roleID;
			this.roleName = roleName;
		}
		
		
		String phoneNumber;
		String roleID;
		String roleName;
	}
	
	
	
	
	/** 多邀请部分listView的数据 */
	ArrayList<TempData> currentList = new ArrayList<TempData>();

	/** 多邀请部分的adapter */
	private MyAdapter adapter;
	
	/** 多邀请角色部分的角色列表 */
	private ArrayList<Column> mRoles = new ArrayList<Column>();

	/** 单邀请中的角色列表 */
	private PopupWindow mDialog;
	private ListView mDialogListView;
	private boolean isShow = false;
	private CheckListPopuAdapter dialogAdapter;
	/**
	 * Initial checked role id, equal to the member role's id; it is handed to the popup adapter
	 * only once, when the popup is first built.
	 */
	private String mCheckId = "0";

	/**
	 * Row last picked by a role tap, a focus loss in the number field or a delete tap; the role
	 * popup writes its choice into this object.
	 */
	private TempData selectItem;

	/**
	 * Optional +86 or 86 prefix, then 1 and exactly ten more digits: "13800000000" and
	 * "+8613800000000" match, while the ten-digit "1380000000" or an empty row does not.
	 */
	private String regexStr = "^((\\+86)|(86))?(1)\\d{10}$";
	private Pattern regex = Pattern.compile(regexStr);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters: initWindow sets the layout that initView searches, and initEvent and
		// initData use the views initView found.
		initWindow();
		
		initView();
		
		initEvent();
		
		initData();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.invitation, menu);
		return super.onCreateOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.FromAddressList:
			Intent contactIntent = new Intent(this, InvitationByContactActivity.class);
			startActivity(contactIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initWindow() {
		setContentView(R.layout.activity_invitation);
		UIHelper.makeActionBarBeauty(this);
	}

	private void initView() {

		mBtnPrevious=(ImageButton) findViewById(R.id.btn_previous);
		mBtnInvitate=(Button) findViewById(R.id.btn_invitate);
		mBtnInviteCommit=(Button) findViewById(R.id.btn_invite_commit);
		mInvitateListView=(MyListView) findViewById(R.id.listView_invitate_content);
		mLlContinueInvite=(LinearLayout) findViewById(R.id.ll_continue_invite);
	}

	private void initEvent() {
		mBtnPrevious.setOnClickListener(this);
		mBtnInvitate.setOnClickListener(this);
		mLlContinueInvite.setOnClickListener(this);
		mBtnInviteCommit.setOnClickListener(this);
	}

	private void initData() {
		// Seeds the two roles and one blank member row, so the list never opens empty.
		mRoles.add(new Column("0", "成员"));
		mRoles.add(new Column("1", "管理员"));
		currentList.add(new TempData("","0","成员"));
		adapter = new MyAdapter();
		mInvitateListView.setAdapter(adapter);
	}
	
	/**
	 * Toggles the role popup under the tapped role field. The first call builds and shows it;
	 * later calls show or hide it depending on isShow.
	 */
	private void ShowDialogForRole(TextView anchor) {

		
		if (mDialog == null) {
			mDialogListView = new ListView(this);
			mDialogListView.setBackgroundResource(R.drawable.bg_dialog_simplelist);
			mDialogListView.setCacheColorHint(0);
			mDialogListView.setDivider(getResources().getDrawable(
					R.color.dialog_divider));
			mDialogListView.setDividerHeight(1);
			mDialogListView.setSelector(R.drawable.list_selector_transition);
			
			// Popup width comes from the first anchor it is opened for; later rows reuse the same
			// popup and width.
			mDialog = new PopupWindow(mDialogListView,anchor.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
			
			dialogAdapter = new CheckListPopuAdapter(mCheckId,this,
					mRoles);
			mDialogListView.setAdapter(dialogAdapter);
	
			mDialog.showAsDropDown(anchor);
			isShow = true;
		} else if (isShow) {
			mDialog.dismiss();
			isShow = false;
		} else if (!isShow) {
			mDialog.showAsDropDown(anchor);
			isShow = true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * onClick方法
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnPrevious) {
			finish();
		} else if (v == mBtnInvitate) {
			Intent contactIntent = new Intent(this, InvitationByContactActivity.class);
			startActivity(contactIntent);
			
		} else if (v == mLlContinueInvite) {
			// Each new row starts with no number and the member role.
			currentList.add(new TempData("","0","成员"));
			adapter.notifyDataSetChanged();
			// 提交邀请信息
		} else if (v == mBtnInviteCommit) {
			
			// Moving focus to the button takes it away from any number field, which fires that
			// field's focus listener and saves the typed text into its TempData before the rows
			// are checked.
			mBtnInviteCommit.requestFocus();
			mBtnInviteCommit.requestFocusFromTouch();
			
			// 通知list更新
			if (dialogAdapter != null) {
				dialogAdapter.notifyDataSetChanged();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			// 多邀请逻辑
			mInvitateListView.setEnabled(false);
			InviteToProjectCommand inviteCmd = new InviteToProjectCommand();
			boolean isVerified = true;
			for(int i=0;i<currentList.size();i++)
			{
				 TempData td = currentList.get(i);
				 String cellPhoneNum = UIHelper.fixCellPhone(td.phoneNumber);
				 // The number is added before it is checked; if a check fails, the loop breaks and
				 // the method returns, so the partly built command is dropped and nothing is sent.
				 inviteCmd.addMobilePhone(cellPhoneNum);
				 if (!regex.matcher(cellPhoneNum).matches()){
					 isVerified = false;
					 break;
				 }

				 // One manager flag per row, added in the same order as the phone numbers.
				 inviteCmd.addManager(td.roleID=="1");

			}
			 if (!isVerified){
				 mInvitateListView.setEnabled(true);
				 Toast.makeText(this,"请填写正确的手机号",Toast.LENGTH_SHORT).show();
				 return;
			 }
			 
			// The callback runs with true only when the server response reports success; a failure
			// or an exception leaves the list disabled.
			inviteToProject(this,inviteCmd,new CallBackBase<Boolean>(){
				@Override
				public void OnSucceed(Boolean t) {
					if(t){
			            mInvitateListView.setEnabled(true);
			            Toast.makeText(InvitationActivity.this, "邀请成功",Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(InvitationActivity.this, "邀请失败",Toast.LENGTH_LONG).show();
				}				
			});
		}
	}
	
	/**
	 * Serializes the command to JSON, sends it as a UTF-8 POST body and reports the outcome
	 * through cbk: the response's success flag, or false when the request raises an exception.
	 */
	private void inviteToProject(Activity sender, InviteToProjectCommand cmd, final CallBackBase<Boolean> cbk) {
		String json = JSONHelper.toJson(cmd);
		RequestParams params = new RequestParams();

		try {
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// If the encoding fails, the error is only logged and the request is still posted
			// without a body.
			Log.e("Field365", e.getMessage());
		}
		HttpHelper.getHttp().configTimeout(5000);//5秒超时
		HttpHelper.post("/api/invite/sender/request", params, new BaseRequestCallBack(sender) {
			
			@Override
			public boolean onSuccess(String result) {
				BaseBusinessResponse response = JSONHelper.fromJson(result,BaseBusinessResponse.class);
				cbk.OnSucceed(response.isSuccess());
				
				return true;
			}
			
			@Override
			public boolean onException(AppException ex) {
				// Reports the failure to the caller first, then lets the base callback handle the
				// exception.
				cbk.OnSucceed(false);
				return super.onException(ex);
			}
			
		});
	}

	/**
	 * Lists the roles in the popup. Tapping one stores its id, closes the popup, writes the role
	 * into selectItem and refreshes both lists.
	 */
	class CheckListPopuAdapter extends BaseArrayListAdapter {

		private String mCheckId;

		/**
		 * 构造方法把检测id带入
		 * 
		 * @param checkId
		 * @param context
		 * @param datas
		 */
		public CheckListPopuAdapter(String checkId, Context context,
				ArrayList<Column> datas) {
			super(context, datas);
			mCheckId = checkId;
		}

		public void setCheckId(String checkId) {
			mCheckId = checkId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_dialog, null);
			}
			((TextView) convertView.findViewById(R.id.listitem_dialog_text))
					.setText(getItem(position).columnName);
			ImageView view = (ImageView) convertView
					.findViewById(R.id.listitem_dialog_icon);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Column popListItem = getItem(position);
					mCheckId = popListItem.columnID;
					
					
						mDialog.dismiss();
						isShow = false;
						// selectItem was set by the role tap that opened the popup, so the chosen
						// role lands on that row.
						selectItem.roleName = popListItem.columnName;
						selectItem.roleID = popListItem.columnID;
						dialogAdapter.notifyDataSetChanged();
						adapter.notifyDataSetChanged();
				}

				
			});
			
			return convertView;
		}
	}
	/**
	 * Row views cached in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class Holder{
		EditText mEtPhoneNumber;
		TextView mTVDropdownRole;
		RelativeLayout mRlOperateForDelete;
	}
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;  
        public MyAdapter(){  
        	inflater = LayoutInflater.from(InvitationActivity.this);  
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v;
			final Holder boundHolder;
			Holder holder;
			// A recycled row keeps its Holder, but its data and listeners are bound again below
			// for the current position.
			if(convertView==null){
				v = inflater.inflate(R.layout.activity_invitate_multy_item, null);
				holder =new Holder();
				holder.mEtPhoneNumber = (EditText) v.findViewById(R.id.et_phone_number);
				holder.mTVDropdownRole = (TextView) v.findViewById(R.id.tv_dropdown_role);
				holder.mRlOperateForDelete = (RelativeLayout) v.findViewById(R.id.rl_operate_for_delete);
				v.setTag(holder);
			}else{
				v = convertView;
				holder = (Holder) v.getTag();
			}
			
			final TempData tempData = currentList.get(position);
			holder.mEtPhoneNumber.setText(tempData.phoneNumber);
			holder.mTVDropdownRole.setText(tempData.roleName);
			// Listeners read the row's data from this tag when they fire, so a recycled view
			// always acts on the TempData it currently shows.
			holder.mTVDropdownRole.setTag(tempData);
			boundHolder = holder;
			holder.mEtPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Saves the number only when focus leaves and the text is not empty; clearing
					// a field keeps the previously saved number.
					if(!hasFocus){
						String inputNumber = boundHolder.mEtPhoneNumber.getText().toString();
						if(inputNumber.length()>0){
							selectItem = (TempData) boundHolder.mTVDropdownRole.getTag();
							selectItem.phoneNumber = inputNumber;
						}
					}
				}
			});
			holder.mTVDropdownRole.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectItem = (TempData) boundHolder.mTVDropdownRole.getTag();
					ShowDialogForRole(boundHolder.mTVDropdownRole);
				}
			});
			// The delete control shows only when there is more than one row, so the list can never
			// be emptied.
			if(currentList.size()>1){
				holder.mRlOperateForDelete.setVisibility(View.VISIBLE);
				holder.mRlOperateForDelete.setTag(tempData);
				holder.mRlOperateForDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectItem = (TempData) boundHolder.mRlOperateForDelete.getTag();
						// TempData does not override equals, so this removes exactly that row
						// object.
						currentList.remove(selectItem);
						adapter.notifyDataSetChanged();
					}
				});
			}else{
				holder.mRlOperateForDelete.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
	  
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            this.finish();
	            return true;
	        }
	        // Other keys, such as volume, keep their usual handling.
	        return super.onKeyDown(keyCode, event);
	    }



}

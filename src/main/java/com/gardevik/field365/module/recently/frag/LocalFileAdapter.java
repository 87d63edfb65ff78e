/*
 * A list adapter for recent items that renders each RecentlyInfo either from its fileTree or from
 * its bgItem, and tracks per-row selection in isCheckMap. The map is keyed by the RecentlyInfo
 * objects themselves and is rebuilt with every entry false whenever the data is replaced.
 * checkAll, cancle and row taps in checkItem change the map, and getCheckMap reads back the
 * selected entries. A tap on a row's checkbox area flips its entry, restyles the row directly and
 * reports the new state to the listener.
 */
package com.gardevik.field365.module.recently.frag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class LocalFileAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);

	private List<RecentlyInfo> files;
	
	//标记每一项是否被选中
	private Map<RecentlyInfo, Boolean> isCheckMap;
	
	private IListItemCheckBoxClickListener mListener;	//listview中的复选框的点击事件监听
	
	/**
	 * item声明
	 */
	private static class ViewHolder {
		@ViewInject(value = R.id.log_frag_list_item_check_iv)
		ImageView checkbox;
		@ViewInject(value = R.id.log_frag_list_item_check_layout)
		RelativeLayout checkboxLayout;
		@ViewInject(value = R.id.log_frag_list_item_fileicon_iv)
		ImageView fileIcon;
		@ViewInject(value = R.id.log_frag_list_item_alarm_iv)
		ImageView alarm;
		@ViewInject(value = R.id.log_frag_list_item_filename)
		TextView fileName;
		@ViewInject(value = R.id.log_frag_list_item_filemsg)
		TextView fileMsg;
		@ViewInject(value = R.id.log_frag_list_item_fileicon_state_iv)
		ImageView state;
	}

	/**
	 * 不做非空验证
	 * 
	 * @param context
	 * @param data
	 */
	public LocalFileAdapter(Context context, List<RecentlyInfo> data) {
		// data must not be null, because configCheckMap iterates it right away.
		inflater = LayoutInflater.from(context);
		mContext = inflater.getContext().getApplicationContext();
		files = data;
		//初始化isCheckMap
		isCheckMap = new HashMap<RecentlyInfo, Boolean>();
		configCheckMap(false);
	}
	
	/**
	 * Sets every current item to isCheck. The keys are RecentlyInfo objects, so lookups use their
	 * equals and hashCode, and items that compare equal share one entry.
	 */
	private void configCheckMap(boolean isCheck) {
		for (int i = 0; i < files.size(); i++) {
			isCheckMap.put(files.get(i), isCheck);
		}
	}
	
	public void setListener(IListItemCheckBoxClickListener checkClickListener) {
		mListener = checkClickListener;
	}
	
	/**
	 * 获得被选中的项
	 * @return
	 */
	public List<RecentlyInfo> getCheckMap() {
		// The result follows HashMap iteration order, not list order. An empty or fully unchecked
		// map yields an empty list.
		List<RecentlyInfo> infos = new ArrayList<RecentlyInfo>();
		for (RecentlyInfo info : isCheckMap.keySet()) {
			if (isCheckMap.get(info)) {
				infos.add(info);
			}
		}
		return infos;
	}
	
	/**
	 * 获得data源
	 * @return
	 */
	public List<RecentlyInfo> getData() {
		return files;
	}
	
	/**
	 * 设置全选
	 * @return 被选中的项数
	 */
	public int checkAll(boolean isCheckAll) {
		// The count is the number of map keys, which is the number of distinct items, so five
		// items return 5. Unchecking returns 0.
		int count = 0;
		if (isCheckAll) {
			for (RecentlyInfo key : isCheckMap.keySet()) {
				count++;
				isCheckMap.put(key, true);
			}
		}else {
			//设置为不全选
			configCheckMap(false);
		}
		notifyDataSetChanged();
		return count;
	}
	
	/**
	 * 取消
	 */
	public void cancle() {
		//取消时isCheckMap恢复到选择某一项之前的样子
		configCheckMap(false);
		notifyDataSetChanged();
	}
	
	/**
	 * A new map is built rather than the old one cleared, so no selection carries over to the new
	 * list. files must not be null, because configCheckMap iterates it.
	 */
	public void updateDatas(List<RecentlyInfo> files) {
		this.files = files;
		//重新配置isCheckMap
		isCheckMap = new HashMap<RecentlyInfo, Boolean>();
		configCheckMap(false);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows zero rows, but getItem and getView still index files directly.
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids change when the list changes.
		return position;
	}
	/**
	 * 获得图档的相关信息
	 * @param item
	 * @return
	 */
	private String getMsg(FileTree item){
		return TukuHelper.getFileTreeMsg(item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a reused convertView brings back its ViewHolder from the tag. Each
		// branch below therefore sets the name, message, icon, alarm and state again.
		final RecentlyInfo item = files.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.log_frag_list_item, parent,
					false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// fileTree takes priority. An item with both fields is shown as a file with a done mark
		// and no alarm.
		if (item.fileTree !=null) {
			// 文件属性设置
			holder.fileName.setText(item.fileTree.fileName);
			String msg = getMsg(item.fileTree);
			holder.fileMsg.setText(msg); 
			//设置图标信息
			holder.fileIcon.setBackgroundResource(TukuHelper.getDefaultIcon(item.fileTree.getType()));
			//不设置提醒信息
			holder.alarm.setVisibility(View.GONE);
			//状态设为全是下载，并设置为图片
			holder.state.setBackgroundResource(R.drawable.sign_done);
			holder.state.setVisibility(View.VISIBLE);
		} else if (item.bgItem != null) {
			//设置图标
			holder.fileIcon.setBackgroundResource(R.drawable.default_icon_bg);
			//设置标题
			holder.fileName.setText(item.bgItem.bgName);
			//设置Msg
			Date date = item.bgItem.createDate;
			// The message is the creation date as yyyy-MM-dd, followed by " · " and the remark
			// when the remark is non-empty.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dateStr = sdf.format(date);
			if (!TextUtils.isEmpty(item.bgItem.remark)) {
				dateStr += " · "+item.bgItem.remark;
			}
			holder.fileMsg.setText(dateStr);
			//判断是否有提醒
			if (item.bgItem.reminder!=null) {
				// The alarm shows only for a reminder still in the future. A reminderTime at or
				// before now hides it.
				if (item.bgItem.reminder.reminderTime>System.currentTimeMillis()) {
					//设置提醒的图标
					holder.alarm.setVisibility(View.VISIBLE);
				}else {
					holder.alarm.setVisibility(View.GONE);
				}
			}else {
				holder.alarm.setVisibility(View.GONE);
			}
			//获取背景图的状态
			if (item.bgItem.bgState!=null) {
				holder.state.setVisibility(View.VISIBLE);
				// DOWNLOAD, UNDOWNLOAD and UNUPLOAD map to the done, download and upload icons.
				if (item.bgItem.bgState==BgStateEnum.DOWNLOAD) {
					holder.state.setBackgroundResource(R.drawable.sign_done);
				}else if (item.bgItem.bgState==BgStateEnum.UNDOWNLOAD) {
					holder.state.setBackgroundResource(R.drawable.sign_down);
				}else if (item.bgItem.bgState==BgStateEnum.UNUPLOAD) {
					holder.state.setBackgroundResource(R.drawable.sign_upload);
				}
			} else {
				holder.state.setVisibility(View.GONE);
			}
		}
		// checkbox绑定数据
		holder.checkbox.setTag(item);
		// 点击layout区域选中
		final View rowView = convertView;
		final View checkView = holder.checkbox;
		holder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arguments are passed as checkbox first, row second, in checkItem's order.
				checkItem(checkView, rowView);
			}
		});
		//是否选中，正常加载该项时判断该项原本是否已经被选择
		for (RecentlyInfo temp : isCheckMap.keySet()) {
			// The loop matches keys by id, but the state is then read with item itself as the key.
			// configCheckMap has put that key in the map for every listed item.
			if (temp.id==item.id) {
				boolean isCheck = isCheckMap.get(item);
				if (isCheck) {
					holder.checkbox.setBackgroundResource(R.drawable.sel_tick);
					convertView.setBackgroundColor(mContext.getResources().getColor(R.color.file_list_selected));
				}else {
					holder.checkbox.setBackgroundResource(R.drawable.sel);
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * 复选框被选中以后的事件
	 * @param checkView checkbox
	 * @param rowView layout
	 */
	private void checkItem(View checkView, View rowView){
		// Reads the item from the checkbox tag set in getView and flips its entry. The row is
		// restyled immediately rather than through notifyDataSetChanged. mListener is called
		// without a check, so setListener must come before any tap.
		RecentlyInfo item = (RecentlyInfo) checkView.getTag();
		//判断原本是否被点击		
		boolean oldClick = isCheckMap.get(item);
		if (oldClick) {
			//如果原来是被选中，那么执行取消任务
			//将isCheckMap中对应的元素改为false
			isCheckMap.put(item, false);
			//复选框设置为未选中状态
			checkView.setBackgroundResource(R.drawable.sel);
			//list中的layout取消底色
			rowView.setBackgroundColor(Color.TRANSPARENT);
			mListener.listItemCheckBoxClick(false);
			
		}else {
			isCheckMap.put(item, true);
			checkView.setBackgroundResource(R.drawable.sel_tick);
			//list中的layout增加选中底色
			rowView.setBackgroundColor(mContext.getResources().getColor(R.color.file_list_selected));
			mListener.listItemCheckBoxClick(true);
			
		}
	}
	
	/**
	 * Unlike updateDatas, this installs an empty list and an empty map, so getCount is zero and
	 * getCheckMap returns nothing.
	 */
	public void clearData() {
		files = new ArrayList<RecentlyInfo>();
		isCheckMap = new HashMap<RecentlyInfo, Boolean>();
		notifyDataSetChanged();
	}
}

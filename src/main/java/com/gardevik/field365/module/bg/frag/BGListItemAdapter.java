/*
 * Backs a list of BGItem rows and keeps a checked flag for each item in isCheckMap, keyed by the
 * item object itself. The constructor, updateDatas and add create a false entry for every item,
 * and getView and checkItem rely on that entry when they unbox the map's value. getView binds a
 * recycled row and wires its checkbox area to checkItem, which flips the flag, repaints that row
 * in place and reports the new state to the listener set by setListener. checkAll and cancle set
 * or clear every flag and redraw the whole list.
 */
package com.gardevik.field365.module.bg.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class BGListItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BGItem> items;
    private IListItemCheckBoxClickListener mListener;
    private Context mContext;

    /**
     * Items that are equal as HashMap keys share one flag, so checking one of them checks the
     * other as well.
     */
    private Map<BGItem, Boolean> isCheckMap;

    public BGListItemAdapter(Context context, List<BGItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        isCheckMap = new HashMap<BGItem, Boolean>();
        configCheckMap(false);
        mContext = context;
    }

    private static class ViewHolder {
        @ViewInject(R.id.log_frag_list_item_check_layout)
        RelativeLayout checkboxLayout;

        @ViewInject(R.id.log_frag_list_item_check_iv)
        ImageView checkbox;

        @ViewInject(R.id.log_frag_list_item_filename)
        TextView fileName;

        @ViewInject(R.id.log_frag_list_item_alarm_iv)
        ImageView reminder;

        @ViewInject(R.id.log_frag_list_item_fileicon_iv)
        ImageView fileIcon;

        @ViewInject(R.id.log_frag_list_item_fileicon_state_iv)
        ImageView state;

        @ViewInject(R.id.log_frag_list_item_filemsg)
        TextView fileMsg;
    }

    /**
     * Replaces the list and drops all old flags, so a reload always starts with nothing checked.
     */
    public void updateDatas(List<BGItem> backLoadData) {
        this.items = backLoadData;
        isCheckMap = new HashMap<BGItem, Boolean>();
        configCheckMap(false);
        this.notifyDataSetChanged();
    }

    /**
     * The map is left empty because the new list has no items to flag.
     */
    public void clearData() {
        this.items = new ArrayList<BGItem>();
        isCheckMap = new HashMap<BGItem, Boolean>();
        this.notifyDataSetChanged();
    }

    /**
     * Sets the flag of every item in the current list to b; a null list leaves the map as it is,
     * and entries for items no longer in the list stay.
     */
    private void configCheckMap(boolean b) {
        for (int i = 0; items != null && i < items.size(); i++) {
            isCheckMap.put(items.get(i), b);
        }
    }

    /**
     * The order follows the HashMap's iteration, not the list's order; an empty map gives an empty
     * list.
     */
    public List<BGItem> getCheckList() {
        List<BGItem> checkedItemList = new ArrayList<BGItem>();
        for (BGItem item : isCheckMap.keySet()) {
            if (isCheckMap.get(item)) {
                checkedItemList.add(item);
            }
        }
        return checkedItemList;
    }

    /**
     * Returns the live list, not a copy; items added through it get no flag entry, while add
     * creates one.
     */
    public List<BGItem> getList() {
        return items;
    }

    /**
     * Creates the list on first use, so add works after a null list was passed in, and gives the
     * new item an unchecked flag.
     */
    public void add(BGItem item) {
        if (items == null)
            items = new ArrayList<BGItem>();
        items.add(item);
        isCheckMap.put(item, false);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a row slot rather than to a
        // particular item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The item is read before the view branch because both the text binding and the click
        // wiring need it.
        final BGItem item = items.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.log_frag_list_item, parent,
                    false);
            // xUtils fills the holder's annotated fields from the inflated row; the holder is
            // stored as the tag so later binds skip the lookup.
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fileIcon.setBackgroundResource(R.drawable.default_icon_bg);
        holder.fileName.setText(item.bgName);

        // The alarm icon shows only while the reminder time, in milliseconds, is still in the
        // future; a past or missing reminder hides it.
        if (item.reminder != null
                && item.reminder.reminderTime > System.currentTimeMillis()) {
            holder.reminder.setVisibility(View.VISIBLE);
        } else {
            holder.reminder.setVisibility(View.GONE);
        }
        // With a null state the icon is hidden, so a recycled row shows no earlier item's state.
        if (item.bgState != null) {
            holder.state.setVisibility(View.VISIBLE);
            if (item.bgState == BgStateEnum.DOWNLOAD) {
                holder.state.setBackgroundResource(R.drawable.sign_done);
            } else if (item.bgState == BgStateEnum.UNDOWNLOAD) {
                holder.state.setBackgroundResource(R.drawable.sign_down);
            } else if (item.bgState == BgStateEnum.UNUPLOAD) {
                holder.state.setBackgroundResource(R.drawable.sign_upload);
            }
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // Concat string msg
        Date createDate = item.createDate;
        // The second line shows the creation date as yyyy-MM-dd, followed by " · " and the remark
        // when the remark is non-empty.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateDisplay = dateFormat.format(createDate);
        String msg = dateDisplay;
        if (!TextUtils.isEmpty(item.remark)) {
            msg += " · " + item.remark;
        }
        holder.fileMsg.setText(msg);

        final View checkBox = holder.checkbox;
        final View rowView = convertView;
        // The item is stored on the checkbox view itself, so the click handler reads whichever
        // item the recycled row currently shows.
        checkBox.setTag(item);
        // A new listener is set on every bind, replacing the one left from the row's previous
        // item.
        holder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem(checkBox, rowView);
            }
        });

        // Background and tick are set on every bind so a recycled row doesn't keep the previous
        // item's selection look; a color of 0 is transparent.
        if (isCheckMap.get(item)) {
            rowView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.file_list_selected));
            checkBox.setBackgroundResource(R.drawable.sel_tick);
        } else {
            rowView.setBackgroundColor(0);
            checkBox.setBackgroundResource(R.drawable.sel);
        }
        return convertView;
    }

    /**
     * Updates the flag and this row's views directly instead of calling notifyDataSetChanged, then
     * passes the new checked state to mListener, which must be set by then.
     */
    private void checkItem(final View checkBoxView, final View rowView) {
        BGItem item = (BGItem) checkBoxView.getTag();
        boolean oldClick = isCheckMap.get(item);
        if (oldClick) {
            isCheckMap.put(item, false);
            checkBoxView.setBackgroundResource(R.drawable.sel);
            rowView.setBackgroundColor(0);
            mListener.listItemCheckBoxClick(false);
        } else {
            isCheckMap.put(item, true);
            checkBoxView.setBackgroundResource(R.drawable.sel_tick);
            rowView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.file_list_selected));
            mListener.listItemCheckBoxClick(true);
        }
    }

    /**
     * 返回选中的条目总数
     */
    public int checkAll(boolean isCheckAll) {
        // When checking all, size counts every key set to true, so with five flagged items it
        // returns 5; unchecking all returns 0.
        int size = 0;
        Iterator<BGItem> keyValueItera = isCheckMap.keySet().iterator();
        if (isCheckAll) {
            while (keyValueItera.hasNext()) {
                BGItem key = keyValueItera.next();
                size++;
                isCheckMap.put(key, true);
            }
        } else {
            configCheckMap(false);
        }
        notifyDataSetChanged();
        return size;
    }

    /**
     * Same effect as checkAll(false), without the return value.
     */
    public void cancle() {
        configCheckMap(false);
        notifyDataSetChanged();
    }

    public void setListener(IListItemCheckBoxClickListener checkClickListener) {
        this.mListener = checkClickListener;
    }
}

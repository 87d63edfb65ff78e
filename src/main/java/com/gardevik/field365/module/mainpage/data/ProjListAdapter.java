/*
 * Backs the project menu list with a replaceable List<Project>. Each row shows the project name
 * and a status image only for the project whose id matches SessionContext's current project id. It
 * also shows an update image when the locally stored data version for that project is behind the
 * project's current version. Row views are reused through a tagged ViewHolder, so findViewById
 * runs only when a row is first inflated. Callers swap the list with set_projs and then call
 * notifyDataSetChanged.
 */
package com.gardevik.field365.module.mainpage.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.models.Project;

import java.util.List;

public class ProjListAdapter extends BaseAdapter {

    /**
     * Uses the application context, so the inflater does not hold on to any activity.
     */
    private LayoutInflater inflater = LayoutInflater.from(MyApplication.getInstance()
            .getApplicationContext());
    
    private List<Project> _projs;
    
    public List<Project> get_projs() {
        return _projs;
    }
    
    public void set_projs(List<Project> projs) {
        this._projs = projs;
    }
    
    public ProjListAdapter(List<Project> projs) {
        this._projs = projs;
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero rows, so an adapter built with null shows an empty list.
        return this._projs == null ? 0 : this._projs.size();
    }

    @Override
    public Object getItem(int position) {
        return this._projs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null list entry skips binding and returns convertView exactly as it was passed in.
        if (this._projs.get(position) != null) {
            Project p = this._projs.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_proj_list_view_item, parent, false);
                holder = new ViewHolder();
                holder.projectName = (TextView)convertView.findViewById(R.id.prj_item_name);
                holder.statu = (ImageView) convertView.findViewById(R.id.prj_item_img);
                holder.updateState = (ImageView) convertView.findViewById(R.id.prj_item_update_img);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.projectName.setText(p.getProjectName());
            holder.updateState.setVisibility( isShowUpdateState(p) ? View.VISIBLE:View.GONE);
            // The check runs on every bind, so changing the current project id and calling
            // notifyDataSetChanged moves the marker to the new row.
            holder.statu.setVisibility(SessionContext.getCurrentPrjId() == p.getProjectID() ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
    
    private boolean isShowUpdateState(Project prj){
    	// For example, a stored version of 3 against a current version of 5 shows the update
    	// image. A stored version of 5 or more hides it.
    	return AppConfig.getDataVersion(prj.getProjectID()) < prj.getCurVersion();
    }
    
    class ViewHolder {
        public TextView projectName;
        public ImageView statu;
        public ImageView updateState;
    }
}

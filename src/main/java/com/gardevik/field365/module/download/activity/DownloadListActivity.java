/*
 * Shows the download manager's entries in an expandable list with one group per string in the
 * groups array resource, and lets the user delete, start or pause everything or toggle a single
 * row. The adapter reads group and child data straight from the DownloadManager on every call, so
 * each change made through the manager is followed by notifyDataSetChanged. Live progress reaches
 * rows through DownloadRequestCallBack objects, set as page callbacks on each handler's
 * ManagerCallBack and holding a weak reference to the row's holder. onDestroy detaches them again.
 * Group 0 rows get a progress bar and a control button, while taps on group 1 rows open a file
 * version or attachment.
 */
package com.gardevik.field365.module.download.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseActivity;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.module.download.DownloadManager;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.ManagerCallBack;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * description：下载列表界面
 */
@ContentView(R.layout.activity_down_list)
public class DownloadListActivity extends BaseActivity {

    private ActionBar mActionBar;

    /**
     * Filled by ViewUtils.inject in onCreate and null until then, like the other ViewInject
     * fields.
     */
    @ViewInject(R.id.down_list_lv)
    private ExpandableListView downloadList;

    @ViewInject(R.id.down_list_btn_delete)
    private LinearLayout deleteBtn;

    @ViewInject(R.id.down_list_btn_start)
    private LinearLayout startBtn;

    @ViewInject(R.id.down_list_btn_pause)
    private LinearLayout pauseBtn;

    /**
     * Assigned in initView; onDestroy and most adapter methods dereference it without a null
     * check, so they rely on initView having run.
     */
    private DownloadManager downloadManager;
    private ExpandeAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View screenView = getWindow().getDecorView();
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        mActionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar. Enabling home-as-up makes
        // the home icon arrive as android.R.id.home in onOptionsItemSelected.
        if(mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }
        // Sets the layout from the ContentView annotation and fills the ViewInject fields and
        // OnClick bindings, so it must come before initView, which uses downloadList.
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        // 下载在服务中继续，其回调不再持有本页面
        for (DownloadInfo info : downloadManager.getDownloadInfoList()) {
            // Only handlers whose callback is a ManagerCallBack can carry a page callback, and the
            // DownloadRequestCallBack stored there is an inner class referencing this activity and
            // its adapter.
            if (info.handler != null && info.handler.getRequestCallBack() instanceof ManagerCallBack) {
                ((ManagerCallBack) info.handler.getRequestCallBack()).setDownloadPageCallBack(null);
            }
        }
        super.onDestroy();
    }

    private void initView() {
        // The adapter must be created after this assignment, since its getChildrenCount reports 0
        // while the manager is null.
        downloadManager = DownloadService.getDownloadManager(this);
        mAdapter = new ExpandeAdapter(this);
        downloadList.setAdapter(mAdapter);
        // Only groups that already have children are expanded at creation. A group that fills
        // later stays collapsed until the user opens it.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            if (mAdapter.getChildrenCount(i) > 0) {
                downloadList.expandGroup(i);
            }
        }
        downloadList
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition,
                                                int childPosition, long id) {
                        // Only rows in group 1 react to taps here. The FileTree is looked up by
                        // fileId, then baseFileType 1 opens the version and 2 the attachment for
                        // baseFileId. Any other type, or no tree found, does nothing.
                        if (groupPosition == 1) {
                            DownloadInfo item = mAdapter
                                    .getChild(groupPosition, childPosition);
                            FileTree tree = TukuService.findFileTree(item.fileId);
                            if (item.baseFileType == 1) {
                                if (tree != null) {
                                    TukuHelper.openFileVersion(
                                            DownloadListActivity.this, tree.getVersion(item.baseFileId), true);
                                }
                            } else if (item.baseFileType == 2) {// 附件
                                if (tree != null) {
                                    TukuHelper.openFileAttach(DownloadListActivity.this,
                                            tree.getAttach(item.baseFileId), true);
                                }
                            }
                        }
                        // Returning false leaves the click unconsumed, so the list's own handling
                        // of the child click still runs.
                        return false;
                    }
                });
    }

    @OnClick({R.id.down_list_btn_delete, R.id.down_list_btn_start, R.id.down_list_btn_pause})
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.down_list_btn_delete:
                deleteAll();
                break;
            case R.id.down_list_btn_start:
                startAll();
                break;
            case R.id.down_list_btn_pause:
                pauseAll();
                break;
        }
    }

    private void deleteAll() {
        List<DownloadInfo> list = downloadManager.getDownloadInfoList();
        // Iterates a toArray copy, so the loop is unaffected if removeDownload changes the
        // manager's list while entries are removed.
        for (Object info : list.toArray()) {
            try {
                downloadManager.removeDownload((DownloadInfo) info);
            } catch (DbException e) {
                // A failed removal is only logged and the loop goes on with the next entry, so a
                // partial delete is possible.
                LogUtils.e(e.getMessage(), e);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void startAll() {
        // The resume work sits inside the listener handed to validateNet, so whether and when it
        // runs depends on that helper.
        TukuHelper.validateNet(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the entries of group 0 are considered. Rows in other groups are never
                // resumed by this button.
                List<DownloadInfo> list = mAdapter.getGroup(0);
                for (DownloadInfo info : list) {
                    // Every state except SUCCESS is resumed, unless its request is still running,
                    // and each resumed entry gets its own new page callback.
                    switch (info.state) {
                        case WAITING:
                        case STARTED:
                        case LOADING:
                            // The break leaves a live request alone, and otherwise control falls
                            // through to the resume branch. For example, a LOADING entry whose
                            // handler was cancelled is resumed like a CANCELLED one.
                            if (info.handler != null && !info.handler.isCancelled()) {
                                break;
                            }
                        case FAILURE:
                        case CANCELLED:
                            try {
                                downloadManager.resumeDownload(info,
                                        new DownloadRequestCallBack());
                                // The adapter is refreshed after each resumed entry, not once
                                // after the loop.
                                mAdapter.notifyDataSetChanged();
                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    private void pauseAll() {
        try {
            // Stops every entry the manager holds, not only those shown in group 0. On DbException
            // the list is not refreshed and only the message is logged.
            downloadManager.stopAllDownload();
            mAdapter.notifyDataSetChanged();
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Page-side listener for one download. getChildView stores a WeakReference to a
     * ChildViewHolder in downloadTag, so a discarded row can be collected while the request keeps
     * running in the service.
     */
    private class DownloadRequestCallBack extends ManagerCallBack {
        private void refreshListItem() {
            // The tag stays null until getChildView binds this callback to a row, so callbacks
            // created by startAll or oneStart update nothing before the next bind.
            if (downloadTag == null)
                return;
            @SuppressWarnings("unchecked")
            WeakReference<ExpandeAdapter.ChildViewHolder> tag = (WeakReference<ExpandeAdapter.ChildViewHolder>) downloadTag;
            // The holder redraws whatever entry it is currently bound to, so after view recycling
            // the refresh follows the holder's own downloadInfo.
            ExpandeAdapter.ChildViewHolder holder = tag.get();
            if (holder != null) {
                holder.refresh();
            }
        }

        @Override
        public void onStart() {
            refreshListItem();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            refreshListItem();
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            refreshListItem();
            // Beyond the single row, the whole list is rebuilt, since group membership and counts
            // are read from the manager at each adapter call.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            refreshListItem();
        }

        @Override
        public void onCancelled() {
            refreshListItem();
        }
    }

    /**
     * Group count comes from the groups string array and child data from the manager's per-group
     * lists. Ids are plain positions and hasStableIds is false, so the list cannot track rows
     * across changes.
     */
    public class ExpandeAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater = null;
        private String[] mGroupStrings = null;
        private Context mContext;

        public ExpandeAdapter(Context ctx) {
            mContext = ctx;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGroupStrings = mContext.getResources().getStringArray(
                    R.array.groups);
        }

        @Override
        public int getGroupCount() {
            return mGroupStrings.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return downloadManager == null ? 0 : downloadManager
                    .getDownloadInfoGroupListCount(groupPosition);
        }

        @Override
        public List<DownloadInfo> getGroup(int groupPosition) {
            // Returns the manager's list for the group as is. startAll iterates this list
            // directly.
            return downloadManager.getDownloadInfoGroupList(groupPosition);
        }

        @Override
        public DownloadInfo getChild(int groupPosition, int childPosition) {
            return downloadManager.getDownloadInfoGroupList(groupPosition).get(
                    childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // Row views are inflated once and reused. The holder is stored as the view's tag, so
            // later calls skip the view lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.file_frag_down_list_group_item, null);
                holder = new GroupViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // The arrow icon follows the expanded state on every bind, because reused group views
            // may carry the other icon.
            if (!isExpanded) {
                holder.mGroupImg.setImageResource(R.drawable.triangle_right);
            } else {
                holder.mGroupImg.setImageResource(R.drawable.triangle_down);
            }
            // groupPosition indexes the same array that getGroupCount measures, so it is always in
            // range.
            holder.mGroupName.setText(mGroupStrings[groupPosition]);
            return convertView;
        }

        public class GroupViewHolder {
            @ViewInject(R.id.file_frag_down_list_group_item_img)
            ImageView mGroupImg;

            @ViewInject(R.id.file_frag_down_list_group_item_name)
            TextView mGroupName;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            // The entry is read before the view is reused, so a recycled holder is rebound to it
            // by update below.
            DownloadInfo downloadInfo = downloadManager
                    .getDownloadInfoGroupList(groupPosition).get(childPosition);
            ChildViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(
                        R.layout.file_frag_down_list_child_item, null);
                // The constructor's entry only matters until update, which rebinds the holder on
                // every call.
                holder = new ChildViewHolder(downloadInfo);
                ViewUtils.inject(holder, view);
                view.setTag(holder);
            } else {
                holder = (ChildViewHolder) view.getTag();
            }
            holder.update(downloadInfo);
            HttpHandler<File> handler = downloadInfo.handler;
            // A null handler means no request object exists for the entry, so no live callback is
            // attached and the row only shows the stored state.
            if (handler != null) {
                RequestCallBack<File> callBack = handler.getRequestCallBack();
                if (callBack instanceof ManagerCallBack) {
                    ManagerCallBack managerCallBack = (ManagerCallBack) callBack;
                    // The page callback is created once per ManagerCallBack, then retargeted to
                    // the current holder on every bind. After recycling, progress goes to the
                    // holder that last displayed this entry.
                    if (managerCallBack.getDownloadPageCallBack() == null) {
                        managerCallBack
                                .setDownloadPageCallBack(new DownloadRequestCallBack());
                    }
                    managerCallBack.getDownloadPageCallBack().setDownloadTag(
                            new WeakReference<ChildViewHolder>(holder));
                }
            }
            holder.icon.setBackgroundResource(TukuHelper.getDefaultIcon(downloadInfo.fileName));
            // 此处 把resources中的像素 转换成 device中的像素
            float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
            // Group 0 rows show the progress bar and button and reserve a 70dp right margin for
            // them. Other groups hide both and keep 20dp.
            if (groupPosition == 0) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holder.textLayout.getLayoutParams();
                // With density 2.0, 70 × 2.0 + 0.5 = 140.5, truncated to 140 px. The 20dp case
                // gives 40 px.
                int width = (int) (scale * 70 + 0.5f);
                p.setMargins(0, 0, width, 0);
                holder.textLayout.setLayoutParams(p);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.btn.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holder.textLayout.getLayoutParams();
                int width = (int) (scale * 20 + 0.5f);
                p.setMargins(0, 0, width, 0);
                holder.textLayout.setLayoutParams(p);
                holder.progressBar.setVisibility(View.GONE);
                holder.btn.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Children must be selectable for the OnChildClickListener in initView to fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the views of one child row plus the entry currently bound to it. downloadInfo is
         * replaced by update on each bind, so click handlers act on the latest entry.
         */
        public class ChildViewHolder {
            private DownloadInfo downloadInfo;

            public ChildViewHolder(DownloadInfo downloadInfo) {
                this.downloadInfo = downloadInfo;
            }

            @ViewInject(R.id.file_frag_down_list_child_item_icon)
            ImageView icon;

            @ViewInject(R.id.file_frag_down_list_child_item_name)
            TextView name;

            @ViewInject(R.id.file_frag_down_list_child_item_text_layout)
            LinearLayout textLayout;

            @ViewInject(R.id.file_frag_down_list_child_item_btn_layout)
            RelativeLayout btnLayout;

            @ViewInject(R.id.file_frag_down_list_child_item_btn)
            ImageView btn;

            @ViewInject(R.id.file_frag_down_list_child_item_pb)
            ProgressBar progressBar;

            @ViewInject(R.id.file_frag_down_list_child_item_msg)
            TextView msg;

            @OnClick(R.id.file_frag_down_list_child_item_btn)
            public void stop(View view) {
                // The button toggles by state: running states are stopped, failed or cancelled
                // ones are restarted, and SUCCESS or any other state does nothing.
                switch (downloadInfo.state) {
                    case WAITING:
                    case STARTED:
                    case LOADING:
                        try {
                            downloadManager.stopDownload(downloadInfo);
                            mAdapter.notifyDataSetChanged();
                        } catch (DbException e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                        break;

                    case FAILURE:
                    case CANCELLED:
                        oneStart(downloadInfo);
                        break;

                    default:
                        break;
                }
            }

            /**
             * The parameter shadows the field. The listener resumes the entry passed in when the
             * button was clicked, with a fresh page callback.
             */
            private void oneStart(DownloadInfo downloadInfo) {
                TukuHelper.validateNet(DownloadListActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            downloadManager.resumeDownload(downloadInfo,
                                    new DownloadRequestCallBack());
                            mAdapter.notifyDataSetChanged();
                        } catch (DbException e) {
                            LogUtils.e(e.getMessage());
                        }
                    }
                });
            }

            /**
             * Recurses depth-first, so a directory's children are removed before the final delete
             * on the directory itself.
             */
            private void deleteFile(File file) {
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        File files[] = file.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            deleteFile(files[i]);
                        }
                    }
                    file.delete();
                }
            }

            private void update(DownloadInfo downloadInfo) {
                this.downloadInfo = downloadInfo;
                this.name.setText(downloadInfo.fileName);
                refresh();
            }

            private void refresh() {
                // Running states show the pause icon, while cancelled and failed ones show the
                // download icon. SUCCESS sets only the text, giving the formatted file size.
                switch (downloadInfo.state) {
                    case WAITING:
                        btn.setImageResource(R.drawable.pause);
                        msg.setText("\u7b49\u5f85");
                        break;
                    case STARTED:
                        btn.setImageResource(R.drawable.pause);
                        msg.setText("\u5f00\u59cb");
                        break;

                    case LOADING:
                        btn.setImageResource(R.drawable.pause);
                        msg.setText("\u4e0b\u8f7d\u4e2d...");
                        break;

                    case CANCELLED:
                        btn.setImageResource(R.drawable.download);
                        msg.setText("\u6682\u505c");
                        break;

                    case SUCCESS:
                        msg.setText(TukuHelper.getSize(downloadInfo.fileSize));
                        break;

                    case FAILURE:
                        btn.setImageResource(R.drawable.download);
                        msg.setText("\u5931\u8d25");
                        break;

                    default:
                        break;
                }

                // Progress is a percentage of fileLength. For example, progress 512 of fileLength
                // 2048 gives 51200 / 2048 = 25. A fileLength of zero or less shows 0 and keeps the
                // division from running with a zero divisor.
                if (downloadInfo.fileLength > 0) {
                    progressBar.setProgress((int) (downloadInfo
                            .progress * 100 / downloadInfo
                            .fileLength));
                } else {
                    progressBar.setProgress(0);
                }

            }

        }
    }

    private void openFile(Context context, DownloadInfo item) {
        // The intent goes to OpenFileActivity with the entry's fileId as the clickTreeId extra. A
        // failure to start the activity is printed and not rethrown.
        Intent intent = new Intent(MyApplication.getInstance(), OpenFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("clickTreeId", item.fileId);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemid = item.getItemId();
        switch(itemid){
            case android.R.id.home:
                // Home closes this screen. The event is still passed to the superclass afterwards.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

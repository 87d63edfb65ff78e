/*
 * Shows the children of one folder from TukuService in a ListView, with folders sorted ahead of
 * files, and tracks a checked flag for each row in a map keyed by FileTree. getView binds each
 * recycled row: name, summary, a thumbnail for files, a download-state mark and the check state.
 * It also points the item's running download callback at that row's holder, so later progress
 * events redraw the mark. download() sends the checked items to a background task. The task
 * expands folders into their files and reports the files that still need fetching, and their total
 * size, through IDownloadCallback.
 */
package com.gardevik.field365.module.tuku.frag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.module.download.ManagerCallBack;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.IListItemCheckBoxClickListener;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 主ListView适配器
 *
 */
public class FileItemAdapter extends BaseAdapter {
    /**
     * Starting layer of the cross-fade in fadeInDisplay.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

    /**
     * Both come from the application context, so the Context passed to the constructor is not
     * used.
     */
    private LayoutInflater inflater = LayoutInflater.from(MyApplication.getInstance());
    private Context mContext = MyApplication.getInstance();
    /**
     * The list comes from TukuService by reference, so sorting and binding work on that shared
     * children list.
     */
    private List<FileTree> files;
    /**
     * Holds one entry per row, and each value is reset to false whenever the rows are replaced.
     */
    private Map<FileTree, Boolean> isCheckMap;

    /**
     * Static, so each new adapter replaces the instance that all adapters and callbacks then
     * share.
     */
    public static BitmapUtils bitmapUtils;
    private IListItemCheckBoxClickListener mListener;
    /**
     * Holds only the most recent count task, so that cancleCountTask can stop it.
     */
    private GetDownloadCountTask task;

    /**
     * Needs findFileTree to return a node for the given id, because its children list is used at
     * once. The order matters: sort first, then fill the check map from the sorted list.
     */
    public FileItemAdapter(Context context, FileTree topFileTree) {
        this.files = TukuService.findFileTree(topFileTree.fileId).children;
        SortList();
        isCheckMap = new HashMap<>();
        bitmapUtils = TukuHelper.getBitmapUtils(mContext);
        configCheckMap(false);
    }

    public void setListener(IListItemCheckBoxClickListener checkClickListener) {
        this.mListener = checkClickListener;
    }

    /**
     * Sorts files in place so that folders come before files. Collections.sort is stable and the
     * comparator returns 0 within each group, so folders keep their order among themselves, and so
     * do files. For [fileA, folderB, fileC, folderD] the result is [folderB, folderD, fileA,
     * fileC].
     */
    private void SortList() {
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FileTree file1 = (FileTree) o1;
                FileTree file2 = (FileTree) o2;
                // Returns 1 when only o1 is a file and -1 when only o2 is a file, which moves
                // files after folders.
                if (file1.isFile) {
                    if (file2.isFile) {
                        return 0;
                    }
                    return 1;
                } else {
                    if (file2.isFile) {
                        return -1;
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Switches the list to another folder's children. If the id is unknown, the adapter keeps its
     * current rows and check states and does not notify.
     */
    public void updateDatas(long folderId) {
        FileTree fileTree = TukuService.findFileTree(folderId);
        if (fileTree != null) {
            this.files = fileTree.children;
            SortList();
            isCheckMap = new HashMap<>();
            configCheckMap(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves an empty list and an empty check map, so getCount returns 0 and checkAll(true) would
     * return 0.
     */
    public void clearData(){
        this.files = new ArrayList<>();
        isCheckMap = new HashMap<>();
        notifyDataSetChanged();
    }

    public List<FileTree> getData() {
        return this.files;
    }

    /**
     * Puts flag for every current row; when files is null it leaves the map untouched.
     */
    private void configCheckMap(boolean flag) {
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            isCheckMap.put(files.get(i), flag);
        }
    }

    @Override
    public int getCount() {
        if (files == null) {
            return 0;
        } else {
            return files.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Has no bounds check, so the position must be below getCount().
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as its id, so ids move when the list is re-sorted or replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final, because the click listeners below must capture the row view.
        final View rowView;
        final ViewHolder holder;
        final FileTree item = files.get(position);

        // A new row is inflated and its views are injected into the holder through the ViewInject
        // ids; a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.file_frag_list_item, parent, false);
            ViewUtils.inject(holder, rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        // Records which position the holder now shows, so CustomBitmapLoadCallBack can drop a
        // thumbnail that finishes after the row was reused.
        holder.position = position;
        holder.mFileName.setText(item.fileName);
        holder.mFileMsg.setText(TukuHelper.getFileTreeMsg(item));

        // Files show the two text layouts and the thumbnail check box; folders hide them and show
        // the folder check box instead.
        if (item.isFile) {
            // 文件 - 显示缩略图、文件名称等
            holder.mLayout1.setVisibility(View.VISIBLE);
            holder.mLayout2.setVisibility(View.VISIBLE);
            holder.mThumbleCheckLayout.setVisibility(View.VISIBLE);
            holder.mFolderCheckLayout.setVisibility(View.GONE);
            // Sets the type icon behind the thumbnail, so it stays visible when the thumbnail
            // cannot be displayed.
            holder.mDefaultImg.setBackgroundResource(TukuHelper.getDefaultIcon(item.getType()));

            // An exception from display is logged and does not stop the binding of the row.
            try {
                bitmapUtils.display(holder.mThumbleImg, item.getThumbUrl(),
                        new CustomBitmapLoadCallBack(position, holder, item.getLoadType(), item.getType()));
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        } else {
            // 文件夹 - 不显示缩略图
            holder.mLayout1.setVisibility(View.GONE);
            holder.mLayout2.setVisibility(View.GONE);
            holder.mThumbleCheckLayout.setVisibility(View.GONE);
            holder.mFolderCheckLayout.setVisibility(View.VISIBLE);

            // Every folder gets the same yellow folder icon.
            holder.mDefaultImg.setBackgroundResource(R.drawable.icon_yellow_privatefolder);
        }

        // Download state icon
        holder.mDefaultImgState.setVisibility(View.GONE);
        // The mark is hidden first, so a recycled row does not keep the previous item's mark; only
        // files then get a mark from their load type.
        if (item.isFile) {
            TukuHelper.showSmallImg(holder.mDefaultImgState, item.getLoadType());
        }

        // Both check views carry the item, which is how checkItem finds the entry to toggle.
        holder.mFolderCheck.setTag(item);
        holder.mThumbleCheck.setTag(item);

        // Scans the whole map on each bind and matches on fileId. When no key matches, the tick
        // and background are left as the recycled row had them.
        Iterator ite = isCheckMap.keySet().iterator();
        while (ite.hasNext()) {
            FileTree temp = (FileTree) ite.next();
            if (temp.fileId == item.fileId) {
                boolean isCheck = isCheckMap.get(item);
                if (isCheck) {
                    holder.mFolderCheck.setBackgroundResource(R.drawable.sel_tick);
                    holder.mThumbleCheck.setBackgroundResource(R.drawable.sel_tick);
                    rowView.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.file_list_selected));
                } else {
                    holder.mFolderCheck.setBackgroundResource(R.drawable.sel);
                    holder.mThumbleCheck.setBackgroundResource(R.drawable.sel);
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        // These final copies let each listener toggle the check view that belongs to its own
        // layout.
        final View folderCheck = holder.mFolderCheck;
        final View thumbCheck = holder.mThumbleCheck;
        holder.mFolderCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem(folderCheck, rowView);
            }
        });

        holder.mThumbleCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem(thumbCheck, rowView);
            }
        });

        // A recycled holder forgets the download of the item it showed before, so a download
        // still reporting to it leaves this item's mark alone.
        holder.update(item);
        // Only items with a download record get live updates, and only when that download's
        // handler uses a ManagerCallBack.
        if (item.info != null) {
            DownloadInfo info = item.info;
            // 设置下载任务的图标状态
            if (info.handler != null) {
                RequestCallBack<File> callback = info.handler.getRequestCallBack();
                if (callback instanceof ManagerCallBack) {
                    ManagerCallBack managerCallBack = (ManagerCallBack) callback;
                    // The file-page callback is created once per download and re-pointed to the
                    // current holder on every bind. The WeakReference does not keep a holder alive
                    // after its row is gone.
                    if (managerCallBack.getFilePageCallBack() == null) {
                        managerCallBack.setFilePageCallBack(new FileDownloadRequestCallBack());
                    }
                    managerCallBack.getFilePageCallBack().setFileTag(new WeakReference<Object>(holder));
                }
            }
        }

        return rowView;
    }

    /**
     * The view's tag must be a key in isCheckMap, which configCheckMap ensures for each bound
     * item. The method flips the flag, redraws the tick and background, and tells mListener the
     * new state, so setListener must be called before any click.
     */
    private void checkItem(View folderCheck, View rowView) {
        FileTree item = (FileTree) folderCheck.getTag();
        boolean oldClick = isCheckMap.get(item);
        if (oldClick) {
            isCheckMap.put(item, false);
            folderCheck.setBackgroundResource(R.drawable.sel);
            rowView.setBackgroundColor(Color.TRANSPARENT);
            mListener.listItemCheckBoxClick(false);
        } else {
            isCheckMap.put(item, true);
            folderCheck.setBackgroundResource(R.drawable.sel_tick);
            rowView.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.file_list_selected));
            mListener.listItemCheckBoxClick(true);
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect the rows.
     */
    public Map<FileTree, Boolean> getCheckMap() {
        return isCheckMap;
    }

    /**
     * When checking all, it sets every key to true and returns the number of keys, for example 7
     * rows give 7. When unchecking, it resets through configCheckMap and returns 0.
     */
    public int checkAll(boolean isCheckAll) {
        int i = 0;
        if (isCheckAll) {
            Iterator iterator = isCheckMap.keySet().iterator();
            while (iterator.hasNext()) {
                i++;
                FileTree key = (FileTree) iterator.next();
                isCheckMap.put(key, true);
            }
        } else {
            configCheckMap(false);
        }
        notifyDataSetChanged();
        return i;
    }

    /**
     * Clears every check and redraws; unlike updateDatas, it keeps the current map.
     */
    public void cancle(){
        configCheckMap(false);
        notifyDataSetChanged();
    }

    /**
     * Set by download() and used on the UI thread by the task callbacks, so it is the callback of
     * the latest download() call.
     */
    private IDownloadCallback callback;
    public void download(IDownloadCallback callback) {
        this.callback = callback;
        Map<FileTree, Boolean> checkMap = getCheckMap();
        List<FileTree> result = new ArrayList<>();
        // Set as soon as any checked item is a folder. That decides whether progress is reported
        // while folders are being expanded.
        boolean hasFolder = false;
        for (FileTree item : checkMap.keySet()) {
            if (checkMap.get(item)) {
                result.add(item);
                if(!hasFolder && !item.isFile){
                    hasFolder = true;
                }
            }
        }

        // A new task is created on each call, because an AsyncTask can be executed only once.
        task = new GetDownloadCountTask();
        task.isHasFolder(hasFolder);
        task.execute(result);
    }

    /**
     * cancel(true) may interrupt the background work. A cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so callback.finish is not called.
     */
    public void cancleCountTask(){
        if(task != null){
            task.cancel(true);
        }
    }

    /**
     * Takes the checked items and publishes a partial result, then returns the final one, both as
     * a ResultMsg.
     */
    private class GetDownloadCountTask extends AsyncTask<List<FileTree>, ResultMsg, ResultMsg>{
        private boolean hasFolder;
        public void isHasFolder(boolean isHasFolder){
            this.hasFolder = isHasFolder;
        }

        /**
         * Keeps a file when it is not marked SUCCESS or when its saved file is missing from disk.
         * Example: a checked folder expands to three files of sizes 1.0, 2.0 and 0.5. The 2.0 file
         * is SUCCESS and still on disk, so the result holds two files and size is 1.5.
         */
        @Override
        protected ResultMsg doInBackground(List<FileTree>... params) {
            List<FileTree> result = new ArrayList<>();
            double size = 0;
            ResultMsg msg = new ResultMsg();
            for (FileTree item : params[0]) {
                // getExpandList turns each checked item into a list of FileTree nodes, and only
                // file nodes are counted; a folder node itself adds nothing.
                List<FileTree> list = TukuService.getExpandList(item);
                for(FileTree temp : list) {
                    if (temp.isFile && (temp.getLoadType() != BaseFile.LoadType.SUCCESS ||
                            !new File(temp.getNewVersion().getSavePath()).exists())) {
                        result.add(temp);
                        size += temp.getSize();
                        // With folders, every kept file publishes a fresh ResultMsg, so the UI
                        // sees the count grow one file at a time.
                        if(hasFolder){
                            msg = new ResultMsg();
                            msg.size = size;
                            // A copy, as this loop keeps appending to result while the UI
                            // thread reads the published count.
                            msg.result = new ArrayList<>(result);
                            publishProgress(msg);
                        }
                    }
                }
            }

            // The final message uses the list itself rather than a copy, because no further
            // appends follow.
            msg = new ResultMsg();
            msg.size = size;
            msg.result = result;
            return msg;
        }

        /**
         * Passes only the count and size to update(), not the list; without folders nothing is
         * published, so this does nothing.
         */
        @Override
        protected void onProgressUpdate(ResultMsg... values) {
            if(hasFolder) {
                ResultMsg msg = values[0];
                callback.update(msg.result.size(), msg.size, hasFolder);
            }
        }

        /**
         * Runs on the UI thread and hands the whole result to finish(), together with the folder
         * flag.
         */
        @Override
        protected void onPostExecute(ResultMsg result) {
            callback.finish(result.result, result.size, hasFolder);
        }
    }

    /**
     * Carries the files to download and the sum of their getSize values.
     */
    private class ResultMsg{
        public List<FileTree> result;
        public double size;
    }

    /**
     * update() receives running totals while folders expand; finish() receives the final list
     * once.
     */
    public interface IDownloadCallback{
        void finish(List<FileTree> result, double size, boolean hasFolder);
        void update(int num, double size, boolean hasFolder);
    }

    /*
    * 下载进度更新
    * */
    private class FileDownloadRequestCallBack extends ManagerCallBack {
        /**
         * Every download event, including failure and cancel, redraws the mark of the holder
         * stored in fileTag by getView.
         */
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
        }

        /**
         * Besides the redraw, a failure shows the server message in a short toast through the
         * application context.
         */
        @Override
        public void onFailure(HttpException error, String msg) {
            refreshListItem();
            Toast.makeText(MyApplication.getInstance(),
                    "下载失败：" + msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancelled() {
            refreshListItem();
        }

        /**
         * Returns at once when getView has not yet set a tag. Otherwise it reads the holder
         * through the WeakReference and skips the redraw if the holder is gone.
         */
        private void refreshListItem() {
            if (fileTag == null) {
                return;
            }
            // The cast relies on getView always storing a WeakReference to a ViewHolder in
            // fileTag.
            WeakReference<FileItemAdapter.ViewHolder> tag = (WeakReference<FileItemAdapter.ViewHolder>) fileTag;
            FileItemAdapter.ViewHolder holder = tag.get();
            if (holder != null) {
                holder.refresh();
            }
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter; the file-page callback reaches it
     * only through a weak reference.
     */
    private static class ViewHolder {
        private FileTree fileTree;
        @ViewInject(R.id.file_frag_list_item_file_default_img)
        ImageView mDefaultImg;
        @ViewInject(R.id.file_frag_list_item_file_default_img_state)
        ImageView mDefaultImgState;
        @ViewInject(R.id.file_frag_list_item_file_default_check)
        ImageView mFolderCheck;
        @ViewInject(R.id.file_frag_list_item_file_default_check_layout)
        RelativeLayout mFolderCheckLayout;
        @ViewInject(R.id.file_frag_list_item_file_thumble_img)
        ImageView mThumbleImg;
        @ViewInject(R.id.file_frag_list_item_file_thumble_check)
        ImageView mThumbleCheck;
        @ViewInject(R.id.file_frag_list_item_file_thumble_check_layout)
        RelativeLayout mThumbleCheckLayout;
        @ViewInject(R.id.file_frag_list_item_filename)
        TextView mFileName;
        @ViewInject(R.id.file_frag_list_item_filemsg)
        TextView mFileMsg;
        @ViewInject(R.id.file_frag_list_item_layout1)
        RelativeLayout mLayout1;
        @ViewInject(R.id.file_frag_list_item_layout2)
        RelativeLayout mLayout2;

        /**
         * The position last bound by getView, which thumbnail callbacks compare against.
         */
        int position;
        /**
         * A snapshot of the item's download info, taken at bind time through update().
         */
        private DownloadInfo downloadInfo;


        /**
         * Must run on each bind, before the download callback is pointed at this holder.
         */
        public void update(FileTree fileItem) {
            this.downloadInfo = fileItem.info;
            this.fileTree = fileItem;
        }

        /**
         * Called after update() has stored the download info; a holder whose item has none is left
         * as bound. WAITING, STARTED and LOADING share the in-progress mark.
         */
        private void refresh() {
            // The mark becomes visible first; only FAILURE, and CANCELLED on an item that was
            // never or no longer downloaded, hide it again.
            if (downloadInfo == null) {
                return;
            }
            mDefaultImgState.setVisibility(View.VISIBLE);
            switch (downloadInfo.state) {
                case WAITING:
                case STARTED:
                case LOADING:
                    mDefaultImgState.setBackgroundResource(R.drawable.sign_down);
                    break;
                case FAILURE:
                    mDefaultImgState.setVisibility(View.GONE);
                    break;
                case CANCELLED:
                    // A cancelled download keeps the down mark only while the file's load type is
                    // neither UNDOWN nor CANCELLED.
                    if (fileTree.getLoadType() != BaseFile.LoadType.UNDOWN &&
                            fileTree.getLoadType() != BaseFile.LoadType.CANCELLED) {
                        mDefaultImgState.setBackgroundResource(R.drawable.sign_down);
                    } else {
                        mDefaultImgState.setVisibility(View.GONE);
                    }
                    break;
                case SUCCESS:
                    mDefaultImgState.setBackgroundResource(R.drawable.sign_done);
                    break;
            }
        }

    }


    /**
     * Each bind gets its own instance, which captures the position it was created for along with
     * the row's holder.
     */
    private class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
        private final ViewHolder mHolder;
        private int mPosition;
        private BaseFile.LoadType loadType;
        private String typeName;

        /**
         * The load type is stored but not read by any method of this class.
         */
        public CustomBitmapLoadCallBack(int position, ViewHolder holder, BaseFile.LoadType loadType, String typeName) {
            this.mHolder = holder;
            this.loadType = loadType;
            this.typeName = typeName;
            this.mPosition = position;
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
        }

        /**
         * If the holder's position still equals the one captured, the thumbnail is shown. Example:
         * a load starts for position 3, the row is reused for position 12 and the load then
         * finishes; 12 is not 3, so the bitmap is dropped and both positions are logged.
         */
        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            // Set Thumbnail
            if (mHolder.position == mPosition) {
                container.setImageBitmap(bitmap);
            } else {
                LogUtils.e("mHolder.position=" + mHolder.position + "    " + "mPosition=" + mPosition);
            }
        }

        /**
         * On failure it shows the large icon for the type name captured at bind time, under the
         * same check on the position.
         */
        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
            // Set Custom Img
            if (mHolder.position == mPosition) {
                container.setImageResource(TukuHelper.getLargetIcon(typeName));
            } else {
                LogUtils.e("mHolder.position=" + mHolder.position + "    " + "mPosition=" + mPosition);
            }
        }

        /**
         * Cross-fades from transparent to the bitmap over 500 ms.
         */
        private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
            final TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[]{
                            TRANSPARENT_DRAWABLE,
                            new BitmapDrawable(imageView.getResources(), bitmap)
                    });
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(500);
        }
    }

    /**
     * The resource must be a BitmapDrawable, because the cast needs it to get the bitmap.
     */
    private LayerDrawable addUpdateImage2(ImageView imageView, int iconId) {
        Bitmap bitmap = ((BitmapDrawable) MyApplication.getInstance().getResources().getDrawable(iconId)).getBitmap();
        return addUpdateImage2(imageView, bitmap);
    }

    /**
     * Stacks the sign_down bitmap over icon in a LayerDrawable, sets it on the view and returns
     * it.
     */
    private LayerDrawable addUpdateImage2(ImageView imageView, Bitmap icon) {
        Bitmap seletedBmp = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(),
                R.drawable.sign_down);
        Drawable[] array = new Drawable[]{new BitmapDrawable(icon),
                new BitmapDrawable(seletedBmp)
        };
        LayerDrawable layerDrawable = new LayerDrawable(array);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        // Both left and top insets use half the view width: with a width of 80, the mark is inset
        // 40 from the left and 40 from the top.
        layerDrawable.setLayerInset(1, imageView.getWidth() / 2, imageView.getWidth() / 2, 0, 0);
        imageView.setImageDrawable(layerDrawable);
        return layerDrawable;
    }

}

/*
 * Shows one file's download page and drives its download. The constructor inflates the layout and
 * wires the three click listeners in init, then initData fills in icon, name and size and either
 * starts a download or offers to open the saved file in another app. startDownload looks up an
 * existing DownloadInfo record: it hooks this page's callback onto a live handler, resumes a
 * stopped one, or creates and adds a new record. The callback keeps the message text and buttons
 * in step, and on success calls changeView, which subclasses override along with the moveTo* hooks
 * fired by fling gestures. The info field is shared by startDownload and refreshListItem.
 */
package com.gardevik.field365.module.tuku.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.module.download.DownloadManager;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.ManagerCallBack;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

public class DownloadFileView extends FrameLayout implements GestureDetector.OnGestureListener {

    private ImageView mFileLargeIcon;
    private TextView mFileName;
    private TextView mFileSize;
    private TextView mFileMsg;
    private TextView mBtnText;
    private TextView mStopDownload;
    private LinearLayout mBtn;

    /**
     * True when the file's base type is 2; it picks whose name is shown.
     */
    private boolean isAttach = false;

    /**
     * 当前的文件
     */
    private BaseFile mFile;
    /**
     * 当前的tree
     */
    private FileTree mTree;

    /**
     * True when the file is already downloaded; it chooses between the download buttons and the
     * open-in-another-app button.
     */
    private boolean mIsDownload;

    private Context mContext;

    private OnClickListener startDownloadListener;
    private OnClickListener stopDownloadListener;
    private OnClickListener otherAppOpenFileListener;

    /**
     * Download manager from DownloadService, obtained with the application instance rather than
     * this view's context.
     */
    private DownloadManager downloadManager;

    // 图片缓存器
    public static BitmapUtils bitmapUtils;

    public DownloadFileView(Context context, FileTree tree, BaseFile file, boolean isDownload) {
        super(context);
        mContext = context;
        downloadManager = DownloadService.getDownloadManager(MyApplication.getInstance());
        // init must run before initData, because initData writes to the views and assigns the
        // listeners that init creates.
        init(context);
        initData(tree, file, isDownload);
    }

    public void initData(FileTree tree, BaseFile file, boolean isDownloaded) {
        this.mFile = file;
        this.mTree = tree;
        // 类型2为附件
        isAttach = file.getBaseFileType() == 2;
        this.mIsDownload = isDownloaded;

        mFileLargeIcon.setImageResource(TukuHelper.getLargetIcon(file.fileType));
        // An attachment shows its own name; anything else shows the tree's name, so mTree must be
        // non-null for non-attachments.
        mFileName.setText(isAttach ? this.mFile.fileName : this.mTree.fileName);
        mFileSize.setText(TukuHelper.getSize(this.mFile.fileSize));
        if (!mIsDownload) {
            mStopDownload.setVisibility(View.VISIBLE);
            mStopDownload.setText("取消下载");
            mStopDownload.setOnClickListener(stopDownloadListener);
            mBtnText.setText("下载文件");
            mBtn.setOnClickListener(startDownloadListener);
            // A file that is not yet downloaded starts downloading as soon as the page is shown.
            // The setBtnDisable(true) call inside startDownload then replaces the button wiring
            // set just above.
            startDownload();
        } else {
            mStopDownload.setVisibility(View.GONE);
            mBtnText.setTextColor(getResources().getColor(R.color.blue_sky));
            mBtn.setOnClickListener(otherAppOpenFileListener);
            mBtnText.setText("其他应用打开");
        }
    }

    /**
     * Every event goes to the gesture detector. Returning true keeps this view receiving the rest
     * of the gesture, which onFling needs in order to fire.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void init(Context context) {
        // 初始化view
        View filePreview = inflate(context, R.layout.tuku_open_simple_file, this);
        mFileLargeIcon = (ImageView) filePreview.findViewById(R.id.tuku_open_file_img);
        mFileName = (TextView) filePreview.findViewById(R.id.tuku_open_file_name);
        mFileSize = (TextView) filePreview.findViewById(R.id.tuku_open_file_size);
        mFileMsg = (TextView) filePreview.findViewById(R.id.tuku_open_file_msg);
        mBtnText = (TextView) filePreview.findViewById(R.id.tuku_open_file_btn_text);
        mStopDownload = (TextView) filePreview.findViewById(R.id.tuku_open_file_stop_dl);
        mBtn = (LinearLayout) filePreview.findViewById(R.id.tuku_open_file_btn);

        startDownloadListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        };

        stopDownloadListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDownload();
            }
        };

        otherAppOpenFileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the path the file was saved to, as reported by mFile.
                TukuHelper.openSimpleFile(mContext, DownloadFileView.this.mFile.getSavePath());
            }
        };
    }

    /**
     * Empty hooks for subclasses, called from onFling.
     */
    protected void moveToUp() {
    }

    protected void moveToDown() {
    }

    protected void moveToLeft() {
    }

    protected void moveToRight() {
    }

    /**
     * 切换页面
     */
    protected void changeView(FileTree tree, BaseFile file) {
    }

    // 滑动手势功能
    private final GestureDetector mGestureDetector = new GestureDetector(this);

    /**
     * A fling counts only when it travels more than 20 px along its main axis and that travel
     * exceeds the travel on the other axis. For example, x going from 300 to 200 while y moves by
     * 30 gives 100 > 20 and 100 > 30, so moveToRight is called. The method returns false when a
     * direction matched and true otherwise.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean returns = false;
        /*
         * 当前页面左划：左划距离大于Y轴上下距离 && X轴速度大于0
         */
        if ((e1.getX() - e2.getX()) > 20 && ((e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()))
                && (Math.abs(velocityX) > 0)) {
            moveToRight();
        } /*
           * 当前页面右划：右划距离大于Y轴上下距离 && X轴速度大于0
           */
        else if ((e2.getX() - e1.getX()) > 20 && ((e2.getX() - e1.getX()) > Math.abs(e1.getY() - e2.getY()))
                && (Math.abs(velocityX) > 0)) {
            moveToLeft();
        } /*
           * 当前页面上划：上划距离大于X轴上下距离 && Y轴速度大于0
           */
        else if ((e1.getY() - e2.getY()) > 20 && ((e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX()))
                && (Math.abs(velocityY) > 0)) {
            moveToDown();
        } /*
           * 当前页面下划：下划距离大于X轴上下距离 && Y轴速度大于0
           */
        else if ((e2.getY() - e1.getY()) > 20 && ((e2.getY() - e1.getY()) > Math.abs(e1.getX() - e2.getX()))
                && (Math.abs(velocityY) > 0)) {
            moveToUp();
        } else {
            returns = true;
        }
        return returns;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * true makes "cancel" the only live action and greys out the main button by removing its
     * listener. false rewires both the stop text (now "re-download") and the main button to start
     * the download again.
     */
    private void setBtnDisable(boolean isDisable) {
        if (isDisable) {
            mStopDownload.setText("取消下载");
            mStopDownload.setOnClickListener(stopDownloadListener);
            mBtnText.setText("下载文件");
            mBtn.setOnClickListener(null);
            mBtnText.setTextColor(getResources().getColor(R.color.grey));
        } else {
            mStopDownload.setText("重新下载");
            mStopDownload.setOnClickListener(startDownloadListener);
            mBtnText.setText("下载文件");
            mBtnText.setTextColor(getResources().getColor(R.color.blue_sky));
            mBtn.setOnClickListener(startDownloadListener);
        }
    }

    /**
     * Hands the finished file to the changeView hook.
     */
    private void downloadFinish() {
        changeView(this.mTree, this.mFile);
    }

    /**
     * 更新当前下载状态。
     */
    private void refreshListItem() {
        // With no info, or a zero length (also an unknown length with a zero recorded size), the
        // percentage can't be computed; returning here avoids a divide by zero.
        if (info == null || info.fileLength == 0 || (info.fileLength == -1 && info.fileSize == 0)) {
            return;
        }

        long fileLength = info.fileLength;
        if (fileLength == -1) {
            fileLength = info.fileSize;
        }

        int percent = (int) (info.progress * 100 / fileLength);
        // The "%)" is appended outside String.format so the literal percent sign is not parsed as
        // a format conversion.
        mFileMsg.setText(String.format("正在下载中...(%s", percent) + "%)");
    }

    /**
     * Download record for the current file. startDownload sets it, and refreshListItem reads it on
     * every progress callback.
     */
    private DownloadInfo info;

    /**
     * 开始下载
     */
    private void startDownload() {
        setBtnDisable(true);
        // The lookup key is file id, server id and the file's base type.
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(mFile.fileId, mFile.serverId, mFile.getBaseFileType());
        // 初始化文件下载回调函数。
        ManagerCallBack callback = new ManagerCallBack() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                refreshListItem();
                setBtnDisable(true);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // A null response or a null result leaves the message unchanged and does not call
                // downloadFinish.
                if (responseInfo != null) {
                    if (responseInfo.result != null) {
                        mFileMsg.setText("下载完成");
                        downloadFinish();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                mFileMsg.setText("下载失败");
                setBtnDisable(false);
            }

            @Override
            public void onCancelled() {
                mFileMsg.setText("下载取消");
            }

            @Override
            public void onStart() {
                mFileMsg.setText("开始下载...");
                setBtnDisable(true);
            }
        };
        try {

            // 检查当前文件是否已有下载记录。
            if (downloadInfo != null) {
                info = downloadInfo;
                callback.setDownloadTag(mFileMsg);
                HttpHandler<File> handler = downloadInfo.handler;
                if (handler != null) {
                    RequestCallBack<File> callBack = handler.getRequestCallBack();
                    // For a handler that already exists, this page's callback is chained into the
                    // running callback (the page slot, the list keeps its own) so progress reaches
                    // the page without starting a new request.
                    if (callBack instanceof ManagerCallBack) {
                        ManagerCallBack cb = (ManagerCallBack) callBack;
                        cb.setSimplePageCallBack(callback);
                    }
                    // A running (waiting, started, loading) or SUCCESS handler is left alone. Any
                    // other state, such as cancelled or failed, is resumed with this callback.
                    if (handler.getState() == HttpHandler.State.WAITING || handler.getState() == HttpHandler.State.STARTED
                            || handler.getState() == HttpHandler.State.LOADING || handler.getState() == HttpHandler.State.SUCCESS) {
                        if (handler.getState() == HttpHandler.State.SUCCESS) {
                        }
                    } else {
                        // 添加断点续传回调接口
                        downloadManager.resumeDownload(downloadInfo, null, null, callback);
                    }
                } else {
                    // 添加断点续传回调接口
                    downloadManager.resumeDownload(downloadInfo, null, null, callback);
                }
            } else {
                // No record exists yet, so one is created from mFile and queued as a new download
                // with this page's callback.
                info = downloadManager.createDownloadInfo(mFile);
                callback.setDownloadTag(mFileMsg);
                downloadManager.addNewDownload(info, null, null, callback);
            }

        } catch (DbException e) {
            // A database error is only logged, and the buttons stay in the disabled state set at
            // the start.
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 终止下载
     */
    private void stopDownload() {
        // 类型1为文件版本，2为附件
        int type = mFile instanceof FileVersion ? 1 : 2;
        // With no matching record, nothing on the page changes.
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(mFile.fileId, mFile.serverId, type);
        if (downloadInfo != null) {
            try {
                downloadManager.stopDownload(downloadInfo);
                // The buttons are re-enabled only after stopDownload returns without a
                // DbException.
                setBtnDisable(false);
                mFileMsg.setText("已取消下载");
            } catch (DbException e) {
                LogUtils.e(e.getMessage());
            }
        }
    }
}

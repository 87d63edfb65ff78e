/*
 * Shows a download progress bar: a bar image whose width follows the percentage, a percent label,
 * and a cancel area that hides the bar and notifies the listener. Tapping the bar anywhere else
 * opens the download list. Each setProgress call cancels any pending auto-close. Reaching 100
 * percent, or the failure state, schedules close after three seconds.
 */
package com.gardevik.field365.module.tuku.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.lidroid.xutils.util.LogUtils;

public class DownloadFrameLayout extends FrameLayout {

    private ImageView bg;
    private TextView longText;
    private TextView bgText;
    private RelativeLayout cancle;
    /**
     * True from the last setProgress until autoClose runs, even while the bar is still visible
     * during the three-second delay.
     */
    private boolean isShowing = false;
    private Handler handler;
    private Runnable closeTask;

    private IDownloadFrameLayoutCancleClickListener mListener;
    private Context mContext;

    public DownloadFrameLayout(Context context) {
        this(context, null);
    }

    public DownloadFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.file_frag_download_bar, this);
        bg = (ImageView) findViewById(R.id.file_frag_download_bar_cancle2);
        longText = (TextView) findViewById(R.id.file_frag_download_bar_text);
        bgText = (TextView) findViewById(R.id.file_frag_download_bar_text1);
        cancle = (RelativeLayout) findViewById(R.id.file_frag_download_bar_cancle);
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TukuHelper.startDownloadListActivity(mContext);
            }
        });
    }

    /**
     * Calls mListener directly, so setListener must be called before the bar can be closed.
     */
    public void close() {
        setVisibility(View.GONE);
        mListener.cancle();
    }

    public void setListener(IDownloadFrameLayoutCancleClickListener mListener) {
        this.mListener = mListener;
    }

    public interface IDownloadFrameLayoutCancleClickListener {
        public void cancle();
    }

    public void initConfig() {
        longText.setText(null);
        setProgress(0);
    }

    /**
     * Fills the full width with the error colour and clears the label before auto-closing.
     */
    private void setFailure() {
        bgText.setText(null);
        bg.setBackgroundResource(R.color.tuku_download_error);
        LayoutParams layout = new LayoutParams(getWidth(), getHeight());
        bg.setLayoutParams(layout);
        autoClose();
    }

    public void setProgress(int pro) {
        // A new progress drops the close still pending from the previous download.
        if (handler != null) {
            handler.removeCallbacks(closeTask);
        }
        isShowing = true;
        bg.setBackgroundResource(R.drawable.probar);
        bgText.setText(pro + "%");
        // Example: a width of 600 px at 25 percent gives 600 * 25 / 100 = 150 px. Before the first
        // layout getWidth() is 0, so the bar gets zero width.
        LayoutParams layout = new LayoutParams((getWidth() * pro) / 100, getHeight());
        bg.setLayoutParams(layout);
        if (pro == 100) {
            autoClose();
        }
    }

    private void autoClose() {
        isShowing = false;
        // A no-argument Handler binds to the calling thread's looper, so this must run on a looper
        // thread such as the UI thread.
        handler = new Handler();
        closeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    close();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                }
            }
        };
        handler.postDelayed(closeTask, 3000);
    }

    public boolean isShowing() {
        return isShowing;
    }

}

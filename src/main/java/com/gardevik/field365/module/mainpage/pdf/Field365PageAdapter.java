/*
 * Supplies page views to the reader. Every page view is built on the shared MuPDFCore and one
 * shared drawing list, so drawings passed to setDrawings show on pages already built. Page sizes
 * are cached by position. A page whose size is unknown is shown blank while an AsyncTask reads the
 * size off the UI thread. onPostExecute then stores the size and fills the view if it still shows
 * that position. The first size to arrive calls loadFinish, once per adapter.
 */
package com.gardevik.field365.module.mainpage.pdf;

import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdfdemo.IMuPDFLoadFinishListener;
import com.artifex.mupdfdemo.MuPDFCore;
import com.gardevik.field365.media.picedit.MyDrawing;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面适配器：页面尺寸在后台读取，第一页尺寸读到后通知宿主版本已加载
 */
public class Field365PageAdapter extends BaseAdapter {
    private final Context mContext;
    private final MuPDFCore mCore;
    private final IMuPDFLoadFinishListener mListener;
    /**
     * Page sizes by position, written only in onPostExecute on the UI thread; a missing entry is
     * what makes getView start a background read.
     */
    private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
    /**
     * 当前版本的标注，各页共用
     */
    private final List<MyDrawing> mDrawings = new ArrayList<MyDrawing>();
    /**
     * Makes loadFinish fire once per adapter, on the first size read, whichever page that is.
     */
    private boolean mLoaded = false;

    public Field365PageAdapter(Context c, MuPDFCore core, IMuPDFLoadFinishListener listener) {
        mContext = c;
        mCore = core;
        mListener = listener;
    }

    public int getCount() {
        return mCore.countPages();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * 换成读到的标注(同一个列表，已建好的页面随之更新)
     */
    public void setDrawings(List<MyDrawing> drawings) {
        // The list is cleared and refilled rather than replaced because every page view built so
        // far holds this same list object; passing null just empties it.
        mDrawings.clear();
        if (drawings != null) {
            mDrawings.addAll(drawings);
        }
    }

    public List<MyDrawing> getDrawings() {
        return mDrawings;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final Field365PageView pageView;
        // A recycled view is reused as it comes; a newly created one takes the version id the
        // listener reports at that moment.
        if (convertView == null) {
            pageView = new Field365PageView(mContext, mCore, mDrawings, mListener.getVersionId());
        } else {
            pageView = (Field365PageView) convertView;
        }

        PointF pageSize = mPageSizes.get(position);
        if (pageSize != null) {
            pageView.setPage(position, pageSize);
        } else {
            // 尺寸未知时先显示空白页
            pageView.blank(position);
            new AsyncTask<Void, Void, PointF>() {
                @Override
                protected PointF doInBackground(Void... arg0) {
                    return mCore.getPageSize(position);
                }

                @Override
                protected void onPostExecute(PointF result) {
                    mPageSizes.put(position, result);
                    // The view may have been recycled for another page while the size was read;
                    // applying the result only when it still shows this position keeps a late
                    // result from replacing the newer page.
                    if (pageView.getPage() == position) {
                        pageView.setPage(position, result);
                    }
                    if (!mLoaded) {
                        mLoaded = true;
                        mListener.loadFinish();
                    }
                }
            }.execute();
        }
        return pageView;
    }
}

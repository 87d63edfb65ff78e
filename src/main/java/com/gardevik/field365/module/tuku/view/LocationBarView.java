/*
 * Shows a breadcrumb bar of FileTree folders inside a horizontal scroll view. setPath rebuilds
 * every item from the given path, slides in only the folders that were not in the previous path,
 * then scrolls to the end. The list field mirrors the items in the same order as the child views.
 * Clicking an item passes its FileTree to the listener.
 */
package com.gardevik.field365.module.tuku.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.gardevik.field365.module.tuku.info.FileTree;

import java.util.ArrayList;
import java.util.List;

/**
 * 路径栏控件
 * 
 */
public class LocationBarView extends FrameLayout implements View.OnClickListener {
    // 代表路径的空间
    private ViewGroup viewGroup;
    private ILocationBarClickListener listener;
    // 作为viewGroup的容器
    private HorizontalScrollView scrollView;
    private ArrayList<FileTree> list;
    private LayoutInflater inflater;

    public LocationBarView(Context context) {
        this(context, null);
    }

    public LocationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 生成一个新的pathbutton到布局中
    private View createTextView(FileTree f, ViewGroup viewGroup, boolean animation) {
        // The inflated root carries the FileTree as its tag and receives the click, while the
        // title TextView gets the layout params, text and animation.
        View view = inflater.inflate(R.layout.file_frag_location_bar_item, viewGroup, false);

        TextView btn = (TextView) view.findViewById(R.id.file_frag_location_bar_item_title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 调整箭头部位的位置重合
        int width = getResources().getDrawable(R.drawable.btn_location_arrow).getIntrinsicWidth();
        // A negative left margin equal to the arrow drawable's width pulls each item back over the
        // previous item's arrow.
        lp.leftMargin = -width;
        btn.setLayoutParams(lp);
        // 限制文件名的长度
        btn.setMaxWidth(700);
        if (animation) {
            setLeftInAnmi(btn);
        }
        btn.setText(f.fileName);
        view.setTag(f);
        view.setOnClickListener(this);
        return view;
    }

    private void init(Context context) {
        inflate(context, R.layout.file_frag_location_bar, this);
        viewGroup = (ViewGroup) findViewById(R.id.file_frag_location_bar_locationlayout);
        scrollView = (HorizontalScrollView) findViewById(R.id.file_frag_location_bar_scrollview);
        inflater = LayoutInflater.from(context);
        list = new ArrayList<FileTree>();
    }

    /**
     * 强制滚动滑条到最大
     * 
     * @param scroll
     * @param inner
     */
    private static void scrollToBottom(final HorizontalScrollView scroll, final View inner) {
        Handler mHandler = new Handler();
        // Posting defers the scroll until after the pending layout, so the measured width includes
        // the newly added item. Example: content 900 wide in a 600-wide scroll gives offset 300;
        // content narrower than the scroll gives a negative value, which is clamped to 0.
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.smoothScrollTo(offset, 0);
            }
        });
    }

    private void add2Bar(FileTree f, boolean isAnimation) {
        // The view and list are appended together so that their orders stay aligned.
        viewGroup.addView(createTextView(f, viewGroup, isAnimation));
        list.add(f);
        // 添加完成后，强制滚动滑条到最右侧
        scrollToBottom(scrollView, viewGroup);
    }

    private void setLeftInAnmi(final TextView view) {
        AnimationSet as = new AnimationSet(true);
        // Slides in from one full own width to the left to its resting place over 200 ms,
        // accelerating.
        TranslateAnimation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF,
                0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        as.addAnimation(in);
        as.setDuration(200);
        as.setInterpolator(new AccelerateInterpolator());

        as.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        view.startAnimation(as);
    }

    @Override
    public void onClick(View v) {
        // A click reaches the listener only when the clicked view has the item title id. The
        // listener must be set by then, since it is called without a null check.
        if (v.getId() == R.id.file_frag_location_bar_item_title) {
            FileTree f = (FileTree) v.getTag();
            listener.locationBarItemClick(f);
        }
    }

    public void setPath(List<FileTree> paths) {
        // The old path is copied before list is cleared so that membership can still be checked.
        // contains relies on FileTree.equals, so a folder that equals one already shown keeps its
        // place without animating.
        List<FileTree> oldPaths = new ArrayList<FileTree>();
        oldPaths.addAll(list);
        list.clear();
        viewGroup.removeAllViews();
        // A null path leaves the bar empty.
        if (paths != null) {
            for (FileTree f : paths) {
                add2Bar(f, !oldPaths.contains(f));
            }
        }
    }

    public void setPath(FileTree folder) {
        // Builds the bar from the folder's full path, as returned by getAllPath.
        setPath(folder.getAllPath());
    }

    public void getPath() {
    }

    public void setListener(ILocationBarClickListener listener) {
        this.listener = listener;
    }

    public interface ILocationBarClickListener {
        public void locationBarItemClick(FileTree f);
    }
}

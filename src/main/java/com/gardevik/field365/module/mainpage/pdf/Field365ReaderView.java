/*
 * Lays out pages from an Adapter side by side, keeping the current page and its left and right
 * neighbours as children; views that leave that window go to a cache the adapter gets back as
 * convertView. Drags and flings add up in mXScroll/mYScroll, which onLayout applies to the current
 * page and then clears, while animated moves use a Scroller stepped by run() through repeated
 * posts. onLayout also changes the current page once it is more than half off screen, and pulls it
 * back into bounds when no touch or animation is active. Subclasses react through the empty hooks
 * called on setup, page change, settle, unsettle, recycling and zoom.
 */
package com.gardevik.field365.module.mainpage.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.artifex.mupdfdemo.ReaderView;

import java.util.LinkedList;

/**
 * 阅读器基类：页面的AdapterView，左右翻页、拖动、快速滑动、双指缩放。
 * 当前页两侧的页面预先建好；页面建好、移入移出、停稳、缩放、回收时调用对应的钩子。
 */
public class Field365ReaderView extends AdapterView<Adapter> implements
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {

    private static final int MOVING_DIAGONALLY = 0;
    private static final int MOVING_LEFT = 1;
    private static final int MOVING_RIGHT = 2;
    private static final int MOVING_UP = 3;
    private static final int MOVING_DOWN = 4;

    /**
     * Extra room in pixels around the scroll bounds within which a fling still starts.
     */
    private static final int FLING_MARGIN = 100;
    /**
     * Pixels between neighbouring pages; half of it counts toward each page when testing whether
     * the current page is off screen.
     */
    private static final int GAP = 20;

    /**
     * Zoom range for mScale in onScale; 1 is the size that fits the screen.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    private Adapter mAdapter;
    // 当前页
    private int mCurrent;
    /**
     * When set, the next layout puts the current page at its centred start position instead of
     * keeping its scroll offset.
     */
    private boolean mResetLayout;
    /**
     * Children keyed by page index; after a layout it holds at most the current page and its two
     * neighbours.
     */
    private final SparseArray<View> mChildViews = new SparseArray<View>(3);
    private final LinkedList<View> mViewCache = new LinkedList<View>();
    /**
     * True between ACTION_DOWN and ACTION_UP; while set, layout does not pull the page back into
     * bounds.
     */
    private boolean mUserInteracting;
    private boolean mScaling;
    private float mScale = 1.0f;
    // 未处理的拖动距离
    private int mXScroll;
    private int mYScroll;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private Scroller mScroller;
    /**
     * Last Scroller position seen by run(), so only the change since the previous frame is added
     * to the offsets.
     */
    private int mScrollerLastX;
    private int mScrollerLastY;

    public Field365ReaderView(Context context) {
        super(context);
        init(context);
    }

    public Field365ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public void setDisplayedViewIndex(int i) {
        // Out-of-range indices are ignored; for a valid one the hooks fire for the old and new
        // page and the next layout starts the new page fresh.
        if (mAdapter != null && 0 <= i && i < mAdapter.getCount()) {
            onMoveOffChild(mCurrent);
            mCurrent = i;
            onMoveToChild(i);
            mResetLayout = true;
            requestLayout();
        }
    }

    public void moveToNext() {
        // Works only when the neighbour already exists as a child; sliding it into bounds lets
        // onLayout switch the current page as it passes the centre.
        View v = mChildViews.get(mCurrent + 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    public void moveToPrevious() {
        View v = mChildViews.get(mCurrent - 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    /**
     * 放大时先在当前页内移动一屏，到了页面边缘再翻到下一页
     */
    public void smartMoveForwards() {
        View v = mChildViews.get(mCurrent);
        if (v == null) {
            return;
        }
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        // Example: on a 1000 px tall screen with the page bottom at 2500, the step is min(1500,
        // 900) = 900 px up; down is tried before right, and only when both edges are on screen
        // does the page turn.
        int right = v.getRight() + mXScroll;
        int bottom = v.getBottom() + mYScroll;
        if (bottom > screenHeight) {
            smartScroll(0, -Math.min(bottom - screenHeight, screenHeight * 9 / 10));
        } else if (right > screenWidth) {
            smartScroll(-Math.min(right - screenWidth, screenWidth * 9 / 10), 0);
        } else {
            moveToNext();
        }
    }

    public void smartMoveBackwards() {
        View v = mChildViews.get(mCurrent);
        if (v == null) {
            return;
        }
        // Mirror of smartMoveForwards: up first, then left, otherwise the previous page.
        int left = v.getLeft() + mXScroll;
        int top = v.getTop() + mYScroll;
        if (top < 0) {
            smartScroll(0, Math.min(-top, getHeight() * 9 / 10));
        } else if (left < 0) {
            smartScroll(Math.min(-left, getWidth() * 9 / 10), 0);
        } else {
            moveToPrevious();
        }
    }

    private void smartScroll(int dx, int dy) {
        // The Scroller starts at the origin, and run() adds each frame's change to the offsets
        // over 400 ms.
        mScrollerLastX = mScrollerLastY = 0;
        mScroller.startScroll(0, 0, dx, dy, 400);
        post(this);
    }

    public void resetupChildren() {
        for (int i = 0; i < mChildViews.size(); i++) {
            // Calls onChildSetup again for every current child with its page index.
            onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
        }
    }

    public void applyToChildren(ReaderView.ViewMapper mapper) {
        for (int i = 0; i < mChildViews.size(); i++) {
            mapper.applyToView(mChildViews.valueAt(i));
        }
    }

    public void refresh() {
        // Zoom and pending scroll are reset, all children leave through onNotInUse and the cache
        // is emptied, so the next layout asks the adapter for fresh views.
        mResetLayout = true;
        mScale = 1.0f;
        mXScroll = mYScroll = 0;
        // 重新从适配器取页面
        for (int i = 0; i < mChildViews.size(); i++) {
            View v = mChildViews.valueAt(i);
            onNotInUse(v);
            removeViewInLayout(v);
        }
        mChildViews.clear();
        mViewCache.clear();
        requestLayout();
    }

    protected void onChildSetup(int i, View v) {
    }

    protected void onMoveToChild(int i) {
    }

    protected void onMoveOffChild(int i) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    protected void onNotInUse(View v) {
    }

    protected void onScaleChild(View v, Float scale) {
    }

    public View getView(int i) {
        return mChildViews.get(i);
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    @Override
    public void run() {
        // Each frame adds the Scroller's change since the last frame, relayouts and posts itself
        // again until the animation ends; then, if no finger is down, the current page is reported
        // settled.
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;
            requestLayout();
            post(this);
        } else if (!mUserInteracting) {
            // 滑动结束，页面停稳
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                postSettle(v);
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        // A new touch stops any running animation, leaving the page where it is.
        mScroller.forceFinished(true);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScaling) {
            return true;
        }
        View v = mChildViews.get(mCurrent);
        if (v != null) {
            Rect bounds = getScrollBounds(v);
            // A horizontal fling turns the page only when the current page is already at that edge
            // (bounds.left >= 0 means no room left to move further left) and the neighbour exists;
            // otherwise it falls through to an inertial scroll.
            switch (directionOfTravel(velocityX, velocityY)) {
                case MOVING_LEFT:
                    if (bounds.left >= 0) {
                        // 已到页面右边缘，翻到下一页
                        View vl = mChildViews.get(mCurrent + 1);
                        if (vl != null) {
                            slideViewOntoScreen(vl);
                            return true;
                        }
                    }
                    break;
                case MOVING_RIGHT:
                    if (bounds.right <= 0) {
                        View vr = mChildViews.get(mCurrent - 1);
                        if (vr != null) {
                            slideViewOntoScreen(vr);
                            return true;
                        }
                    }
                    break;
            }
            mScrollerLastX = mScrollerLastY = 0;
            Rect expandedBounds = new Rect(bounds);
            expandedBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
            // The fling runs only if there is room in its direction and the page is within
            // FLING_MARGIN of its bounds; the Scroller is limited to the bounds so it stops at the
            // page edges.
            if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY)
                    && expandedBounds.contains(0, 0)) {
                mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right,
                        bounds.top, bounds.bottom);
                post(this);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScaling) {
            // Scroll distances run opposite to the finger, so they are subtracted; the sum is
            // applied in the next onLayout.
            mXScroll -= distanceX;
            mYScroll -= distanceY;
            requestLayout();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float previousScale = mScale;
        // Example: scale 4.5 with a gesture factor of 1.2 gives 5.4, clamped to 5; the factor used
        // below is then 5/4.5, about 1.11.
        mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
        float factor = mScale / previousScale;
        View v = mChildViews.get(mCurrent);
        if (v != null) {
            // 以手指中心为不动点缩放
            int viewFocusX = (int) detector.getFocusX() - (v.getLeft() + mXScroll);
            int viewFocusY = (int) detector.getFocusY() - (v.getTop() + mYScroll);
            mXScroll += viewFocusX - viewFocusX * factor;
            mYScroll += viewFocusY - viewFocusY * factor;
            onScaleChild(v, mScale);
            requestLayout();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        // Pending drag offsets are dropped when a pinch starts.
        mXScroll = mYScroll = 0;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
    }

    public float getScale() {
        return mScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector goes first, so mScaling is already set when the gesture detector's
        // scroll and fling callbacks check it for the same event.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            mUserInteracting = true;
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                onUnsettle(v);
            }
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            mUserInteracting = false;
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                // On release with no fling running, the page is animated back into its bounds; if
                // no move was needed, it is reported settled at once, otherwise run() settles it
                // when the animation ends.
                if (mScroller.isFinished()) {
                    // 松手时把页面移回屏幕内
                    slideViewOntoScreen(v);
                }
                if (mScroller.isFinished()) {
                    postSettle(v);
                }
            }
        }
        requestLayout();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are remeasured at the current view size and zoom on every measure pass.
        for (int i = 0; i < mChildViews.size(); i++) {
            measureView(mChildViews.valueAt(i));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        if (mCurrent >= mAdapter.getCount()) {
            // Clamped in case the adapter now has fewer pages.
            mCurrent = mAdapter.getCount() - 1;
        }

        View cv = mChildViews.get(mCurrent);
        Point cvOffset;

        if (!mResetLayout && cv != null) {
            // 当前页移出屏幕一半以上时换页
            cvOffset = subScreenSizeOffset(cv);
            // The right edge plus centring offset and half the gap marks where this page's slot
            // ends; once that is left of the screen centre the next page becomes current. Example:
            // width 1000, left -600, measured width 1000, no offset or scroll gives 410 < 500, so
            // the index advances.
            if (cv.getLeft() + cv.getMeasuredWidth() + cvOffset.x + GAP / 2 + mXScroll < getWidth() / 2
                    && mCurrent + 1 < mAdapter.getCount()) {
                postUnsettle(cv);
                post(this);
                onMoveOffChild(mCurrent);
                mCurrent++;
                onMoveToChild(mCurrent);
            }
            // Mirror test: once the slot's left edge is past the centre, the previous page becomes
            // current; the posted run() reports settle when motion stops.
            if (cv.getLeft() - cvOffset.x - GAP / 2 + mXScroll >= getWidth() / 2 && mCurrent > 0) {
                postUnsettle(cv);
                post(this);
                onMoveOffChild(mCurrent);
                mCurrent--;
                onMoveToChild(mCurrent);
            }
        }

        // 只保留当前页和相邻两页
        int numChildren = mChildViews.size();
        // Keys are copied first because removing from mChildViews while walking its indices would
        // skip entries.
        int[] childIndices = new int[numChildren];
        for (int i = 0; i < numChildren; i++) {
            childIndices[i] = mChildViews.keyAt(i);
        }
        for (int ai : childIndices) {
            if (ai < mCurrent - 1 || ai > mCurrent + 1) {
                View v = mChildViews.get(ai);
                onNotInUse(v);
                mViewCache.add(v);
                removeViewInLayout(v);
                mChildViews.remove(ai);
            }
        }

        int cvLeft, cvRight, cvTop, cvBottom;
        // A page just created has no position yet, so it starts at its centring offset as on a
        // reset.
        boolean notPresent = (mChildViews.get(mCurrent) == null);
        cv = getOrCreateChild(mCurrent);
        cvOffset = subScreenSizeOffset(cv);
        if (notPresent || mResetLayout) {
            cvLeft = cvOffset.x;
            cvTop = cvOffset.y;
            mResetLayout = false;
        } else {
            cvLeft = cv.getLeft() + mXScroll;
            cvTop = cv.getTop() + mYScroll;
        }
        // The pending scroll is applied exactly once, here, and then cleared.
        mXScroll = mYScroll = 0;
        cvRight = cvLeft + cv.getMeasuredWidth();
        cvBottom = cvTop + cv.getMeasuredHeight();

        // With no finger down and no animation, the page is pulled back into its scroll bounds on
        // both axes; during interaction only a page shorter than the screen is kept centred
        // vertically.
        if (!mUserInteracting && mScroller.isFinished()) {
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvRight += corr.x;
            cvLeft += corr.x;
            cvTop += corr.y;
            cvBottom += corr.y;
        } else if (cv.getMeasuredHeight() <= getHeight()) {
            // 页面比屏幕矮时保持竖直居中
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvTop += corr.y;
            cvBottom += corr.y;
        }
        cv.layout(cvLeft, cvTop, cvRight, cvBottom);

        if (mCurrent > 0) {
            View lv = getOrCreateChild(mCurrent - 1);
            Point leftOffset = subScreenSizeOffset(lv);
            // Neighbours sit one GAP plus both centring offsets away, centred vertically on the
            // current page; the right one is built only when that page exists.
            int gap = leftOffset.x + GAP + cvOffset.x;
            lv.layout(cvLeft - lv.getMeasuredWidth() - gap,
                    (cvBottom + cvTop - lv.getMeasuredHeight()) / 2, cvLeft - gap,
                    (cvBottom + cvTop + lv.getMeasuredHeight()) / 2);
        }
        if (mCurrent + 1 < mAdapter.getCount()) {
            View rv = getOrCreateChild(mCurrent + 1);
            Point rightOffset = subScreenSizeOffset(rv);
            int gap = cvOffset.x + GAP + rightOffset.x;
            rv.layout(cvRight + gap, (cvBottom + cvTop - rv.getMeasuredHeight()) / 2,
                    cvRight + rv.getMeasuredWidth() + gap,
                    (cvBottom + cvTop + rv.getMeasuredHeight()) / 2);
        }
        invalidate();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int arg0) {
        throw new UnsupportedOperationException();
    }

    private View getCached() {
        return mViewCache.size() == 0 ? null : mViewCache.removeFirst();
    }

    private View getOrCreateChild(int i) {
        View v = mChildViews.get(i);
        if (v == null) {
            // A cached view is offered for reuse, then the hooks set up the new child and apply
            // the current zoom.
            v = mAdapter.getView(i, getCached(), this);
            addAndMeasureChild(i, v);
            onChildSetup(i, v);
            onScaleChild(v, mScale);
        }
        return v;
    }

    private void addAndMeasureChild(int i, View v) {
        LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Index 0 and preventRequestLayout true add the child without starting another layout pass
        // from inside onLayout.
        addViewInLayout(v, 0, params, true);
        mChildViews.append(i, v);
        measureView(v);
    }

    /**
     * 先量出页面原尺寸，再按缩放比例定尺寸
     */
    private void measureView(View v) {
        // The first pass asks for the natural size; the fitting scale is the smaller ratio, so the
        // whole page fits at zoom 1. Example: a 600x800 page on a 1080x1920 view gives min(1.8,
        // 2.4) = 1.8, so 1080x1440 times mScale. Before the view has a size, scale 1 is used.
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float scale = Math.min((float) getWidth() / (float) Math.max(1, v.getMeasuredWidth()),
                (float) getHeight() / (float) Math.max(1, v.getMeasuredHeight()));
        if (getWidth() == 0 || getHeight() == 0) {
            scale = 1;
        }
        // The spec is built by OR-ing the EXACTLY mode with the size, truncated to whole pixels.
        v.measure(MeasureSpec.EXACTLY | (int) (v.getMeasuredWidth() * scale * mScale),
                MeasureSpec.EXACTLY | (int) (v.getMeasuredHeight() * scale * mScale));
    }

    private Rect getScrollBounds(int left, int top, int right, int bottom) {
        // Bounds are the offsets that keep the page over the screen: moving by xmin brings the
        // right edge to the screen's right, xmax brings the left edge to 0.
        int xmin = getWidth() - right;
        int xmax = -left;
        int ymin = getHeight() - bottom;
        int ymax = -top;
        // 页面比屏幕小时居中
        if (xmin > xmax) {
            // A page narrower than the screen gives xmin > xmax; both become the midpoint, which
            // centres it. Example: screen 1000, page 0..600 gives xmin 400, xmax 0, both 200.
            xmin = xmax = (xmin + xmax) / 2;
        }
        if (ymin > ymax) {
            ymin = ymax = (ymin + ymax) / 2;
        }
        return new Rect(xmin, ymin, xmax, ymax);
    }

    private Rect getScrollBounds(View v) {
        return getScrollBounds(v.getLeft() + mXScroll, v.getTop() + mYScroll,
                v.getLeft() + v.getMeasuredWidth() + mXScroll,
                v.getTop() + v.getMeasuredHeight() + mYScroll);
    }

    private Point getCorrection(Rect bounds) {
        // The smallest move that puts offset 0 inside the bounds: zero if already inside,
        // otherwise the nearer bound.
        return new Point(Math.min(Math.max(0, bounds.left), bounds.right),
                Math.min(Math.max(0, bounds.top), bounds.bottom));
    }

    private void postSettle(final View v) {
        // Posted so the hook runs after the current layout or touch handling has finished.
        post(new Runnable() {
            public void run() {
                onSettle(v);
            }
        });
    }

    private void postUnsettle(final View v) {
        post(new Runnable() {
            public void run() {
                onUnsettle(v);
            }
        });
    }

    private void slideViewOntoScreen(View v) {
        Point corr = getCorrection(getScrollBounds(v));
        if (corr.x != 0 || corr.y != 0) {
            mScrollerLastX = mScrollerLastY = 0;
            mScroller.startScroll(0, 0, corr.x, corr.y, 400);
            post(this);
        }
    }

    private Point subScreenSizeOffset(View v) {
        // Half the free space on each axis, or 0 when the page is larger than the screen.
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0),
                Math.max((getHeight() - v.getMeasuredHeight()) / 2, 0));
    }

    private static int directionOfTravel(float vx, float vy) {
        // A fling counts as horizontal or vertical only when that speed is more than twice the
        // other; vx -1000 with vy 300 is MOVING_LEFT, with vy 600 it is diagonal.
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    private static boolean withinBoundsInDirectionOfTravel(Rect bounds, float vx, float vy) {
        switch (directionOfTravel(vx, vy)) {
            case MOVING_DIAGONALLY:
                // A diagonal fling needs the origin inside the bounds; a single-axis one only
                // needs room on that side.
                return bounds.contains(0, 0);
            case MOVING_LEFT:
                return bounds.left <= 0;
            case MOVING_RIGHT:
                return bounds.right >= 0;
            case MOVING_UP:
                return bounds.top <= 0;
            case MOVING_DOWN:
                return bounds.bottom >= 0;
            default:
                return false;
        }
    }
}

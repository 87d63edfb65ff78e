/*
 * Draws one document page as a single bitmap rendered by MuPDFCore at the view's size, then
 * overlays search boxes, link highlights, the shared drawing list, the stroke in progress and the
 * selection frame. Drawing points are stored in page units; factor() turns them into pixels from
 * the current width over the page width, and pageX/pageY turn reader coordinates back after
 * subtracting this view's left and top. A stroke is recorded by startDraw, continueDraw and
 * endDraw in that order, and joins the shared list only at endDraw. passClickEvent sets mSelected,
 * which the hit, resize, move, update and delete methods then act on, each reporting through
 * reportChange.
 */
package com.gardevik.field365.module.mainpage.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.artifex.mupdfdemo.Annotation;
import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFCore;
import com.gardevik.field365.media.picedit.Drawing;
import com.gardevik.field365.media.picedit.DrawingStep;
import com.gardevik.field365.media.picedit.MyDrawing;
import com.gardevik.field365.module.tuku.TukuHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页：页面图像、搜索结果、链接和标注。
 * 标注属于版本(versionId)，各页共用一个列表；坐标按页面单位保存，显示时按当前尺寸换算。
 */
public class Field365PageView extends View implements Field365MuPDFView {

    /**
     * 控制点的触摸半径(像素)
     */
    private static final float HANDLE = 24;

    private final MuPDFCore mCore;
    private final List<MyDrawing> mDrawings;
    /**
     * Stamped on every drawing started here, so new strokes belong to this version.
     */
    private final long mVersionId;

    /**
     * Stays -1 until setPage or blank is called; the adapter compares it with the position a size
     * was read for.
     */
    private int mPageNumber = -1;
    // 页面尺寸(页面单位)
    private PointF mSize;
    // 整页图像
    private Bitmap mEntire;
    /**
     * Only passed to getRectf when a drawing's box is computed; the pixel factor does not use it.
     */
    private float mScale = 1.0f;
    /**
     * When null, a change only repaints this view.
     */
    private Runnable mChangeReporter;
    private RectF mSearchBoxes[];
    private boolean mHighlightLinks;
    private LinkInfo mLinks[];

    // 选中的标注
    private MyDrawing mSelected;
    // 正在画的标注
    private MyDrawing mCurrent;

    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint();

    public Field365PageView(Context context, MuPDFCore core, List<MyDrawing> drawings, long versionId) {
        super(context);
        mCore = core;
        mDrawings = drawings;
        mVersionId = versionId;
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(2);
        mBoxPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mHandlePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    /* 坐标换算 ********************************************************************************** */

    // 每页面单位的像素数
    private float factor() {
        // Example: a page 600 units wide shown 1200 px wide gives 2 px per unit. With no size yet,
        // or a page width of zero, 1 is returned.
        return mSize == null || mSize.x == 0 ? 1 : getWidth() / mSize.x;
    }

    // 阅读器坐标 → 页面单位
    private float pageX(float x) {
        // Reader coordinates are in the parent's space, so this view's left edge is removed before
        // scaling; a tap 50 px right of the page edge at factor 2 lands at x 25.
        return (x - getLeft()) / factor();
    }

    private float pageY(float y) {
        return (y - getTop()) / factor();
    }

    // 选中标注在本视图上的区域
    private RectF viewBox(MyDrawing d) {
        // The box from getRectf is in page units and is multiplied by the factor into this view's
        // pixels; callers holding reader coordinates subtract getLeft/getTop before comparing with
        // it.
        Annotation a = d.getRectf(mScale);
        float f = factor();
        return new RectF(a.left * f, a.top * f, a.right * f, a.bottom * f);
    }

    /**
     * Each step copies the drawing's versionId, so steps stay with the version of their drawing.
     */
    private static void addStep(MyDrawing d, int step, float x, float y) {
        DrawingStep s = new DrawingStep();
        s.step = step;
        s.x = x;
        s.y = y;
        s.versionId = d.versionId;
        d.getSteps().add(s);
    }

    private void reportChange() {
        if (mChangeReporter != null) {
            mChangeReporter.run();
        } else {
            invalidate();
        }
    }

    /* 页面 ************************************************************************************** */

    @Override
    public void setPage(int page, PointF size) {
        // The cached bitmap is dropped so onDraw renders this page at the new size; requestLayout
        // is needed because onMeasure takes the unspecified size from mSize.
        mPageNumber = page;
        mSize = size;
        mLinks = mCore.getPageLinks(page);
        mEntire = null;
        requestLayout();
        invalidate();
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public int getPage() {
        return mPageNumber;
    }

    @Override
    public void blank(int page) {
        // Clearing mSize makes onDraw paint the grey placeholder and onMeasure fall back to 100 by
        // 100; the selection is dropped along with the old page.
        mPageNumber = page;
        mSize = null;
        mEntire = null;
        mSelected = null;
        invalidate();
    }

    @Override
    public void setChangeReporter(Runnable reporter) {
        mChangeReporter = reporter;
    }

    @Override
    public boolean copySelection() {
        // 简易渲染没有文字
        return false;
    }

    @Override
    public boolean markupSelection(Annotation.Type type) {
        return false;
    }

    @Override
    public void selectText(float x0, float y0, float x1, float y1) {
    }

    @Override
    public void deselectText() {
    }

    @Override
    public void setSearchBoxes(RectF searchBoxes[]) {
        mSearchBoxes = searchBoxes;
        invalidate();
    }

    @Override
    public LinkInfo hitLink(float x, float y) {
        if (mLinks == null) {
            return null;
        }
        // Link rects are in page units, so the touch point is converted first; the first link
        // whose rect contains it is returned.
        float px = pageX(x);
        float py = pageY(y);
        for (LinkInfo l : mLinks) {
            if (l.rect.contains(px, py)) {
                return l;
            }
        }
        return null;
    }

    @Override
    public void setLinkHighlighting(boolean f) {
        mHighlightLinks = f;
        invalidate();
    }

    @Override
    public void update() {
        invalidate();
    }

    @Override
    public void updateHq(boolean update) {
        // 缩放后按当前尺寸重画页面
        if (update || mEntire == null || mEntire.getWidth() != getWidth()) {
            mEntire = null;
            invalidate();
        }
    }

    @Override
    public void removeHq() {
    }

    @Override
    public void releaseResources() {
        releaseBitmaps();
        mSelected = null;
        mCurrent = null;
    }

    @Override
    public void releaseBitmaps() {
        if (mEntire != null) {
            // recycle frees the pixel memory; the field is nulled so onDraw renders a new bitmap
            // instead of drawing a recycled one.
            mEntire.recycle();
            mEntire = null;
        }
    }

    /* 标注 ************************************************************************************** */

    @Override
    public void startDraw(float x, float y, Drawing drawing) {
        // Without a tool nothing starts, and the following continueDraw and endDraw calls do
        // nothing because mCurrent stays null.
        if (drawing == null) {
            return;
        }
        // Starting a stroke drops the selection, so its frame and handles stop being drawn.
        mSelected = null;
        mCurrent = new MyDrawing();
        mCurrent.versionId = mVersionId;
        mCurrent.setDrawing(drawing);
        addStep(mCurrent, DrawingStep.DOWN, pageX(x), pageY(y));
        invalidate();
    }

    @Override
    public void continueDraw(float x, float y, Drawing drawing) {
        if (mCurrent == null) {
            return;
        }
        addStep(mCurrent, DrawingStep.MOVE, pageX(x), pageY(y));
        invalidate();
    }

    @Override
    public void endDraw(float x, float y, Drawing drawing) {
        if (mCurrent == null) {
            return;
        }
        addStep(mCurrent, DrawingStep.UP, pageX(x), pageY(y));
        // Only a finished stroke enters the shared list; from here on other pages and saveDraw see
        // it.
        mDrawings.add(mCurrent);
        mCurrent = null;
        reportChange();
    }

    @Override
    public void cancelDraw() {
        // 放弃正在画和未保存的标注
        mCurrent = null;
        // Walks backward so removing an item does not shift the items still to be checked.
        for (int i = mDrawings.size() - 1; i >= 0; i--) {
            if (mDrawings.get(i).getState() == MyDrawing.CREATE) {
                mDrawings.remove(i);
            }
        }
        reportChange();
    }

    @Override
    public void setBitmap(String filepath) {
        // 图片给最后一个还没有图片的图片标注
        for (int i = mDrawings.size() - 1; i >= 0; i--) {
            // Searching from the end gives the path to the most recently added camera drawing
            // without a picture; if none matches, only a change report happens.
            MyDrawing d = mDrawings.get(i);
            if (MyDrawing.CAMERA.equals(d.drawingType) && d.picUrl == null) {
                d.picUrl = filepath;
                break;
            }
        }
        reportChange();
    }

    @Override
    public boolean saveDraw() {
        // Collects drawings still in CREATE state; with none, false is returned and TukuHelper is
        // not called.
        List<MyDrawing> news = new ArrayList<MyDrawing>();
        for (MyDrawing d : mDrawings) {
            if (d.getState() == MyDrawing.CREATE) {
                news.add(d);
            }
        }
        if (news.size() == 0) {
            return false;
        }
        TukuHelper.save(news);
        return true;
    }

    @Override
    public boolean getSaveFlag() {
        // True as soon as any drawing in the shared list is in CREATE state.
        for (MyDrawing d : mDrawings) {
            if (d.getState() == MyDrawing.CREATE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Field365Hit passClickEvent(float x, float y) {
        float lx = x - getLeft();
        float ly = y - getTop();
        // Drawings are tested from last to first, so the one painted on top wins; each box grows
        // by 12 px on every side, so a tap just outside a small drawing still selects it.
        for (int i = mDrawings.size() - 1; i >= 0; i--) {
            RectF box = viewBox(mDrawings.get(i));
            box.inset(-HANDLE / 2, -HANDLE / 2);
            if (box.contains(lx, ly)) {
                mSelected = mDrawings.get(i);
                invalidate();
                return Field365Hit.Move;
            }
        }
        // A tap on no drawing clears any selection.
        deselectAnnotation();
        return Field365Hit.Nothing;
    }

    @Override
    public Field365Hit getHitMode(float x, float y) {
        if (mSelected == null) {
            return Field365Hit.Nothing;
        }
        float lx = x - getLeft();
        float ly = y - getTop();
        RectF box = viewBox(mSelected);
        PointF del = deletePoint(box);
        // The delete handle is tested first, then the four corners, so it wins where areas
        // overlap; each handle accepts a touch within HANDLE (24 px) on both axes, a 48 by 48
        // square.
        if (near(lx, ly, del.x, del.y)) {
            return Field365Hit.Delete;
        } else if (near(lx, ly, box.left, box.top)) {
            return Field365Hit.LeftTop;
        } else if (near(lx, ly, box.right, box.top)) {
            return Field365Hit.RightTop;
        } else if (near(lx, ly, box.left, box.bottom)) {
            return Field365Hit.LeftBottom;
        } else if (near(lx, ly, box.right, box.bottom)) {
            return Field365Hit.RightBottom;
        }
        // Outside every handle, a touch inside the box widened by 12 px means Move.
        box.inset(-HANDLE / 2, -HANDLE / 2);
        return box.contains(lx, ly) ? Field365Hit.Move : Field365Hit.Nothing;
    }

    private static boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= HANDLE && Math.abs(y - py) <= HANDLE;
    }

    // 删除控制点在选框上边中间的上方
    private static PointF deletePoint(RectF box) {
        // Example: a box with top 100 and centre x 200 puts the delete handle at (200, 52).
        return new PointF(box.centerX(), box.top - 2 * HANDLE);
    }

    @Override
    public void changeSelectBox(Field365Hit hit, float distanceX, float distanceY) {
        if (mSelected == null) {
            return;
        }
        float f = factor();
        RectF old = new RectF(mSelected.getRectf(mScale));
        RectF box = new RectF(old);
        // Finger distances are in pixels; dividing by the factor gives page units like the stored
        // points.
        float dx = distanceX / f;
        float dy = distanceY / f;
        // Only the dragged corner's edges move: any hit other than a left one moves the right edge
        // and any other than a top one moves the bottom, so Move acts like RightBottom here. Edges
        // stay at least one page unit apart, so the box cannot flip or collapse.
        if (hit == Field365Hit.LeftTop || hit == Field365Hit.LeftBottom) {
            box.left = Math.min(box.left + dx, box.right - 1);
        } else {
            box.right = Math.max(box.right + dx, box.left + 1);
        }
        if (hit == Field365Hit.LeftTop || hit == Field365Hit.RightTop) {
            box.top = Math.min(box.top + dy, box.bottom - 1);
        } else {
            box.bottom = Math.max(box.bottom + dy, box.top + 1);
        }
        // 各点按新旧选框比例换算
        for (DrawingStep s : mSelected.getSteps()) {
            // Each point keeps its relative place: with old left 10, width 20 and new left 10,
            // width 40, a point at x 20 goes to 30. A zero width or height cannot be scaled, so
            // such points are only shifted by the edge's move.
            s.x = old.width() == 0 ? s.x + box.left - old.left
                    : box.left + (s.x - old.left) * box.width() / old.width();
            s.y = old.height() == 0 ? s.y + box.top - old.top
                    : box.top + (s.y - old.top) * box.height() / old.height();
        }
        reportChange();
    }

    @Override
    public void moveSelectBox(float distanceX, float distanceY) {
        if (mSelected == null) {
            return;
        }
        float f = factor();
        // All steps shift by the same page-unit distance, so the shape moves without changing.
        for (DrawingStep s : mSelected.getSteps()) {
            s.x += distanceX / f;
            s.y += distanceY / f;
        }
        reportChange();
    }

    @Override
    public RectF getItemSelectBox() {
        return mSelected == null ? null : viewBox(mSelected);
    }

    @Override
    public void updateDrawing() {
        // 未保存的标注随保存一起写入
        if (mSelected != null && mSelected.getState() != MyDrawing.CREATE) {
            TukuHelper.updateDrawing(mSelected);
        }
        reportChange();
    }

    @Override
    public void deleteSelectedAnnotation() {
        if (mSelected == null) {
            return;
        }
        // A drawing not yet stored is only removed from the list; a stored one is also deleted
        // through TukuHelper. Its state is set to DELETE first, so any other holder of the object
        // sees it as deleted.
        if (mSelected.getState() != MyDrawing.CREATE) {
            TukuHelper.deleteDrawing(mSelected);
        }
        mSelected.setState(MyDrawing.DELETE);
        mDrawings.remove(mSelected);
        mSelected = null;
        reportChange();
    }

    @Override
    public void deselectAnnotation() {
        if (mSelected != null) {
            mSelected = null;
            invalidate();
        }
    }

    /* 绘制 ************************************************************************************** */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED request, as the reader sends on its first pass, gets the page size in
        // page units, or 100 by 100 while that is unknown; any other mode takes the offered size.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (mSize == null ? 100 : (int) mSize.x) : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (mSize == null ? 100 : (int) mSize.y) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a size and a real layout exist, a light grey rectangle stands in for the page.
        if (mSize == null || getWidth() == 0 || getHeight() == 0) {
            mFillPaint.setColor(Color.LTGRAY);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mFillPaint);
            return;
        }
        if (mEntire == null) {
            // The page is rendered once at the current size and reused until setPage, blank,
            // updateHq or releaseBitmaps drops it.
            mEntire = mCore.drawPage(mPageNumber, getWidth(), getHeight());
        }
        canvas.drawBitmap(mEntire, null, new Rect(0, 0, getWidth(), getHeight()), null);
        float f = factor();

        // Search boxes and link rects are in page units and are scaled by f like the drawings.
        if (mSearchBoxes != null) {
            mFillPaint.setColor(0x4000C0FF);
            for (RectF r : mSearchBoxes) {
                canvas.drawRect(r.left * f, r.top * f, r.right * f, r.bottom * f, mFillPaint);
            }
        }
        if (mHighlightLinks && mLinks != null) {
            mFillPaint.setColor(0x40FF8000);
            for (LinkInfo l : mLinks) {
                canvas.drawRect(l.rect.left * f, l.rect.top * f, l.rect.right * f, l.rect.bottom * f, mFillPaint);
            }
        }

        // Finished drawings are painted first, then the stroke in progress, then the selection
        // frame on top.
        for (MyDrawing d : mDrawings) {
            drawAnnotation(canvas, d, f);
        }
        if (mCurrent != null) {
            drawAnnotation(canvas, mCurrent, f);
        }

        if (mSelected != null) {
            RectF box = viewBox(mSelected);
            canvas.drawRect(box, mBoxPaint);
            // Handles are drawn with radius HANDLE/2 but getHitMode accepts touches over a larger
            // area.
            canvas.drawCircle(box.left, box.top, HANDLE / 2, mHandlePaint);
            canvas.drawCircle(box.right, box.top, HANDLE / 2, mHandlePaint);
            canvas.drawCircle(box.left, box.bottom, HANDLE / 2, mHandlePaint);
            canvas.drawCircle(box.right, box.bottom, HANDLE / 2, mHandlePaint);
            PointF del = deletePoint(box);
            mFillPaint.setColor(Color.RED);
            canvas.drawCircle(del.x, del.y, HANDLE / 2, mFillPaint);
        }
    }

    /**
     * 按记录的步骤重放画笔：按下、移动，抬起时画到画布上
     */
    private void drawAnnotation(Canvas canvas, MyDrawing d, float f) {
        List<DrawingStep> steps = d.getSteps();
        // A drawing with no steps has nothing to place and is skipped; this also keeps last
        // non-null below.
        if (steps.size() == 0) {
            return;
        }
        // A camera drawing is its bitmap stretched to its box, or only a frame while it has no
        // bitmap.
        if (MyDrawing.CAMERA.equals(d.drawingType)) {
            RectF box = viewBox(d);
            Bitmap bm = d.getBitmap();
            if (bm != null) {
                canvas.drawBitmap(bm, null, box, null);
            } else {
                canvas.drawRect(box, mBoxPaint);
            }
            return;
        }
        Drawing drawing = d.getDrawing();
        if (drawing == null) {
            return;
        }
        DrawingStep last = null;
        // Steps are replayed through the tool in stored order with points scaled to pixels, so the
        // same strokes render at any zoom.
        for (DrawingStep s : steps) {
            if (s.step == DrawingStep.DOWN) {
                drawing.fingerDown(s.x * f, s.y * f, canvas);
            } else if (s.step == DrawingStep.UP) {
                drawing.fingerUp(s.x * f, s.y * f, canvas);
            } else {
                drawing.fingerMove(s.x * f, s.y * f, canvas);
            }
            last = s;
        }
        // A stroke still in progress has no UP step, so draw is called to paint it.
        if (last.step != DrawingStep.UP) {
            drawing.draw(canvas);
        }
    }
}

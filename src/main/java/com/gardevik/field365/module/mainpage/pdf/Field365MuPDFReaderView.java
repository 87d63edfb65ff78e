/*
 * Extends the base reader view so a PDF page can either be read or annotated, depending on the
 * current edit mode. In Viewing mode, a tap is checked against annotations first, then links, then
 * the edge strips that turn pages. In the same mode, a drag that starts on an annotation's corner,
 * move or delete target goes to the displayed page view instead of scrolling. In Drawing, Recting,
 * Ovaling and Picing modes, each touch builds a Drawing through touch_start, touch_move and
 * touch_up; rectangles and ovals are saved at once, while a picture waits in SavePicing until
 * setBitmap supplies the image. The empty protected hooks let subclasses react to taps, motion,
 * hits and saves.
 */
package com.gardevik.field365.module.mainpage.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.artifex.mupdfdemo.LinkInfoRemote;
import com.artifex.mupdfdemo.LinkInfoVisitor;
import com.artifex.mupdfdemo.ReaderView;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.gardevik.field365.media.picedit.Drawing;
import com.gardevik.field365.media.picedit.MyOval;
import com.gardevik.field365.media.picedit.MyPen;
import com.gardevik.field365.media.picedit.MyPic;
import com.gardevik.field365.media.picedit.MyRect;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;

public class Field365MuPDFReaderView extends Field365ReaderView {
    /**
     * Host activity, used to reach system services and to launch external links.
     */
    private final OpenFileActivity mContext;
    /**
     * When true, child pages highlight links and taps follow them; changing it re-runs child
     * setup.
     */
    private boolean mLinksEnabled = false;
    /**
     * Current mode, which decides whether touches scroll the document or draw; rectangle and oval
     * modes fall back to Viewing after saving, while pen Drawing stays on.
     */
    private File365PdfEditMode mMode = File365PdfEditMode.Viewing;

    /**
     * Width in pixels of the strip along each edge that turns pages on a tap; it is set once in
     * setup.
     */
    private int tapPageMargin;

    /**
     * Set when a pinch starts, so the lifted finger is not taken as a tap or as doc motion;
     * cleared at the next first-finger touch-down.
     */
    private boolean tapDisabled = false;

    /**
     * Shape being built by the current draw gesture; a new one replaces it on each touch-down in a
     * drawing mode.
     */
    private Drawing drawing = null;


    boolean isChange = false;

    /**
     * Target chosen at touch-down in Viewing mode; it steers the rest of the gesture and is reset
     * to Nothing at touch-up.
     */
    private Field365Hit hit = Field365Hit.Nothing;
    /**
     * Last finger position, so each move reports only the change since the previous event.
     */
    private float mx, my;

    /**
     * Hook for a tap in the middle of the page that is outside the edge strips and hits no
     * annotation or link.
     */
    protected void onTapMainDocArea() {
    }

    /**
     * Hook called on each Viewing-mode scroll unless a pinch has disabled taps.
     */
    protected void onDocMotion() {
    }

    /**
     * Hook given the result of every annotation hit test on a Viewing-mode tap, including Nothing.
     */
    protected void onHit(Field365Hit item) {
    }

    /**
     * Hook called after a rectangle, oval or picture has been saved to the page.
     */
    protected void onSave() {
    }


    /**
     * Takes the activity rather than a plain Context because link taps start activities from it;
     * setup then sizes the tap margins.
     */
    public Field365MuPDFReaderView(OpenFileActivity context) {
        super(context);

        mContext = context;
        setup();
    }

    public Field365MuPDFReaderView(OpenFileActivity context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setup();
    }


    public void setLinksEnabled(boolean b) {
        mLinksEnabled = b;
        resetupChildren();
    }

    public void setMode(File365PdfEditMode m) {
        mMode = m;
    }

    /**
     * Hands the chosen image file to the displayed page; if a picture frame was just drawn
     * (SavePicing), the page is saved and the mode returns to Viewing.
     */
    public void setBitmap(String filepath) {
        Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
        pageView.setBitmap(filepath);
        if (mMode == File365PdfEditMode.SavePicing) {
            pageView.saveDraw();
            onSave();
            mMode = File365PdfEditMode.Viewing;
        }
    }

    /**
     * The margin starts at one inch of horizontal density, is raised to at least 100 px, then
     * capped at a fifth of the width, so the cap wins: xdpi 320 on a 1080 px screen gives min(320,
     * 216) = 216.
     */
    private void setup() {
        // Get the screen size etc to customise tap margins.
        // We calculate the size of 1 inch of motion to judge page turns.

        // 画面サイズ
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        tapPageMargin = (int) metrics.xdpi;
        if (tapPageMargin < 100)
            tapPageMargin = 100;
        if (tapPageMargin > metrics.widthPixels / 5)
            tapPageMargin = metrics.widthPixels / 5;
    }

    /**
     * Acts only in Viewing mode and not right after a pinch; since the annotation hit test runs
     * first, a tap on an annotation never follows a link or turns the page. It always returns
     * false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mMode == File365PdfEditMode.Viewing && !tapDisabled) {
            Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
            if (pageView != null) {
                // hit check
                Field365Hit item = pageView.passClickEvent(e.getX(), e.getY());
                onHit(item);

                if (item == Field365Hit.Nothing) {
                    // Link
                    if (mLinksEnabled && pageView != null) {
                        LinkInfo link = pageView.hitLink(e.getX(), e.getY());
                        if (link != null) {
                            link.acceptVisitor(new LinkInfoVisitor() {
                                @Override
                                public void visitInternal(LinkInfoInternal li) {
                                    // 内部リンク
                                    setDisplayedViewIndex(li.pageNumber);
                                }

                                @Override
                                public void visitExternal(LinkInfoExternal li) {
                                    // 外部リンク
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(li.url));
                                    mContext.startActivity(intent);
                                }

                                // Remote links are accepted but do nothing, yet they still end the
                                // tap below.
                                @Override
                                public void visitRemote(LinkInfoRemote li) {
                                }
                            });
                            // A tapped link consumes the tap, so the page-turn strips are not
                            // checked.
                            return false;
                        }
                    }

                    // 左右上下タップアクション、ページの切り替え
                    if (e.getX() < tapPageMargin) {
                        // Horizontal strips are tested before vertical ones, so a tap in the
                        // top-right corner moves forward, not backward.
                        super.smartMoveBackwards();
                    } else if (e.getX() > super.getWidth() - tapPageMargin) {
                        super.smartMoveForwards();
                    } else if (e.getY() < tapPageMargin) {
                        super.smartMoveBackwards();
                    } else if (e.getY() > super.getHeight() - tapPageMargin) {
                        super.smartMoveForwards();
                    } else {
                        onTapMainDocArea();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    /**
     * In any mode other than Viewing, scrolls are swallowed so the page stays still while drawing
     * or editing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        switch (mMode) {
            case Viewing:
                if (!tapDisabled)
                    onDocMotion();
                return super.onScroll(e1, e2, distanceX, distanceY);
            default:
                return true;
        }
    }

    /**
     * Flings are likewise swallowed outside Viewing mode.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        switch (mMode) {
            case Viewing:
                return super.onFling(e1, e2, velocityX, velocityY);
            default:
                return true;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        // 终止单击操作后缩放
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    /**
     * Drawing modes never reach the base view. In Viewing mode, a gesture that starts on a corner,
     * delete or move target is consumed here. Everything else, SavePicing included, falls through
     * to the base touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        //获取手指事件
        boolean result = true;

        //如果是绘图模式 则进行画画相关操作 否则执行viewpager监听
        if ((mMode == File365PdfEditMode.Drawing) ||
                (mMode == File365PdfEditMode.Recting) ||
                (mMode == File365PdfEditMode.Ovaling) ||
                (mMode == File365PdfEditMode.Picing)) {
            //图画相关
            switch (event.getAction()) {

                // The outer test excludes SavePicing, so every touch-down here starts a fresh
                // shape of the kind the mode names.
                case MotionEvent.ACTION_DOWN: {
                    if (mMode == File365PdfEditMode.Drawing) {
                        drawing = new MyPen();
                    } else if (mMode == File365PdfEditMode.Recting) {
                        drawing = new MyRect();
                    } else if (mMode == File365PdfEditMode.Ovaling) {
                        drawing = new MyOval();
                    } else if (mMode == File365PdfEditMode.Picing) {
                        drawing = new MyPic();
                    } else if (mMode == File365PdfEditMode.SavePicing) {
                        drawing = null;
                    }
                    touch_start(x, y, drawing);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    touch_move(x, y, drawing);
                    break;
                }

                // The hit is cleared so a later Viewing gesture starts from a new hit test.
                case MotionEvent.ACTION_UP: {
                    touch_up(x, y, drawing);
                    hit = Field365Hit.Nothing;
                    break;
                }
            }
        } else {
            if (mMode == File365PdfEditMode.Viewing) {
                //item相关
                Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();

                //获取hit类型
                if (pageView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Only tested at touch-down, so the hit taken there stays until ACTION_UP.
                    hit = pageView.getHitMode(x, y);
                }

                //如果是四个角则进行改变size操作
                if (hit == Field365Hit.LeftBottom || hit == Field365Hit.RightBottom ||
                        hit == Field365Hit.LeftTop || hit == Field365Hit.RightTop) {

                    // A corner drag resizes by passing the change since the last event: moving
                    // from (100,200) to (104,195) sends (4,-5), and the anchor then moves so the
                    // next delta starts there.
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            mx = x;
                            my = y;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            float distanceX = x - mx;
                            float distanceY = y - my;
                            pageView.changeSelectBox(hit, distanceX, distanceY);
                            mx = x;
                            my = y;
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // Touch-up commits the resized box to the page drawing.
                            pageView.updateDrawing();
                            mx = x;
                            my = y;
                            hit = Field365Hit.Nothing;
                            break;
                        }
                    }
                    // Returning true without calling the base view keeps the document from
                    // scrolling under the resize.
                    return result;
                } else if (hit == Field365Hit.Delete) {
                    //如果是删除则删除标注

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            mx = x;
                            my = y;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            mx = x;
                            my = y;
                            break;
                        }

                        // Deletion happens only on lift, and the hit is fixed at touch-down, so a
                        // press that starts on the delete target deletes even if the finger slides
                        // off.
                        case MotionEvent.ACTION_UP: {
                            pageView.deleteSelectedAnnotation();
                            hit = Field365Hit.Nothing;
                            break;
                        }
                    }
                    return result;
                } else if (hit == Field365Hit.Move) {
                    //如果是移动则移动标注

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            mx = x;
                            my = y;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            float distanceX = x - mx;
                            float distanceY = y - my;
                            // Same delta scheme as resizing, but the whole box shifts.
                            pageView.moveSelectBox(distanceX, distanceY);
                            mx = x;
                            my = y;
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            pageView.updateDrawing();
                            mx = x;
                            my = y;
                            hit = Field365Hit.Nothing;
                            break;
                        }
                    }
                    return result;
                } else if (hit == Field365Hit.Nothing) {
                    //do nothing

                }
            }

            // getActionMasked is the low byte of getAction, so the and equals the masked action
            // and matches only a first-finger down; a second finger with pointer index 1 gives
            // 0x105 & 5 = 5.
            if ((event.getAction() & event.getActionMasked()) == MotionEvent.ACTION_DOWN) {
                // A new gesture re-enables taps that a pinch disabled.
                tapDisabled = false;
                result = super.onTouchEvent(event);
            } else {
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    /**
     * This and the next two helpers forward to whichever page is displayed and do nothing when
     * none is.
     */
    private void touch_start(float x, float y, Drawing drawing) {
        Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
        if (pageView != null)
            pageView.startDraw(x, y, drawing);
    }

    private void touch_move(float x, float y, Drawing drawing) {
        Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
        if (pageView != null)
            pageView.continueDraw(x, y, drawing);
    }

    /**
     * Rectangles and ovals are saved as soon as the finger lifts, while a picture frame waits in
     * SavePicing for setBitmap; pen Drawing keeps its mode.
     */
    private void touch_up(float x, float y, Drawing drawing) {
        Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
        if (pageView != null) {
            pageView.endDraw(x, y, drawing);

            if (mMode == File365PdfEditMode.Recting || mMode == File365PdfEditMode.Ovaling) {
                pageView.saveDraw();
                onSave();
                mMode = File365PdfEditMode.Viewing;
            }

            if (mMode == File365PdfEditMode.Picing) {
                mMode = File365PdfEditMode.SavePicing;
            }
        }
    }

    /**
     * For each page view: shows search boxes only on the page the current result belongs to, and
     * applies link highlighting. It also gives the page a reporter that calls update on every
     * child, so a change on one page redraws all loaded pages.
     */
    @Override
    protected void onChildSetup(int i, View v) {
        if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber == i)
            ((Field365MuPDFView) v).setSearchBoxes(SearchTaskResult.get().searchBoxes);
        else
            ((Field365MuPDFView) v).setSearchBoxes(null);

        ((Field365MuPDFView) v).setLinkHighlighting(mLinksEnabled);

        ((Field365MuPDFView) v).setChangeReporter(new Runnable() {
            public void run() {
                applyToChildren(new ReaderView.ViewMapper() {
                    @Override
                    public void applyToView(View view) {
                        ((Field365MuPDFView) view).update();
                    }
                });
            }
        });
    }

    /**
     * Leaving the page of the current search result clears the result and re-runs child setup, so
     * its boxes disappear.
     */
    @Override
    protected void onMoveToChild(int i) {
        if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber != i) {
            SearchTaskResult.set(null);
            resetupChildren();
        }
    }

    /**
     * A selected annotation is dropped when the reader moves off its page.
     */
    @Override
    protected void onMoveOffChild(int i) {
        View v = getView(i);
        if (v != null)
            ((Field365MuPDFView) v).deselectAnnotation();
    }

    /**
     * Once motion settles, the page renders its high-quality layer; onUnsettle removes it when
     * motion starts again.
     */
    @Override
    protected void onSettle(View v) {
        ((Field365MuPDFView) v).updateHq(false);
    }

    @Override
    protected void onUnsettle(View v) {
        ((Field365MuPDFView) v).removeHq();
    }

    /**
     * Page views that are no longer in use free their resources.
     */
    @Override
    protected void onNotInUse(View v) {
        ((Field365MuPDFView) v).releaseResources();
    }

    @Override
    protected void onScaleChild(View v, Float scale) {
        ((Field365MuPDFView) v).setScale(scale);
    }


    /**
     * False when no page is displayed; otherwise it is the displayed page's own flag.
     */
    public boolean getSaveFlag() {
        boolean result = false;
        Field365MuPDFView pageView = (Field365MuPDFView) getDisplayedView();
        if (pageView != null)
            result = pageView.getSaveFlag();
        return result;
    }
}

/*
 * Contract every child page view must meet, since the reader view casts each child to it. It
 * covers page setup and scaling, search and link highlighting, and drawing through startDraw,
 * continueDraw and endDraw followed by saveDraw. It also covers selecting, resizing, moving or
 * deleting an annotation after a hit test.
 */
package com.gardevik.field365.module.mainpage.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdfdemo.Annotation;
import com.artifex.mupdfdemo.LinkInfo;
import com.gardevik.field365.media.picedit.Drawing;

public interface Field365MuPDFView {

    void setPage(int page, PointF size);

    void setScale(float scale);

    int getPage();

    void blank(int page);

    void setChangeReporter(Runnable reporter);

    boolean copySelection();

    boolean markupSelection(Annotation.Type type);

    void deleteSelectedAnnotation();

    void setSearchBoxes(RectF searchBoxes[]);

    LinkInfo hitLink(float x, float y);

    void setLinkHighlighting(boolean f);

    void deselectAnnotation();

    void setBitmap(String filepath);

    void startDraw(float x, float y, Drawing drawing);

    void continueDraw(float x, float y, Drawing drawing);

    void endDraw(float x, float y, Drawing drawing);

    void cancelDraw();

    boolean saveDraw();

    void updateDrawing();	//变化时调用

    /**
     * hit names the corner being dragged, and the distances are the finger's change since the
     * previous event.
     */
    void changeSelectBox(Field365Hit hit,float distanceX,float distanceY);

    void moveSelectBox(float distanceX,float distanceY);

    RectF getItemSelectBox();

    void selectText(float x0, float y0, float x1, float y1);

    void deselectText();

    void update();

    void removeHq();

    void releaseResources();

    void releaseBitmaps();

    void updateHq(boolean update);

    boolean getSaveFlag();

    Field365Hit passClickEvent(float x,float y);//如果找到则传出相应类型，包括none

    /**
     * Called only at ACTION_DOWN; the result is held until ACTION_UP.
     */
    Field365Hit getHitMode(float x,float y);
}

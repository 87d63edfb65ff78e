// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): a link on a page, its area in page units.
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public abstract class LinkInfo {
    public final RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }

    public abstract void acceptVisitor(LinkInfoVisitor visitor);
}

/*
 * Draws its children in reverse order, so where children overlap, earlier ones appear on top of
 * later ones.
 */
package com.gardevik.field365.module.tuku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LocationLayout extends LinearLayout {

    public LocationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return childCount - i - 1;
    }
}

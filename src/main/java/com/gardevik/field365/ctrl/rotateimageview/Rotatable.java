/*
 * Lets a control be turned to a given orientation, with or without animation.
 */
package com.gardevik.field365.ctrl.rotateimageview;

/**
 * 控件的旋转
 */
public interface Rotatable {
    public void setOrientation(int orientation, boolean animation);
}

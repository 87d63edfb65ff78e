/*
 * Kinds of touch target on a page annotation: none, delete, handles, move.
 */
package com.gardevik.field365.module.mainpage.pdf;

public enum Field365Hit {
	Nothing,Delete,Left,Right,Top,Bottom,LeftTop,LeftBottom,RightTop,RightBottom,Move;
}

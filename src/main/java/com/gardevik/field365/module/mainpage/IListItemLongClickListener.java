/*
 * Callback for a long click on a list item, with no arguments.
 */
package com.gardevik.field365.module.mainpage;

public interface IListItemLongClickListener {
	public void longClick();
}

/*
 * Callback for a list item's checkbox toggle, receiving the checked state.
 */
package com.gardevik.field365.module.mainpage;

public interface IListItemCheckBoxClickListener {
	public void listItemCheckBoxClick(boolean isChecked);
}

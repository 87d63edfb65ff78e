/*
 * Single callback a file-open bar uses to ask its host to finish.
 */
package com.gardevik.field365.module.mainpage;

public interface IOpenFileBarClickListener {
	public void finish();
}

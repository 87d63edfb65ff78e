/*
 * Declares a listener with a completion callback and a getter returning a long version id.
 */
package com.artifex.mupdfdemo;

public interface IMuPDFLoadFinishListener {
	/** {@hide} */
	public void loadFinish();
	/** {@hide} */
	public long getVersionId();
}

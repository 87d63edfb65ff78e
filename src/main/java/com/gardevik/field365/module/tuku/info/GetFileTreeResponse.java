/*
 * Response wrapper whose data holds the project's parsed root tree node.
 */
package com.gardevik.field365.module.tuku.info;

import com.gardevik.field365.base.BaseBusinessResponse;

/**
 * GetMobileTree的返回：data为根目录，带全部子目录、图纸及其版本和附件
 */
public class GetFileTreeResponse extends BaseBusinessResponse {
	private FileTree data;

	public FileTree getData() {
		return data;
	}
}

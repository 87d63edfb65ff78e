/*
 * Wraps the server reply for a list of filing items; Gson fills data from the "data" key, and it
 * stays null when that key is absent.
 */
package com.gardevik.field365.module.bg.data;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BGItemListResponse extends BaseBusinessResponse implements
		Serializable {
	private static final long serialVersionUID = 4865607591356027866L;

	@SerializedName("data")
	public List<BGItem> data;

}

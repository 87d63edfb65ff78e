/*
 * Holds the server reply for a single BGItem under "data", with the same serialVersionUID as the
 * list reply.
 */
package com.gardevik.field365.module.bg.data;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BGItemResponse extends BaseBusinessResponse implements
		Serializable {
	private static final long serialVersionUID = 4865607591356027866L;

	@SerializedName("data")
	public BGItem data;

}

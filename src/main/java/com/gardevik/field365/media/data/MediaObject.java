/*
 * Base type for media objects. It has no state and only a no-argument constructor.
 */
package com.gardevik.field365.media.data;

/**
 * 媒体对象基类
 */
public class MediaObject {

	public MediaObject() {
	}
}

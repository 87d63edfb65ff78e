// Stand-in for xUtils 2 (not served by any registry): where a displayed bitmap came from, written from this app's calls.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}

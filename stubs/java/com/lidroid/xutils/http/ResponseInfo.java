// Stand-in for xUtils 2 (not served by any registry): the result handed to RequestCallBack.onSuccess, written from this app's calls.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    /** The body text, or the saved file for a download. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

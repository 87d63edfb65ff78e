// Replacement of the old Aliyun OSS Android client (1.x API), written from the app's calls: the download callback.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/**
 * 下载结果回调：整个对象的字节在 onSuccess 中交回
 */
public interface GetBytesCallback {
    void onProgress(String objectKey, int byteCount, int totalSize);

    void onFailure(String objectKey, OSSException ossException);

    void onSuccess(String objectKey, byte[] data);
}

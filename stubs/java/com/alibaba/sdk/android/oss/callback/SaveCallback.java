// Replacement of the old Aliyun OSS Android client (1.x API), written from the app's calls: the upload callback.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/**
 * 上传结果回调：每次上传以 onSuccess 或 onFailure 结束，且只回调一次
 */
public interface SaveCallback {
    void onProgress(String objectKey, int byteCount, int totalSize);

    void onFailure(String objectKey, OSSException ossException);

    void onSuccess(String objectKey);
}

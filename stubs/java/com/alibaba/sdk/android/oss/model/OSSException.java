// Replacement of the old Aliyun OSS Android client (1.x API), written from the app's calls: a failed transfer.
package com.alibaba.sdk.android.oss.model;

/**
 * 一次传输的失败：对象键，HTTP 状态码(网络错误时为 0)，原因
 */
public class OSSException extends Exception {
    private final String objectKey;
    private final int statusCode;

    public OSSException(String objectKey, int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.objectKey = objectKey;
        this.statusCode = statusCode;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

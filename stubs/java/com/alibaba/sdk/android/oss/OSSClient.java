// Replacement of the old Aliyun OSS Android client, written from the app's calls: a small object-store client
// over plain HTTP (PUT and GET of whole objects at <endpoint><objectKey>, authorised by one request header).
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 对象存储客户端：上传文件、下载对象，各在自己的后台线程上运行，结果经回调交回(回调在该后台线程上)
 */
public class OSSClient {
    private static final int BUFFER = 8192;
    private final String endpoint;
    private final String authHeader;

    /**
     * @param endpoint   对象地址的前缀，对象键直接接在后面
     * @param authHeader 携带访问凭证的请求头名称
     */
    public OSSClient(String endpoint, String authHeader) {
        this.endpoint = endpoint;
        this.authHeader = authHeader;
    }

    public void uploadInBackground(final String filePath, final String objectKey, final String credential,
            final SaveCallback cbk) {
        new Thread(new Runnable() {
            public void run() {
                upload(filePath, objectKey, credential, cbk);
            }
        }).start();
    }

    public void getInBackground(final String objectKey, final String credential, final GetBytesCallback cbk) {
        new Thread(new Runnable() {
            public void run() {
                get(objectKey, credential, cbk);
            }
        }).start();
    }

    private void upload(String filePath, String objectKey, String credential, SaveCallback cbk) {
        HttpURLConnection conn = null;
        try {
            File file = new File(filePath);
            int total = (int) file.length();
            conn = open(objectKey, credential);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(total);
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buf = new byte[BUFFER];
                int done = 0;
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    done += n;
                    cbk.onProgress(objectKey, done, total);
                }
            } finally {
                in.close();
                out.close();
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                cbk.onFailure(objectKey, new OSSException(objectKey, status, "HTTP " + status, null));
                return;
            }
        } catch (IOException e) {
            cbk.onFailure(objectKey, new OSSException(objectKey, 0, e.toString(), e));
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }
        cbk.onSuccess(objectKey);
    }

    private void get(String objectKey, String credential, GetBytesCallback cbk) {
        HttpURLConnection conn = null;
        byte[] data;
        try {
            conn = open(objectKey, credential);
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                cbk.onFailure(objectKey, new OSSException(objectKey, status, "HTTP " + status, null));
                return;
            }
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[BUFFER];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    cbk.onProgress(objectKey, out.size(), total);
                }
            } finally {
                in.close();
            }
            data = out.toByteArray();
        } catch (IOException e) {
            cbk.onFailure(objectKey, new OSSException(objectKey, 0, e.toString(), e));
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }
        cbk.onSuccess(objectKey, data);
    }

    private HttpURLConnection open(String objectKey, String credential) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + objectKey).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (credential != null) conn.setRequestProperty(authHeader, credential);
        return conn;
    }
}

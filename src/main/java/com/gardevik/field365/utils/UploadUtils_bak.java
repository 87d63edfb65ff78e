/*
 * Uploads a local image file as a multipart POST to the user image endpoint, naming it after the
 * session user id. uploadFile and uploadFile4 hand xUtils RequestParams to
 * HttpHelper.postWithLogin. uploadFile2 builds the request itself with Apache HttpClient and
 * copies the application's cookies into a per-request context. It reports progress by wrapping the
 * entity, so each write to the body's output stream passes through CountingOutputStream. That
 * stream's running byte count goes to ProgressListener and then, with the total size, to
 * ImageCallback.onLoading, before exactly one of uploadSuccess or uploadFaile decides the result.
 */
package com.gardevik.field365.utils;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class UploadUtils_bak {
	/*
	 * 上传文件
	 * 
	 * @param tempPhonePath
	 *            上传文件的路径
	 */
	public void uploadFile4(String tempPhonePath, final ImageCallback callback) {
		File imgFile = new File(tempPhonePath);
		// The query string is concatenated by hand, so for user id 7 the path ends in
		// ?fileName=7.png&userID=7.
		String url = "/api/drawing/upload/UploadUserImage?fileName="
				+ SessionContext.getUserId() + ".png" + "&userID="
				+ SessionContext.getUserId();// 服务器上传图片接口地址
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", imgFile, "image/png");

		BaseRequestCallBack cbk = new BaseRequestCallBack(null) {
			@Override
			public boolean onRequestOver() {
				return super.onRequestOver();
			}

			@Override
			public boolean onSuccess(String result) {
				return true;
			}
		};
		HttpHelper.postWithLogin(url, params, null, cbk);
	}

	public static void uploadFile(String tempPhonePath,
			BaseRequestCallBack callBack) {
		// A null or empty path returns before any request, so callBack is never invoked and the
		// caller gets no result at all.
		if (tempPhonePath == null || tempPhonePath.equals("")) {
			return;
		}
		File imgFile = new File(tempPhonePath);
		String url = "/api/drawing/upload/UploadUserImage";// 服务器上传图片接口地址
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", imgFile, "image/png");
		// The same two values as uploadFile4 are sent, but as query parameters added by
		// RequestParams rather than concatenated into the path.
		params.addQueryStringParameter("fileName", SessionContext.getUserId()
				+ ".png");
		params.addQueryStringParameter("userID", SessionContext.getUserId()
				+ "");
		HttpHelper.postWithLogin(url, params, null, callBack);
	}

	/*
	 * 采用原生的http包
	 */
	public static boolean uploadFile2(final String imagePath,
			final ImageCallback callback) {
		String url = "http://uploads.example/api/drawing/upload/UploadUserImage?fileName="
				+ SessionContext.getUserId() + ".png" + "&userID="
				+ SessionContext.getUserId();

		HttpPost httpPost = new HttpPost(url);
		HttpContext httpContext = new BasicHttpContext();
		HttpClient httpClient = new DefaultHttpClient();

		// The cookies come from the application-wide store, so this request carries the same
		// cookies as requests made through that store.
		List<Cookie> cookies = MyApplication.getInstance().getCookieStore()
				.getCookies();
		// The cookie store attribute is set only when cookies exist, and the array from toArray is
		// sized to the non-empty list.
		if (cookies != null && cookies.size() > 0) {
			final BasicCookieStore cookieStore = new BasicCookieStore();
			cookieStore.addCookies(cookies.toArray(new Cookie[1]));
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}

		MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
		entitys.setCharset(Charset.forName(HTTP.UTF_8));
		File file = new File(imagePath);
		entitys.addPart("file", new FileBody(file));
		HttpEntity httpEntity = entitys.build();

		// This value is passed unchanged to every onLoading call. Under the HttpEntity contract, a
		// negative length means the size is unknown.
		final long totalSize = httpEntity.getContentLength();
		ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(
				httpEntity, new ProgressListener() {
					@Override
					public void transferred(long transferedBytes) {
						callback.onLoading(totalSize, transferedBytes);
					}
				});

		httpPost.setEntity(progressHttpEntity);

		// the connection is shut down before the failure callback runs
		boolean uploaded;
		try {
			HttpResponse response = httpClient.execute(httpPost, httpContext);

			// Only status 200 counts as success, so any other code, including other 2xx codes,
			// ends in uploadFaile.
			uploaded = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			if (uploaded) {
				callback.uploadSuccess();
			}
		} catch (ClientProtocolException e) {
			uploaded = false;
		} catch (ConnectTimeoutException e) {
			uploaded = false;
		} catch (Exception e) {
			uploaded = false;
		} finally {
			if (httpClient != null
					&& httpClient.getConnectionManager() != null) {
				// A new client is created on every call, so its connection manager is shut down
				// here on every path.
				httpClient.getConnectionManager().shutdown();
			}
		}

		// If uploadSuccess itself throws, the catch resets uploaded to false, and uploadFaile is
		// then called as well.
		if (!uploaded) {
			callback.uploadFaile();

			return false;
		}

		return true;
	}

	/**
	 * Every method is called on the thread running uploadFile2, and onLoading may be called once
	 * per write.
	 */
	public interface ImageCallback {
		/**
		 * 上传失败
		 */
		void uploadFaile();

		/**
		 * 上传成功
		 */
		void uploadSuccess();

		/**
		 * 正在上传
		 * 
		 * @param total
		 * @param transferred
		 */
		void onLoading(long total, long transferred);
	}

	public static class ProgressOutHttpEntity extends HttpEntityWrapper {
		private final ProgressListener listener;

		public ProgressOutHttpEntity(final HttpEntity entity,
				final ProgressListener listener) {
			super(entity);
			this.listener = listener;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// A stream that already counts is not wrapped again, so bytes are never counted twice
			// when writeTo is nested.
			this.wrappedEntity
					.writeTo(out instanceof CountingOutputStream ? out
							: new CountingOutputStream(out, this.listener));
		}

	}

	public interface ProgressListener {
		void transferred(long transferedBytes);
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The count is cumulative, so writes of 4096 and then 1000 bytes report 4096 and then
			// 5096.
			transferred += len;
			this.listener.transferred(this.transferred);
		}

		public void write(int b) throws IOException {
			out.write(b);
			// Single-byte writes report after every byte, so the listener can be called very
			// often.
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}

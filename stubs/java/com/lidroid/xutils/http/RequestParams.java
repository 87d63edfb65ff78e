// Stand-in for xUtils 2 (not served by any registry): query parameters, headers and body of one request, written from this app's calls.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

    private final List<NameValuePair> queryStringParams = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, FileBody> fileParams = new LinkedHashMap<>();
    private HttpEntity bodyEntity;

    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new BasicNameValuePair(name, value));
    }

    /** Sent as the Content-Type request header, which takes precedence over the entity's own. */
    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /** Sets a request header, replacing an earlier one of the same name. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    /** Makes the body multipart/form-data, with this file as a part. */
    public void addBodyParameter(String key, File file, String mimeType) {
        fileParams.put(key, new FileBody(file, ContentType.create(mimeType), file.getName()));
    }

    /**
     * Appends the query parameters to the request's URI, sets the headers and, when the request has
     * a body, the multipart body (if files were added) or the body entity.
     */
    public void applyTo(HttpRequestBase request) {
        if (!queryStringParams.isEmpty()) {
            String url = request.getURI().toString();
            String query = URLEncodedUtils.format(queryStringParams, "UTF-8");
            request.setURI(URI.create(url + (url.contains("?") ? "&" : "?") + query));
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (request instanceof HttpEntityEnclosingRequest) {
            if (!fileParams.isEmpty()) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                for (Map.Entry<String, FileBody> part : fileParams.entrySet()) {
                    builder.addPart(part.getKey(), part.getValue());
                }
                ((HttpEntityEnclosingRequest) request).setEntity(builder.build());
            } else if (bodyEntity != null) {
                ((HttpEntityEnclosingRequest) request).setEntity(bodyEntity);
            }
        }
    }
}

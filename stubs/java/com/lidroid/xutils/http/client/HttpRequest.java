// Stand-in for xUtils 2 (not served by any registry): holds the request method enum, written from this app's calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    private HttpRequest() {
    }
}

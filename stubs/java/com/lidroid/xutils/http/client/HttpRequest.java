// Stand-in for xUtils 2 (com.lidroid.xutils) HttpRequest: holds the HttpMethod enum only.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        /**
         * Only GET in this stub. xUtils also defines POST, PUT, DELETE and other methods.
         */
        GET
    }
}

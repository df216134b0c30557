/*
 * Lazily creates one shared holder for a Volley request queue and the image loader that
 * ImageLoaderProvider builds on it. destroy() clears the holder, so the next getInstance builds a
 * fresh queue. The image loader stays the earlier one unless ImageLoaderProvider.release() was
 * called.
 */
package com.elvitor.easylife.util.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static RequestManager instance = null;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = ImageLoaderProvider.getImageLoader(requestQueue);
    }

    /**
     * Only the first call's context is used; later contexts are ignored while the instance exists.
     */
    public static RequestManager getInstance(Context context) {
        if (instance == null) instance = new RequestManager(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void destroy(){
        imageLoader = null;
        requestQueue = null;
        instance = null;
    }
}

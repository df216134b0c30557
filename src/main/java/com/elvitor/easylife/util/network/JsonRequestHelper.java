/*
 * Issues a GET for a text body through a Volley queue and forwards either the body or the error
 * message to one of two caller callbacks. The request decodes the bytes as UTF-8 and gets a 4
 * second timeout with one retry. It is queued on the given RequestQueue, so the callbacks run on
 * that queue's delivery thread, which is the main thread for a default Volley queue.
 */
package com.elvitor.easylife.util.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 只是fetch Json Data
 */
public class JsonRequestHelper {

    /**
     * json_path is the URL; nothing is parsed here, and the raw string goes to callBack.onSuccess.
     */
    public static void requestString(Context context, String json_path, final ResponseCallback callBack, final TimeOutCallback timeOutCallBack, RequestQueue queue) {
        Listener<String> stringListener = new Listener<String>() {

            @Override
            public void onResponse(String response) {
                callBack.onSuccess(response);
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, not only timeouts, ends up here, carrying just the error's
                // message.
                timeOutCallBack.onFailure(error.getMessage());
            }
        };

        Request<String> r = new StringRequest(json_path, stringListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String jsonString = null;
                try {
                    jsonString = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Parsing the cache headers lets the queue's HTTP cache store and reuse the
                // response.
                return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // A 4000 ms initial timeout, one retry and a multiplier of 1.0: the retry's timeout grows
        // by 4000 × 1.0, so the second attempt waits 8 seconds.
        r.setRetryPolicy(new DefaultRetryPolicy(4 * 1000, 1, 1.0f));
        queue.add(r);
    }


    public interface JsonObjectCallback {
        void onJsonObject(JSONObject jsonObject);
    }

    public interface JsonArrayCallback {
        void onJsonArray(JSONArray array);
    }

    public interface ResponseCallback {
        void onSuccess(String response);
    }

    public interface TimeOutCallback {
        void onFailure(String response);
    }

}

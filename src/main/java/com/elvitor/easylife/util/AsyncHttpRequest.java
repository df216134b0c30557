/*
 * Runs one HTTP call on the shared TaskQueue and delivers its string result to a ResultCallback on
 * the thread that created this object. The entry methods first check the network and report
 * "noNetwork" at once when it is down. Otherwise start stores the request in fields and enqueues
 * this object, and run builds the body, picks the upload, array upload, download or post call,
 * then passes the result to the handler. A "sessiontimeout" result saves the request, triggers a
 * login, and LoginRetryCallback replays the saved requests once the login succeeds.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvitor.easylife.model.UnionLoginManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncHttpRequest implements Runnable {

    public static final int TYPE_GET = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_UPLOAD =2;
    public static final int TYPE_UPLOAD_ARRAY=3;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_NETWORK = 1;
    private int requestType; // 0 get 1 post
    private String url = "";
    private String params;
    private ResultCallback listener;
    private boolean downloadFile;
    public Context context;
    private boolean uploadFile;
    private boolean uploadFileArray;

    /**
     * Requests that returned "sessiontimeout", each stored as a map. The key strings written in
     * run must match the ones LoginRetryCallback reads back. The list belongs to this instance
     * only.
     */
    private List<Map<String,Object>> pendingRequests=new ArrayList<Map<String,Object>>();

    public AsyncHttpRequest(Context context) {
        this.context = context;
    }

    public void start(String url, String params, ResultCallback listener, boolean downFile,boolean isUploadFile,boolean isuploadfilearray) {
        // requestType is 1 (TYPE_POST) for every call, so run always takes the post branch, and
        // get2 is sent through post as well.
        this.requestType = 1;
        this.listener= listener;
        this.url = url;
        this.params= params;
        this.downloadFile = downFile;
        this.uploadFile = isUploadFile;
        this.uploadFileArray=isuploadfilearray;
        // All fields must be set before execute, because run reads them on the queue's thread.
        TaskQueue.getInstance().execute(this);
    }

    public void get2(String url, String params, ResultCallback listener) {
        boolean connected = SignVerifier.isNetworkAvailable(context);
        if (connected) {
            start(url, params, listener, false,false,false);
        } else {
            // With no network the callback runs synchronously on the caller's thread, and nothing
            // is queued.
            listener.callBack("noNetwork");
        }

    }

    public void upload(String url, String params, ResultCallback listener) {
        boolean connected = SignVerifier.isNetworkAvailable(context);
        if (connected) {
            start(url, params, listener, false,true,false);
        } else {
            listener.callBack("noNetwork");
        }

    }

    public void uploadArray(String url, String params, ResultCallback listener) {
        boolean connected = SignVerifier.isNetworkAvailable(context);
        if (connected) {
            start(url, params, listener, false,false,true);
        } else {
            listener.callBack("noNetwork");
        }

    }

    public void download(String url, String params, final ResultCallback listener) {
        boolean connected = SignVerifier.isNetworkAvailable(context);
        if (connected) {
            start(url, params, listener, true,false,false);
        } else {
            listener.callBack("noNetwork");
        }
    }

    @Override
    public void run() {

        String result = null;
        try {

            if (requestType == TYPE_POST) {
                HttpRequestHelper requestHelper = new HttpRequestHelper(context);
                StringBuilder bulder = new StringBuilder();
                // params is a flat list joined by "#,#", with keys at even positions and values at
                // odd ones; only the values are URL-encoded. Example: "name#,#a b#,#age#,#3"
                // becomes "name=a+b&age=3". A trailing key with no value is dropped. A null params
                // throws and ends up in the outer catch as "fail".
                String[] kandvArray = params.split("#,#");
                for (int i = 0; i < kandvArray.length; i++) {
                    if (i % 2 == 1) {
                        if (i == 1) {
                            bulder.append(kandvArray[i - 1] + "=" + URLEncoder.encode(kandvArray[i], "UTF-8"));
                        } else {
                            bulder.append("&" + kandvArray[i - 1] + "=" + URLEncoder.encode(kandvArray[i], "UTF-8"));
                        }
                    }

                }
                try {
                    if (uploadFile) {
                        result = requestHelper.uploadFile(this.params, this.url);
                    } else if(uploadFileArray){
                        List<String> part=new ArrayList<String>();
                        String[] strArray=new String[]{};
                        // For an array upload, split parts 0 to 5 become three form fields and
                        // part 9 is the file path, sent under the part name "file". Fewer than ten
                        // parts throws, and the request is reported as "fail".
                        if(params.length()>-1&&!params.equals("")){
                            strArray=params.split("#,#");
                        }

                        for(int i=0;i<strArray.length;i++){
                            part.add(strArray[i]);
                        }
                        Map<String,Object> maps=new HashMap<String, Object>();
                        maps.put(part.get(0), part.get(1));
                        maps.put(part.get(2),part.get(3));
                        maps.put(part.get(4), part.get(5));
                        File file=new File(part.get(9));
                        result=requestHelper.uploadFiles(new File[]{file},this.url, maps,new String[]{"file"});
                    } else if (this.downloadFile) {
                        result = requestHelper.download(url, bulder.toString());
                    } else {
                        result = requestHelper.post(url, bulder.toString());
                    }
                    // The timeout result is still dispatched below, as message 3, after the
                    // request has been saved for replay.
                    if("sessiontimeout".equals(result)){
                        Map<String,Object> map=new HashMap<String,Object>();
                        map.put("url",url);
                        map.put("strParams",this.params);
                        map.put("listener",this.listener);
                        map.put("isDownFile",this.downloadFile);
                        map.put("isUpLoadFile",this.uploadFile);
                        map.put("isUpLoadFileArray",this.uploadFileArray);
                        pendingRequests.add(map);
                    }
                }catch (Exception fail){
                    // The failure is reported once, by dispatchResult(result) below, with result
                    // set to "fail".
                    result = "fail";
                    fail.printStackTrace();
                }
                dispatchResult(result);

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached only for failures outside the inner try, such as a null params or an
            // encoding error. Inner failures were already dispatched.
            dispatchResult("fail");
        }
        // 结束任务
        TaskQueue.getInstance().onTaskFinished(this);
    }

    private void dispatchResult(String result) {
        // 2 成功，1 失败，3 会话超时
        int what = 2;
        // The message code selects the handler case. "fail" gives 1, which reaches the listener as
        // "wrong"; "sessiontimeout" gives 3, which starts a login; anything else, null included,
        // gives 2 and delivers the string itself.
        if ("fail".equals(result)) {
            what = 1;
        }
        if("sessiontimeout".equals(result)){
            what=3;
        }
        Message msg = Message.obtain(handler, what,this.listener);
        Bundle bundle = new Bundle();
        bundle.putString("callbackkey", result);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that constructs
     * the object. That thread must have a Looper, and every callback runs on it.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    ResultCallback cb = (ResultCallback) msg.obj;
                    Object obj = msg.getData();
                    if (cb != null && obj != null) {
                        Bundle bundle = (Bundle) obj;
                        String result = bundle.getString("callbackkey");
                        cb.callBack(result);
                    }
                    break;
                case 1:
                    cb = (ResultCallback) msg.obj;
                    cb.callBack("wrong");
                    break;
                case 3:
                    // If starting the login throws, the request is reported through message 1, so
                    // the listener receives "wrong".
                    try {
                        // 会话超时，重新登录后重发请求
                        UnionLoginManager.getInstance(context).loginBySysId("ysh", new LoginRetryCallback());

                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatchResult("fail");
                    }
                    break;
                default:
                    break;
            }
        };
    };

    private class LoginRetryCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {
            if ("login_sucess".equals(result)) {
                // 登录成功后重发挂起的请求
                if (pendingRequests != null && pendingRequests.size() > 0) {
                    for (int i=0;i<pendingRequests.size();i++) {
                        Map<String,Object> map=pendingRequests.get(i);
                        // run stored these flags as Boolean objects, and here they are unboxed.
                        // Each replay goes through the public entry methods, which recheck the
                        // network and call start on this same object.
                        boolean isUpLoadFile=(Boolean)map.get("isUpLoadFile");
                        boolean isUploadFileArray=(Boolean)map.get("isUpLoadFileArray");
                        boolean isDownFile=(Boolean)map.get("isDownFile");
                        if(isUpLoadFile){
                            upload((String)map.get("url"), (String)map.get("strParams"),
                                    (ResultCallback) map.get("listener"));
                        } else if(isUploadFileArray){
                            uploadArray((String)map.get("url"), (String)map.get("strParams"),
                                    (ResultCallback) map.get("listener"));
                        } else if(isDownFile){
                            download((String)map.get("url"), (String)map.get("strParams"),
                                    (ResultCallback) map.get("listener"));
                        } else{
                            get2((String)map.get("url"), (String)map.get("strParams"),
                                    (ResultCallback) map.get("listener"));
                        }

                    }
                    // The list is cleared only after the loop, so each request saved before the
                    // login is replayed once.
                    pendingRequests.clear();
                }
            }else {
                // 登录失败
                ResultCallback listener = null;
                if (pendingRequests != null && pendingRequests.size() > 0) {
                    // After a failed login, only the listener of the most recently saved request
                    // is told "wrong"; the other saved requests are discarded without a callback.
                    listener = (ResultCallback) pendingRequests.get(pendingRequests.size() - 1).get("listener");
                    pendingRequests.clear();
                }
                if (listener != null) {
                    listener.callBack("wrong");
                }
            }
        }
    }

    /**
     * Receives the response string, or one of the markers "noNetwork" or "wrong".
     */
    public interface ResultCallback {
        void callBack(String result);
    }

}

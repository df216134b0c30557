/*
 * Hosts the exam-fee payment flow in a WebView. On creation it asks UnionLoginManager for an SSO
 * token, and tokenCallback either loads the pay page with that token appended or shows a retryable
 * error. shouldOverrideUrlLoading routes every link, flagging the history page in historyPending
 * and rewriting some URLs, while onPageFinished clears back history once the home or org list page
 * is reached. Back presses from the title bar or the hardware key use historyPending and the back
 * list to choose between reloading the pay page, stepping back one or two entries, or leaving.
 * Page JavaScript can call appExam to reload or to refresh the token, and file inputs open
 * PhotoPickerActivity, whose result onActivityResult hands to whichever WebView callback is
 * pending.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 考试缴费
 */
public class ExamTestActivity extends BaseActivity {
    private WebView webView;
    /**
     * Latest SSO token; read whenever a pay-page URL is built and replaced on each successful
     * tokenCallback.
     */
    private String token = "";
    /**
     * Callbacks a WebView file input may be waiting on: fileUploadCallback for the single-Uri
     * openFileChooser path, fileChooserCallback for onShowFileChooser; onActivityResult delivers a
     * Uri or null to whichever is set.
     */
    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Set once a navigation targets historyPath and left true until a back press consumes it, so
     * back from the history page reloads the pay page instead of walking history.
     */
    private boolean historyPending = false;
    private String historyPath = "";  //考试记录页面路径
    /**
     * Request code shared by both picker launches and checked in onActivityResult.
     */
    private final int pickerRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two string literals differ, so this condition is always true and only the first
        // branch's values are used; the same test recurs wherever a path or name is chosen.
        if (!"test".equals("product")) {
            historyPath = "/reg.account.AccountCmd.cmd?method=showExamHistory";
        } else {
            historyPath = "/reg/reg.account.AccountCmd.cmd?method=showExamHistory";
        }
        setContentView(R.layout.activity_exam_test);
        webView = (WebView) findViewById(R.id.wv_examtest);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置可执行js脚本
        webSettings.setAllowFileAccess(true);
        webSettings.setTextZoom(100);//文字缩放
        //设置界面交互--界面交互分为两种WebViewClient(内容交互)-WebChromeClient(非内容交互)
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error; no dialog or retry is
                // offered from here.
                handler.cancel();//证书校验失败时取消加载
            }

            //交互回调
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is reported as handled and nothing is loaded.
                if (url == null) {
                    return true;
                }
                //判断是否是考试记录页面
                String historyUrl = url.replace(" ", "");//去除空格
                // The contains test runs on the space-stripped URL, so a host prefix or trailing
                // parameters still count as the history page.
                if (historyUrl.contains(historyPath)) {//如果url中包含考试记录页面的路径
                    historyPending = true;//停留在考试记录界面
                }
                // These two links have every "/regwap" segment removed before loading, e.g.
                // host/regwap/reg.exam.ExamCmd.cmd?method=index is loaded as
                // host/reg.exam.ExamCmd.cmd?method=index; the checks use the raw URL, not the
                // space-stripped one.
                if (url.contains("regwap/reg.exam.ExamCmd.cmd?method=index")||url.contains("reg.account.AccountCmd.cmd?method=showHistoryByExamId")){
                    String newUrl = url.replace("/regwap", "");
                    view.loadUrl(newUrl);
                }else{
                    view.loadUrl(url);
                }
                // Always true: the WebView's own navigation is cancelled in favour of the loadUrl
                // calls above, so every link click goes through this method.
                return true;
            }

            //页面加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String urlHome, urlOrgList;
                // urlHome and urlOrgList are rebuilt on every page finish from the same name,
                // examTypeId and header values that loadPayPage and tokenCallback send, so the
                // freshly loaded pay page is recognised.
                if (!"test".equals("product")) {
                    String payName = null;//缴费项目名称
                    try {
                        // Each of the four CJK characters encodes to three %XX escapes in UTF-8;
                        // every Java runtime supports UTF-8, so the catch is not expected to run.
                        payName = URLEncoder.encode("教育考试", "UTF-8");//此处根据正式环境或测试环境改变名称
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName +
                            "&examTypeId=01&header=false&token=";
                    urlOrgList = "/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                } else {
                    String payName = null;//缴费项目名称
                    try {
                        payName = URLEncoder.encode("考试缴费", "UTF-8");//此处根据正式环境或测试环境改变名称
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName +
                            "&examTypeId=01&header=false&token=";
                    urlOrgList = "/reg/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                }
                //页面加载完毕去除进度条;
                if (url.replace(" ", "").contains(urlHome)
                        || url.replace(" ", "").endsWith(urlOrgList)) {
                    // Reaching the home or org list page ends the spinner and wipes back history,
                    // so canGoBack becomes false there and the next back press leaves the
                    // activity. urlOrgList uses endsWith, so extra parameters after goOrgList
                    // prevent a match.
                    dismissLoadingDialog();
                    //清空历史记录
                    webView.clearHistory();
                }
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            //加载页面判断
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Full progress also ends the spinner for pages onPageFinished does not match.
                if (newProgress == 100) {
                    dismissLoadingDialog();
                }
            }

            //弹窗
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true takes over the alert; the dialog is not cancelable, so its ok
                // button is the only way result.confirm() runs and the page's script resumes.
                AlertDialog.Builder builder = new AlertDialog.Builder(ExamTestActivity.this)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            // These overloads are not overrides; the legacy openFileChooser callbacks below call
            // them. They are the only place fileUploadCallback is assigned, which is the
            // pre-Lollipop path in onActivityResult.
            protected void startPhotoPicker(ValueCallback<Uri> uploadMsg, String acceptType) {
                // acceptType and capture are ignored; every legacy request opens the same picker
                // with the same extras as onShowFileChooser.
                fileUploadCallback = uploadMsg;
                Intent intent = new Intent(ExamTestActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, pickerRequestCode);
            }

            protected void startPhotoPicker(ValueCallback<Uri> uploadMsg) {
                startPhotoPicker(uploadMsg, "");
            }

            protected void startPhotoPicker(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                startPhotoPicker(uploadMsg, acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                startPhotoPicker(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                startPhotoPicker(uploadMsg, acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                startPhotoPicker(uploadMsg, acceptType, capture);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Storing the callback and returning true commits to replying later;
                // onActivityResult sends the picked file or null. Opening a second chooser before
                // a result replaces the stored callback.
                fileChooserCallback = filePathCallback;

                Intent intent = new Intent(ExamTestActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, pickerRequestCode);
                return true;
            }
        });
        // Exposed to page JavaScript as appExam; @JavascriptInterface methods are called on a
        // background bridge thread, so both hop to the main thread before touching the WebView or
        // dialogs.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void loadPayPage() {
                ExamTestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads with the current token; no new token is requested.
                        ExamTestActivity.this.loadPayPage();
                    }
                });
            }

            @JavascriptInterface
            public void refreshPayToken(){
                // Goes through messageHandler, which runs on the main thread, to fetch a new token
                // and then reload the pay page.
                messageHandler.sendEmptyMessage(0);
            }
        }, "appExam");
        // The first page load waits for this token request; tokenCallback loads the pay page when
        // it succeeds.
        requestPayToken();
        //返回按钮监听
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canGoBack is false right after onPageFinished clears history on the home or org
                // list page, so back from there finishes the activity.
                if (webView.canGoBack()) {
                    if (historyPending) {//在考试记录中--重新加载缴费页面
                        historyPending = false;
                        loadPayPage();
                    } else {//在其他界面,执行返回时回到上一界面
                        goBackInHistory();
                    }
                } else {
                    finish();
                }
            }
        });
        setTitleText("考试缴费");
    }

    //请求token
    private void requestPayToken() {
        try {
            // The spinner stays up until onPageFinished, onProgressChanged or an error branch in
            // tokenCallback dismisses it; the catch covers only a throw raised before ssoLogin
            // returns.
            showLoadingDialog();
            //调用统一认证服务器SSO登录方法,是以ssoLogin()方法为请求，获取到新的token的
            UnionLoginManager.getInstance(ExamTestActivity.this).ssoLogin("ecpay", tokenCallback);
        }
        catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }
    //token的请求返回后的响应
    private UnionHttpConnection.CallbackListener tokenCallback = new UnionHttpConnection.CallbackListener() {

        @Override
        public void callBack(String s) {
            // Clears any earlier retry error first; null, non-JSON text, a parse failure or a
            // thrown encode all fall through to the network-error view below, which offers a
            // retry.
            hideError();
            if (s != null && s.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // sso_error counts as failure only as the exact string "true"; if it is absent
                    // or holds any other value, the response is treated as success.
                    if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
                        dismissLoadingDialog();
                        showError(-1, "网络错误", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPayToken();
                            }
                        });
                        return;
                    } else {
                        // optString does not throw when the token key is missing.
                        token = jsonObject.optString("token");//从新token(取代以前的)
                        //加载url (先判断测试和正式两种方式)
                        String payName; //缴费项目名称
                        if (!"test".equals("product")) {
                            payName = URLEncoder.encode("教育考试", "UTF-8");

                        } else {
                            payName = URLEncoder.encode("考试缴费", "UTF-8");
                        }
                        // Posted to the WebView so loadUrl runs on its thread, whichever thread
                        // delivers this callback.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The name, examTypeId=01 and header=false parameters match
                                // urlHome in onPageFinished, so the landing page is recognised and
                                // its history cleared.
                                webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName + "&examTypeId=01&header=false&token=" + token);
                            }
                        });
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dismissLoadingDialog();
            showError(-1, "网络错误", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPayToken();
                }
            });
        }
    };

    /**
     * Created on the main thread during construction, so sendEmptyMessage from the JavaScript
     * bridge thread lands here on the main looper; the message's what value is not examined.
     */
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showLoadingDialog();
            requestPayToken();
        }
    };

    /**
     * 刷新token 后加载缴费界面
     */
    private void loadPayPage() {
        // Unlike tokenCallback this reuses the stored token without contacting the login service;
        // a fresh token comes only through requestPayToken.
        showLoadingDialog();
        String payName = null; //缴费项目名称
        if (!"test".equals("product")) {
            try {
                payName = URLEncoder.encode("教育考试", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                payName = URLEncoder.encode("考试缴费", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName + "&examTypeId=01&header=false&token=" + token);
    }

    /**
     * 检测webView的历史记录，在需要时返回两级
     */
    private void goBackInHistory(){
        // Works on a snapshot of the back list. Example: entries [A, X/paygate.html, B] with
        // current index 2; index 1 ends with /paygate.html, so goBackOrForward(-2) lands on A and
        // skips the gateway. At index 0 nothing happens.
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        if (mWebBackForwardList.getCurrentIndex() > 0) {
            if (mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().endsWith("/paygate.html")) {
                webView.goBackOrForward(-2);//如果为缴费页面则返回两级
            } else {
                webView.goBack();
            }
        }
    }

    //webView页面调用获取到图片后,返回的界面，传递文件路径------生成封装成——Uri.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this request code with data reaches delivery; everything
        // else drops to the null replies at the end.
        if (resultCode == RESULT_OK && requestCode == pickerRequestCode && data != null) {
            //获取照片路径：
            String photoPath = data.getStringArrayListExtra("picker_result").get(0);
            //兼容 android L及以上系统，WebView会将相关的回调方法，合并到onShowFileChooser方法中
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //当path为空时候,回到webview界面
                if (fileChooserCallback != null) {
                    // An empty path or the literal text "null" counts as no file: a toast is shown
                    // and control falls to the bottom, which answers the callback with null.
                    if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
                        Uri uri = Uri.fromFile(new File(photoPath));
                        fileChooserCallback.onReceiveValue(new Uri[]{uri});
                        // Cleared so a later result cannot reuse a callback that has already been
                        // answered.
                        fileChooserCallback = null;
                        return;
                    } else showToast("未找到源文件");
                }
            }
            else {
                if (fileUploadCallback != null) {
                    if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
                        Uri uri = Uri.fromFile(new File(photoPath));
                        fileUploadCallback.onReceiveValue(uri);
                        return;
                    } else showToast("未找到源文件");
                }
            }
        }
        // Any callback still pending here (after a cancel, another request code, missing data or a
        // rejected path) gets null, which releases the page's file input so it can be used again.
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
            fileUploadCallback = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same decision as the title-bar back listener; when WebView history is empty the key goes
        // to default activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { //如果按下的是返回键且webview的后退可用
            if (historyPending) {
                historyPending = false;
                loadPayPage();
            } else {
                goBackInHistory();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

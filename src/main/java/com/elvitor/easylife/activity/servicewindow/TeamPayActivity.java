/*
 * Hosts a web-based payment flow in a WebView. On creation it runs an SSO login through
 * UnionLoginManager, and paymentCallback turns the returned token into the exam page URL that the
 * WebView loads. The WebViewClient rewrites some links and marks when the exam-history page is
 * reached. It also clears history once the home or org-list page finishes loading, so Back then
 * leaves the activity. File inputs in the page open PhotoPickerActivity, and onActivityResult
 * hands the chosen path back to whichever upload callback is pending, while page scripts can call
 * appExam.a() to reload the exam page or appExam.b() to redo the login.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.annotation.SuppressLint;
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

public class TeamPayActivity extends BaseActivity {
    private WebView webView;
    /**
     * Pending single-Uri callback from the older openFileChooser path; it is answered in
     * onActivityResult on devices below Lollipop.
     */
    private ValueCallback<Uri> uploadMessage;// 表单的数据信息
    /**
     * Pending callback from onShowFileChooser; onActivityResult answers it and sets it back to
     * null.
     */
    private ValueCallback<Uri[]> uploadMessageArray;// 表单的数据信息
    /**
     * Token from the last successful SSO response, appended to every exam URL built here; it stays
     * empty until paymentCallback sets it.
     */
    private String token = "";
    /**
     * Set when navigation reaches examHistoryPath; while true, Back reloads the exam page instead
     * of stepping through history, and that Back press resets it.
     */
    private boolean payPageReached = false;
    private String examHistoryPath = "";

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The literal comparison is false, so the negated test is true and the first branch (no
        // /reg prefix) is the one that runs; the same test picks paths in onPageFinished,
        // paymentCallback and loadExamUrl.
        if (!"test".equals("product")) {
            examHistoryPath = "/reg.account.AccountCmd.cmd?method=showExamHistory";
        } else {
            examHistoryPath = "/reg/reg.account.AccountCmd.cmd?method=showExamHistory";
        }

        setContentView(R.layout.activity_team_pay);
        webView = (WebView) findViewById(R.id.wv_teampay);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextZoom(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the page stops instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is reported as handled, so nothing is loaded.
                if (url == null)
                    return true;
                // Spaces are removed before matching, so a URL with embedded spaces still counts
                // as the history page.
                if (url.replace(" ", "").contains(examHistoryPath)) {
                    payPageReached = true;
                }
                // For these two paths every /regwap segment is removed before loading; other URLs
                // load unchanged, and returning true keeps all navigation inside this WebView.
                if (url.contains("regwap/reg.exam.ExamCmd.cmd?method=index") ||
                        url.contains("reg.account.AccountCmd.cmd?method=showHistoryByExamId")) {
                    //去掉地址中的/regwap后再加载
                    view.loadUrl(url.replace("/regwap", ""));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String urlHome = "";
                String urlOrgList = "";

                // Builds the path fragments of the home page and the org list; the encoded name
                // must match the one used by loadExamUrl and paymentCallback, or the home check
                // below never matches.
                if (!"test".equals("product")) {
                    String en = null;
                    try {
                        en = URLEncoder.encode("社团", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg.exam.ExamFind.cmd?method=dispatcher&name=" + en + "&examTypeId=04&header=false&token=";
                    urlOrgList = "/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                } else {
                    String en = null;
                    try {
                        en = URLEncoder.encode("测试考试类型", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg/reg.exam.ExamFind.cmd?method=dispatcher&name=" + en + "&examTypeId=04&header=false&token=";
                    urlOrgList = "/reg/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                }

                // Reaching the home or org-list page ends the spinner and drops history, so
                // canGoBack becomes false and Back finishes the activity. Example: a URL ending in
                // /regwap/reg.exam.SchoolCmd.cmd?method=goOrgList passes the endsWith test.
                if (url.replace(" ", "").contains(urlHome) || url.replace(" ", "").endsWith(urlOrgList)) {
                    dismissLoadingDialog();
                    webView.clearHistory();
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {//WebChromeClient类主要针对加载网页过程中，与客户端用户交互事件。

            public void onProgressChanged(WebView view, int newProgress) { //  监听进度的完整方法  监听WebView加载网页进度的回调函数。因为WebView加载网页是一个比较耗时的操作，需要一段时间才能完成加载，系统通过onProgressChanged回调函数，
                // 返回给应用当前网页的加载进度，方便开发者根据网页的加载进度来控制应用的进度条。
                if (newProgress == 100) {
                    dismissLoadingDialog();
                }
            }

            // Shows page alerts as a native dialog that closes only through ok, which confirms the
            // JsResult so the page script resumes; returning true suppresses the WebView's own
            // alert.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { //监听网页层JS代码的回调函数。“JS代码”是指嵌入到HTML代码里的JS脚本，该JS脚本通常用来验证用户输入，监听用户的动作等等
                final AlertDialog.Builder builder = new AlertDialog.Builder(TeamPayActivity.this)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                });
                builder.setCancelable(false); // 设置不能取消
                builder.create(); // 创建对话框

                builder.show();
                return true;
            }

            // Older WebView versions call these openFileChooser overloads; all three end here,
            // keep the single-Uri callback and open the picker with the camera off and select_mode
            // 0. acceptType is not used.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                Intent intent = new Intent(TeamPayActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, pickerRequestCode);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            // Returning true commits to answering filePathCallback later, which onActivityResult
            // does.
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageArray = filePathCallback;
                Intent intent = new Intent(TeamPayActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, pickerRequestCode);
                return true;
            }

        });
        // Exposed to page scripts as appExam. JavaScript interface methods run off the UI thread,
        // so a() posts loadExamUrl to the WebView and b() goes through messageHandler.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void a() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadExamUrl();
                    }
                });
            }

            @JavascriptInterface
            public void b() {
                messageHandler.sendEmptyMessage(0);
            }
        }, "appExam");

        // Starts the SSO login; the WebView shows nothing until paymentCallback loads the exam
        // URL.
        fetchPayInfo();

        // The toolbar back button follows the same rules as the hardware Back key in onKeyDown.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    if (payPageReached) {
                        payPageReached = false;
                        loadExamUrl();
                    } else {
                        goBackInWebView();
                    }
                } else {
                    finish();
                }

            }
        });
        setTitleText("社团缴费");
    }

    /**
     * Request code for PhotoPickerActivity; onActivityResult compares against the literal 1, so
     * the two values must change together.
     */
    private final int pickerRequestCode = 1;

    /**
     * Shows the loading dialog and asks for an SSO login under the ecpay key, with the answer
     * arriving in paymentCallback. If the call throws right away, the dialog is dismissed and
     * nothing else is shown.
     */
    private void fetchPayInfo() {
        try {
            showLoadingDialog();
            UnionLoginManager.getInstance(this).ssoLogin("ecpay", paymentCallback);
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Only a body starting with { is parsed. An sso_error of "true" shows a retryable error;
     * otherwise the token is stored and the exam URL is loaded. Any other body, and any parse or
     * encoding failure, falls through to the same retryable error.
     */
    private UnionHttpConnection.CallbackListener paymentCallback = new UnionHttpConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            hideError();
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
                        dismissLoadingDialog();
                        showError(-1, "网络错误", new View.OnClickListener() {

                            @Override
                            public void onClick(View paramView) {
                                fetchPayInfo();
                            }
                        });
                        return;
                    }
                    token = jsonObject.optString("token");
                    String payName = "";
                    if (!"test".equals("product")) {
                        payName = URLEncoder.encode("社团", "UTF-8");
                    } else {
                        payName = URLEncoder.encode("测试考试类型", "UTF-8");
                    }
                    final String payName2 = payName;
                    // Posted so the load runs on the WebView's thread whatever thread this
                    // callback arrives on.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName2 + "&examTypeId=04&header=false&token=" + token);
                        }
                    });
                    // Returning here keeps the loading dialog up; it is dismissed when the page
                    // finishes or progress reaches 100.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            dismissLoadingDialog();
            showError(-1, "网络错误", new View.OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    fetchPayInfo();
                }
            });
        }
    };

    /**
     * Created with the main looper when the activity is built, so a message from the JavaScript
     * bridge runs fetchPayInfo on the UI thread; the message content is ignored.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showLoadingDialog();
            fetchPayInfo();
        }
    };

    /**
     * Rebuilds the exam URL from the current token and loads it directly, so it must run on the UI
     * thread, which is why the bridge posts it.
     */
    private void loadExamUrl() {
        showLoadingDialog();
        String en = null;
        if (!"test".equals("product")) {
            try {
                en = URLEncoder.encode("社团", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                en = URLEncoder.encode("测试考试类型", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + en + "&examTypeId=04&header=false&token=" + token);
    }

    /**
     * Goes back one entry, or two when the previous entry is the payment gate, so Back never lands
     * on paygate.html. Example: history [exam, paygate.html, result] at index 2 checks index 1,
     * finds paygate.html and moves -2 to exam.
     */
    private void goBackInWebView() {
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        // At index 0 there is nothing behind, so it returns without moving.
        if (mWebBackForwardList.getCurrentIndex() <= 0)
            return;// 已经回退到了最上一页
        if (mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().endsWith("/paygate.html")) {
            webView.goBackOrForward(-2);
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 with data is used, and only the first path
        // in picker_result is turned into a file Uri.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            String fileName = data.getStringArrayListExtra("picker_result").get(0);
            // On Lollipop and later the callback from onShowFileChooser is answered; below that,
            // the single-Uri callback is answered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessageArray != null) {
                    // Empty paths and the text null count as missing: a toast is shown and control
                    // falls through, so the callback still gets null.
                    if (fileName != null && !fileName.equals("") && !fileName.equals("null")) {
                        File file = new File(fileName);
                        Uri uri = Uri.fromFile(file);
                        uploadMessageArray.onReceiveValue(new Uri[]{uri});
                        uploadMessageArray = null;
                        return;
                    }
                    showToast("未找到源文件");
                }
            } else {
                if (uploadMessage != null) {
                    if (fileName != null && !fileName.equals("") && !fileName.equals("null")) {
                        File file = new File(fileName);
                        Uri uri = Uri.fromFile(file);
                        uploadMessage.onReceiveValue(uri);
                        return;
                    }
                    showToast("未找到源文件");
                }
            }
        }
        // Cancelled, failed or missing picks answer any pending callback with null and clear it;
        // otherwise the WebView keeps waiting for a value from the file input.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;

        }
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back within web history is consumed here; with no history left, the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (payPageReached) {
                payPageReached = false;
                loadExamUrl();
            } else {
                goBackInWebView();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

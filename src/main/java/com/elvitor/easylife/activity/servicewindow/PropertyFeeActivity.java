/*
 * Shows a web property-fee payment page inside a WebView. It first gets an SSO token, then loads
 * the exam URL with that token, a URL-encoded name and examTypeId=06. requestPayInfo starts the
 * login, and payInfoCallback shows a retryable error or posts the load. loadPayUrl reloads the
 * page on request from the script bridge or the back logic. The WebViewClient rewrites some links,
 * marks arrival at the record page and clears history on the home or org-list page. Files chosen
 * in PhotoPickerActivity go back to the page through the pending ValueCallback in
 * onActivityResult.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.app.Activity;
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
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The dialog, error, toast, title and back-button helpers called here are inherited.
 */
public class PropertyFeeActivity extends BaseActivity {

    private WebView webView;
    /**
     * Empty until payInfoCallback stores a token; a missing "token" key also yields "", and
     * loadPayUrl sends whatever value is held.
     */
    private String token = "";

    /**
     * Single-Uri upload callback set by openPhotoPicker and answered in onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Uri-array upload callback set by onShowFileChooser; it is answered exactly once and then
     * nulled.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Shared by both picker launches and checked in onActivityResult.
     */
    private final int fileChooserRequestCode = 1;

    /**
     * True once navigation hits returnUrlPath; back then reloads the pay home once and resets it.
     */
    private boolean returnedToPayResult = false;
    private String returnUrlPath = ""; // 缴费记录页路径
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same literal test picks the URL parts in onPageFinished, payInfoCallback and
        // loadPayUrl, so changes must be made in every place.
        if (!"test".equals("product")) {
            returnUrlPath = "/reg.account.AccountCmd.cmd?method=showExamHistory";
        } else {
            returnUrlPath = "/reg/reg.account.AccountCmd.cmd?method=showExamHistory";
        }
        setContentView(R.layout.activity_property_fee);
        webView = (WebView) findViewById(R.id.wv_property_pay);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Keeps page text at 100 percent, whatever the system font size.
        webSettings.setTextZoom(100);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is swallowed.
                if (url == null) {
                    return true;
                }
                // Matching ignores spaces in the URL.
                if (url.replace(" ", "").contains(returnUrlPath)) {
                    returnedToPayResult = true;
                }
                // Drops "/regwap" for these two pages only, e.g.
                // ".../regwap/reg.exam.ExamCmd.cmd?method=index" loads as
                // ".../reg.exam.ExamCmd.cmd?method=index".
                if (url.contains("regwap/reg.exam.ExamCmd.cmd?method=index")
                        || url.contains("reg.account.AccountCmd.cmd?method=showHistoryByExamId")) {
                    view.loadUrl(url.replace("/regwap", ""));
                } else {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView from loading the original URL, since loadUrl
                // was already called.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Rebuilds the home and org-list paths without host or token; a finished URL must
                // match one of them to clear history.
                String urlHome, urlOrgList;
                if (!"test".equals("product")) {
                    String payName = null;
                    try {
                        payName = URLEncoder.encode("物业缴费", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName + "&examTypeId=06&header=false&token=";
                    urlOrgList = "/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                } else {
                    String payName = null;
                    try {
                        payName = URLEncoder.encode("测试考试类型", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlHome = "/reg/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName + "&examTypeId=04&header=false&token=";
                    urlOrgList = "/reg/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
                }
                // Clearing history here makes canGoBack false, so back from the home or org list
                // leaves the activity.
                if (url.replace(" ", "").contains(urlHome)
                        || (url.replace(" ", "").endsWith(urlOrgList))) {
                    dismissLoadingDialog();
                    webView.clearHistory();
                }
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Closes the spinner on pages the onPageFinished check does not match.
                if (newProgress == 100) {
                    dismissLoadingDialog();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PropertyFeeActivity.this)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                alertBuilder.setCancelable(false);
                alertBuilder.create();
                alertBuilder.show();
                // True stops the WebView from showing its own alert.
                return true;
            }

            // Keeps the single-Uri callback and starts the picker without camera in select_mode 0;
            // acceptType is ignored.
            protected void openPhotoPicker(ValueCallback<Uri> uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                Intent intent = new Intent(PropertyFeeActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, fileChooserRequestCode);
            }

            // These variants have no @Override and all end in openPhotoPicker; onActivityResult
            // answers their callback only below Lollipop.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openPhotoPicker(uploadMsg, "");
            }

            protected void openFileChooserWithCapture(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openPhotoPicker(uploadMsg, acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooserWithCapture(uploadMsg, acceptType, capture);
            }

            // Returning true means the app will answer filePathCallback, which onActivityResult
            // does.
            @Override
            public boolean onShowFileChooser(WebView mWebView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {

                uploadMessageArray = filePathCallback;
                Intent intent = new Intent(PropertyFeeActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                startActivityForResult(intent, fileChooserRequestCode);
                return true;
            }
        });
        // 页面脚本按方法名调用 appExam.a() / appExam.b()
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void a() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadPayUrl();
                    }
                });
            }
			
			@JavascriptInterface
			public void b(){
				messageHandler.sendEmptyMessage(0);
			}
            
        }, "appExam");
        // The page stays empty until payInfoCallback posts the URL.
        requestPayInfo();

        // Matches onKeyDown, except that it finishes the activity when there is no history.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    if (returnedToPayResult) {
                        returnedToPayResult = false;
                        loadPayUrl();
                    } else {
                        goBackInPage();
                    }
                } else {
                    finish();
                }
            }
        });
        setTitleText("物业缴费");
    }

    /**
     * Parses only a body that starts with "{". A "true" sso_error shows a retryable error;
     * otherwise the token is saved and the load is posted to the UI thread.
     */
    private UnionHttpConnection.CallbackListener payInfoCallback = new UnionHttpConnection.CallbackListener() {
        @Override
        public void callBack(String result) {
            // Removes an error view from a previous failed try.
            hideError();
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jsonObject1 = new JSONObject(result);
                    if (jsonObject1.has("sso_error") && "true".equals(jsonObject1.getString("sso_error"))) {
                        dismissLoadingDialog();
                        showError(-1, "网络错误", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPayInfo();
                            }
                        });
                        return;
                    }
                    token = jsonObject1.optString("token");
                    String payName;
                    if (!"test".equals("product")) {
                        payName = URLEncoder.encode("物业缴费", "UTF-8");
                    } else {
                        payName = URLEncoder.encode("测试考试类型", "UTF-8");
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName + "&examTypeId=06&header=false&token=" + token);
                        }
                    });
                    // Skips the generic error; exceptions from parsing or encoding fall through to
                    // it.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Covers a null or non-JSON reply and caught exceptions; tapping the error retries the
            // token request.
            dismissLoadingDialog();
            showError(-1, "网络错误", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPayInfo();
                }
            });
        }
    };

    // 接口获取token
    private void requestPayInfo() {
        try {
            // The spinner is closed later by the callback or page-load handlers; if ssoLogin
            // throws, it closes here with no error view.
            showLoadingDialog();
            UnionLoginManager.getInstance(PropertyFeeActivity.this).ssoLogin("ecpay", payInfoCallback);
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Loads the pay home with the stored token and does not fetch a new one.
     */
    private void loadPayUrl(){
        showLoadingDialog();
        String payName = null;
        if (!"test".equals("product")) {
            try {
                payName = URLEncoder.encode("物业缴费", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                payName = URLEncoder.encode("测试考试类型", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName + "&examTypeId=06&header=false&token=" + token);
    }

    private void goBackInPage() {
        // 上一页是支付网关页时跳过它，回退两页
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        // Index 0 leaves the page as is. Example: with history home, form, paygate.html, result at
        // index 3, item 2 ends with "/paygate.html", so the WebView moves two steps back to form.
        if (mWebBackForwardList.getCurrentIndex() > 0) {
            if (mWebBackForwardList
                    .getItemAtIndex(
                            mWebBackForwardList.getCurrentIndex() - 1)
                    .getUrl().endsWith("/paygate.html")) {
                webView.goBackOrForward(-2);
            } else {
                webView.goBack();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri resultUri = null;
        // Reads only OK results with data for this request, taking the first path in
        // "picker_result".
        if (resultCode == Activity.RESULT_OK && requestCode == fileChooserRequestCode && data != null) {
            ArrayList<String> pickSelectImages = data.getStringArrayListExtra("picker_result");
            String photoPath = pickSelectImages.get(0);
            // Lollipop and above answer the array callback; older versions answer the single-Uri
            // one, each with a file Uri, and then return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessageArray != null) {
                    // A blank path or the text "null" shows a toast, then falls through to the
                    // null replies.
                    if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
                        resultUri = Uri.fromFile(new File(photoPath));
                        uploadMessageArray.onReceiveValue(new Uri[]{resultUri});
                        uploadMessageArray = null;
                        return;
                    } else {
                        showToast("未找到源文件");
                    }
                }
            } else {
                if (uploadMessage != null) {
                    if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
                        resultUri = Uri.fromFile(new File(photoPath));
                        uploadMessage.onReceiveValue(resultUri);
                        return;
                    } else {
                        showToast("未找到源文件");
                    }
                }
            }
        }
        // Callbacks still pending after a cancel, a bad path or another request code get null here
        // and are cleared.
        if (uploadMessage != null) {  
            uploadMessage.onReceiveValue(null);  // onReceiveValue方法必须调用(不能大于1次)，否则上传功能无法再点击  
            uploadMessage = null;
        }
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Follows the title-bar back rules; without history the key is passed to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (returnedToPayResult) {
                returnedToPayResult = false;
                loadPayUrl();
            } else {
                goBackInPage();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Built during activity construction without a looper argument, so it handles b()'s messages
	 * on the main thread. Each message shows the spinner and requests a new token.
	 */
	private Handler messageHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				showLoadingDialog();
				requestPayInfo();
			}
		};
    
}

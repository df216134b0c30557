/*
 * Runs a payment in a WebView. onCreate reads the payInfo fields and action URL from the intent,
 * then either fetches an SSO token first, when a cached union flag is set, or calls submitPayForm
 * directly. submitPayForm joins the fields and the token into one string and sends it through one
 * of two HTTP helpers chosen by the action host; each helper's callback hands the reply HTML to
 * resultHandler, which loads it into the WebView. The page answers through the testform bridge,
 * which opens follow-up screens, broadcasts a charge-finish intent, or on a login timeout logs in
 * again and resubmits through LoginCallbackListener.
 */
package com.elvitor.easylife.activity.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity;
import com.elvitor.easylife.activity.redenvelope.RedenvAddContactActivity;
import com.elvitor.easylife.activity.redenvelope.SendRedEnvelopeActivity;
import com.elvitor.easylife.activity.redenvelope.WrapCommandRedenvActivity;
import com.elvitor.easylife.activity.transgather.PayToMerchantStateActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebEcpay extends BaseActivity {
    /**
     * Form fields from the intent's payInfo bundle, set in onCreate before any request is sent;
     * submitPayForm turns every key into a form field and the remark entry also feeds the
     * red-envelope broadcast.
     */
    Bundle payInfo = null;
    /**
     * Target URL of the form, read in onCreate; its host picks the HTTP helper in submitPayForm
     * and the system id used for re-login, and is compared with each page host to set ownPage.
     */
    String action = "";
    ProgressBar progressBar;
    WebView webView = null;
    /**
     * Sent as the last form field; it stays empty unless the SSO callback stored a token, so a
     * form sent without SSO carries an empty sso_token value.
     */
    String ssoToken = "";
    private Product product;
    private String buyMoneys;
    /**
     * Ids handed to the callback objects so their switch can tell which request answered; being
     * final constants they can serve as case labels there.
     */
    private final int ssoCallId = 100;
    private final int unionCallId = 101;
    private final int ecpayCallId = 102;
    /**
     * Keeps the timeout text while a re-login runs, so the failure broadcast sent after a failed
     * re-login can still carry it.
     */
    private String lastMessage = "";
    // Whether the page shown is the app's own: the form loaded as data, or a page of the host the
    // form is posted to. The bridge "testform" answers only such pages.
    private volatile boolean ownPage = true;

    /**
     * Installs the title, WebView settings, client, bridge and back handling before reading the
     * extras and starting the first request, so the first loaded page already passes through these
     * listeners.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_ecpay);
        // The flag extra only chooses the title; an absent or unknown flag falls back to the
        // generic pay title, and redEnv also repaints the title bar in the red-envelope colour.
        if (getIntent().getStringExtra("flag") != null && "hos".equals(getIntent().getStringExtra("flag"))) {
            setTitleText("一卡通充值");
        } else if (getIntent().getStringExtra("flag") != null && "redEnv".equals(getIntent().getStringExtra("flag"))) {
            setTitleText("红包塞钱");
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.title_lv);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.red_envelope_theme_red));
        } else if (getIntent().getStringExtra("flag") != null && "phoneRecharge".equals(getIntent().getStringExtra("flag"))) {
            setTitle(R.string.phone_charge);
        } else if (getIntent().getStringExtra("flag") != null && "ticket".equals(getIntent().getStringExtra("flag"))) {
            setTitleText("亲子年票");
        } else {
            setTitleText("支付");
        }
        showBackButton();
        webView = (WebView) findViewById(R.id.pay_webview);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.setMax(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        // Every load goes to the network, so a resent pay page is never served from the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding, so such a page is
                // not shown at all.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Non-http URLs, such as the about:blank history entry of the loaded reply, count
                // as own; an http(s) URL counts only when its host equals the action host, so with
                // action on pay.example a page on pay.example gives true and one on other.example
                // gives false.
                ownPage = !url.startsWith("http") || Uri.parse(action).getHost().equals(Uri.parse(url).getHost());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A null URL is consumed and nothing is loaded.
                if (url == null) {
                    return true;
                }
                // Bank app schemes are handed to whichever app handles them; if no app is
                // installed startActivity throws, the error is only printed, and the WebView stays
                // where it was.
                if (url.startsWith("cmbmobilebank://") ||
                        url.startsWith("cmbnetpay://")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                // Every other URL loads in this same WebView rather than an outside browser, so
                // onPageStarted keeps ownPage current for it.
                view.loadUrl(url);
                return true;
            }
        });

        // Exposed to page scripts as window.testform; WebView calls these methods on a background
        // thread, not the UI thread, which is why ownPage is volatile.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(String info) {
                // Calls made while a page of another host is shown are dropped.
                if (!ownPage) {
                    return;
                }
                // Text starting with a brace is a JSON order report chosen by its type; anything
                // else is a plain result message handled further down.
                if (info != null && info.startsWith("{")) {
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        // A type other than BriberyMoney or CodePayment matches neither branch, so
                        // nothing happens and the page stays open.
                        if (jsonObject.optString("type").equals("BriberyMoney")) {
                            String fromModule = "";
                            if (getIntent().hasExtra("from_module")) {
                                fromModule = getIntent().getStringExtra("from_module");
                            }
                            // From a chat, a real password means the envelope was paid: it is
                            // broadcast with the remark and every SendRedEnvelopeActivity on the
                            // stack is closed, while a missing password leads only to the finish
                            // below.
                            if (fromModule.equals("group_chat_module") || fromModule.equals("signle_chat_module")) {

                                String password = jsonObject.optString("password");
                                // optString gives an empty string for a missing key and the text
                                // null for a JSON null, so both count as no password.
                                if (!password.equals("") && !password.equals("null")) {
                                    Intent intent2 = new Intent("action_redenvelope_send_succ");
                                    intent2.putExtra("redenv_password", jsonObject.optString("password"));
                                    String remark = "恭喜发财";
                                    // A missing or empty remark falls back to the default
                                    // greeting.
                                    if (payInfo.containsKey("remark") && !payInfo.getString("remark").equals("")) {
                                        remark = payInfo.getString("remark");
                                    }
                                    intent2.putExtra("redenv_remark", remark);
                                    sendBroadcast(intent2);
                                    for (int i = 0; i < BaseActivity.activityStack.size(); i++) {
                                        if (BaseActivity.activityStack.get(i) instanceof SendRedEnvelopeActivity) {
                                            BaseActivity.activityStack.get(i).finish();
                                        }
                                    }
                                }
                            } else {
                                // Outside a chat, no password opens the contact picker with the
                                // envelope id and contact count; a password opens the
                                // password-wrapped envelope screen instead.
                                String password = jsonObject.optString("password");
                                if (password.equals("") || password.equals("null")) {
                                    Intent intent = new Intent(WebEcpay.this, RedenvAddContactActivity.class);
                                    intent.putExtra("redenv_in_num", jsonObject.optString("BriberyId"));
                                    intent.putExtra("contact_num", jsonObject.optInt("count"));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(WebEcpay.this, WrapCommandRedenvActivity.class);
                                    intent.putExtra("redenv_password", password);
                                    startActivity(intent);
                                }
                            }
                            // Every red-envelope path closes this page after its follow-up screen
                            // or broadcast.
                            finish();
                        } else if (jsonObject.optString("type").equals("CodePayment")) {
                            Intent intent = new Intent(WebEcpay.this, PayToMerchantStateActivity.class);
                            intent.putExtra("orderId", jsonObject.optString("dealId"));
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Plain messages go out as a charge-finish broadcast with the text in msg;
                    // succ is true only when the text starts with succ.
                    Intent intent = new Intent();
                    intent.setAction("com.syncomni.elifechargefinish");
                    intent.putExtra("msg", info);
                    if (info.startsWith("succ")) {
                        intent.putExtra("succ", true);
                    } else if (info.trim().equals("登录超时")) {
                        WebEcpay.this.lastMessage = info;
                        if (action.indexOf(ServerUrls.getInstance().getEcmHost()) != -1) {
                            try {
                                UnionLoginManager.getInstance(WebEcpay.this).loginBySysId("ecpay", new LoginCallbackListener(2));
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast(info);
                                intent.putExtra("succ", false);
                                sendBroadcast(intent);
                                finish();
                            }
                        } else {
                            try {
                                UnionLoginManager.getInstance(WebEcpay.this).loginBySysId("ysh", new LoginCallbackListener(2));
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast(info);
                                intent.putExtra("succ", false);
                                sendBroadcast(intent);
                                finish();
                            }
                        }
                        // Returning here skips the broadcast and finish below; the outcome now
                        // comes from the re-login callback.
                        return;
                    } else {
                        intent.putExtra("succ", false);
                    }
                    // Success and every other message end with the broadcast and closing the page.
                    sendBroadcast(intent);
                    finish();
                }
            }

            // Shows the page's error text, and either button closes the page; a message asking the
            // user to complete personal information also offers the profile screen, passing on
            // product and buyMoneys from the intent.
            @JavascriptInterface
            public void mmoneyError(String info) {
                if (!ownPage) {
                    return;
                }
                if (info.indexOf("请先完善个人信息") != -1) {//提示先完善个人信息
                    showConfirmDialog("提示", info, "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(WebEcpay.this, PerfectUserInfoActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("buyMoneys", buyMoneys);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                } else {//普通提示框
                    showSimpleDialog("提示", info, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        }, "testform");
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back over the WebView: if the previous history entry is about:blank, the history
                // URL resultHandler gives the reply page, the form is sent again instead of
                // stepping back to it; other entries go back normally. Returning true consumes the
                // key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        WebBackForwardList myWebBackForwardList = webView
                                .copyBackForwardList();
                        String page = myWebBackForwardList.getItemAtIndex(
                                myWebBackForwardList.getCurrentIndex() - 1).getUrl();
                        if (page.equals("about:blank")) {
                            submitPayForm();
                        } else {
                            webView.goBack();
                        }
                        return true;
                    }
                    // Returning false passes the key on, so onKeyDown below closes the page when
                    // there is no history.
                    return false;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar follows load progress on the 0 to 100 scale set above and is removed
                // once a load reaches 100.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Script alerts appear as a native dialog that can only be closed with OK;
                // confirming the JsResult lets the script continue, and returning true tells the
                // WebView the alert was handled.
                AlertDialog.Builder b = new AlertDialog.Builder(WebEcpay.this)
                        .setTitle("").setMessage(message)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                b.setCancelable(false);
                b.create();
                b.show();
                return true;
            }
        });
        Intent intent = this.getIntent();
        // Precondition: the intent carries extras holding the payInfo bundle and the action
        // string, since submitPayForm and the page clients read both.
        payInfo = intent.getExtras().getBundle("payInfo");
        action = intent.getExtras().getString("action");
        // product and buyMoneys are kept only to pass to the profile screen from mmoneyError;
        // without the product extra both stay null.
        if (getIntent().hasExtra("product")) {
            product = (Product) intent.getSerializableExtra("product");
            buyMoneys = intent.getStringExtra("buyMoneys");
        }
        try {
            // An absent cache flag counts as false; if either flag is set the token is fetched
            // first and its callback sends the form, otherwise the form goes out at once with an
            // empty token.
            boolean isBindUnion = CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION");
            boolean isUnionLogin = CacheManager.getInstance(this).getObject("IS_UNION_LOGIN") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_UNION_LOGIN");
            if (isBindUnion || isUnionLogin) {
                UnionLoginManager.getInstance(WebEcpay.this).ssoLogin("ecpay", new WebEcpay.LoginCallbackListener(ssoCallId));
            } else {
                submitPayForm();
            }
        } catch (Exception e) {
            // A failure here is only printed, so no request is sent and the WebView stays empty.
            e.printStackTrace();
        }
    }

    /**
     * Joins every payInfo key and value with the "#,#" separator and ends with sso_token and the
     * current token, e.g. payInfo {amt=10} and token T give "amt#,#10#,#sso_token#,#T". Bundle key
     * order is not fixed, so the field order can vary between calls.
     */
    private void submitPayForm() {
        StringBuilder sb = new StringBuilder();
        for (String obj : payInfo.keySet()) {
            sb.append(obj + "#,#");
            sb.append(payInfo.getString(obj) + "#,#");
        }
        sb.append("sso_token#,#");
        sb.append(ssoToken);
        // Actions on the ECM host go through UnionHttpConnection and all others through
        // AsyncHttpRequest.get2; both replies end in resultHandler, which loads the returned HTML.
        if (action.indexOf(ServerUrls.getInstance().getEcmHost()) != -1) {
            UnionHttpConnection httpConn = new UnionHttpConnection(WebEcpay.this);
            httpConn.execute(action, sb.toString(), new LoginCallbackListener(unionCallId));
        } else {
            AsyncHttpRequest httpRequest = new AsyncHttpRequest(this);
            httpRequest.get2(action, sb.toString(), new EcpayResultCallback(ecpayCallId));
        }
    }

    /**
     * One listener type serves three requests, told apart by the id passed in: unionCallId for the
     * ECM form reply, ssoCallId for the token, and 2 for the re-login result.
     */
    class LoginCallbackListener implements UnionHttpConnection.CallbackListener {
        private int callId = -1;

        public LoginCallbackListener(int id) {
            callId = id;
        }

        @Override
        public void callBack(String result) {
            switch (callId) {
                case unionCallId:// UnionHttpConnection请求回调
                    // The reply is posted to resultHandler rather than loaded here, so the WebView
                    // is touched on the thread that owns that handler.
                    Message message2 = new Message();
                    Bundle retBundle2 = new Bundle();
                    retBundle2.putString("retSrc", result);
                    message2.setData(retBundle2);
                    resultHandler.sendMessage(message2);
                    break;
                case ssoCallId://获取token
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // An sso_error of "true" clears the token and stops without sending the
                        // form. Otherwise the token is stored before submitPayForm, which reads
                        // it; a reply with no token throws, which is only printed, and nothing is
                        // sent.
                        if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
                            ssoToken = "";
                            return;
                        } else {
                            ssoToken = jsonObject.getString("token");
                            submitPayForm();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // After a timeout re-login, success fetches a new token when a union flag is set
                // or resends the form at once; any other result, or a throwing token call,
                // broadcasts failure with the saved timeout text and closes the page.
                case 2://重新登录
                    if ("login_sucess".equals(result)) {
                        boolean isBindUnion = CacheManager.getInstance(WebEcpay.this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(WebEcpay.this).getObject("IS_BIND_UNION");
                        boolean isUnionLogin = CacheManager.getInstance(WebEcpay.this).getObject("IS_UNION_LOGIN") == null ? false : (Boolean) CacheManager.getInstance(WebEcpay.this).getObject("IS_UNION_LOGIN");
                        if (isBindUnion || isUnionLogin) {
                            try {
                                UnionLoginManager.getInstance(WebEcpay.this).ssoLogin("ecpay", new WebEcpay.LoginCallbackListener(ssoCallId));
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast("请求失败");
                                Intent intent = new Intent();
                                intent.setAction("com.syncomni.elifechargefinish");
                                intent.putExtra("msg", lastMessage);
                                intent.putExtra("succ", false);
                                sendBroadcast(intent);
                                finish();
                            }
                        } else {
                            submitPayForm();
                        }
                    } else {
                        showToast("请求失败");
                        Intent intent = new Intent();
                        intent.setAction("com.syncomni.elifechargefinish");
                        intent.putExtra("msg", lastMessage);
                        intent.putExtra("succ", false);
                        sendBroadcast(intent);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Callback for AsyncHttpRequest; only ecpayCallId is handled, so a result under any other id
     * is dropped.
     */
    class EcpayResultCallback implements AsyncHttpRequest.ResultCallback {
        private int callId = -1;

        public EcpayResultCallback(int id) {
            callId = id;
        }

        @Override
        public void callBack(String result) {
            switch (callId) {
                case ecpayCallId://支付回调
                    Message message = new Message();
                    Bundle retBundle = new Bundle();
                    retBundle.putString("retSrc", result);
                    message.setData(retBundle);
                    resultHandler.sendMessage(message);
                    break;
            }
        }
    }

    /**
     * 回调处理
     */
    Handler resultHandler = new Handler() {
        // Loads the reply HTML with no base URL and about:blank as its history URL, the entry the
        // WebView back handler looks for to resend the form, then hides the loading indicator.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            webView.loadDataWithBaseURL(null, bundle.getString("retSrc"), "text/html", "utf-8", "about:blank");
            hideLoading();
        }

    };

    /**
     * Back keys not consumed by the WebView listener step back in its history when possible,
     * otherwise close the page; every other key returns false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack(); //goBack()表示返回WebView的上一页面
            } else {
                finish();
            }
            return true;
        }
        return false;
    }
}

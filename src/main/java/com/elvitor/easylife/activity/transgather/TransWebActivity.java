/*
 * Opens a bank card payment page in a WebView carrying a stored session cookie and waits for the
 * page's script to report a result. The script's send call hands the result text through the
 * handler to the main thread, which broadcasts it with a success flag and closes the activity.
 */
package com.elvitor.easylife.activity.transgather;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.util.AppUtil;

/**
 * 转入（ChargeIntoActivity）或转账时余额不足，用银行卡充值的网页。加载 curl（ServerUrls.ecmRechargeUrl），
 * 页面通过 testform.send(info) 返回结果，以 com.syncomni.transchargefinish 广播给 ChargeIntoActivity 与 PaymentModeActivity。
 */
public class TransWebActivity extends BaseActivity {

    private static final int MSG_RESULT = 1;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Kept non-null: a missing "curl" extra becomes an empty string before it is used for the
     * cookie and the load.
     */
    private String url = "";

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_RESULT) {
                String info = (String) msg.obj;
                Intent intent = new Intent("com.syncomni.transchargefinish");
                intent.putExtra("msg", info);
                // The flag is true only for a non-null result starting with "succ"; a null result
                // goes out with the flag false.
                intent.putExtra("succ", info != null && info.startsWith("succ"));
                sendBroadcast(intent);
                // The activity closes as soon as one result has been broadcast.
                finish();
            }
        }
    };

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_web);
        setTitleText("银行卡支付");
        showBackButton();

        url = getIntent().getStringExtra("curl");
        if (url == null) {
            url = "";
        }
        webView = (WebView) findViewById(R.id.wv_trans_web);
        progressBar = (ProgressBar) findViewById(R.id.pb_trans_web);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes each load fetch the payment page fresh from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setTextZoom(100);

        webView.addJavascriptInterface(new Object() {
            // 页面脚本在后台线程调用，结果交给主线程处理
            @JavascriptInterface
            public void send(String info) {
                resultHandler.sendMessage(resultHandler.obtainMessage(MSG_RESULT, info));
            }
        }, "testform");

        AppUtil.bindWebProgress(webView, progressBar);

        // The cookie is set before loadUrl so that the first request already carries the session.
        syncCookie();
        webView.loadUrl(url);
    }

    /**
     * 充值页面在统一账户服务器上，带上统一账户的会话
     */
    private void syncCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        SharedPreferences preferences = getSharedPreferences("pkinfo", MODE_PRIVATE);
        // The session id is read from the "pkinfo" preferences under "union_session"; when it is
        // absent, an empty JSESSIONID is set.
        cookieManager.setCookie(url, "JSESSIONID=" + preferences.getString("union_session", ""));
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history, or else closes the activity with no broadcast;
        // either way the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

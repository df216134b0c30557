/*
 * Opens the award page in a WebView with JavaScript and DOM storage enabled. Before loading, the
 * saved easy_session value is set as the JSESSIONID cookie for that URL, so the page opens inside
 * the app session. Back first moves through the page history.
 */
package com.elvitor.easylife.activity.pay;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;

/**
 * 缴纳热费后的抽奖活动页面（易生活服务器的 awardLogin 页面，带上易生活的会话）
 */
public class HeatAwardActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heat_award);
        setTitleText("缴费抽奖");
        showBackButton();

        webView = (WebView) findViewById(R.id.wv_heat_award);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_heat_award);
        WebSettings webSettings = webView.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // No cache, so every visit loads the page again from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Fixed at 100 so the system font size does not scale the page text.
        webSettings.setTextZoom(100);
        AppUtil.bindWebProgress(webView, progressBar);

        String url = ServerUrls.getInstance().jsonAwardLoginUrl();
        // CookieSyncManager.getInstance below needs createInstance to have been called first.
        CookieSyncManager.createInstance(this);
        SharedPreferences preferences = getSharedPreferences("pkinfo", MODE_PRIVATE);
        // Set before loadUrl so the first request carries the cookie; with no saved session the
        // value is empty.
        CookieManager.getInstance().setCookie(url, "JSESSIONID=" + preferences.getString("easy_session", ""));
        CookieSyncManager.getInstance().sync();
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is one, and only then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows a social insurance lookup page in a WebView, picking one of two server page addresses from
 * the "flag" extra and letting the back key walk the page's history.
 */
package com.elvitor.easylife.activity.pay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;

/**
 * 社保查询页面。传入 title（标题）和 flag（lao养老、yi医疗、bu补缴、clever灵活就业）；
 * 灵活就业打开灵活就业参保查询页，其余打开参保信息查询页。
 */
public class SheBaoActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_she_bao);

        String title = getIntent().getStringExtra("title");
        String flag = getIntent().getStringExtra("flag");
        // When the title extra is missing, the default heading is used so the bar is never blank.
        setTitleText(title == null ? "社保查询" : title);
        showBackButton();

        webView = (WebView) findViewById(R.id.wv_she_bao);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_she_bao);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Fixing text zoom at 100 stops the page layout from scaling with the system font size;
        // the wide viewport and overview mode fit the page to the screen width.
        webSettings.setTextZoom(100);
        AppUtil.bindWebProgress(webView, progressBar);

        // Any other flag, including a missing one, loads the insured info page.
        if ("clever".equals(flag)) {
            webView.loadUrl(ServerUrls.getInstance().getLhjyInsuredInfoUrl());
        } else {
            webView.loadUrl(ServerUrls.getInstance().getInsuredInfoUrl());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and reaches the normal activity handling only
        // when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows the payment service agreement from a server URL in a WebView with a progress bar bound to
 * it.
 */
package com.elvitor.easylife.activity.pay;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;

/**
 * 缴费服务协议
 */
public class PaymentAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_agreement);
        setTitleText("缴费服务协议");
        showBackButton();

        WebView webView = (WebView) findViewById(R.id.wv_payment_agreement);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_payment_agreement);
        // Bound before loadUrl so progress is shown from the start of the load.
        AppUtil.bindWebProgress(webView, progressBar);
        webView.loadUrl(ServerUrls.getInstance().payProtocolUrl());
    }
}

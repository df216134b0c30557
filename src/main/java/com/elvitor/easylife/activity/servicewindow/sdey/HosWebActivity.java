/*
 * Hosts a WebView that shows a single page picked by the "flag" extra. The page is either a file
 * bundled in the app's assets or a hospital page whose URL comes from ServerUrls. onCreate sets up
 * the progress bar, then initWebView builds the menu popup, applies the WebView settings and binds
 * the three toolbar buttons, and loadPageByFlag loads the page. The on-screen back button steps
 * back through web history before closing, the menu button toggles a popup whose items just close
 * it, and the refresh button reloads the page and shows the progress bar again.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;

/**
 * @ClassName: HosWebActivity.java
 * @Description: 医院网页
 */
public class HosWebActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.hos_webv)
    private WebView webView;
    @ViewInject(R.id.back_tv)
    private TextView backButton;
    @ViewInject(R.id.menu_tv)
    private TextView menuButton;
    @ViewInject(R.id.refresh_imv)
    private ImageView refreshButton;
    @ViewInject(R.id.pb)
    private ProgressBar progressBar;
    @ViewInject(R.id.center_linear)
    private LinearLayout centerLayout;
    /**
     * Created in initMenuPopup before any button listener is attached. onClick and onKeyDown both
     * call isShowing on it without a null check.
     */
    private PopupWindow menuPopup;

    /**
     * Set from the intent's "flag" extra in loadPageByFlag, and read only there.
     */
    String pageFlag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_hos_web);
        ViewUtils.inject(this);

        progressBar.setMax(100);

        setTitleText("示例诊疗中心");

        showBackButton();

        initWebView();

        loadPageByFlag();
    }

    private void loadPageByFlag() {
        pageFlag = getIntent().getStringExtra("flag");
        // Progress runs from 0 to 100, matching the maximum set in onCreate. At 100 the bar is
        // hidden, and only the refresh button makes it visible again.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Starts the bar at 10 so it shows some progress before the first progress callback
        // arrives.
        progressBar.setProgress(10);

        // A null, empty or unmatched flag loads nothing, which leaves the WebView blank.
        if (pageFlag != null && !"".equals(pageFlag)) {
            if (pageFlag.equals(AppConstant.BIND_CARD)) {
                webView.loadUrl("file:///android_asset/index.html");
            } else if (pageFlag.equals(AppConstant.CHARGE_CARD)) {
                webView.loadUrl("file:///android_asset/charge.html");
            } else if (pageFlag.equals(AppConstant.REBATE_CARD)) {
                webView.loadUrl("file:///android_asset/rebate.html");
            } else if (pageFlag.equals(AppConstant.BALANCE_CARD)) {
                webView.loadUrl("file:///android_asset/querybalance.html");
            } else if (pageFlag.equals(AppConstant.CHARGE_RECORD)) {
                webView.loadUrl("file:///android_asset/chargerecord.html");
            } else if (pageFlag.equals(AppConstant.HOSPITAL_ORDER)) {
                webView.loadUrl("file:///android_asset/choosetechmical.html");
            } else if (pageFlag.equals(AppConstant.ORDER_RECORD)) {
                webView.loadUrl("file:///android_asset/yuyuejilu.html");
            } else if (pageFlag.equals(AppConstant.CHEMICAL_RESULT)) {
                webView.loadUrl("file:///android_asset/huayanjieguo.html");

            } else if (pageFlag.equals(AppConstant.HOSPITAL_INTRODUCTION)) {
                // 医院简介
                webView.loadUrl(ServerUrls.getInstance().apkHospitalNews1Url());
            } else if (pageFlag.equals(AppConstant.HOSPITAL_PLAN)) {
                // The remaining flags load server pages. Their mapping to the numbered
                // apkHospitalNews URLs does not follow the order of the branches.
                webView.loadUrl(ServerUrls.getInstance().apkHospitalNews3Url());
            } else if (pageFlag.equals(AppConstant.HOSPITAL_CHART)) {
                webView.loadUrl(ServerUrls.getInstance().apkHospitalNews4Url());
            } else if (pageFlag.equals(AppConstant.HOSPITAL_ADDRESS)) {
                webView.loadUrl(ServerUrls.getInstance().apkHospitalNews2Url());
            } else if (pageFlag.equals(AppConstant.HOSPITAL_ALL_PLAN)) {
                webView.loadUrl(ServerUrls.getInstance().apkHospitalNews5Url());
            }
        }
    }

    private void initWebView() {
        // The popup is built first so that menuPopup exists before the buttons that use it get
        // their listeners.
        initMenuPopup();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // The cache is cleared and the cache mode set to LOAD_NO_CACHE, so each load and reload
        // fetches the page instead of reusing stored copies.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

    }

    private void initMenuPopup() {
        // Inflated with a null parent; the popup below sizes itself to this content.
        View inflate = LayoutInflater.from(this).inflate(R.layout.second_hos_webmenu, null);

        TextView shareTv, textsizeTv, complainTv;

        shareTv = (TextView) inflate.findViewById(R.id.share);
        textsizeTv = (TextView) inflate.findViewById(R.id.textsize);
        complainTv = (TextView) inflate.findViewById(R.id.complian);

        // Each of the three menu items only closes the popup and starts no other action.
        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
            }
        });

        textsizeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
            }
        });

        complainTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
            }
        });

        // The last argument makes the popup focusable, so it takes touches and key events while it
        // is shown.
        menuPopup = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // 设置PopupWindow的背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // A fully transparent background, so only the inflated menu layout is visible.
        menuPopup.setBackgroundDrawable(dw);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The on-screen back button steps back through the WebView's history and closes the
            // activity only when no history is left.
            case R.id.back_tv:
                // 回退网页
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.menu_tv:
                // 显示下拉菜单
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                } else {
                    // Shows the popup anchored to the bottom-right of the window that holds
                    // centerLayout, offset by -40 and 80 from that corner.
                    menuPopup.showAtLocation(centerLayout, Gravity.RIGHT | Gravity.BOTTOM, -40, 80);
                }
                break;
            case R.id.refresh_imv:
                // 刷新页面
                progressBar.setVisibility(View.VISIBLE);
                // The bar is made visible again because onProgressChanged hid it when the previous
                // load reached 100.
                webView.reload();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key closes the popup and stops any page still loading, then passes the
        // key to the default handling. Unlike the on-screen back button, it does not step through
        // web history.
        if (keyCode == event.KEYCODE_BACK) {
            if (menuPopup.isShowing()) {
                menuPopup.dismiss();
            }
            if (webView != null) {
                webView.stopLoading();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}

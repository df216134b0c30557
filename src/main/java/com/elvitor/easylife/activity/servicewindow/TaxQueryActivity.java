/*
 * Shows the tax payment query H5 page for the logged-in account in a WebView and manages back
 * navigation around it. onCreate sets up the WebView, registers a "bindInfo" bridge whose
 * isOpenBindHtml call sets bindOpened, and loads paymentH5Url for loginModel.accountId. Both the
 * title-bar and hardware back paths go through goBackOrFinish, which reads that flag and the
 * previous history entry to decide whether to leave or step back.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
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

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;

/**
 * 缴税查询
 */
public class TaxQueryActivity extends BaseActivity {
	private WebView webView;
	/**
	 * Only ever set to true, by page script, so once the bind page reports itself it stays true
	 * for the life of the activity.
	 */
	private boolean bindOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_exam_test);

		webView = (WebView) this.findViewById(R.id.wv_examtest);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setTextZoom(100);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null)
					return true;

				// Every navigation is loaded inside this WebView; returning true stops the default
				// handling.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Exact equality is required, so a redirected or changed home URL skips this and
				// leaves the dialog to onProgressChanged. Clearing history at home makes home the
				// root of the back stack.
				String homeUrl = ServerUrls.getInstance().paymentH5Url(loginModel.accountId);
				if (url.equals(homeUrl)) {
					dismissLoadingDialog();
					webView.clearHistory();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100)
					dismissLoadingDialog();
			}

			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { 
				AlertDialog.Builder builder = new AlertDialog.Builder(TaxQueryActivity.this)
					.setTitle("").setMessage(message)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});

				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void isOpenBindHtml() {
				// Called from page script on a non-UI thread; it only sets the flag that
				// goBackOrFinish reads later.
				bindOpened = true;
			}
		}, "bindInfo");

		this.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					goBackOrFinish();
				} else {
					finish();
				}
			}
		});
		this.setTitleText("缴税查询");

		String url = ServerUrls.getInstance().paymentH5Url(loginModel.accountId);
		webView.loadUrl(url);
	}

	/**
	 * Closes the activity instead of going back when the previous entry ends with
	 * h5ApplicationPath and the bind page has opened; otherwise it steps back one page. At index 0
	 * it does nothing.
	 */
	private void goBackOrFinish() {
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		if (mWebBackForwardList.getCurrentIndex() > 0) {
			String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
			if (historyUrl.endsWith(ServerUrls.getInstance().h5ApplicationPath(loginModel.accountId)) && bindOpened) {
				finish();
			} else {
				webView.goBack();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, and the activity closes when there is no history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				goBackOrFinish();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

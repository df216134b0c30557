/*
 * Hosts a school payment web page that loads only after a single sign-on call returns a token.
 * onCreate sets up the WebView, its navigation and chrome callbacks and a JavaScript bridge named
 * "appExam", then calls queryPayOrder. queryPayOrder's callback payCallback stores the token and
 * loads the exam URL built from ServerUrls. The token and the examHistoryReached flag are shared
 * by the navigation callbacks, both back handlers and reloadPayUrl. File uploads from the page
 * open PhotoPickerActivity, and onActivityResult hands the chosen path to whichever pending
 * ValueCallback was stored.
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
import java.util.ArrayList;

import org.json.JSONObject;

public class SchoolPayActivity extends BaseActivity {
	private WebView webView;
	/**
	 * Request code used both to start the picker and to recognize its result in onActivityResult.
	 */
	private final int photoPickRequestCode = 1;
	/**
	 * Pending single-Uri upload callback, stored by openPhotoPicker and answered in
	 * onActivityResult.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Pending multi-Uri callback from onShowFileChooser; onActivityResult answers it with a Uri or
	 * with null and then clears it.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	
	/**
	 * Token from the SSO response; empty until payCallback succeeds, and appended to each pay URL
	 * that is built.
	 */
	private String token = "";
	/**
	 * Set when navigation reaches the exam-history page; the back handlers then reload the pay
	 * page instead of stepping back, and reset the flag.
	 */
	private boolean examHistoryReached = false;
	private String examHistoryPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Comparing two different literals is always false, so the negated test always picks the
		// first path.
		if (!"test".equals("product"))
			this.examHistoryPath = "/reg.account.AccountCmd.cmd?method=showExamHistory";
		else
			this.examHistoryPath = "/reg/reg.account.AccountCmd.cmd?method=showExamHistory";
			
		this.setContentView(R.layout.activity_school_pay);

		webView = (WebView) this.findViewById(R.id.wv_schoolpay);
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for the page itself and for the appExam bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setTextZoom(100);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for a null URL swallows the navigation, so nothing loads.
				if (url == null)
					return true;
				
				// Spaces are stripped before matching, so a URL that contains spaces can still set
				// the flag.
				if (url.replace(" ", "").contains(examHistoryPath))
					examHistoryReached = true;

				// Exam index and history-by-exam URLs are reloaded with "/regwap" removed, e.g.
				// ".../regwap/reg.exam.ExamCmd.cmd?method=index" becomes
				// ".../reg.exam.ExamCmd.cmd?method=index". Every other URL loads unchanged, and
				// returning true keeps all navigation inside this WebView.
				if (url.contains("regwap/reg.exam.ExamCmd.cmd?method=index") || 
					url.contains("reg.account.AccountCmd.cmd?method=showHistoryByExamId"))
					view.loadUrl(url.replace("/regwap", ""));
				else
					view.loadUrl(url);

				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The home pattern ends in "token=", so contains matches whatever token follows
				// it; the org list is matched only as a URL suffix.
				String homepageUrl = "";
				String orglistUrl = "";

				if (!"test".equals("product")) {
					String payName = null;
					try {
						payName = URLEncoder.encode("日常缴费", "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					homepageUrl = "/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName +
									"&examTypeId=03&header=false&token=";
					orglistUrl  = "/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
				} else {
					String payName = null;
					try {
						payName = URLEncoder.encode("特殊缴费", "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					homepageUrl = "/reg/reg.exam.ExamFind.cmd?method=dispatcher&name=" + payName +
									"&examTypeId=03&header=false&token=";
					orglistUrl  = "/reg/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
				}

				// Reaching either entry page closes the loading dialog and clears history, so back
				// navigation cannot return to pages before it.
				if (url.replace(" ", "").contains(homepageUrl) ||
					url.replace(" ", "").endsWith(orglistUrl)) {
					dismissLoadingDialog();
					webView.clearHistory();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Closes the dialog on full load as well, for pages that never match the entry
				// patterns in onPageFinished.
				if (newProgress == 100)
					dismissLoadingDialog();
			}

			// Shows page alerts as a native dialog that cannot be cancelled, so the script stays
			// blocked until the button confirms the JsResult; returning true marks the alert as
			// handled.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { 
				AlertDialog.Builder builder = new AlertDialog.Builder(SchoolPayActivity.this)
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

			// Stores the single-Uri callback and opens the picker with the camera off and select
			// mode 0; acceptType is not used.
			protected void openPhotoPicker(ValueCallback<Uri> uploadMsg, String acceptType) { 
				uploadMessage = uploadMsg; 
				Intent intent = new Intent(SchoolPayActivity.this, PhotoPickerActivity.class);
		        	intent.putExtra("is_show_camera", false);
			        intent.putExtra("select_mode", 0);
		 		startActivityForResult(intent, photoPickRequestCode);
			}

			protected void openFileChooser(ValueCallback<Uri> uploadMsg) { 
				openPhotoPicker(uploadMsg, ""); 
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) { 
				openPhotoPicker(uploadMsg, acceptType); 
			}

			@Override
            		public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				SchoolPayActivity.this.filePathCallback = filePathCallback;
				Intent intent = new Intent(SchoolPayActivity.this, PhotoPickerActivity.class);
			        intent.putExtra("is_show_camera", false);
			        intent.putExtra("select_mode", 0);
			        startActivityForResult(intent, photoPickRequestCode);
				return true;
            		}
		});
		// Page scripts see this object as "appExam". Its methods run off the UI thread, so both
		// move their work to the UI thread: one posts to the WebView and the other goes through
		// messageHandler.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void reloadPayUrl() {
				webView.post(new Runnable() {
					public void run() {
						SchoolPayActivity.this.reloadPayUrl();
					}
				});
			}
			@JavascriptInterface
			public void sendMessage() {
				messageHandler.sendEmptyMessage(0);
			}
		}, "appExam");

		// Nothing is loaded until the SSO call answers.
		queryPayOrder();

		// Title-bar back uses the same rules as the hardware back key in onKeyDown.
		this.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					if (examHistoryReached) {
						examHistoryReached = false;
						reloadPayUrl();
					} else {
						goBackSkippingPaygate();
					}
				} else {
					finish();
				}
			}
		});
		this.setTitleText("校园缴费");
	}

	/**
	 * Shows the loading dialog before the SSO call; if the call throws at once the dialog is
	 * closed here, otherwise payCallback closes it or the page does.
	 */
	private void queryPayOrder() {
		try {
			showLoadingDialog();
			UnionLoginManager.getInstance(SchoolPayActivity.this).ssoLogin("ecpay", payCallback);
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
		}
	}

	/**
	 * Rebuilds the pay URL from the stored token; with an empty token the URL ends in "token=".
	 */
	private void reloadPayUrl() {
		showLoadingDialog();

		String payName = null;
		if (!"test".equals("product")) {
			try {
				payName = URLEncoder.encode("日常缴费", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			try {
				payName = URLEncoder.encode("特殊缴费", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Parameters are appended with a leading "&" to whatever examUrl returns.
		webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName + "&examTypeId=03&header=false&token=" + token);
	}

	/**
	 * Steps back one page, or two if the previous entry is paygate.html. For example, with history
	 * [home, paygate.html, result] at index 2, goBackOrForward(-2) lands on home. At index 0 it
	 * does nothing.
	 */
	private void goBackSkippingPaygate() {
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		if (mWebBackForwardList.getCurrentIndex() > 0) {
			String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
			if (historyUrl.endsWith("/paygate.html")) {
				webView.goBackOrForward(-2);
			} else {
				webView.goBack();
			}
		}
	}

	// If there are any server errors or sso login errors, click to reload the data
	private UnionHttpConnection.CallbackListener payCallback = new UnionHttpConnection.CallbackListener() {
		// Only a response starting with "{" is parsed. A null or non-JSON response, a parse error
		// or sso_error "true" all end in the error view, whose click reruns queryPayOrder.
		@Override
		public void callBack(String response) {
			hideError();
			if (response != null && response.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
						dismissLoadingDialog();
						showError(-1, "网络错误", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								queryPayOrder();
							}
						});
						return;
					}

					// optString gives "" when the token is missing, so the page still loads, just
					// with an empty token.
					token = jsonObject.optString("token");

					final String payName;
					if (!"test".equals("product")) {
						payName = URLEncoder.encode("日常缴费", "UTF-8");
					} else {
						payName = URLEncoder.encode("特殊缴费", "UTF-8");
					}

					// Posting runs loadUrl on the WebView's UI thread whichever thread delivers
					// the callback.
					webView.post(new Runnable() {
						public void run() {
							webView.loadUrl(ServerUrls.getInstance().examUrl() + "&name=" + payName +
									"&examTypeId=03&header=false&token=" + token);
						}
					});
					// Returning here skips the shared error path below; the loading dialog stays
					// up until the page finishes.
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			dismissLoadingDialog();
			showError(-1, "网络错误", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryPayOrder();
				}
			});
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there, as UI calls
	 * require.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showLoadingDialog();
			queryPayOrder();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Uses the first entry of the "picker_result" list. API 21 and up answer filePathCallback,
		// older versions answer uploadMessage. A null, empty or "null" path shows a toast and
		// falls through to the null answers below.
		if(resultCode == RESULT_OK && requestCode == photoPickRequestCode){
			if(data != null){
				ArrayList<String> list = data.getStringArrayListExtra("picker_result");
				String photopath = list.get(0);
				if (Build.VERSION.SDK_INT >= 21) {
					if (this.filePathCallback != null) {
						if (photopath != null && !photopath.equals("") && !photopath.equals("null")) {
							Uri uri = Uri.fromFile(new File(photopath));
							this.filePathCallback.onReceiveValue(new Uri[]{uri});
							this.filePathCallback = null;
							return;
						} else {
							showToast("未找到源文件");
						}
					}
				} else {
					if (uploadMessage != null) { 
						if (photopath != null && !photopath.equals("") && !photopath.equals("null")) {
							Uri result = Uri.fromFile(new File(photopath));
							uploadMessage.onReceiveValue(result);
							return;
						} else { 
							showToast("未找到源文件");
						}
					}
				}
			}
		}

		// A cancelled, failed or unmatched result answers the pending callbacks with null and
		// clears them, so the page is not left waiting on its chooser.
		if(uploadMessage != null){
		    uploadMessage.onReceiveValue(null);
		    uploadMessage = null;
		}

		if (this.filePathCallback != null) {
			this.filePathCallback.onReceiveValue(null);
			this.filePathCallback = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only while the WebView has history; otherwise the default
		// handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			if (examHistoryReached) {
				examHistoryReached = false;
				reloadPayUrl();
			} else {
				goBackSkippingPaygate();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Hosts a web exam site in a WebView after a single sign-on exchange. loadExamData asks
 * UnionLoginManager for an "ecpay" login, and examCallback loads the exam URL with the returned
 * token. That token is reused when the page calls backHomePage or the user backs out of the exam
 * history page. The WebView clients rewrite some links, clear history on the home and
 * organisation-list pages and show page alerts as native dialogs. File choosers are routed to
 * PhotoPickerActivity, and onActivityResult hands the picked file back to the page.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.annotation.TargetApi;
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
import java.util.ArrayList;

import org.json.JSONObject;

public class ExamActivity extends BaseActivity {
	private WebView webView;
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> filePathCallback;
	private String token = "";
	/**
	 * Set when a followed URL contains examUrlPath. While it is true, back reloads the home page
	 * instead of stepping back through history.
	 */
	private boolean examPageLoaded = false;
	private String examUrlPath = "";
	private final int fileChooserRequestCode = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two literals never match, so the path without the "/reg" prefix is always used. The
		// same holds for the page checks in onPageFinished.
		if("test".equals("product")) {
			examUrlPath = "/reg/reg.account.AccountCmd.cmd?method=showExamHistory";
		} else {
			examUrlPath = "/reg.account.AccountCmd.cmd?method=showExamHistory";
		}
		setContentView(R.layout.activity_exam);
		webView = (WebView) findViewById(R.id.webview_exam);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
		// Fixes text scaling at 100%, so the system font size does not change the page layout.
		webSettings.setTextZoom(100);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url == null){
					return true;
				}
				if(url.replace(" ", "").contains(examUrlPath)){
					examPageLoaded = true;
				}
				// Removes every "/regwap" from these two kinds of URL, so
				// ".../regwap/reg.exam.ExamCmd.cmd?method=index" loads as
				// ".../reg.exam.ExamCmd.cmd?method=index". Returning true means the WebView never
				// loads a link on its own.
				if(url.contains("regwap/reg.exam.ExamCmd.cmd?method=index") || url.contains("reg.account.AccountCmd.cmd?method=showHistoryByExamId")){
					view.loadUrl(url.replace("/regwap", ""));
				}else{
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String urlHome;
				String urlOrgList;
				if(!"test".equals("product")) {
					urlHome = "/reg.exam.ExamFind.cmd?method=dispatcher&header=false&token=";
					urlOrgList = "/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
				} else {
					urlHome = "/reg/reg.exam.ExamFind.cmd?method=dispatcher&header=false&token=";
					urlOrgList = "/reg/regwap/reg.exam.SchoolCmd.cmd?method=goOrgList";
				}
				// Once the home or organisation-list page finishes, history is cleared. canGoBack
				// is then false there, so back leaves the activity.
				if(url.replace(" ", "").contains(urlHome) || url.replace(" ", "").endsWith(urlOrgList)){
					dismissLoadingDialog();
					webView.clearHistory();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress == 100){
					dismissLoadingDialog();
				}
			}

			// The dialog cannot be dismissed with back, so the page waits until OK calls
			// result.confirm. Returning true tells the WebView the alert has been handled.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder b2 = new AlertDialog.Builder(ExamActivity.this)
					.setTitle("")
						.setMessage(message)
						.setPositiveButton("ok",
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								});
				//禁止响应按back键的事件
				b2.setCancelable(false);
				b2.create();
				b2.show();

				return true;
			}

			// Chooser hooks for older WebViews, which call these by name. The stored callback is
			// answered in onActivityResult.
			protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				ExamActivity.this.uploadMessage = uploadMsg;
				Intent intent = new Intent(ExamActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", false);
				intent.putExtra("select_mode", 0);
				startActivityForResult(intent, fileChooserRequestCode);
			}
			protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			//For Android API >= 21 (5.0 OS)
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true commits the activity to answering filePathCallback, which
				// onActivityResult does with the picked file or with null.
				ExamActivity.this.filePathCallback = filePathCallback;
				Intent intent = new Intent(ExamActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", false);
				intent.putExtra("select_mode", 0);
				ExamActivity.this.startActivityForResult(intent, fileChooserRequestCode);
				return true;
			}
		});
		// Exposed to page scripts as appExam. Its methods run off the main thread, which is why
		// they post to the WebView or send a message to reloadHandler.
		webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void backHomePage(){
				webView.post(new Runnable(){
					@Override
					public void run() {
						loadHomePage();
					}
				});
			}

			@JavascriptInterface
			public void reload() {
				reloadHandler.sendEmptyMessage(0);
			}
		}, "appExam");
		loadExamData();
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					if (examPageLoaded) {
						examPageLoaded = false;
						loadHomePage();
					} else {
						goBackInWebView();
					}
				} else {
					finish();
				}
			}
		});
		setTitle(R.string.service_exam);
	}

	/**
	 * Any body that is not a JSON object, fails to parse or carries sso_error "true" leads to the
	 * network error with a retry. Otherwise the token (empty if absent) is stored and appended
	 * after "&header=false&token=" to the exam URL.
	 */
	private UnionHttpConnection.CallbackListener examCallback = new UnionHttpConnection.CallbackListener() {
		@Override
		public void callBack(String object) {
			hideError();
			if (object != null && object.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(object);
					if(jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))){
						dismissLoadingDialog();
						showError(-1, "网络错误", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadExamData();
							}
						});
						return;
					}
					token = jsonObject.optString("token");
					webView.post(new Runnable(){
						@Override
						public void run() {
							webView.loadUrl(ServerUrls.getInstance().examUrl() + "&header=false&token=" + token);
						}
					});
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			dismissLoadingDialog();
			showError(-1, "网络错误", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadExamData();
				}
			});
		}
	};

	/**
	 * Created along with the activity on the main thread, so a reload from a page script runs
	 * showLoadingDialog and loadExamData there.
	 */
	private Handler reloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showLoadingDialog();
			loadExamData();
		}
	};
	
	private void loadExamData() {
		try {
			showLoadingDialog();
			// If ssoLogin throws, the dialog is dismissed and nothing else is shown.
			UnionLoginManager.getInstance(this).ssoLogin("ecpay", examCallback);
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
		}
	}
	private void loadHomePage(){
		showLoadingDialog();
		webView.loadUrl(ServerUrls.getInstance().examUrl() + "&header=false&token=" + token);
	}

	private void goBackInWebView() {
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		if (mWebBackForwardList.getCurrentIndex() > 0) {
			// Example: history is home, paygate.html, result, and the current index is 2. The
			// previous entry is the gateway, so the WebView jumps two steps back to home.
			if(mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().endsWith("/paygate.html")) {
				webView.goBackOrForward(-2);
			} else {
				webView.goBack();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked file goes to whichever callback matches the API level, and the method returns.
		// A cancel, missing data, an empty path or another request code falls through to the code
		// below.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case fileChooserRequestCode:
					if (data != null) {
						ArrayList<String> photoPaths = data.getStringArrayListExtra("picker_result");
						String photoPath = photoPaths.get(0);
						if (Build.VERSION.SDK_INT >= 21) {
							if(filePathCallback != null) {
								if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
									Uri uri = Uri.fromFile(new File(photoPath));
									Uri[] uris = new Uri[]{uri};
									filePathCallback.onReceiveValue(uris);
									filePathCallback = null;
									return;
								} else {
									showToast("未找到源文件");
								}
							}
							break;
						} else {
							if(uploadMessage != null) {
								if (photoPath != null && !photoPath.equals("") && !photoPath.equals("null")) {
									Uri uri = Uri.fromFile(new File(photoPath));
									uploadMessage.onReceiveValue(uri);
									return;
								} else {
									showToast("未找到源文件");
								}
							}
							break;
						}
					}
			}
		}
		// Answers any callback still pending with null, so the page's file input is not left
		// waiting.
		if(uploadMessage != null) {
			uploadMessage.onReceiveValue(null);
			uploadMessage = null;
		}
		if(filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Follows the same back rules as the title-bar button, except that with no WebView history
		// the default key handling runs instead of finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			if (examPageLoaded) {
				examPageLoaded = false;
				loadHomePage();
			} else {
				goBackInWebView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows a web page in a WebView, taking its address, title and a flag from the launching intent,
 * and links the page to the app through two JavaScript bridges named "imageUrl" and "testform".
 * Bridge calls that touch the UI, such as opening the share board or logging in again, are posted
 * to a main-thread Handler. Clicking a share board entry picks an image: a page-supplied remote
 * image, a snapshot of the WebView, or a bundled drawable. That image then goes to
 * shareToPlatform. The sharing field blocks repeat clicks until a share callback, an image load
 * error or onResume clears it.
 */
package com.elvitor.easylife.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.pay.HeatFlowActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.model.ShareMediaHelper;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.ByteArrayOutputStream;

public class CommenWebActivity extends BaseActivity {

	/**
	 * Filled by ViewUtils.inject in onCreate, so webView and progressBar are only usable after
	 * that call.
	 */
	@ViewInject(R.id.hos_webv)
	private WebView webView;
	@ViewInject(R.id.pb)
	private ProgressBar progressBar;

	/**
	 * Read from the "flag" extra with default 0; only the value 666 is checked, and it shows the
	 * notice dialog.
	 */
	private int flag;

	/**
	 * Loaded by setupViews and again after a re-login. Its host decides which links stay inside
	 * the WebView, and its prefix or exact match picks the share image source.
	 */
	String url = "";
	String title = "";

	private ShareAction shareAction = null;
	private ShareBoardlistener shareBoardListener = null;
	/**
	 * Set true when a share board entry is accepted. If none of the image branches in onclick
	 * matches, it stays true until onResume.
	 */
	private boolean sharing = false;

	/**
	 * Each share outcome shows a toast with the platform name from ShareMediaHelper and clears
	 * sharing so another share can start.
	 */
	private UMShareListener shareCallback = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Toast.makeText(CommenWebActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享成功啦",
					Toast.LENGTH_SHORT).show();
			sharing = false;
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(CommenWebActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享失败啦",
					Toast.LENGTH_SHORT).show();
			sharing = false;
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(CommenWebActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享取消了",
					Toast.LENGTH_SHORT).show();
			sharing = false;
		}
	};

	private final int msgShare = 0;
	private final int msgRelogin = 1;
	/**
	 * Created as a field, so it is bound to the thread that builds the activity (the main thread).
	 * JavaScript bridge methods therefore post here rather than touching UI objects directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case msgShare:
					shareAction.open();
					break;
				case msgRelogin:
					showLoadingDialog();
					try {
						// A result of "login_sucess" refreshes the session cookie and reloads url.
						// Any other result shows a toast and closes the screen.
						UnionLoginManager.getInstance(CommenWebActivity.this)
								.loginBySysId("ysh", new UnionHttpConnection.CallbackListener() {
									@Override
									public void callBack(String result) {
										dismissLoadingDialog();

										if (result.equals("login_sucess")) {
											// The cookie is set before loadUrl so that the
											// reloaded request carries the new session.
											syncCookie("easylife");
											webView.loadUrl(url);

										} else {

											showToast("请求失败，请重新进入");
											finish();
										}
									}
								});
					} catch (Exception e) {
						// If starting the login throws, only the loading dialog is hidden; the
						// current page stays as it is.
						dismissLoadingDialog();
						e.printStackTrace();
					}
					break;

				default:
					break;
			}
		}
	};

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commen_web_layout);
		ViewUtils.inject(this);

		// getStringExtra returns null for a missing extra, which replaces the empty defaults.
		// setupViews then calls title.equals and loads url directly, so both extras are expected.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		flag = getIntent().getIntExtra("flag", 0);

		if (flag == 666) {
			showNoticeDialog();
		}

		progressBar.setMax(100);
		// Clearing the cache together with LOAD_NO_CACHE makes each opening fetch the page fresh
		// from the network.
		webView.clearCache(true);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Fixing text zoom at 100 keeps the page text from being rescaled by the system font size
		// setting.
		webSettings.setTextZoom(100);
		webSettings.setDomStorageEnabled(true);
		
		// The page stores the image to share by calling getImageUrl on this bridge. The value
		// lands in imageUrl and is read when a share board entry is clicked.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void getImageUrl(String imgUrl) {
				imageUrl = imgUrl;

			}
		}, "imageUrl");

		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void share(String s) {
				// The argument is ignored; the call only asks the handler to open the share board
				// on the main thread.
				handler.sendEmptyMessage(msgShare);
			}

			@JavascriptInterface
			public void getChance() {
				boolean isBind = false;
				if (CacheManager.getInstance(CommenWebActivity.this).getObject("IS_BIND_EASYLIFE") != null)
					isBind = (Boolean) CacheManager.getInstance(CommenWebActivity.this).getObject("IS_BIND_EASYLIFE");
				Intent intent = new Intent();
				if (isBind) {
					intent.setClass(CommenWebActivity.this, HeatFlowActivity.class);
					intent.putExtra("isLottery", true);
					startActivity(intent);
					finish();
				} else {
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
					AppConstant.sessionKey = "HeatFlowActivity";
					intent = new Intent(CommenWebActivity.this, BindElifeActivity.class);
					intent.putExtra("content", AppConstant.userId);
					intent.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intent);
					finish();
				}
			}

			@JavascriptInterface
			public void send(String str) {
				// Only this exact text triggers a re-login; every other message is ignored.
				if (str.equals("登录超时")) {
					handler.sendEmptyMessage(msgRelogin);
				}
			}
		}, "testform");

		shareBoardListener = new ShareBoardlistener() {

			@Override
			public void onclick(SnsPlatform platform, final SHARE_MEDIA media) {
				if (sharing)
					return;
				sharing = true;
				// The branch order sets priority. An imageUrl starting with "http" wins. Otherwise
				// a url under the credit card address uses a WebView snapshot, and the award login
				// url uses a bundled drawable.
				if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
					showLoadingDialog();
					RequestQueue mQueue = Volley.newRequestQueue(CommenWebActivity.this);
					ImageRequest imageRequest = new ImageRequest(imageUrl,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap response) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// The downloaded bitmap is re-encoded as JPEG at quality 48
									// and decoded back, so the shared image carries that
									// compression level.
									response.compress(Bitmap.CompressFormat.JPEG, 48, baos);

									Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(),
											0, baos.toByteArray().length);
									UMImage umimg = new UMImage(CommenWebActivity.this, bitmap);
									shareToPlatform(media, umimg);
									dismissLoadingDialog();
								}
							}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoadingDialog();
							showToast("生成分享图片失败！");
							// Clearing the flag lets the user pick a platform again after the
							// failed download.
							sharing = false;
						}
					});
					mQueue.add(imageRequest);
				} else if (url.startsWith(ServerUrls.getInstance().creditCardUrl())) {
					webView.setDrawingCacheEnabled(true);
					webView.buildDrawingCache();
					// createBitmap copies the WebView drawing cache, giving a snapshot of what is
					// currently shown.
					Bitmap bmp = Bitmap.createBitmap(webView.getDrawingCache());
					UMImage umimg = new UMImage(CommenWebActivity.this, bmp);
					shareToPlatform(media, umimg);
				} else if (url.equals(ServerUrls.getInstance().jsonAwardLoginUrl())) {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.elife_award_share);

					UMImage umimg = new UMImage(CommenWebActivity.this, bmp);
					shareToPlatform(media, umimg);
				}
			}
		};
		// The board lists the platforms in ShareMediaHelper.shareMediaPlatforms, and each click
		// goes to shareBoardListener.
		shareAction = new ShareAction(this).setDisplayList(ShareMediaHelper.shareMediaPlatforms)
				.setShareboardclickCallback(shareBoardListener);

		setupViews();
	}

	/**
	 * Initialize the views of current activity
	 */
	private void setupViews() {

		// An empty title falls back to a default title text. A share button is added only when the
		// trimmed title equals one specific text.
		if (title.equals(""))
			setTitleText("联行支付");
		else
			setTitleText(title);
		showBackButton();
		if (title.trim().equals("宣传")) {
			setRightText("分享");
			setMoreClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareAction.open();
				}
			});
		}

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and never shown again, so later navigations show no
				// progress.
				progressBar.setProgress(newProgress);
				if (newProgress == 100)
					progressBar.setVisibility(View.GONE);
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri target = Uri.parse(url);
				String host = Uri.parse(CommenWebActivity.this.url).getHost();
				if (host != null && host.equalsIgnoreCase(target.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, target));
					} catch (ActivityNotFoundException e) {
						// When no app can open the link, the error is only logged and the page
						// stays where it is.
						e.printStackTrace();
					}
				}

				return true;
			}

		});

		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Asking for focus on touch down and up lets page input fields get keyboard focus.
				// Returning false leaves the touch to the WebView's own handling.
				if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && v.hasFocus() == false)
					v.requestFocus();
				return false;
			}
		});

		webView.loadUrl(url);

	}

	/**
	 * Written by the "imageUrl" bridge and read when a share board entry is clicked; empty means
	 * the page supplied no remote image.
	 */
	private String imageUrl = "";

	/**
	 * Copies a saved session id from the "pkinfo" preferences into a JSESSIONID cookie for url.
	 * The tag "union" reads union_session and "easylife" reads easy_session; any other tag gives
	 * an empty id. For example, easy_session "abc" gives the cookie "JSESSIONID=abc".
	 */
	private void syncCookie(String tag) {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		SharedPreferences sharepreferences = this.getSharedPreferences("pkinfo", MODE_PRIVATE);
		String JsessionID = "";

		if (tag.equals("union"))
			JsessionID = sharepreferences.getString("union_session", "");
		else if (tag.equals("easylife"))
			JsessionID = sharepreferences.getString("easy_session", "");

		cookieManager.setCookie(url, "JSESSIONID=" + JsessionID);
		CookieSyncManager.getInstance().sync();
	}

	private void shareToPlatform(SHARE_MEDIA share_media, UMImage image) {
		// Every platform gets the same image; QZONE also gets a title, text and target link, and
		// SINA also gets text. For any other media nothing is sent, so sharing stays set until
		// onResume.
		if (share_media == SHARE_MEDIA.WEIXIN) {
			new ShareAction(CommenWebActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareCallback)
					.withMedia(image).share();
		} else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
			new ShareAction(CommenWebActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
					.setCallback(shareCallback).withMedia(image).share();
		} else if (share_media == SHARE_MEDIA.QQ) {
			new ShareAction(CommenWebActivity.this).setPlatform(SHARE_MEDIA.QQ).setCallback(shareCallback)
					.withMedia(image).share();
		} else if (share_media == SHARE_MEDIA.QZONE) {
			new ShareAction(CommenWebActivity.this).setPlatform(SHARE_MEDIA.QZONE)
					.setCallback(shareCallback)
					.withTitle("联行支付钱包")
					.withText("安全快捷，随时随地支付。")
					.withTargetUrl("http://d.wallet.example")
					.withMedia(image).share();
		} else if (share_media == SHARE_MEDIA.SINA) {
			new ShareAction(CommenWebActivity.this).setPlatform(SHARE_MEDIA.SINA).setCallback(shareCallback)
					.withText("联行支付钱包").withMedia(image).share();
		}
	}

	public void showNoticeDialog() {
		// The dialog cannot be cancelled, so only its button closes it.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("该服务由蚂蚁车生活平台独立提供")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag here covers returning from a share app without any callback having
		// fired.
		sharing = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history and closes the screen only when there is none;
			// other keys return false.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The share SDK receives results from platform screens through this call, so its share
		// callbacks depend on it.
		UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
	}
}

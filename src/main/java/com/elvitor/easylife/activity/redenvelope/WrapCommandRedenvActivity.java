/*
 * Shows a red envelope password that arrives by intent and lets the user share it as a generated
 * picture. Picking a platform on the Umeng share board downloads the user's avatar with Volley.
 * The avatar and the password are drawn onto a background image, and a ShareAction sends the
 * result with shareListener as its callback. The sharing flag is set when a platform is picked and
 * is cleared by each listener callback, by a failed download and by onResume. The back button and
 * the back key both reopen RedEnvelopeMainActivity.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ShareMediaHelper;
import com.elvitor.easylife.util.BitmapUtils2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class WrapCommandRedenvActivity extends BaseActivity{
	private TextView passwordView;
	private ShareBoardlistener shareBoardListener = null;
	private ShareAction shareAction = null;
	/**
	 * Stays empty when the intent has no "redenv_password" extra, and then an empty password is
	 * drawn and shared.
	 */
	private String password = "";
	/**
	 * True from the moment a platform is picked until an outcome arrives, so a second tap cannot
	 * start a parallel download and share.
	 */
	private boolean sharing = false;
	/**
	 * Each callback shows a toast with the platform name from ShareMediaHelper and releases the
	 * sharing flag.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			ShareMediaHelper shareMediaHelper = ShareMediaHelper.getInstance();
			Toast.makeText(WrapCommandRedenvActivity.this, shareMediaHelper.getPlatformName(platform) + " 分享成功啦", Toast.LENGTH_SHORT).show();
			sharing = false;
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			ShareMediaHelper shareMediaHelper = ShareMediaHelper.getInstance();
			Toast.makeText(WrapCommandRedenvActivity.this, shareMediaHelper.getPlatformName(platform) + " 分享失败啦", Toast.LENGTH_SHORT).show();
			sharing = false;
		}
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			ShareMediaHelper shareMediaHelper = ShareMediaHelper.getInstance();
			Toast.makeText(WrapCommandRedenvActivity.this, shareMediaHelper.getPlatformName(platform) + " 分享取消了", Toast.LENGTH_SHORT).show();
			sharing = false;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrapcommandredenv);
		passwordView = (TextView) findViewById(R.id.tv_redenv_password);
		if(getIntent().hasExtra("redenv_password")){
			password = getIntent().getStringExtra("redenv_password");
			passwordView.setText(password);
		}
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WrapCommandRedenvActivity.this, RedEnvelopeMainActivity.class);
				// CLEAR_TOP returns to an existing RedEnvelopeMainActivity by closing the
				// activities above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		//设置标题
		setTitleText("悦享红包");
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_lv);
		titleLayout.setBackgroundColor(getResources().getColor(R.color.red_envelope_theme_red));
		
		shareBoardListener = new ShareBoardlistener() {

			@Override
			public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA media) {
				if(sharing) return;
				sharing = true;
				showLoadingDialog();
				RequestQueue requestQueue = Volley.newRequestQueue(WrapCommandRedenvActivity.this);
				// The 0, 0 size limits make Volley decode the avatar at loginModel.accHead without
				// downscaling, and ARGB_8888 keeps full colour before it is scaled to 120 by 120.
				ImageRequest imageRequest = new ImageRequest(loginModel.accHead,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap accountBitmap) {
								dismissLoadingDialog();
								// The background is forced to 720 by 1280, so the avatar's
								// top-left corner lands at (360 - 60, 640 - 20) = (300, 620),
								// which centres the 120-pixel avatar horizontally.
								Bitmap shareBgBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_redenv_share), 720, 1280, true);
								Bitmap scaledAccountBitmap = Bitmap.createScaledBitmap(accountBitmap, 120, 120, true);
								Bitmap compoundBitmap = BitmapUtils2.mergeBitmap(scaledAccountBitmap, shareBgBitmap, shareBgBitmap.getWidth()/2 - 60, shareBgBitmap.getHeight()/2 - 20, null);
								shareBgBitmap.recycle();
								scaledAccountBitmap.recycle();
								// A second 120 by 120 image is merged at the same spot, so it is
								// drawn over the downloaded avatar.
								Bitmap head2 = BitmapFactory.decodeResource(getResources(), R.drawable.user_avator_head_red);
								Bitmap scaledHeadBitmap2 = Bitmap.createScaledBitmap(head2, 120, 120, true);
								compoundBitmap = BitmapUtils2.mergeBitmap(scaledHeadBitmap2, compoundBitmap, shareBgBitmap.getWidth()/2 - 60, shareBgBitmap.getHeight()/2 - 20, null);
								Paint textPaint = new Paint();
								textPaint.setColor(Color.WHITE);
								textPaint.setTextSize(80);
								// Draws the password in white at size 80. On a 720 by 1280 result
								// the text starts at x = 360 - 135 = 225 and y = 640 + 230 = 870,
								// below the avatar.
								Bitmap resultBitmap = BitmapUtils2.drawTextOnBitmap(password, compoundBitmap, compoundBitmap.getWidth()/2 - 135, compoundBitmap.getHeight()/2 + 230, textPaint);
								UMImage image = new UMImage(WrapCommandRedenvActivity.this, resultBitmap);
								// WEIXIN, WEIXIN_CIRCLE and QQ get the image alone. QZONE also
								// gets a title, text with the password and a target URL, and SINA
								// gets text with the password. Any other platform shares nothing,
								// and sharing stays set until onResume.
								if (media == SHARE_MEDIA.WEIXIN) {
									new ShareAction(WrapCommandRedenvActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
											.setCallback(shareListener)
											.withMedia(image)
											.share();
								} else if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
									new ShareAction(WrapCommandRedenvActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
											.setCallback(shareListener)
											.withMedia(image)
											.share();
								} else if (media == SHARE_MEDIA.QQ) {
									new ShareAction(WrapCommandRedenvActivity.this).setPlatform(SHARE_MEDIA.QQ)
											.setCallback(shareListener)
											.withMedia(image)
											.share();
								} else if (media == SHARE_MEDIA.QZONE) {
									new ShareAction(WrapCommandRedenvActivity.this).setPlatform(SHARE_MEDIA.QZONE)
											.setCallback(shareListener)
											.withTitle("悦享钱包")
											.withText("悦享钱包，口令红包："+ password)
											.withTargetUrl("http://d.yuexiang.example")
											.withMedia(image)
											.share();
								} else if (media == SHARE_MEDIA.SINA) {
									new ShareAction(WrapCommandRedenvActivity.this).setPlatform(SHARE_MEDIA.SINA)
											.setCallback(shareListener)
											.withText("悦享口令红包，口令："+ password)
											.withMedia(image)
											.share();
								}
							}
						}, 0, 0, Bitmap.Config.ARGB_8888,
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A failed avatar download ends the flow here, so the flag is
								// cleared for another try.
								dismissLoadingDialog();
								showToast("生成分享图片失败！");
								sharing = false;
							}
						});
				requestQueue.add(imageRequest);
			}
		};

		// Built once and reused each time the board is opened. The chosen platform goes to
		// shareBoardListener.
		shareAction = new ShareAction(this)
				.setDisplayList(ShareMediaHelper.shareMediaPlatforms)
				.setShareboardclickCallback(shareBoardListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the foreground always unlocks sharing, even if a share left the app
		// before any listener callback fired.
		sharing = false;
	}

	public void onClick(View v){
		if(v.getId() == R.id.btn_share){
			openShareBoard();
		}
	}

	private void openShareBoard() {
		shareAction.open();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also handed to UMShareAPI, so the share SDK can complete flows it
		// started through other apps.
		UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the title-bar back button. super.onKeyDown still runs afterwards for the same
		// key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(WrapCommandRedenvActivity.this, RedEnvelopeMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the signed-in user's nickname, account number, avatar and a server-issued QR code, and
 * lets the user share a composed poster of them through the Umeng share board. onCreate fills the
 * profile views, builds the share-board listener, wires the title-bar button to open the board and
 * then calls loadQrCode. The HTTP reply reaches responseCallback, which verifies the signature,
 * renders the QR string into qrBitmap and shows it. The share listener reads qrBitmap and the
 * visible views to build the poster, and shareResultListener clears the isSharing guard when a
 * share finishes.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.ShareMediaHelper;
import com.elvitor.easylife.qrcode.Input;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import org.json.JSONException;
import org.json.JSONObject;

public class MyQRCodeActivity extends BaseActivity {
	private TextView nickNameView;
	private TextView accountIdView;
	private ImageView avatarView;
	private ImageView qrCodeView;
	private ShareAction shareAction=null;
	private ShareBoardlistener shareBoardListener=null;
	/**
	 * Stays null until a signed reply has been rendered, and sharing is refused while it is null.
	 */
	private Bitmap qrBitmap;
	/**
	 * Blocks a second poster from being built while a share is in progress; only the three
	 * shareResultListener callbacks set it back to false.
	 */
	private boolean isSharing=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_userqrcode);
		// FLAG_SECURE keeps the QR code out of screenshots and screen recordings.
		this.getWindow().setFlags(LayoutParams.FLAG_SECURE,LayoutParams.FLAG_SECURE);
		nickNameView=(TextView)findViewById(R.id.myaccount);
		accountIdView=(TextView)findViewById(R.id.tv_email);
		avatarView=(ImageView)findViewById(R.id.iv_myavator);
		qrCodeView=(ImageView)findViewById(R.id.img_qrcode);
		setTitle(R.string.user_qrcode);
		showBackButton();
		if(loginModel!=null){
			// The name falls back from nickname to account name to a fixed placeholder, and a null
			// or empty value counts as missing at each step.
			if(loginModel.accNick != null && !loginModel.accNick.equals("")) {
				nickNameView.setText(loginModel.accNick);
			}else if(loginModel.accountName!=null&&!"".equals(loginModel.accountName)){
				nickNameView.setText(loginModel.accountName);
			}else{
				nickNameView.setText("未设置昵称");
			}
			if(loginModel.accountId!=null&&!loginModel.accountId.equals("")){
				accountIdView.setText(loginModel.accountId);
			}else{
				accountIdView.setText(AppConstant.cardNo);
			}
			AvatarLoader.loadAvatar(this,bitmapUtils,avatarView,loginModel.accHead);
		}
		shareBoardListener=new ShareBoardlistener() {
			@Override
			public void onclick(SnsPlatform platform, SHARE_MEDIA shareMedia) {
				// The guard is checked before any bitmap work, so repeated taps do not allocate
				// several posters.
				if(isSharing) return;
				// 二维码尚未加载成功时无法生成分享图片
				if(qrBitmap==null) return;
				isSharing=true;
				int[] backgroundColors = new int[60000];
				for (int i = 0; i < 58277; i++) {
					backgroundColors[i] = 0xFFFFFFFF;
				}
				Bitmap sampleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.user_qrcode_share_bg);
				// The poster is a fixed 663x880 canvas, and every later offset is in these pixels.
				Bitmap bitmapBg = Bitmap.createScaledBitmap(sampleBmp, 663, 880, true);  // 背景设定
				sampleBmp.recycle();

				// 头像及头像外框
				Bitmap bitmapAvatorCover = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_qrcode_avator_cover), 102, 102, true);
				Bitmap bitmapAvator;
				Drawable drawable=avatarView.getDrawable();
				// The avatar is taken from the on-screen ImageView, so the poster shows whatever
				// AvatarLoader has already displayed there.
				bitmapAvator = Bitmap.createBitmap(102, 102, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapAvator);
				drawable.setBounds(0, 0, 102, 102);
				drawable.draw(canvas);

				Bitmap bitmapMergeAvator = BitmapUtils2.mergeBitmap(bitmapAvator,bitmapBg,50, 40,null);
				drawable.setBounds(0, 0, avatarView.getWidth(), avatarView.getHeight());//恢复初始，避免在别处引用时出错

				// Each input is recycled right after the merge that uses it, so every merge must
				// produce a new bitmap rather than return or keep its input.
				bitmapBg.recycle();
				bitmapAvator.recycle();

				Bitmap bitmapMergeAvatorCover = BitmapUtils2.mergeBitmap(bitmapAvatorCover,bitmapMergeAvator,50, 40,null);
				bitmapMergeAvator.recycle();
				bitmapAvatorCover.recycle();

				Paint myPaint = new Paint(getResources().getColor(R.color.black));
				// 昵称
				myPaint.setTextSize(28);
				// The text is read from the views, so the poster repeats the fallbacks chosen in
				// onCreate: the nickname at y=78 in size 28 and the account at y=119 in size 22.
				Bitmap bitmapMergeName = BitmapUtils2.drawTextOnBitmap(nickNameView.getText().toString(), bitmapMergeAvatorCover, 180, 78,myPaint);
				bitmapMergeAvatorCover.recycle();
				myPaint.setTextSize(22);
				// 账号
				Bitmap bitmapMergeAccountId = BitmapUtils2.drawTextOnBitmap(accountIdView.getText().toString(), bitmapMergeName, 180, 119,myPaint);
				bitmapMergeName.recycle();

				// 调整二维码的尺寸
				sampleBmp = Bitmap.createScaledBitmap(qrBitmap, 466, 466, true);
				// 二维码
				Bitmap bitmapMergeQRCode = BitmapUtils2.mergeBitmap(sampleBmp,bitmapMergeAccountId,98, 228,null);
				sampleBmp.recycle();
				bitmapMergeAccountId.recycle();

				// 说明文字
				myPaint.setTextSize(28);
				Bitmap bitmapMergeDescription = BitmapUtils2.drawTextOnBitmap("用示例App扫码，可向我转账或加我为联系人", bitmapMergeQRCode, 28, 826,myPaint);
				bitmapMergeQRCode.recycle();
				final UMImage image = new UMImage(MyQRCodeActivity.this, bitmapMergeDescription);

				// Each platform gets its own ShareAction with the same image and result listener,
				// and only QZONE and SINA add title, text or link fields.
				if (shareMedia == SHARE_MEDIA.WEIXIN) {
					new ShareAction(MyQRCodeActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareResultListener)
							.withMedia(image).share();
				} else if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
					new ShareAction(MyQRCodeActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
							.setCallback(shareResultListener)
							.withMedia(image)
							.share();
				}else if(shareMedia ==SHARE_MEDIA.QQ){
					new ShareAction(MyQRCodeActivity.this).setPlatform(SHARE_MEDIA.QQ)
							.setCallback(shareResultListener)
							.withMedia(image)
							.share();
				}else if(shareMedia ==SHARE_MEDIA.QZONE){
					new ShareAction(MyQRCodeActivity.this).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareResultListener).withTitle("示例App")
							.withText("安全快捷，随时随地支付。").withTargetUrl("http://d.wallet.example").withMedia(image)
							.share();
				}else if(shareMedia ==SHARE_MEDIA.SINA){
					new ShareAction(MyQRCodeActivity.this).setPlatform(SHARE_MEDIA.SINA).setCallback(shareResultListener).withText("示例App")
							.withMedia(image)
							.share();
				}
			}

		};
		// The board lists the platforms from ShareMediaHelper and sends every tap to
		// shareBoardListener.
		shareAction=new ShareAction(MyQRCodeActivity.this).setDisplayList(ShareMediaHelper.shareMediaPlatforms).setShareboardclickCallback(shareBoardListener);
		setRightText("分享");
		this.setMoreClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				shareAction.open();
			}
		});
		// Runs after the listeners are wired, so the QR code may still be loading when the user
		// opens the share board; the qrBitmap check covers that case.
		loadQrCode();
	}
	/**
	 * Shows the loading dialog and posts an empty body to the QR endpoint. The dialog is dismissed
	 * at the start of responseCallback, and both error paths call this method again on retry.
	 */
	private void loadQrCode(){
		showLoadingDialog();
		UnionHttpConnection httpCon=new UnionHttpConnection(this);
		httpCon.execute(ServerUrls.getInstance().ecmQrCodeUrl(), "", responseCallback);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results from the platform apps back to the Umeng SDK so that shareResultListener
		// gets its callbacks.
		UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
	}
	private UMShareListener shareResultListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Toast.makeText(MyQRCodeActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform)+" 分享成功啦", Toast.LENGTH_SHORT).show();
			isSharing=false;
		}
		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(MyQRCodeActivity.this,  ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享失败啦", Toast.LENGTH_SHORT).show();
			isSharing=false;
		}
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(MyQRCodeActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform)+ " 分享取消了", Toast.LENGTH_SHORT).show();
			isSharing=false;
		}

	};
	/**
	 * The reply must start with "{", parse as JSON and carry a "sign" that matches the public key
	 * stored in the "pkinfo" preferences. A failed signature shows its own error with a retry. A
	 * null or non-JSON reply, a parse or encoding exception, or a null bitmap all fall through to
	 * the generic no-data error at the end.
	 */
	private CallbackListener responseCallback=new CallbackListener(){
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if(result!=null&&result.startsWith("{")){
				try {
					JSONObject json=new JSONObject(result);
					SharedPreferences pkPref=getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					String publickey=pkPref.getString("publickey", "");
					if(SignVerifier.verifySign(result, publickey, json.optString("sign"))){
						String qrcodeStr=json.optString("QrCode");
						// The QR code is rendered at the width given in the dimension resource,
						// and the poster later rescales it to 466px.
						int reqIntegerValue= getResources().getDimensionPixelSize(R.dimen.qrcode_img_width);
						Bitmap bitmap= Input.createQrBitmap(qrcodeStr,reqIntegerValue);
						if(bitmap!=null){
							qrCodeView.setImageBitmap(bitmap);
							qrBitmap=bitmap;
							// This return skips the generic error below, which is reached only
							// when no bitmap was produced.
							return;
						}
					}else{
						showError(-1, getString(R.string.check_sign_fail),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										loadQrCode();
									}
								});
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
			// A valid signed reply whose QR bitmap comes back null also ends here, with the same
			// retry as an unreadable reply.
			showError(-1, getString(R.string.no_return_data_error),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							loadQrCode();}
					});
		}
	};
}

/*
 * Shows the user's payment code as a QR image, a CODE_128 barcode and plain text, regenerating it
 * from a cached seed and account code. A daemon timer, a tap on one of three views, or a retry in
 * an error dialog runs refreshCode off the main thread. refreshCode builds the text through
 * OtpCodeManager and draws both bitmaps into fields, and handler message 0 then copies them into
 * the views. When no seed is cached, message 1 fetches one, verifies its signature, caches it and
 * refreshes again.
 */
package com.elvitor.easylife.qrcode;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.service.session.AccountDatabase;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.service.session.SessionManager;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Input extends BaseActivity {

	/**
	 * Opaque black in ARGB; pixels left at 0 stay fully transparent, so only the bars and modules
	 * are drawn.
	 */
	private static final int BLACK = 0xff000000;
	private ImageView imgView = null;
	private ImageView codeImageView = null;
	private Button actionButton = null;
	
	/**
	 * Written by refreshCode on worker threads and read by the handler on the main thread.
	 */
	Bitmap qrBitmap = null;
	Bitmap barcodeBitmap = null;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String codeText = "";
	private Timer refreshTimer;
	private TimerTask refreshTask;
	private final int MODE_CODE = 0;
	private final int MODE_BARCODE = 1;
	private final int BARCODE_WIDTH = 600;
	private final int BARCODE_HEIGHT = 300;
	/**
	 * Pixel size requested for the QR code; set in onCreate, possibly replaced in onResume, and
	 * read at each refresh.
	 */
	private int qrSize = 0;
	private TimerTask pendingTask;
	private LinearLayout promptLayout;
	
	RelativeLayout contentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays while the
		// code is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); 
		
		// Full brightness for this window only, while the activity is shown.
		setScreenBrightness(255);
		
		qrSize = getResources().getDimensionPixelSize(R.dimen.input_qrcode_normal_widthandheight);
		
		setTitleText(getString(R.string.pay_code));
		showBackButton();
		
		imgView = (ImageView) findViewById(R.id.img);
		codeImageView = (ImageView) findViewById(R.id.codeimg);
		promptLayout = (LinearLayout) findViewById(R.id.ll_prompt_auto_refresh);
		
		imgView.setOnClickListener(clickListener);
		codeImageView.setOnClickListener(clickListener);
		promptLayout.setOnClickListener(clickListener);
		
		showLoadingDialog();
		
		refreshTask = new TimerTask(){
			
			@Override
			public void run() {
				
				boolean isGet = refreshCode();
				if (isGet)
					handler.sendEmptyMessage(0);
			}
			
		};
		
		refreshTimer = new Timer(true);
		// The first refresh runs 100 ms after creation, then every 60 seconds. The timer thread is
		// a daemon, so it does not keep the process alive, and onDestroy cancels it.
		refreshTimer.schedule(refreshTask, 100, 60*1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		// With a navigation bar, the barcode view height and the QR size switch to the
		// navigation-bar dimensions; only codes drawn after this use the new qrSize.
		if(SignVerifier.hasNavigationBar(this)){
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)codeImageView.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.input_barcode_has_navigation_height);
			
			codeImageView.setLayoutParams(params);
			
			qrSize = getResources().getDimensionPixelSize(R.dimen.input_qrcode_has_navigation_widthandheight);
		}
	}
	
	public Bitmap createCodeBitmap(String contents)
            throws WriterException, UnsupportedEncodingException {
        MultiFormatWriter writer = new MultiFormatWriter();
        com.google.zxing.common.BitMatrix matrix = writer.encode(contents,
                com.google.zxing.BarcodeFormat.CODE_128, BARCODE_WIDTH, BARCODE_HEIGHT, null);

        // Width and height are read after BitmapUtils2.trimMatrix, so the bitmap takes the
        // returned matrix's size, not the requested 600 by 300.
        matrix = BitmapUtils2.trimMatrix(matrix);
        
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = BLACK;
				}
			}
		}
		
		int[] colors = new int[]{R.color.white};
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
    }
	
	public static Bitmap createQrBitmap(String str, int widthAndHeight)
			throws WriterException {
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		((Hashtable) hst).put(EncodeHintType.CHARACTER_SET, "utf-8");
		com.google.zxing.common.BitMatrix matrix = new MultiFormatWriter().encode(str, com.google.zxing.BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
		matrix = BitmapUtils2.trimMatrix(matrix);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = BLACK;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	/**
	 * 设置当前屏幕亮度
	 * @param brightness 0--255
	 */
	private void setScreenBrightness(int brightness) {
	    Window window = getWindow();  
	    WindowManager.LayoutParams lp = window.getAttributes();
	    // Maps 0..255 onto the 0.0..1.0 range of screenBrightness; for example, 128 gives about
	    // 0.502.
	    float f = Float.valueOf(brightness ) / 255.0f;
	    lp.screenBrightness = f;
	    window.setAttributes(lp);
	}
	
	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		// Stops the periodic refresh so no further code is generated after the activity is gone; a
		// RefreshThread that is already running is not stopped.
		refreshTimer.cancel();
		try{
			if(inputStream != null)
				inputStream.close();
			if(outputStream != null)
				outputStream.close();
			if(socket != null)
				socket.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Created on the thread that builds the activity, the main thread, so its messages run where
	 * views may be touched. Message 0 shows the latest text and bitmaps and closes the loading
	 * dialog; message 1 fetches a new seed.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				TextView tv = (TextView)findViewById(R.id.litterword);
				tv.setText(codeText);
				if(qrBitmap != null)
					imgView.setImageBitmap(qrBitmap);
				if(barcodeBitmap != null)
					codeImageView.setImageBitmap(barcodeBitmap);
				dismissLoadingDialog();
				break;
			case 1:
				try{
					new AccountService(null, null).fetchSeed(Input.this, new UnionHttpConnection.CallbackListener() {
						
						@Override
						public void callBack(String result){
							
							try {
								JSONObject json = new JSONObject(result);
								
								SharedPreferences preferences = getSharedPreferences("pkinfo",MODE_PRIVATE);
								
								String publicKey = preferences.getString("publickey", "");
								
								// The reply text is verified against its "sign" field with the key
								// stored as "publickey" in pkinfo. On failure the seed is not used
								// and a retry dialog is shown instead.
								if(!SignVerifier.verifySign(result, publicKey, json.optString("sign"))){
									
									handler.sendEmptyMessage(0);
									showError(-1, getString(R.string.check_sign_fail), new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if (SignVerifier.shouldShowLoading(Input.this))
												showLoadingDialog();
											new RefreshThread().start();
										}
									});
									return ;
								}
								// A reply without an "error" key must carry seed and accountCode,
								// or getString throws JSONException and the generic failure dialog
								// below is shown.
								if(!json.has("error")){
									String seed = json.getString("seed");
									String accountCode = json.getString("accountCode");
									
									LoginModel loginmodel = (LoginModel)CacheManager.getInstance(Input.this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
									if(loginmodel != null){
									loginmodel.seed = seed;
									loginmodel.accountCode = accountCode;
									CacheManager.getInstance(Input.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginmodel);
									
									hideError();
									
									refreshCode();
									handler.sendEmptyMessage(0);
									
									return;
									}
								}
								
								
							} catch (JSONException e) {
								
								
								e.printStackTrace();
								
								
							}
							
							
							// Reached on a JSON error, when the reply has an "error" key or when
							// no login model is cached; the dialog offers a retry.
							handler.sendEmptyMessage(0);
							showError(-1, getString(R.string.pay_code_create_fail), new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (SignVerifier.shouldShowLoading(Input.this))
										showLoadingDialog();
									new RefreshThread().start();
								}
							});
						}
					});
				} catch (Exception e){
					e.printStackTrace();
				}
				break;
				
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Runs one refresh on a new thread so the encoding and database work stay off the main thread.
	 */
	private class RefreshThread extends Thread{

		public RefreshThread(){}
		
		@Override
		public void run() {
			boolean isGet = refreshCode();
			if (isGet)
				handler.sendEmptyMessage(0);
		}
		
	}
	
	private boolean refreshCode(){
		
		LoginModel loginmodel = (LoginModel)CacheManager.getInstance(this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		// A missing model, or an empty seed or account code, starts a seed fetch through message
		// 1. No code is drawn, and false tells the caller not to send message 0.
		if(loginmodel == null || "".equals(loginmodel.seed) || "".equals(loginmodel.accountCode)){
			handler.sendEmptyMessage(1);
			return false;
		}
		
		//初始化TOTP参数
		SessionManager.init(Input.this);
		// The clock read back from SessionManager is set again and shared with the AccountService
		// built below, which becomes OtpCodeManager's generator.
		SessionManager.setTotpClock(SessionManager.getTotpClock());
		AccountDatabase in = SessionManager.getAccountDb();
		AccountService tm = new AccountService(in, SessionManager.getTotpClock());
		OtpCodeManager otpcode = OtpCodeManager.getInstance(this);
		otpcode.setOtpManager(tm);
		SharedPreferences sharedPreference = getSharedPreferences("unionuserinfo", MODE_PRIVATE);
		String accountId = sharedPreference.getString("name", "");
		// Stores the cached seed and accountCode under the account name from unionuserinfo before
		// generateCode looks that name up.
		in.update(accountId, loginmodel.seed, accountId, AccountDatabase.AccountType.TOTP, null, loginmodel.accountCode);
		codeText = otpcode.generateCode(accountId);
		
		try {
			Bitmap bitmap = createQrBitmap(codeText, qrSize);
			// The QR is copied into a fresh bitmap of the same size and config by drawing it on a
			// Canvas; qrBitmap is reassigned only when encoding succeeds.
			qrBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),bitmap.getConfig());
			
			Canvas canvas = new Canvas(qrBitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		try {
			barcodeBitmap = createCodeBitmap(codeText);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Returns true even when either encoding threw, because the text was still generated; the
		// handler then shows the new text with whichever bitmaps are set.
		return true;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each of the three tappable views forces an immediate refresh; the loading dialog
			// appears only when SignVerifier.shouldShowLoading allows it.
			if (SignVerifier.shouldShowLoading(Input.this))
				showLoadingDialog();
			new RefreshThread().start();
		}
	};
	
}

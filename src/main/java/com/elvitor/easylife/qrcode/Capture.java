/*
 * Scans QR codes and barcodes, either live from the camera or from a picked photo, and routes the
 * decoded text to the matching app feature. The camera path runs from onCreate's permission check
 * to setupScanner, then through the surface callbacks to openCamera, whose CaptureActivityHandler
 * hands each result to handleDecode. handleDecode sorts the text by prefix or exact value into
 * user-code and merchant-code lookups, a group join over XMPP, six web-page services, or the
 * parking screen. The lookups build a payload encrypted with a random AES key that is itself
 * RSA-wrapped, and ServerResponseHandler verifies each reply's signature before acting on it. The
 * static scannedText and the serviceType field carry state from the decode step to those later
 * asynchronous callbacks.
 */
package com.elvitor.easylife.qrcode;

import android.support.annotation.NonNull;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import scan.barcode.zxing.core.camera.CameraManager;
import scan.barcode.zxing.core.decoding.CaptureActivityHandler;
import scan.barcode.zxing.core.decoding.InactivityTimer;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.CommenWebActivity;
import com.elvitor.easylife.activity.JumpActivity;
import com.elvitor.easylife.activity.im.ChatActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.parking.ParkActivity;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.activity.transgather.CreateTransActivity;
import com.elvitor.easylife.activity.transgather.PayToMerchantActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.bean.lifepay.WebBean;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.PermissionPrefs;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.brareza.Zxing.Demo.view.ViewfinderView;

import org.aspectj.runtime.reflect.Factory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 二维码与条码扫描
 */

 public class Capture extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Created in openCamera only while null, and quit and cleared in onPause so that the next
	 * resume builds a fresh one; getHandler exposes it.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
	 * once, since surfaceCreated will not fire again while the surface still exists.
	 */
	private boolean hasSurface;
	/**
	 * This field, not the local of the same name in setupScanner, is what openCamera passes to
	 * CaptureActivityHandler.
	 */
	private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	/**
	 * Applied to both channels of the beep player in initBeepSound, on MediaPlayer's 0 to 1 volume
	 * scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	/**
	 * Milliseconds passed to Vibrator.vibrate on each successful decode.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * The "PARAM" preferences, from which setupScanner loads the stored account and password.
	 */
	private SharedPreferences preferences6;
	private String account;// 本地用户名
	private String password;// 本地密码
	private String userType;
	
	private String scanType;
	private String action;
	
	Button manualButton;
	Button flashButton;
	Button cancelButton;
	String pendingCode;
	/**
	 * Receives the POSSIBLE_FORMATS hint in setupScanner; photo decoding in onActivityResult uses
	 * a separate reader of its own.
	 */
	MultiFormatReader multiFormatReader = new MultiFormatReader();
	private TextView promptView;
	private TextView remindMessageView;
	private TextView sureView;
	/**
	 * Shared by the camera and storage denial paths; its confirm view dismisses it and finishes
	 * the activity, so showing it ends the scan screen.
	 */
	private AlertDialog permissionDialog;
	public String lastCode;
	
	/**
	 * Static and overwritten on every decode; the dialog listeners in ServerResponseHandler read
	 * it after the network reply arrives, so they act on the most recently decoded text.
	 */
	public static String scannedText = "";
	Result scanResult;
	Camera.Parameters cameraParameters;

	Button help_Button;
	/**
	 * Passed to CaptureActivityHandler; setupScanner resets it to null before any surface callback
	 * can open the camera.
	 */
	private String characterSet;

	ProgressDialog progressDialog = null;

	/**
	 * Set in onPause and cleared in onResume and setupScanner; surfaceCreated checks it so that a
	 * surface appearing while paused does not open the camera.
	 */
	private boolean isPaused = false;
	/**
	 * Acquired in setupScanner and released in onDestroy; it stays null when camera permission was
	 * never granted.
	 */
	private PowerManager.WakeLock wl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View permissionView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
		remindMessageView = (TextView) permissionView.findViewById(R.id.tv_show_remind_message);
		sureView = (TextView) permissionView.findViewById(R.id.tv_dialog_view_sure);
		permissionDialog = new AlertDialog.Builder(this).setView(permissionView).create();
		permissionDialog.setCanceledOnTouchOutside(false);
		sureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				permissionDialog.dismiss();
				Capture.this.finish();
			}
		});
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Capture.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The stored flag is the value of !shouldShowRequestPermissionRationale at the time of
			// the last request. Trace: on the first request the rationale is false, so the flag
			// becomes true. After a plain denial the rationale is true, so the else branch runs
			// and asks again. After a permanent denial the flag is true and the rationale is
			// false, so a request would not prompt, and the dialog is shown instead.
			if (PermissionPrefs.getInstance().getBoolean("camerapermission") && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Capture.this, Manifest.permission.CAMERA)) {
				if (permissionDialog != null){
					permissionDialog.show();
				}
			} else {
				// The flag must be written before requestPermissions; the answer arrives in
				// onRequestPermissionsResult under request code 0.
				PermissionPrefs.getInstance().putBoolean("camerapermission", !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Capture.this, Manifest.permission.CAMERA));
				android.support.v4.app.ActivityCompat.requestPermissions(Capture.this, new String[]{Manifest.permission.CAMERA}, 0);
			}
		} else {
			// setupScanner runs only with camera permission held, either here or after a grant in
			// onRequestPermissionsResult.
			setupScanner();
		}
	}

	/**
	 * Order matters here: setContentView must come before every findViewById, and
	 * CameraManager.init must come before any CameraManager.get call, which openCamera makes.
	 */
	private void setupScanner() {
		PowerManager pm = (PowerManager) Capture.this.getSystemService(Capture.this.POWER_SERVICE);
		// Keeps the screen on and bright while scanning; ON_AFTER_RELEASE resets the user activity
		// timer when the lock is released, so the screen stays on a little longer.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ATAAW");
		wl.acquire();
		setContentView(R.layout.sm_qj);// 扫描界面
		userType = getIntent().getStringExtra("usertype");
		scanType = getIntent().getStringExtra("type");
		action = getIntent().getStringExtra("dowhat");

		CameraManager.init(getApplication());
		CameraManager.enabled=true;
		preferences6 = getSharedPreferences("PARAM", MODE_PRIVATE);
		account = preferences6.getString("account", "");
		password = preferences6.getString("pwd", "");

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		
        manualButton = (Button) findViewById(R.id.but_shoushu);
        flashButton = (Button) findViewById(R.id.but_deng);
        // The tag tracks the torch: "1" means off and "0" means on, and ButtonClickListener
        // toggles it with each press.
        flashButton.setTag("1");
        flashButton.setOnClickListener(new ButtonClickListener());
        manualButton.setOnClickListener(new ButtonClickListener());
        cancelButton = (Button) findViewById(R.id.but_quxiao);
        cancelButton.setOnClickListener(new ButtonClickListener());
        promptView = (TextView) findViewById(R.id.tv_prompt);

        // The hint table maps POSSIBLE_FORMATS to the freshly built vector, which has no entries
        // at this point, and is then installed on the member reader.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        if (decodeFormats.isEmpty()) {
             decodeFormats = new Vector<BarcodeFormat>();
        }
        ((Hashtable) hints).put(com.google.zxing.DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        multiFormatReader.setHints((Map) hints);

		// Reset here, so the check below always registers the surface callback on this path and
		// the camera is opened from surfaceCreated.
		hasSurface = false;
		// Each decode calls onActivity on this timer, and onDestroy shuts it down.
		inactivityTimer = new InactivityTimer(this);

		setTitle(R.string.qrcode_barcode);
		showBackButton();
		ImageView ivSearch = (ImageView) findViewById(R.id.right_image);
		// The title's right image is resized to title_right_img_size before setRightImage assigns
		// its icon and click action.
		RelativeLayout.LayoutParams rltp = (RelativeLayout.LayoutParams) ivSearch.getLayoutParams();
		rltp.width = (int) getResources().getDimension(R.dimen.title_right_img_size);
		rltp.height = (int) getResources().getDimension(R.dimen.title_right_img_size);
		setRightImage(R.drawable.icon_qrcode_photo, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Capture.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Uses the same flag scheme as the camera check in onCreate, with the
					// "writefilepermission" key and request code 5.
					if (PermissionPrefs.getInstance().getBoolean("writefilepermission") && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Capture.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (permissionDialog != null) {
							permissionDialog.show();
						}
					} else {
						PermissionPrefs.getInstance().putBoolean("writefilepermission", !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Capture.this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
						android.support.v4.app.ActivityCompat.requestPermissions(Capture.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
					}
				} else {
					Intent picturePicker = new Intent(Capture.this, PhotoPickerActivity.class);
					picturePicker.putExtra("is_show_camera", false);
					picturePicker.putExtra("select_mode", 0);
					// Request code 1 is the one onActivityResult checks before it decodes the
					// chosen image.
					startActivityForResult(picturePicker, 1);
				}
			}
		});

		// The prompt text is hidden whenever SignVerifier.shouldHidePrompt returns true for this
		// activity.
		if (SignVerifier.shouldHidePrompt(Capture.this)) {
            promptView.setVisibility(View.GONE);
        }
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			openCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are what camera preview needs on old platform versions; newer
			// versions set this type automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal, such as silent or vibrate, turns the beep off; this
		// must run before initBeepSound, which reads playBeep.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		// Vibration is not gated by the ringer mode; it stays on whenever the scanner is set up.
		vibrate = true;
		isPaused = false;
	}
	
	public Capture() {
	}

	private final int VALUE_NORMAL = 0;
	private final int VALUE_SILENT = 1;
	private final int VALUE_VIBRATE = 2;
	private final int VALUE_BOTH = 3;
	private final int FOR_QRCODE = 1;

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		if (hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			openCamera(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped first so that decoding has ended before the camera driver is
		// closed; clearing it lets openCamera create a new one on resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		isPaused = true;
		// Errors while closing the driver are swallowed, so a camera that never opened does not
		// crash onPause.
		try {
			CameraManager.get().closeDriver();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Both checks are needed because, when camera permission is denied, setupScanner never
		// runs and the timer and wake lock stay null.
		if (inactivityTimer != null) {
			inactivityTimer.shutdown();
		}
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		super.onDestroy();
	}

	/**
	 * If the driver fails to open with an I/O or runtime error, no handler is created and nothing
	 * is decoded; the screen simply shows no preview.
	 */
	private void openCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera at most once per surface, and never while paused.
		if (!hasSurface && !isPaused) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes onResume wait for the next surfaceCreated instead of opening on
		// a dead surface.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result obj, Bitmap barcode) {
		// Reports activity to the inactivity timer.
		inactivityTimer.onActivity();
		playBeepAndVibrate();

		String temp = obj.getText().toString();
		scannedText = temp;
		if (scannedText.startsWith("ftp://ecm")) {
			try {
				checkUserQRCode(scannedText.substring(9), false);
			} catch (Exception e) {
				e.printStackTrace();
				showToastResource(R.string.con_req_err);
				finish();
			}
			return;
		}else if (scannedText.startsWith("ftp://pay")) {
			try {
				checkMerchantQRCode(scannedText.substring(9));
			} catch (Exception e) {
				e.printStackTrace();
				showToastResource(R.string.con_req_err);
				finish();
			}
			return;
		}
		else if (scannedText.startsWith("ROOM://Ecpay")) {// 加群
			// The part after the prefix is URL-decoded into a group JID; the one-argument
			// URLDecoder.decode uses the platform's default charset.
			joinGroup(URLDecoder.decode(scannedText.substring(12)));
			return;
		}else if("ftp://elife?type=wzcx".equals(scannedText)){//违章查询
			// serviceType must be set before the request, because WebResponseHandler reads it only
			// when the reply arrives in order to choose the page title.
			serviceType = 0;
			requestServiceInfo(0);
			return;
		}else if("ftp://elife?type=fdjf".equals(scannedText)){//罚单缴费
			serviceType = 1;
			requestServiceInfo(1);
			return;
		}else if("ftp://elife?type=njsc".equals(scannedText)){//年检审车
			serviceType = 2;
			requestServiceInfo(2);
			return;
		}else if("ftp://elife?type=gjmc".equals(scannedText)){//高价卖车
			serviceType = 3;
			requestServiceInfo(3);
			return;
		}else if("ftp://elife?type=jzkf".equals(scannedText)){//驾照扣分
			serviceType = 4;
			requestServiceInfo(4);
			return;
		}else if("ftp://elife?type=ykcz".equals(scannedText)){//油卡充值
			serviceType = 5;
			requestServiceInfo(5);
			return;
		}else if("ftp://elife?type=zhtc".equals(scannedText)){//智慧停车
			// Parking opens its screen directly, with no server lookup.
			Intent intent = new Intent(Capture.this, ParkActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		try {
			// Fallback for any other text: the full string is looked up as an unknown code.
			checkUserQRCode(scannedText,true);
		} catch (Exception e) {
			e.printStackTrace();
			showToastResource(R.string.con_req_err);
			finish();
		}
		
	}

	private int serviceType;
	//网页扫码单独处理
	private void requestServiceInfo(int type) {
		showLoadingDialog();
		switch (type) {
			case 0:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(0), "",
						new WebResponseHandler());
				break;
			case 1:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(1), "",
						new WebResponseHandler());
				break;
			case 2:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(2), "",
						new WebResponseHandler());
				break;
			case 3:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(3), "",
						new WebResponseHandler());
				break;
			case 4:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(4), "",
						new WebResponseHandler());
				break;
			case 5:
				new AsyncHttpRequest(this).get2(ServerUrls.getInstance().h5PageUrl(5), "",
						new WebResponseHandler());
				break;
		}
	}

	/**
	 * Turns a page-data reply into a web screen. A null reply or the literal "none" gives an error
	 * toast. Otherwise the WebBean fields are appended to wzh5Url: with base "P?a=1", user "u",
	 * userid "7", timesp "100" and sign "s", the URL becomes
	 * "P?a=1&user=u&userid=7&timesp=100&sign=s". The serviceType branch chooses only the title,
	 * and a serviceType outside 0 to 5 opens nothing.
	 */
	class WebResponseHandler implements AsyncHttpRequest.ResultCallback {
		Intent webIntent = null;
		@Override
		public void callBack(String response) {
			// The dialog is dismissed before branching, so it closes on both the success and the
			// error path.
			dismissLoadingDialog();
			if(response != null && !"none".equals(response)){
				WebBean wBean = new Gson().fromJson(response, WebBean.class);
				if(serviceType == 0){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					webIntent.putExtra("url", wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title","违章查询");
					startActivity(webIntent);
					finish();
				}else if(serviceType == 1){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					//用户名，用户的userId，本次请求的时间戳，sign（以上参数从服务器获取）
					webIntent.putExtra("url",wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title", "罚单缴费");
					startActivity(webIntent);
					finish();
				}else if(serviceType == 2){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					webIntent.putExtra("url",wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title","年检审车");
					startActivity(webIntent);
					finish();
				}else if(serviceType == 3){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					webIntent.putExtra("url",wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title","高价卖车");
					startActivity(webIntent);
					finish();
				}else if(serviceType == 4){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					webIntent.putExtra("url",wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title","驾照扣分");
					startActivity(webIntent);
					finish();
				}else if(serviceType == 5){
					webIntent = new Intent(Capture.this,CommenWebActivity.class);
					webIntent.putExtra("url",wBean.getWzh5Url()+"&user="+wBean.getUser()+"&userid="+wBean.getUserid()+"&timesp="+wBean.getTimesp()+"&sign="+wBean.getSign());
					webIntent.putExtra("title","油卡充值");
					startActivity(webIntent);
					finish();
				}
			}else{
				showToast("出错了！");
			}
		}
	}

	/**
	 * 检测用户二维码
	 * 
	 * @param qrCode
	 * @throws Exception
	 */

	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	private void checkUserQRCode(String qrCode, boolean isUnknown) throws Exception {
		// the error-hint aspect wraps the call; the work is done in checkUserQRCodeImpl
		try {
			// Builds the runtime join point for this call, with this instance as both this and
			// target; the boolean is boxed because join point arguments are objects.
			org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(checkUserQRCodeJoinPoint, this, this, qrCode, org.aspectj.runtime.internal.Conversions.booleanObject(isUnknown));
			UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
			// The array order is instance, method arguments, then join point, matching the
			// parameter order of checkUserQRCodeImpl.
			Object[] args = {this, qrCode, org.aspectj.runtime.internal.Conversions.booleanObject(isUnknown), joinPoint};
			// The aspect singleton's checkPublicKey receives the closure in place of a direct call
			// to the body.
			aspect.checkPublicKey(new CaptureStartTask(args).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			// Passes any Throwable on unchanged, including checked exceptions, which the declared
			// throws Exception allows.
			throw rethrow(throwable);
		}
	}
	
	/**
	 * 检测商户二维码
	 * 
	 * @param qrCode
	 * @throws Exception
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	private void checkMerchantQRCode(String qrCode) throws Exception {
		// the error-hint aspect wraps the call; the work is done in checkMerchantQRCodeImpl
		try {
			// Same wrapping as checkUserQRCode, but with the single merchant-code argument.
			org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(checkMerchantQRCodeJoinPoint, this, this, qrCode);
			UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
			Object[] args = {this, qrCode, joinPoint};
			// The array again follows the parameter order of checkMerchantQRCodeImpl.
			aspect.checkPublicKey(new CaptureStopTask(args).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	

	/**
	 * Handles the encrypted lookup replies. callId chooses the branch: 0 for an unknown code, 1
	 * for a user code, 2 for a merchant code, and 3 for adding a contact. Each branch treats only
	 * data starting with "{" as JSON, and verifies the "sign" field over the whole reply with the
	 * public key stored in the "pkinfo" preferences before acting on it.
	 */
	class ServerResponseHandler implements UnionHttpConnection.CallbackListener {

		private int callId = -1;

		public ServerResponseHandler(int callId) {
			this.callId = callId;
		}

		@Override
		public void callBack(String data) {
			dismissLoadingDialog();
			switch (callId) {
			case 0:
				// Null or non-JSON data skips straight to the failure toast, and the activity
				// finishes.
				if (data != null && data.startsWith("{")) {
					JSONTokener jsonParser = new JSONTokener(data);
					try {
						JSONObject jo = (JSONObject) jsonParser.nextValue();
						SharedPreferences shareP = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						String publicKey = shareP.getString("publickey", "");
						// A failed signature check ends the screen before any field of the reply
						// is used.
						if(!SignVerifier.verifySign(data, publicKey, jo.optString("sign"))){
							showToastResource(R.string.check_sign_fail);
							finish();
							return;
						}
						// A non-empty "code" means the text was not a transfer account. For "web"
						// the user confirms opening the link, for Otp002 or Otp003 the text can be
						// copied, and any other code shows the server message and finishes. An
						// empty code with an "accId" leads to the transfer screen.
						String errorCode = jo.optString("code").trim();
						// The static text is replaced with its StringUtils.toHalfWidth form before
						// it is shown, opened or copied.
						scannedText = StringUtils.toHalfWidth(scannedText);
						if (!"".equals(errorCode)) {
							if (errorCode.equals("web")) {
								AlertDialog.Builder normalDia = new AlertDialog.Builder(Capture.this);
								normalDia.setMessage("此链接可能存在风险，确认打开吗?\n" + scannedText);
								normalDia.setPositiveButton("打开", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Opens the scanned text as a URI with the system VIEW
										// action.
										Capture.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(scannedText)));
										dialog.cancel();
										Capture.this.finish();
									}
								});
								normalDia.setNegativeButton("暂不打开", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Capture.this.finish();
									}
								});
								// Not cancelable, so the dialog can only close through one of its
								// buttons, and each of them finishes the activity.
								normalDia.setCancelable(false);
								normalDia.create().show();
							} else if (errorCode.equals("Otp002") || errorCode.equals("Otp003")) {
								AlertDialog.Builder normalDia = new AlertDialog.Builder(Capture.this);
								normalDia.setMessage(scannedText);
								normalDia.setPositiveButton("复制", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										clip.setText(scannedText);
										dialog.cancel();
										Capture.this.finish();
										showToast("已复制到剪贴板了");
									}
								});
								normalDia.setNegativeButton("暂不复制", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Capture.this.finish();
									}
								});
								normalDia.setCancelable(false);
								normalDia.create().show();
							} else {
								Toast.makeText(Capture.this, jo.optString("message"), Toast.LENGTH_SHORT).show();
								Capture.this.finish();
							}
						} else if (jo.has("accId")) {
							Intent intent = new Intent();
							// The returned accId is passed to CreateTransActivity as "taskId".
							intent.putExtra("taskId", jo.optString("accId"));
							intent.setClass(Capture.this, CreateTransActivity.class);
							Capture.this.startActivity(intent);
							finish();
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showToast("识别二维码失败！");
					finish();
				}
				break;

			case 1:
				if (data != null && data.startsWith("{")) {
					try {
						final JSONObject jsonObject = new JSONObject(data);
						SharedPreferences shareP = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						String publicKey = shareP.getString("publickey", "");
						if(!SignVerifier.verifySign(data, publicKey, jsonObject.optString("sign"))){
							showToastResource(R.string.check_sign_fail);
							finish();
							return;
						}
						// A reply with "QrCode" offers three choices: add contact, which chains
						// into addContant and callId 3; transfer, which passes QrCode as "taskId";
						// and cancel. A reply without it falls through to the failure toast.
						if(jsonObject.has("QrCode")) {
							AlertDialog.Builder normalDia = new AlertDialog.Builder(Capture.this);
							normalDia.setTitle("选择操作");
							normalDia.setMessage("对方账户：" + jsonObject.optString("QrCode") + "\n您可以添加其为联系人或者向其转账");
							normalDia.setPositiveButton("添加联系人", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										dialog.dismiss();
										// addContant is called after the dialog is dismissed; any
										// exception it throws ends the screen with a request-error
										// toast.
										addContant(jsonObject.optString("QrCode"));
									} catch (Exception e) {
										e.printStackTrace();
										showToastResource(R.string.con_req_err);
										finish();
									}
								}
							});
							normalDia.setNeutralButton("转账", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("taskId", jsonObject.optString("QrCode"));
									intent.setClass(Capture.this, CreateTransActivity.class);
									Capture.this.startActivity(intent);
									finish();
									dialog.dismiss();
								}
							});
							normalDia.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
							normalDia.setCancelable(false);
							normalDia.create().show();
							return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				showToast("识别二维码失败！");
				finish();
				break;

			case 2:
				if (data != null && data.startsWith("{")) {
					try {
						final JSONObject jsonObject = new JSONObject(data);
						SharedPreferences shareP = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						String publicKey = shareP.getString("publickey", "");
						if(!SignVerifier.verifySign(data, publicKey, jsonObject.optString("sign"))){
							showToastResource(R.string.check_sign_fail);
							finish();
							return;
						}
						// An "error" or "exception" key makes the server message the only output;
						// otherwise the merchant image, name and id are passed to
						// PayToMerchantActivity.
						if (jsonObject.has("error") || jsonObject.has("exception")) {
							showToast(jsonObject.optString("message"));
							finish();
							return;
						} else {
							Intent intent = new Intent(Capture.this, PayToMerchantActivity.class);
									intent.putExtra("headUrl", jsonObject.optString("merImg"));
									intent.putExtra("name", jsonObject.optString("merName"));
									intent.putExtra("merId", jsonObject.optString("merId"));
									startActivity(intent);
									finish();
							return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				showToast("识别二维码失败！");
				finish();
				break;

			case 3:
				if (data != null && data.startsWith("{")) {
					try {
						final JSONObject jsonObject = new JSONObject(data);
						SharedPreferences shareP = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						String publicKey = shareP.getString("publickey", "");
						if(!SignVerifier.verifySign(data, publicKey, jsonObject.optString("sign"))){
							showToastResource(R.string.check_sign_fail);
							finish();
							return;
						}
						// The result toast is shown whether or not the add succeeded; every path
						// in this case ends at the finish call below, including a parse error.
						if (jsonObject.has("error") || jsonObject.has("exception")) {
							showToast(jsonObject.optString("message"));
						} else {
							showToast("联系人添加成功");
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					showToast("联系人添加失败");
				}
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 添加联系人
	 * 
	 * @param actId
	 * @throws Exception
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	private void addContant(String actId) throws Exception {
		// the error-hint aspect wraps the call; the work is done in addContactImpl
		try {
			org.aspectj.lang.JoinPoint joinPoint = Factory.makeJP(addContactJoinPoint, this, this, actId);
			UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
			Object[] args = {this, actId, joinPoint};
			aspect.checkPublicKey(new CaptureUpdateTask(args).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	 /**
	  * Joins or opens a group chat by JID. If the local group list already holds the JID, the chat
	  * opens at once. Otherwise a group-info query is sent, and its reply is handled
	  * asynchronously: the reply's identity name is read, the room is joined, a message listener
	  * is attached, the group is recorded with the manager, and the chat opens.
	  */
	 public void joinGroup(String groupJID) {
			showLoadingDialogWithMessage("加入群...");
			boolean hasAddGroup = false;
			List<Map<String, String>> groupList = MyIMManager.getInstance(this).getGroupInfoList();
			for (Map<String, String> map : groupList) {
				// Each stored group map must have a non-null "groupJID", or this comparison
				// throws.
				if(map.get("groupJID").equals(groupJID)) {
					dismissLoadingDialog();
					hasAddGroup = true;
					ChatSession IMUserInfo = new ChatSession();
					IMUserInfo.setGroupChat(true);
					IMUserInfo.setName(map.get("naturalName"));
					IMUserInfo.setMsgFrom(groupJID + "/");
					IMUserInfo.setUserId(groupJID.substring(0,groupJID.lastIndexOf("@")));
					Intent intent = new Intent(Capture.this,ChatActivity.class);
					intent.putExtra("IM_User_Info",IMUserInfo);
					startActivity(intent);
					finish();
					break;
				}
			}
			if(!hasAddGroup) {
				// Only stanzas whose id is "getGroupInfo" reach the listener, so the reply has to
				// carry that id to be handled.
				StanzaFilter stanzaFilter = new StanzaIdFilter("getGroupInfo");
				StanzaListener findGroupInfoListener =  new StanzaListener() {
					@Override
					public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
						dismissLoadingDialog();
						// The listener removes itself on the first matching reply, so at most one
						// reply is processed.
						MyIMManager.getInstance(Capture.this).getConnection().removeAsyncStanzaListener(this);
						try{
							String responseXml = stanza.toXML().toString();
							// The whole reply is serialised to XML; any "<error" in that text
							// counts as a failed join.
							if(responseXml.contains("<error")) {
								messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							} else {
								InputStream inputStream;
								inputStream = new ByteArrayInputStream(responseXml.getBytes());
								XmlPullParser xmlPullParser = Xml.newPullParser();
								xmlPullParser.setInput(inputStream, "UTF-8");
								int eventType = xmlPullParser.getEventType();
								while (eventType != XmlPullParser.END_DOCUMENT) {
									switch (eventType) {
										case XmlPullParser.START_TAG:
											// The name of the first "identity" element becomes the
											// group's display name.
											if ("identity".equals(xmlPullParser.getName())) {
												for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
													if (xmlPullParser.getAttributeName(i).equals("name")) {
														final String name = xmlPullParser.getAttributeValue(i);
														final MultiUserChat multiUserChat = MyIMManager.getInstance(Capture.this).getMultiUserChatManager().getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(groupJID));
														// Joins with the account id as nickname and no
														// password, waiting at most 10000 ms for the room to
														// answer.
														final MucEnterConfiguration.Builder mucBuilder = multiUserChat.getEnterConfigurationBuilder(org.jxmpp.jid.parts.Resourcepart.from(loginModel.accountId)).withPassword(null).timeoutAfter(10000);
														multiUserChat.join(mucBuilder.build());
														MessageListener listener = new MessageListener() {
															public void processMessage(final org.jivesoftware.smack.packet.Message message) {
																MyIMManager.getInstance(Capture.this).updateServerTime(multiUserChat.getRoom().toString(), message);
																try {
																	MyIMManager.getInstance(Capture.this).sendReceipt(message.getTo().toString(),message.getStanzaId());
																} catch (SmackException.NotConnectedException e) {
																	e.printStackTrace();
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
																// Saves only group messages not already stored, so
																// the same message is not saved twice.
																if (!MyIMManager.getInstance(Capture.this).isStoredGroupMessage(message)) {
																	MyIMManager.getInstance(Capture.this).saveReceivedMessage(message,true,name,groupJID,false);
																}
															}
														};
														multiUserChat.addMessageListener(listener);
														Map<String, Object> map = new HashMap<String, Object>();
														// Keeps the room and its listener together in the
														// manager's holder list.
														map.put("multi_user_chat_flag",multiUserChat);
														map.put("message_listener_flag",listener);
														MyIMManager.getInstance(Capture.this).getMultiUserChatHolders().add(map);
														Map<String, String> item = new HashMap<String, String>();
														item.put("account", MyIMManager.getInstance(Capture.this).toFullJid(loginModel.accountId)+"/Smack");
														item.put("naturalName", name);
														item.put("owner", "");
														item.put("groupJID", groupJID);
														// Inserted at index 0, so the new group heads the
														// list that the lookup above scans.
														MyIMManager.getInstance(Capture.this).getGroupInfoList().add(0, item);
														MyIMManager.getInstance(Capture.this).sendSystemGroupMessage(loginModel.accountId,multiUserChat,"3");
														Intent intent3 = new Intent("added_group_over");
														intent3.putExtra("groupJID",groupJID);
														sendBroadcast(intent3);
														ChatSession IMUserInfo = new ChatSession();
														IMUserInfo.setGroupChat(true);
														IMUserInfo.setName(name);
														IMUserInfo.setMsgFrom(groupJID + "/");
														IMUserInfo.setUserId(groupJID.substring(0,groupJID.lastIndexOf("@")));
														Intent intent = new Intent(Capture.this, ChatActivity.class);
														intent.putExtra("IM_User_Info", IMUserInfo);
														startActivity(intent);
														finish();
														// This break leaves only the attribute loop; the
														// parser still runs on to the end of the document.
														break;
													}
												}
											}
											break;
									}
									eventType = xmlPullParser.next();
								}
							}
						} catch (XmlPullParserException e) {
							// Failures go through messageHandler because this listener runs on the
							// connection's thread, while the toast and finish must run on the
							// thread that owns messageHandler.
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (IOException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (XMPPException.XMPPErrorException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (SmackException.NoResponseException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (InterruptedException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (MultiUserChatException.NotAMucServiceException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						} catch (JSONException e) {
							messageHandler.sendEmptyMessage(MSG_JOIN_FAILED);
							e.printStackTrace();
						}
					}
				};
				// The listener is registered before the query is sent, so a fast reply cannot
				// arrive unheard.
				MyIMManager.getInstance(this).getConnection().addAsyncStanzaListener(findGroupInfoListener,stanzaFilter);
				Stanza queryGroupInfoStanza = null;
				queryGroupInfoStanza = MyIMManager.getInstance(this).createGroupInfoQueryStanza(MyIMManager.getInstance(this).toFullJid(loginModel.accountId), groupJID);
				try {
					MyIMManager.getInstance(this).getConnection().sendStanza(queryGroupInfoStanza);
				} catch (SmackException.NotConnectedException e) {
					// A send failure only dismisses the dialog; the activity stays open.
					dismissLoadingDialog();
					e.printStackTrace();
				} catch (InterruptedException e) {
					dismissLoadingDialog();
					e.printStackTrace();
				}
			}
		}

	private final int MSG_JOIN_FAILED = 100;

	/**
	 * Built during construction on the main thread, so handleMessage runs on that thread's looper;
	 * any message cancels progressDialog if it is set, and MSG_JOIN_FAILED also shows a toast and
	 * finishes.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			if(msg.what == MSG_JOIN_FAILED) {
				showToast("加入群组失败");
				finish();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	private void initBeepSound() {
		// Builds the player only once, and only when the beep is enabled; on an IOException
		// mediaPlayer stays null, so playBeepAndVibrate stays silent.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();

			// API 21 and later take the stream as AudioAttributes; earlier versions use
			// setAudioStreamType.
			if (Build.VERSION.SDK_INT >= 21) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
				mediaPlayer.setAudioAttributes(audioAttributes);
			} else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The asset descriptor can be closed once setDataSource has returned.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		// The vibrator is fetched on each call rather than cached.
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) {
			if (intent == null) {
				return;
			}

			try {
				String result = "";
				// When the result is not RESULT_OK, result stays empty and nothing is decoded.
				if (resultCode == RESULT_OK) {
					ArrayList<String> list = intent.getStringArrayListExtra("picker_result");
					result = list.get(0);//只取第一个元素
				}
				if (result != null && !result.equals("")) {
					// The fresh reader gets only a UTF-8 character-set hint, with no format
					// restriction.
					Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
					((Hashtable) hints).put(com.google.zxing.DecodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
					Bitmap scanBitmap;
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					Bitmap bitmap = BitmapFactory.decodeFile(result, options);
					options.inJustDecodeBounds = false;
					int be = (int) (options.outHeight / (float) 200);
					if (be <= 0) be = 1;
					options.inSampleSize = be;
					scanBitmap = BitmapFactory.decodeFile(result, options);
					// A file that cannot be decoded into a bitmap shows the identify-failure
					// toast.
					if (scanBitmap == null) {
						showToastResource(R.string.identify_fail);
						return;
					}
					int width = scanBitmap.getWidth();
					int height = scanBitmap.getHeight();
					// One int per pixel; a large image can exhaust memory here, which the
					// OutOfMemoryError catch below turns into a toast.
					int pixels[] = new int[width * height];
					scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), pixels);
					com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new HybridBinarizer(source));
					MultiFormatReader multiFormatReader2 = new MultiFormatReader();
					Result result2;
					try {
						result2 = multiFormatReader2.decode(binaryBitmap, (Map) hints);
						scannedText = result2.getText();
						// Same prefix dispatch as handleDecode, but without the exact-match
						// web-service and parking branches, so those texts go to the unknown-code
						// lookup.
						if (scannedText.startsWith("ftp://ecm")) {
							try {
								checkUserQRCode(scannedText.substring(9), false);
							} catch (Exception e) {
								e.printStackTrace();
								showToastResource(R.string.con_req_err);
								finish();
							}
							return;
						}else if (scannedText.startsWith("ftp://pay")) {
							try {
								checkMerchantQRCode(scannedText.substring(9));
							} catch (Exception e) {
								e.printStackTrace();
								showToastResource(R.string.con_req_err);
								finish();
							}
							return;
						}
						else if (scannedText.startsWith("ROOM://Ecpay")) {// 加群
							joinGroup(URLDecoder.decode(scannedText.substring(12)));
							return;
						}
						try {
							checkUserQRCode(scannedText,true);
						} catch (Exception e) {
							e.printStackTrace();
							showToastResource(R.string.con_req_err);
							finish();
						}
					} catch (NotFoundException e) {
						e.printStackTrace();
						showToastResource(R.string.identify_fail);
						return;
					}
				}
			} catch (OutOfMemoryError error) {
				showToastResource(R.string.photo_img_to_large);
				error.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					remindMessageView.setText("摄像头权限被关闭，请开启权限后重试");
					permissionDialog.show();
				} else {
					// A camera grant starts the scanner that onCreate could not start.
					setupScanner();
				}
				break;
			case 5:
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					remindMessageView.setText("存储权限被关闭，请开启权限后重试");
					permissionDialog.show();
				} else {
					Intent photoPicker = new Intent(Capture.this, PhotoPickerActivity.class);
					photoPicker.putExtra("is_show_camera", false);
					photoPicker.putExtra("select_mode", 0);
					startActivityForResult(photoPicker, 1);
				}
				break;
		}
	}

	/**
	 * Handles the three bottom buttons. The light button switches the torch according to the tag
	 * set in setupScanner, the cancel button closes the screen, and the manual button opens
	 * JumpActivity and closes this screen.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			Intent intent = null;
			switch (v.getId()) 
			{
			case R.id.but_deng:
				if ("0".equals(flashButton.getTag().toString())) {
					CameraManager.get().turnOffLight();
					flashButton.setTag("1");
				} else {
					CameraManager.get().turnOnLight();
					flashButton.setTag("0");
				}
				break;
			case R.id.but_quxiao:
				Capture.this.finish();
				break;
			case R.id.but_shoushu:
				intent = new Intent();
				intent.setClass(Capture.this, JumpActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	}
	
	/**
	 * The unchecked cast to T lets any Throwable escape as is; the RuntimeException return type
	 * exists only so that callers can write throw rethrow(t), and the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T{throw (T) th;}
	/**
	 * The static join point parts, filled in by initJoinPoints in the static initialiser.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart checkUserQRCodeJoinPoint = null;
	private static org.aspectj.lang.JoinPoint.StaticPart checkMerchantQRCodeJoinPoint = null;
	private static org.aspectj.lang.JoinPoint.StaticPart addContactJoinPoint = null;
	/**
	 * Describes each wrapped method: execution kind, modifier "2", which is Modifier.PRIVATE, the
	 * declaring class, parameter types and names, declared exception, and return type.
	 */
	private static void initJoinPoints(){
		Factory factory = new Factory("Capture.java", Capture.class);
		checkUserQRCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkUserQRCode", "com.elvitor.easylife.qrcode.Capture", "java.lang.String:boolean", "qrCode:isUnknown", "java.lang.Exception", "void"), 573);
		checkMerchantQRCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkMerchantQRCode", "com.elvitor.easylife.qrcode.Capture", "java.lang.String", "qrCode", "java.lang.Exception", "void"), 609);
		addContactJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addContant", "com.elvitor.easylife.qrcode.Capture", "java.lang.String", "actId", "java.lang.Exception", "void"), 640);
	}
	static {
		// Runs when the class loads, so the static parts are set before any instance can call the
		// wrapped methods.
		initJoinPoints();
	}

	/**
	 * Encrypts {"QrCode": code} with a fresh 16-character AES key and wraps that key with the
	 * stored RSA public key. The body has the form "rsaKey#,#<key>#,#rsaData#,#<data>#,#". Both
	 * variants post to the same URL, and isUnknown picks callId 0 or 1. Any exception dismisses
	 * the dialog, shows the network-error toast and finishes.
	 */
	static final void checkUserQRCodeImpl(Capture capture, String qrCode, boolean isUnknown, org.aspectj.lang.JoinPoint joinPoint){
		capture.showLoadingDialogWithMessage("正在解析...");
		try{
			StringBuilder dataSb = new StringBuilder();
			final JSONObject data = new JSONObject();
			data.put("QrCode", qrCode);
			final String aesKey = SecurityUtil.randomString(16);
			final String rsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(capture).getStoredPublicKey(), aesKey);
			// Base64.DEFAULT inserts line breaks into the encoded data, and those breaks travel
			// inside the body.
			final String resultData = Base64.encodeToString(AesUtil.encrypt(data.toString(), aesKey), Base64.DEFAULT);

			dataSb.append("rsaKey");
			dataSb.append("#,#");
			dataSb.append(rsaKey + "#,#");
			dataSb.append("rsaData");
			dataSb.append("#,#");
			dataSb.append(resultData + "#,#");
			if(isUnknown){
				// The response handler is an inner class, so it is created through the capture
				// instance.
				new UnionHttpConnection(capture).execute(ServerUrls.getInstance().ecmFindQrCodeUrl(), dataSb.toString(), capture.new ServerResponseHandler(0));
			}else{
				new UnionHttpConnection(capture).execute(ServerUrls.getInstance().ecmFindQrCodeUrl(), dataSb.toString(), capture.new ServerResponseHandler(1));
			}
			// After a successful post, the method returns and leaves the dialog showing;
			// ServerResponseHandler dismisses it.
			return;
		}catch (JSONException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		capture.dismissLoadingDialog();
		capture.showToastResource(R.string.network_error);
		capture.finish();
	}

	/**
	 * Same scheme with {"merCode": code}, replying on callId 2; a failure shows the operation-fail
	 * toast.
	 */
	static final void checkMerchantQRCodeImpl(Capture capture, String qrCode, org.aspectj.lang.JoinPoint joinPoint){
		capture.showLoadingDialogWithMessage("正在解析...");
		try{
			final JSONObject data = new JSONObject();
			data.put("merCode", qrCode);
			final String aesKey = SecurityUtil.randomString(16);
			final String rsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(capture).getStoredPublicKey(), aesKey);
			final String resultData = Base64.encodeToString(AesUtil.encrypt(data.toString(), aesKey), Base64.DEFAULT);
			String _rsaKey = rsaKey + "#,#";
			String _data = resultData + "#,#";
			// The body is built by concatenation into the same key and data layout as the
			// user-code lookup.
			new UnionHttpConnection(capture).execute(ServerUrls.getInstance().ecmFindMerCodeUrl(), "rsaKey#,#" + _rsaKey + "rsaData#,#" + _data, capture.new ServerResponseHandler(2));
			return;
		}catch (JSONException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		capture.dismissLoadingDialog();
		capture.showToastResource(R.string.operation_fail);
		capture.finish();
	}

	/**
	 * Same scheme with {"actId": id}, posted to the add-contact URL and replying on callId 3.
	 */
	static final void addContactImpl(Capture capture, String actId, org.aspectj.lang.JoinPoint joinPoint){
		capture.showLoadingDialogWithMessage("添加联系人...");
		try {
			final JSONObject data = new JSONObject();
			data.put("actId", actId);
			final String aesKey = SecurityUtil.randomString(16);
			final String rsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(capture).getStoredPublicKey(), aesKey);
			final String resultData = Base64.encodeToString(AesUtil.encrypt(data.toString(), aesKey), Base64.DEFAULT);
			String _rsaKey = rsaKey + "#,#";
			String _data = resultData + "#,#";
			new UnionHttpConnection(capture).execute(ServerUrls.getInstance().ecmAddContactUrl(), "rsaKey#,#" + _rsaKey + "rsaData#,#" + _data, capture.new ServerResponseHandler(3));
			return;
		}catch (JSONException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		capture.dismissLoadingDialog();
		capture.showToastResource(R.string.check_sign_fail);
		capture.finish();
	}
}

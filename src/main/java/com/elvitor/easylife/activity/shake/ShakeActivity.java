/*
 * Runs a shake-to-find-nearby-user screen. After a location fix is known, each shake uploads the
 * user's nickname and position to the Baidu radar service and plays a frame animation. Three
 * seconds later it asks for users near that point who shook within a time window. Location fixes
 * arrive in onReceiveLocation and are kept in currentLocation, which both the shake listener and
 * the delayed search read. Two Timers run background tasks that post to the main-thread handler
 * for view changes, and the canShake flag blocks new shakes from the moment of a shake until the
 * search callback returns, and also while paused.
 */
package com.elvitor.easylife.activity.shake;

import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.radar.RadarNearbyInfo;
import com.baidu.mapapi.radar.RadarNearbyResult;
import com.baidu.mapapi.radar.RadarNearbySearchOption;
import com.baidu.mapapi.radar.RadarNearbySearchSortType;
import com.baidu.mapapi.radar.RadarSearchError;
import com.baidu.mapapi.radar.RadarSearchListener;
import com.baidu.mapapi.radar.RadarSearchManager;
import com.baidu.mapapi.radar.RadarUploadInfo;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.ShakeDetector;
import com.elvitor.easylife.util.StringUtils;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能： 摇一摇
 */
public class ShakeActivity extends BaseActivity implements
		RadarSearchListener, BDLocationListener {

	private ImageView shakeImage, avatarImage;
	private TextView nameText, distanceText, remindText;
	private LinearLayout checkSurroundLayout;
	/**
	 * checkedUserLayout shows the matched user; it is hidden at each new shake and shown only when
	 * a search returns at least one entry.
	 */
	private RelativeLayout checkedUserLayout, normalLayout;
	private LinearLayout noLocationPermissionLayout;

	/**
	 * Each Timer runs its tasks on its own background thread, so those tasks reach the views only
	 * through handler.
	 */
	private Timer animationTimer = new Timer();
	private Timer searchTimer = new Timer();
	/**
	 * Frame counter for the shake animation, cycling 1 to 7; it is not reset between shakes, so a
	 * new animation resumes where the last one stopped.
	 */
	private int imageIndex = 1;
	/**
	 * Message codes understood by handler; the two must stay distinct.
	 */
	private final int imageMessageWhat = 0;
	private final int searchingMessageWhat = 1;
	private ShakeDetector shakeSensor;

	private Vibrator vibrator;
	/**
	 * Off 100 ms, on 400 ms, off 100 ms, on 400 ms, about one second in total, played once per
	 * shake and once per found user.
	 */
	private long[] vibratePattern = new long[] { 100, 400, 100, 400 };

	private LocationClient locationClient;
	/**
	 * Gate for new shakes: cleared when a shake starts and on pause, and set again by the search
	 * callback, or by onResume when no search is pending.
	 */
	private boolean canShake = true;
	private TimerTask animationTask = null;
	private TimerTask searchTask = null;
	private LatLng currentLocation = null;
	/**
	 * Wall-clock time of the last accepted shake, used to place the search time window.
	 */
	private long shakeTime;
	/**
	 * Account of the last matched user; it stays empty until a search returns a result, and it is
	 * what onClick forwards.
	 */
	private String targetAccountId = "";

	private Toast toast = null;
	private GifView gifView;
	private ProgressBar progressBar;

	private AlertDialog permissionDialog;
	private TextView dialogMessageText, dialogSureText;

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);

		shakeImage = (ImageView) findViewById(R.id.img_shake);
		avatarImage = (ImageView) findViewById(R.id.img_avatar);
		nameText = (TextView) findViewById(R.id.tv_name);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		checkSurroundLayout = (LinearLayout) findViewById(R.id.ll_check_surround);
		checkedUserLayout = (RelativeLayout) findViewById(R.id.relative_checked_surround_user);
		normalLayout = (RelativeLayout) findViewById(R.id.relative_normal);
		noLocationPermissionLayout = (LinearLayout) findViewById(R.id.ll_no_location_permission);
		gifView = (GifView) findViewById(R.id.gif_view);
		InputStream in = context.getResources().openRawResource(
				R.raw.shake_back_ground_again);
		gifView.setGifImage(in);
		remindText = (TextView) findViewById(R.id.tv_shake_content);

		// 转
		progressBar = (ProgressBar) findViewById(R.id.progress_bar_shake);

		showBackButton();
		setTitle(R.string.shake);

		// One Toast is reused with its text swapped, so quick messages replace each other instead
		// of queueing.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_view, null);
		dialogMessageText = (TextView) dialogView
				.findViewById(R.id.tv_show_remind_message);
		dialogSureText = (TextView) dialogView
				.findViewById(R.id.tv_dialog_view_sure);
		dialogMessageText.setText("定位权限被关闭，请开启权限后重试");
		// Built once and shown from either permission path; touching outside does not close it,
		// only the sure text does.
		permissionDialog = new AlertDialog.Builder(this).setView(dialogView)
				.create();
		permissionDialog.setCanceledOnTouchOutside(false);

		// Both fine and coarse location must be granted; if so, the app-op mode is also checked,
		// and only a result of 1 shows the dialog, while -1 (failed lookup) or any other mode
		// shows nothing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// 权限已授予，但定位操作可能仍被 AppOps 关闭
			if (getAppOpMode(this, 0) == 1) {
				permissionDialog.show();
			}
		} else {
			// Request code 0x4 equals the 4 checked in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION }, 0x4);
		}

		dialogSureText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
			}
		});
		
		shakeSensor = new ShakeDetector(this);
		shakeSensor
				.setShakeListener(new ShakeDetector.ShakeListener() {

					@Override
					public void onShake() {

						// The toast shows even though the shake is then ignored, because the
						// second check also needs a location.
						if (currentLocation == null) {
							toast.setText("暂未获取到位置信息，请稍后");
							toast.show();
						}

						if (canShake && currentLocation != null) {

							// For a shake at time T, the later search asks for uploads between
							// T-5000 ms and T+10000 ms, a 15-second window.
							shakeTime = System.currentTimeMillis();

							checkedUserLayout.setVisibility(View.GONE);
							remindText.setVisibility(View.VISIBLE);

							if (vibrator != null) {
								// pattern 数组中第一个为等待时间，第二个为震动时间，第三和第四…以此类推；
								// 第二个参数为重复起始下标，-1为不重复
								vibrator.vibrate(vibratePattern, -1);
							}

							// Cleared before scheduling, so further shake events during the
							// 3-second wait and the search are ignored.
							canShake = false;

							animationTask = new ShakeAnimationTask();
							// A frame is posted every 100 ms; in the 3000 ms before the search
							// that is about 30 frames, roughly four 7-step cycles.
							animationTimer.schedule(animationTask, 0, 100);

							// 上传当前用户的昵称和位置
							RadarUploadInfo info = new RadarUploadInfo();
							info.comments = loginModel.accNick;
							info.pt = currentLocation;
							// The upload comes 3 seconds before this user's own search, so this
							// record is on the radar service when nearby users search.
							RadarSearchManager.getInstance().uploadInfoRequest(
									info);

							searchTask = new NearbySearchTask();
							// One-shot task after 3000 ms; searchTask stays non-null until the
							// result callback, and onResume reads it to decide whether shaking may
							// resume.
							searchTimer.schedule(searchTask, 3000);
						}
					}
				});

		// The detector is registered before vibrator is assigned, so the listener checks vibrator
		// for null and skips vibration on a very early shake.
		shakeSensor.register();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 摇一摇
		RadarSearchManager.getInstance().addNearbyInfoListener(this);
		// The ID is passed through escapeHexChars here, and each result's userID goes through
		// unescapeHexChars in onGetNearbyInfoList, so the two calls must stay paired.
		RadarSearchManager.getInstance().setUserID(
				StringUtils.escapeHexChars(loginModel.accountId));

		// 定位
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for a fix every 1000 ms in bd09ll coordinates, so currentLocation is refreshed
		// about once a second while the screen lives.
		option.setScanSpan(1000);
		locationClient.setLocOption(option);
		locationClient.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shaking is re-enabled only if no search is waiting; otherwise the result callback
		// re-enables it.
		if (searchTask == null) {
			canShake = true;
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Blocks shakes while hidden; tasks already scheduled still run.
		canShake = false;
	}

	@Override
	protected void onDestroy() {

		if (vibrator != null) {
			vibrator.cancel();
		}

		if (animationTask != null) {
			animationTask.cancel();
		}

		if (searchTask != null) {
			searchTask.cancel();
		}

		// Tasks are cancelled first, then the timers, which stops their threads; the fields are
		// nulled only afterwards.
		animationTimer.cancel();
		searchTimer.cancel();

		animationTask = null;
		searchTask = null;
		animationTimer = null;
		searchTimer = null;

		shakeSensor.unregister();

		locationClient.stop();

		// The listener is removed and the user info cleared before destroy is called on the shared
		// manager instance.
		RadarSearchManager.getInstance().removeNearbyInfoListener(this);
		RadarSearchManager.getInstance().clearUserInfo();
		RadarSearchManager.getInstance().destroy();

		super.onDestroy();
	}

	public void onClick(View v) {

		// targetAccountId is still empty if no user has been found yet.
		if (v.getId() == R.id.relative_checked_surround_user) {
			Intent intent = new Intent(this, ShakeUserDetailActivity.class);
			intent.putExtra("accountId", targetAccountId);
			startActivity(intent);
		}

	}

	/**
	 * 百度位置监听
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {

		if (location == null) {
			return;
		}

		// Each fix overwrites the previous one, and a null report keeps the last known position.
		currentLocation = new LatLng(location.getLatitude(),
				location.getLongitude());
	}

	private class NearbySearchTask extends TimerTask {

		@Override
		public void run() {
			// The searching state is posted first, so the main thread switches to the progress
			// view while the request runs.
			handler.sendEmptyMessage(searchingMessageWhat);

			// Stops the frame animation; the handler's searching case then resets the image to the
			// first frame.
			animationTask.cancel();
			animationTask = null;

			RadarNearbySearchOption option = new RadarNearbySearchOption()
					.centerPt(currentLocation).radius(100);
			Date d1 = new Date();
			d1.setTime(shakeTime - 5000);
			Date d2 = new Date();
			d2.setTime(shakeTime + 10000);
			option.timeRange(d1, d2);
			// Newest first, so index 0 of the result is the most recent entry in the window.
			option.sortType(RadarNearbySearchSortType.time_from_recent_to_past);

			RadarSearchManager.getInstance().nearbyInfoRequest(option);
		}
	}

	/**
	 * 百度查询回调监听
	 */
	@Override
	public void onGetNearbyInfoList(RadarNearbyResult result,
			RadarSearchError error) {

		// Clearing searchTask here lets a later onResume re-enable shaking.
		searchTask.cancel();
		searchTask = null;

		checkSurroundLayout.setVisibility(View.VISIBLE);

		progressBar.setVisibility(View.INVISIBLE);
		remindText.setText(R.string.shake_remind);
		remindText.setVisibility(View.VISIBLE);

		if (error == RadarSearchError.RADAR_NO_ERROR) {

			if (result.infoList == null
					|| result.infoList.size() <= 0) {

				toast.setText("暂无搜索结果");
				toast.show();
			} else {

				// Only the first, most recent entry is shown.
				RadarNearbyInfo info = result.infoList.get(0);

				targetAccountId = StringUtils.unescapeHexChars(info.userID);
				String picUrl = ServerUrls.getInstance().ecmAvatarUrl(
						targetAccountId);
				// All three caches are cleared for this URL, so the avatar is fetched again
				// instead of shown from a stale copy.
				bitmapUtils.clearCache(picUrl);
				bitmapUtils.clearDiskCache(picUrl);
				bitmapUtils.clearMemoryCache(picUrl);
				bitmapUtils.display(avatarImage, picUrl);

				// A null or empty comment falls back to a placeholder nickname.
				nameText.setText(info.comments == null
						|| info.comments.equals("") ? "暂未设置昵称"
						: info.comments);
				distanceText.setText("相距" + info.distance + "米");

				checkedUserLayout.setVisibility(View.VISIBLE);
				remindText.setVisibility(View.GONE);

				if (vibrator != null) {
					vibrator.vibrate(vibratePattern, -1);
				}
			}

		} else if (error == RadarSearchError.RADAR_NETWORK_ERROR) {

			toast.setText(R.string.net_error);
			toast.show();
		} else if (error == RadarSearchError.RADAR_NETWORK_TIMEOUT) {

			toast.setText("请求超时");
			toast.show();
		} else {

			toast.setText("暂无搜索结果");
			toast.show();
		}

		// Set after every outcome, error or not, so the next shake is accepted.
		canShake = true;
	}

	/**
	 * The counter steps 1 through 7 and then back to 1; the handler maps these to images
	 * 1,2,3,4,3,2,1, a swing out and back every 700 ms.
	 */
	private class ShakeAnimationTask extends TimerTask {

		@Override
		public void run() {

			Message message = new Message();
			message.what = imageMessageWhat;
			Bundle b = new Bundle();
			b.putInt("imgShakeIndex", imageIndex);
			message.setData(b);

			// The index is sent before it advances, so the first post shows index 1.
			handler.sendMessage(message);

			switch (imageIndex) {

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				imageIndex++;
				break;
			case 7:
				imageIndex = 1;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case imageMessageWhat:

				Bundle data = msg.getData();
				int index = data.getInt("imgShakeIndex");

				switch (index) {
				case 1:
					shakeImage.setBackgroundResource(R.drawable.shake_image1);
					break;
				case 2:
					shakeImage.setBackgroundResource(R.drawable.shake_image2);
					break;
				case 3:
					shakeImage.setBackgroundResource(R.drawable.shake_image3);
					break;
				case 4:
					shakeImage.setBackgroundResource(R.drawable.shake_image4);
					break;
				case 5:
					shakeImage.setBackgroundResource(R.drawable.shake_image3);
					break;
				case 6:
					shakeImage.setBackgroundResource(R.drawable.shake_image2);
					break;
				case 7:
					shakeImage.setBackgroundResource(R.drawable.shake_image1);
					break;

				default:
					break;
				}
				break;
			case searchingMessageWhat:

				checkSurroundLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				remindText.setText(R.string.shake_remind_update);
				remindText.setVisibility(View.VISIBLE);
				shakeImage.setBackgroundResource(R.drawable.shake_image1);

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onGetUploadState(RadarSearchError error) {
		if (error == RadarSearchError.RADAR_NO_ERROR) {
			// 上传成功
		}
	}

	@Override
	public void onGetClearInfoState(RadarSearchError error) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result, the fine-location grant, is checked; an empty array, as on a
		// cancelled request, shows nothing.
		if (requestCode == 4 && grantResults.length > 0
				&& grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			permissionDialog.show();
		}
	}

	/**
	 * Calls AppOpsManager's checkOp by reflection with the given op code, Binder.getCallingUid and
	 * the package name; it returns -1 below KITKAT or when any reflection step throws.
	 */
	private static int getAppOpMode(Context context, int permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Object object = context.getSystemService(Context.APP_OPS_SERVICE);
			Class c = object.getClass();
			try {
				Class[] cArg = new Class[3];
				cArg[0] = int.class;
				cArg[1] = int.class;
				cArg[2] = String.class;
				Method lMethod = c.getDeclaredMethod("checkOp", cArg);
				return (Integer) lMethod.invoke(object, permission, Binder.getCallingUid(), context.getPackageName());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}

/*
 * Runs the home screen that routes taps on payment, utility, service-window, social-insurance and
 * car-service buttons to their target screens, based on two binding flags read from CacheManager.
 * A tap goes through onClick. If either flag is already set, openServiceForView runs at once.
 * Otherwise an SSO session request runs first, and BindCheckCallback stores the flags it finds and
 * posts the view id to the main-thread handler, which then calls openServiceForView. Car-service
 * buttons fetch signed link data, and WebPageCallback opens it in a web screen. LogoutCallback
 * clears stored session data and returns to UnionLogin.
 */
package com.elvitor.easylife.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.childticket.ChildTicketActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.myaccount.MyQRCodeActivity;
import com.elvitor.easylife.activity.myaccount.UserActivity;
import com.elvitor.easylife.activity.parking.ParkActivity;
import com.elvitor.easylife.activity.pay.CableTVFlowActivity;
import com.elvitor.easylife.activity.pay.ElecFlowActivity;
import com.elvitor.easylife.activity.pay.GasFlowActivity;
import com.elvitor.easylife.activity.pay.HeatFlowActivity;
import com.elvitor.easylife.activity.pay.PhoneRechargeActivity;
import com.elvitor.easylife.activity.pay.SheBaoActivity;
import com.elvitor.easylife.activity.pay.VideoVIPActivity;
import com.elvitor.easylife.activity.pay.WaterFlowActivity;
import com.elvitor.easylife.activity.redenvelope.RedEnvelopeMainActivity;
import com.elvitor.easylife.activity.servicewindow.ExamTestActivity;
import com.elvitor.easylife.activity.servicewindow.KindergartenFeeActivity;
import com.elvitor.easylife.activity.servicewindow.PositionPayActivity;
import com.elvitor.easylife.activity.servicewindow.PropertyFeeActivity;
import com.elvitor.easylife.activity.servicewindow.SchoolPayActivity;
import com.elvitor.easylife.activity.servicewindow.TaxQueryActivity;
import com.elvitor.easylife.activity.servicewindow.TeamPayActivity;
import com.elvitor.easylife.activity.servicewindow.sdey.SecondHospitalActivity;
import com.elvitor.easylife.activity.shake.ShakeActivity;
import com.elvitor.easylife.activity.transgather.AAEntranceActivity;
import com.elvitor.easylife.activity.transgather.GatherOneActivity;
import com.elvitor.easylife.activity.transgather.TransferActivity;
import com.elvitor.easylife.bean.lifepay.WebBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.qrcode.Capture;
import com.elvitor.easylife.qrcode.Input;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class PayMainActivity extends BaseActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this activity exists.
	 */
	private AccountReceiver receiver;
	private ImageView leftImage;
	private TextView rightButton;
	/**
	 * 填充各视图的View
	 */
	private View rootView;

	/**
	 * Created in onCreate on the main thread, so it runs openServiceForView on that thread even
	 * when a network callback posts the message.
	 */
	private Handler handler;

	/**
	 * 请求过程中不能点击
	 */
	private boolean rechargeRunning = false;

	/**
	 * 当前请求的网页服务类型（0-5）
	 */
	private int pendingWebType = 0;

	/**
	 * Inflates the layout, builds the handler, registers the receiver for two broadcast actions,
	 * and then sets up the header views. The receiver and header must exist before any broadcast
	 * or click touches rightButton or leftImage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = getLayoutInflater().inflate(R.layout.paymain, null);
		setContentView(rootView);
		// The message's what field carries a clicked view id, and it is replayed through the same
		// routing that a direct click uses.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				openServiceForView(msg.what);

			}
		};

		// The receiver's handling depends on which of the two action strings below it gets, so
		// both must be added to the filter.
		receiver = new AccountReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("COM.PEONY.EASYLIFE.BINDSUC");
		filter.addAction("COM.PEONEY.REFRESHAVATAR");
		registerReceiver(receiver, filter);

		// Looks up rightButton and leftImage. The receiver writes to them, so this call must stay
		// in onCreate.
		updateRightButton();
	}

	/**
	 * The button label follows the same rule that openServiceForView applies to R.id.right_btn.
	 * When neither union flag is set, a tap logs out; otherwise it opens the transaction history.
	 */
	private void updateRightButton() {

		rightButton = (TextView) findViewById(R.id.right_btn);
		leftImage = (ImageView) findViewById(R.id.left_img);

		// loginModel and bitmapUtils are not declared in this class, so they come from
		// BaseActivity. The avatar uses whatever accHead the model holds at that moment.
		AvatarLoader.loadAvatar(this, bitmapUtils, leftImage, loginModel.accHead);
		// A missing cache entry counts as false, so a fresh install shows the logout label.
		boolean IS_BIND_UNION = CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false
				: (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION");
		boolean IS_UNION_LOGIN = CacheManager.getInstance(this).getObject("IS_UNION_LOGIN") == null ? false
				: (Boolean) CacheManager.getInstance(this).getObject("IS_UNION_LOGIN");
		if (!IS_BIND_UNION && !IS_UNION_LOGIN) {
			rightButton.setText("注销");
		} else {
			rightButton.setText("交易");

		}
	}

	/**
	 * Keeps the header in step with account changes made elsewhere in the app, which announce
	 * themselves by broadcast.
	 */
	class AccountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			// The login model is reloaded from the cache before the action is checked, so both
			// branches below load the avatar from the latest stored data.
			loginModel = (LoginModel) CacheManager.getInstance(PayMainActivity.this).getSerializable(
					AppConstant.PRE_LOGIN_MODEL_KEY);
			// Recomputes the label with the same flag rule as updateRightButton, because a
			// successful binding can move the user from the logout case to the history case.
			if (strAction.equals("COM.PEONY.EASYLIFE.BINDSUC")) {

				boolean IS_BIND_UNION = CacheManager.getInstance(PayMainActivity.this).getObject("IS_BIND_UNION") == null ? false
						: (Boolean) CacheManager.getInstance(PayMainActivity.this).getObject("IS_BIND_UNION");
				boolean IS_UNION_LOGIN = CacheManager.getInstance(PayMainActivity.this).getObject("IS_UNION_LOGIN") == null ? false
						: (Boolean) CacheManager.getInstance(PayMainActivity.this).getObject("IS_UNION_LOGIN");
				if (!IS_BIND_UNION && !IS_UNION_LOGIN) {
					rightButton.setText("注销");
				} else {
					rightButton.setText("交易");
					// The avatar is reloaded only when a union flag is set. The logout-label
					// branch keeps the current image.
					AvatarLoader.loadAvatar(PayMainActivity.this, bitmapUtils, leftImage, loginModel.accHead);

				}
				// Refreshes the red envelope badge held by MainActivity's static instance after
				// each binding broadcast.
				MainActivity.instance.updateRedEnvelopeBadge();
			} else if (strAction.equals("COM.PEONEY.REFRESHAVATAR")) {
				AvatarLoader.loadAvatar(PayMainActivity.this, bitmapUtils, leftImage, loginModel.accHead);

			}
		}

	}

	/**
	 * A single press of the back key sends the app to the home screen instead of finishing this
	 * activity, so the activity stays alive behind it. Repeated key events fall through to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Sets the shared static AppConstant.unionBindFlag whenever the user leaves through
			// the back key.
			AppConstant.unionBindFlag = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 各按钮事件
	 * 
	 * @param view
	 */
	public void onClick(View view) {
		// Repeated quick taps are dropped before any session or network work starts.
		if (AppUtil.isFastClick()) {
			return;
		}
		// The session refresh starts on every accepted tap, whatever button was pressed.
		new AccountService(null, null).refreshSession(this);
		// Reads the two binding flags from the cache, and a missing entry counts as false. Only
		// when both are false does the code ask the SSO service which accounts exist before
		// routing.
		boolean isBindUnion = CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager
				.getInstance(PayMainActivity.this).getObject("IS_BIND_UNION");
		boolean isBindEasylife = CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null ? false
				: (Boolean) CacheManager.getInstance(PayMainActivity.this).getObject("IS_BIND_EASYLIFE");
		if (isBindEasylife || isBindUnion) {
			openServiceForView(view.getId());
		} else {
			try {
				// The callback keeps the clicked view id, so the handler can replay this same tap
				// once the flags are stored. Exceptions thrown while starting the request are only
				// printed, and nothing opens.
				SsoSessionManager.getInstance(this).requestSession(new BindCheckCallback(view.getId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns an SSO session reply into cached binding flags and then reroutes the pending tap.
	 * Replies that are not JSON are handled only when they are the no-network marker.
	 */
	class BindCheckCallback implements UnionHttpConnection.CallbackListener {

		/**
		 * The default of -1 is always replaced by the constructor argument.
		 */
		private int viewId = -1;

		/**
		 * 
		 * @param viewid
		 *            传入的点击按钮的ID
		 */
		public BindCheckCallback(int viewid) {
			viewId = viewid;
		}

		@Override
		public void callBack(String uri) {
			JSONObject jobject;
			// Only a reply that starts with a brace is parsed. A null or other reply goes to the
			// else branch below.
			if (uri != null && uri.startsWith("{")) {
				try {
					jobject = new JSONObject(uri);
					// A reply without sso_error is a session reply that lists linked accounts
					// under accounts.
					if (!jobject.has("sso_error")) {
						JSONArray accArray = jobject.getJSONArray("accounts");
						// Each account is checked on its own. For example, accounts with systemId
						// "ysh" and "ecpay" set IS_BIND_EASYLIFE and IS_BIND_UNION to true, and
						// other ids change nothing. Flags are only set here, never cleared.
						for (int j = 0; j < accArray.length(); j++) {
							if ("ysh".equals(accArray.getJSONObject(j)
									.getString("systemId"))) {
								CacheManager
										.getInstance(PayMainActivity.this)
										.putObject("IS_BIND_EASYLIFE",
												true);
							}
							if ("ecpay".equals(accArray.getJSONObject(j)
									.getString("systemId"))) {
								CacheManager
										.getInstance(PayMainActivity.this)
										.putObject("IS_BIND_UNION", true);
							}

						}

                        // The message is posted even when no matching account was found.
                        // openServiceForView then reads the flags again and sends the user to the
                        // matching bind screen.
                        Message msg = handler.obtainMessage(viewId);
						handler.sendMessage(msg);

                    } else {
						// Only the four listed sso_code values open UnionLogin. Any other error
						// code leaves the user on this screen with no message.
						String sso_code = jobject.getString("sso_code");
						if ("500".equals(sso_code) || "202".equals(sso_code) || "201".equals(sso_code) || "203".equals(sso_code)) {
							Intent intent = new Intent(PayMainActivity.this, UnionLogin.class);
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Apart from the no-network marker, a null or non-JSON reply is ignored without
				// feedback.
				if (uri != null && uri.equals("noNetwork")) {
					Toast tost = Toast.makeText(getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT);
					tost.setGravity(Gravity.CENTER, 0, 0);
					tost.show();

				}
			}

		}
	}

	/**
	 * 
	 * @param viewId
	 *            点击的服务按钮的id
	 */
	private void openServiceForView(int viewId) {
		// Each case follows one pattern. It records an analytics event with StatService, then
		// opens the target screen if the gating flag is set. If the flag is not set, it writes the
		// target's package and simple class name into AppConstant.ACTIVITY_PACKAGE and
		// AppConstant.sessionKey, and opens BindUnionActivity or BindElifeActivity with the user
		// id and a tip. IS_BIND_UNION gates union services, and IS_BIND_EASYLIFE gates utility
		// bills, video and phone recharge.
		Intent intent = new Intent();
		// The flags are read again here rather than passed in, so a call from the handler sees the
		// values BindCheckCallback has just stored.
		boolean isBindUnion = CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager
				.getInstance(PayMainActivity.this).getObject("IS_BIND_UNION");
		boolean isBindEasylife = CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null ? false
				: (Boolean) CacheManager.getInstance(PayMainActivity.this).getObject("IS_BIND_EASYLIFE");
		switch (viewId) {
		// Pattern example: with IS_BIND_UNION false, this case stores
		// "com.elvitor.easylife.qrcode" and "Input" and opens BindUnionActivity instead of Input.
		case R.id.paycodeimg:
			StatService.onEvent(PayMainActivity.this, "paycode", "付款码", 1);
			if (isBindUnion) {
				intent = new Intent(this, Input.class);
				intent.putExtra("content", AppConstant.userId);
			} else {
				// These two static fields carry the intended destination to the bind screen, so
				// they must be set before startActivity. A later tap overwrites them.
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.qrcode";
				AppConstant.sessionKey = "Input";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}

			// One startActivity call covers both branches, because each branch only prepares the
			// intent.
			startActivity(intent);
			break;
		case R.id.payrightnow:
			StatService.onEvent(PayMainActivity.this, "getpaycode", "收款码", 1);
			if (isBindUnion) {
				intent = new Intent(this, MyQRCodeActivity.class);
				intent.putExtra("content", AppConstant.userId);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.myaccount";
				AppConstant.sessionKey = "MyQRCodeActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}

			startActivity(intent);
			break;
		// The flag check mirrors the label chosen in updateRightButton, and it also accepts
		// IS_UNION_LOGIN.
		case R.id.right_btn:
			StatService.onEvent(PayMainActivity.this, "histroy", "历史交易", 1);
			boolean isUnionLogin = CacheManager.getInstance(PayMainActivity.this).getObject("IS_UNION_LOGIN") == null ? false
					: (Boolean) CacheManager.getInstance(PayMainActivity.this).getObject("IS_UNION_LOGIN");
			if (isBindUnion || isUnionLogin) {
				intent.setClass(PayMainActivity.this, DealHistoryActivity.class);
				startActivity(intent);
			} else {
				try {
					// The loading dialog is shown after the check is started. LogoutCallback
					// dismisses it on every reply.
					UnionLoginManager.getInstance(this).checkSsoSession(new LogoutCallback());
					showLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Phone recharge first asks the server whether the service is open, and then applies the
		// IS_BIND_EASYLIFE routing inside the callback.
		case R.id.telcharge:
			StatService.onEvent(PayMainActivity.this, "phone", "话费充值", 1);
			// rechargeRunning blocks a second request while one is in flight. Every path through
			// the callback below clears it.
			if (rechargeRunning) {
				return;
			}
			rechargeRunning = true;
			AsyncHttpRequest asyncHttpRequest3 = new AsyncHttpRequest(this);
			// The anonymous callback uses isBindEasylife as it was read at tap time. It does not
			// read the cache again.
			asyncHttpRequest3.get2(ServerUrls.getInstance().xjOpenUrl(), "", new AsyncHttpRequest.ResultCallback() {

				@Override
				public void callBack(String result) {
					if (result != null && result.startsWith("{")) {
						JSONObject jobject;
						try {
							jobject = new JSONObject(result);
							// Only IfOpen equal to the string "true" opens a screen. A missing
							// key, any other value, a parse error or a non-JSON reply all fall
							// through to the under-construction toast.
							if (jobject.has("IfOpen") && jobject.optString("IfOpen").equals("true")) {
								Intent intent = new Intent();
								if (isBindEasylife) {
									intent.setClass(PayMainActivity.this, PhoneRechargeActivity.class);
									startActivity(intent);
								} else {
									AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
									AppConstant.sessionKey = "PhoneRechargeActivity";
									intent = new Intent(PayMainActivity.this, BindElifeActivity.class);
									intent.putExtra("content", AppConstant.userId);
									intent.putExtra("tip", getString(R.string.tip_for_union));
									startActivity(intent);
								}
								// The flag is cleared before the early return, because the toast
								// path below, which also clears it, is skipped here.
								rechargeRunning = false;
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Toast tost = Toast.makeText(getApplicationContext(), "正在建设中...", Toast.LENGTH_SHORT);
					tost.setGravity(Gravity.CENTER, 0, 0);
					tost.show();
					rechargeRunning = false;

				}
			});
			break;
		// Scanning opens Capture with no extras when IS_BIND_UNION is set. The bind path still
		// passes the user id and tip.
		case R.id.scanimg:
			StatService.onEvent(PayMainActivity.this, "swipe", "扫一扫", 1);
			if (isBindUnion) {
				intent = new Intent(this, Capture.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.qrcode";
				AppConstant.sessionKey = "Capture";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}

			startActivity(intent);
			break;
		// Shake needs both flags. It goes to BindUnionActivity when IS_BIND_UNION is false, and to
		// BindElifeActivity when only IS_BIND_EASYLIFE is missing.
		case R.id.shake:
			StatService.onEvent(PayMainActivity.this, "shake", "摇一摇", 1);
			if (isBindUnion) {
				if (isBindEasylife) {
					intent.setClass(this, ShakeActivity.class);
				} else {
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.shake";
					AppConstant.sessionKey = "ShakeActivity";
					intent = new Intent(this, BindElifeActivity.class);
					intent.putExtra("content", AppConstant.userId);
					intent.putExtra("tip", getString(R.string.tip_for_union));
				}

			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.shake";
				AppConstant.sessionKey = "ShakeActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}

			startActivity(intent);
			break;
		// Water, electricity, gas and heating follow the same pattern, gated by IS_BIND_EASYLIFE
		// and sent to BindElifeActivity with the union tip.
		case R.id.water:
			StatService.onEvent(PayMainActivity.this, "water", "水费", 1);
			if (isBindEasylife) {
				intent.setClass(this, WaterFlowActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "WaterFlowActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		case R.id.elec:
			StatService.onEvent(PayMainActivity.this, "electricity", "电费", 1);
			if (isBindEasylife) {
				intent.setClass(this, ElecFlowActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "ElecFlowActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		case R.id.gas:
			StatService.onEvent(PayMainActivity.this, "gas", "燃气费", 1);
			if (isBindEasylife) {
				intent.setClass(this, GasFlowActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "GasFlowActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		case R.id.heat:
			StatService.onEvent(PayMainActivity.this, "heating", "暖气费", 1);
			if (isBindEasylife) {
				intent.setClass(this, HeatFlowActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "HeatFlowActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		// Transfer reuses the empty intent from the top of the method through setClass, so it
		// passes no extras when bound.
		case R.id.transfer:
			StatService.onEvent(PayMainActivity.this, "transfer", "转账", 1);
			if (isBindUnion) {
				intent.setClass(this, TransferActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.transgather";
				AppConstant.sessionKey = "TransferActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.aa:
			StatService.onEvent(PayMainActivity.this, "aagathering", "AA收款", 1);
			if (isBindUnion) {
				intent = new Intent(this, AAEntranceActivity.class);
				intent.putExtra("content", AppConstant.userId);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.transgather";
				AppConstant.sessionKey = "AAEntranceActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.gathering:
			StatService.onEvent(PayMainActivity.this, "gathering", "收款", 1);
			if (isBindUnion) {
				intent = new Intent(this, GatherOneActivity.class);
				intent.putExtra("content", AppConstant.userId);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.transgather";
				AppConstant.sessionKey = "GatherOneActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		// Opening red envelopes resets the cached RED_ENVELOPE_COUNT to 0 and refreshes
		// MainActivity's badge before routing.
		case R.id.red_envelope:
			StatService.onEvent(PayMainActivity.this, "packet", "红包", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent = new Intent(this, RedEnvelopeMainActivity.class);
				intent.putExtra("content", AppConstant.userId);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.redenvelope";
				AppConstant.sessionKey = "RedEnvelopeMainActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_property_fee:
			StatService.onEvent(PayMainActivity.this, "property", "物业缴费", 1);
			// This and the other service-window and social-insurance cases also reset
			// RED_ENVELOPE_COUNT and refresh the badge, just as the red envelope case does.
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, PropertyFeeActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "PropertyFeeActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_school_fee:
			StatService.onEvent(PayMainActivity.this, "school", "校园缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, SchoolPayActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "SchoolPayActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_medical_pay:
			StatService.onEvent(PayMainActivity.this, "health", "医疗缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, SecondHospitalActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
				AppConstant.sessionKey = "SecondHospitalActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_position_fee:
			StatService.onEvent(PayMainActivity.this, "professor", "职称缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, PositionPayActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "PositionPayActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_exam_fee:
			StatService.onEvent(PayMainActivity.this, "exam", "考试缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, ExamTestActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "ExamTestActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_kindergarten:
			StatService.onEvent(PayMainActivity.this, "preschool", "幼儿园缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, KindergartenFeeActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "KindergartenFeeActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.ll_team_fee:
			StatService.onEvent(PayMainActivity.this, "team", "社团缴费", 1);
			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent.setClass(this, TeamPayActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow";
				AppConstant.sessionKey = "TeamPayActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		// The three social-insurance buttons share SheBaoActivity, and the title and flag extras
		// select what it shows. The bind path stores SheBaoActivity as the target and passes none
		// of them.
		case R.id.shebao_lao:
			StatService.onEvent(PayMainActivity.this, "insurance", "养老保险", 1);

			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent = new Intent(this, SheBaoActivity.class);
				intent.putExtra("title", "养老保险");
				// The flag values "lao", "yi", "bu" and, further below, "clever" are the only
				// values this class passes to SheBaoActivity.
				intent.putExtra("flag", "lao");
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "SheBaoActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		case R.id.shebao_yi:
			StatService.onEvent(PayMainActivity.this, "insurance", "医疗保险", 1);

			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent = new Intent(this, SheBaoActivity.class);
				intent.putExtra("title", "医疗保险");
				intent.putExtra("flag", "yi");
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "SheBaoActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);

			break;
		case R.id.shebao_bu:
			StatService.onEvent(PayMainActivity.this, "insurance", "保险补缴", 1);

			CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
			MainActivity.instance.updateRedEnvelopeBadge();
			if (isBindUnion) {
				intent = new Intent(this, SheBaoActivity.class);
				intent.putExtra("title", "保险补缴");
				intent.putExtra("flag", "bu");
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "SheBaoActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		// Video VIP and cable TV are gated by IS_BIND_EASYLIFE, like the utility bills.
		case R.id.ll_video_vip:
			StatService.onEvent(PayMainActivity.this, "video", "视频会员", 1);

			if (isBindEasylife) {
				intent.setClass(this, VideoVIPActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "VideoVIPActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		case R.id.ll_cable_tv:
			StatService.onEvent(PayMainActivity.this, "tv", "有线电视费", 1);
			if (isBindEasylife) {
				intent.setClass(this, CableTVFlowActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
				AppConstant.sessionKey = "CableTVFlowActivity";
				intent = new Intent(this, BindElifeActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_union));
			}
			startActivity(intent);
			break;
		// Tax query and smart parking open without checking either binding flag.
		case R.id.ll_tax_query:
			StatService.onEvent(PayMainActivity.this, "tax_inquiry", "纳税查询", 1);
			intent.setClass(this, TaxQueryActivity.class);
			startActivity(intent);
			break;
		// The six car-service buttons store their type in pendingWebType before the request,
		// because WebPageCallback reads that field to choose the screen title. The numbers run
		// from 0 for violation lookup to 5 for fuel-card recharge.
		case R.id.wzcx_item:
			StatService.onEvent(PayMainActivity.this, "weizhang", "违章查询", 1);
			pendingWebType = 0;
			requestWebPage(0);
			break;
		case R.id.fdjf_item:
			StatService.onEvent(PayMainActivity.this, "fadan", "罚单缴费", 1);
			pendingWebType = 1;
			requestWebPage(1);
			break;
		case R.id.njsc_item:
			StatService.onEvent(PayMainActivity.this, "nianjian", "年检审车", 1);
			pendingWebType = 2;
			requestWebPage(2);
			break;
		case R.id.gjmc_item:
			StatService.onEvent(PayMainActivity.this, "maiche", "高价卖车", 1);

			pendingWebType = 3;
			requestWebPage(3);
			break;
		case R.id.jzkf_item:
			StatService.onEvent(PayMainActivity.this, "jiazhao", "驾照扣分", 1);
			pendingWebType = 4;
			requestWebPage(4);
			break;
		case R.id.ykcz_item:
			StatService.onEvent(PayMainActivity.this, "youka", "油卡充值", 1);
			pendingWebType = 5;
			requestWebPage(5);
			break;
		// This case uses its own intentg local when bound, and the twin case below reuses intent.
		// Both open ChildTicketActivity with no extras.
		case R.id.qznp_item:
			StatService.onEvent(PayMainActivity.this, "qinzi", "亲子年票", 1);

			if (isBindUnion) {
				Intent intentg = new Intent(this, ChildTicketActivity.class);
				startActivity(intentg);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.childticket";
				AppConstant.sessionKey = "ChildTicketActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
				startActivity(intent);
			}
			break;
		case R.id.qznp_item_top:
            StatService.onEvent(PayMainActivity.this, "qinzi", "亲子年票", 1);

            if (isBindUnion) {
                intent = new Intent(this, ChildTicketActivity.class);
            } else {
                AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.childticket";
                AppConstant.sessionKey = "ChildTicketActivity";
                intent = new Intent(this, BindUnionActivity.class);
                intent.putExtra("content", AppConstant.userId);
                intent.putExtra("tip", getString(R.string.tip_for_ysh));
            }
            startActivity(intent);
			break;
		// Unlike its neighbours, this case records no analytics event.
		case R.id.linghuojiuye_item:
            if (isBindUnion) {
                intent = new Intent(this, SheBaoActivity.class);
                intent.putExtra("title", "灵活就业保险");
                intent.putExtra("flag", "clever");
            } else {
                AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
                AppConstant.sessionKey = "SheBaoActivity";
                intent = new Intent(this, BindUnionActivity.class);
                intent.putExtra("content", AppConstant.userId);
                intent.putExtra("tip", getString(R.string.tip_for_ysh));
            }
            startActivity(intent);
			break;
		case R.id.zhtc_item:
			StatService.onEvent(PayMainActivity.this, "parking", "智慧停车", 1);

			Intent intenth = new Intent(this, ParkActivity.class);
			startActivity(intenth);
			break;
		// Tapping the avatar opens UserActivity only when IS_BIND_UNION is set.
		case R.id.left_img:
			if (isBindUnion) {
				intent.setClass(this, UserActivity.class);
			} else {
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.myaccount";
				AppConstant.sessionKey = "UserActivity";
				intent = new Intent(this, BindUnionActivity.class);
				intent.putExtra("content", AppConstant.userId);
				intent.putExtra("tip", getString(R.string.tip_for_ysh));
			}
			startActivity(intent);
			break;
		// Any view id without a case, including ids replayed through the handler, shows an
		// under-construction toast centered on screen.
		default:
			Toast tost = Toast.makeText(getApplicationContext(), "正在建设中...", Toast.LENGTH_SHORT);
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.show();
			break;
		}
	}

	/**
	 * 根据type请求网页(包含违章查询，罚单缴费，年检审车，高价卖车，驾照扣分，油卡充值)
	 * 
	 * @param type
	 * */
	private void requestWebPage(int type) {

		// Shows the loading dialog and sends a GET for the type's page data, where type n asks
		// ServerUrls for h5PageUrl(n). WebPageCallback dismisses the dialog when the reply
		// arrives.
		showLoadingDialog();
		// Each valid type gets its own new WebPageCallback, so no callback state is shared between
		// requests.
		switch (type) {
		case 0:
			ServerUrls.getInstance().h5PageUrl(0);
			AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
			asyncHttpRequest.get2(ServerUrls.getInstance().h5PageUrl(0), "", new WebPageCallback());
			break;
		case 1:
			AsyncHttpRequest asyncHttpRequest2 = new AsyncHttpRequest(this);
			asyncHttpRequest2.get2(ServerUrls.getInstance().h5PageUrl(1), "", new WebPageCallback());
			break;
		case 2:
			AsyncHttpRequest asyncHttpRequest3 = new AsyncHttpRequest(this);
			asyncHttpRequest3.get2(ServerUrls.getInstance().h5PageUrl(2), "", new WebPageCallback());
			break;
		case 3:
			AsyncHttpRequest asyncHttpRequest4 = new AsyncHttpRequest(this);
			asyncHttpRequest4.get2(ServerUrls.getInstance().h5PageUrl(3), "", new WebPageCallback());
			break;
		case 4:
			AsyncHttpRequest asyncHttpRequest5 = new AsyncHttpRequest(this);
			asyncHttpRequest5.get2(ServerUrls.getInstance().h5PageUrl(4), "", new WebPageCallback());
			break;
		case 5:
			AsyncHttpRequest asyncHttpRequest6 = new AsyncHttpRequest(this);
			asyncHttpRequest6.get2(ServerUrls.getInstance().h5PageUrl(5), "", new WebPageCallback());
			break;
		default:
			break;
		}
	}

	/**
	 * 获取请求到的网页信息并启动打开网页的Activity
	 * 
	 * */
	class WebPageCallback implements AsyncHttpRequest.ResultCallback {

		/**
		 * Holds the intent built for the current reply, and it is replaced on every successful
		 * callback.
		 */
		Intent webIntent = null;

		@Override
		public void callBack(String uri) {
			// The dialog is dismissed first on every reply, success or failure.
			dismissLoadingDialog();
			if (uri != null && uri.startsWith("{")) {
				// Gson maps the JSON reply onto WebBean, and the getters below read the link parts
				// from it.
				Gson gson = new Gson();
				WebBean webBean = gson.fromJson(uri, WebBean.class);

				// Only pendingWebType differs between the branches, and it picks the title. A
				// value outside 0 to 5 parses the reply but opens nothing.
				if (pendingWebType == 0) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					// Every type builds its link from getWzh5Url plus user, userid, timesp and
					// sign. For example, base "h?a=1", user "u", userid "7", timesp "99" and sign
					// "s" give "h?a=1&user=u&userid=7&timesp=99&sign=s".
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "违章查询");
					// Every branch passes the same flag value of 666 to CommenWebActivity.
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);

				} else if (pendingWebType == 1) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "罚单缴费");
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);
				} else if (pendingWebType == 2) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "年检审车");
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);
				} else if (pendingWebType == 3) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "高价卖车");
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);
				} else if (pendingWebType == 4) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "驾照扣分");
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);
				} else if (pendingWebType == 5) {
					webIntent = new Intent(PayMainActivity.this, CommenWebActivity.class);
					webIntent.putExtra("url", webBean.getWzh5Url() + "&user=" + webBean.getUser() + "&userid=" + webBean.getUserid() + "&timesp="
							+ webBean.getTimesp() + "&sign=" + webBean.getSign());
					webIntent.putExtra("title", "油卡充值");
					webIntent.putExtra("flag", 666);
					startActivity(webIntent);
				}

			} else {
				// A null or non-JSON reply shows an error toast and opens nothing.
				showToast("数据请求出错");
			}

		}
	}

	/**
	 * Handles the reply to the SSO check started from the logout-labelled header button. Any JSON
	 * reply counts as a successful logout.
	 */
	class LogoutCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String uri) {
			// The loading dialog shown before checkSsoSession is closed whatever the reply is.
			dismissLoadingDialog();
			if (uri != null && uri.startsWith("{")) {
				// Clears the three stored session values in the "pkinfo" preferences, so later
				// requests start without them.
				SharedPreferences sharepreferences = getSharedPreferences("pkinfo", MODE_PRIVATE);

				SharedPreferences.Editor editor = sharepreferences.edit();
				editor.putString("ssosessionid", "");
				editor.putString("easy_session", "");
				editor.putString("sso_cookie", "");
				// commit writes the values before returning, so the login screen opened below
				// reads the cleared session.
				editor.commit();
				CacheManager.getInstance(PayMainActivity.this).putObject("IS_EASYLIFE_LOGIN", false);
				CacheManager.getInstance(PayMainActivity.this).putObject("IS_BIND_EASYLIFE", false);
				// Each account field is blanked in place, and then the model is stored again under
				// the same cache key. Screens that load it later see an empty account.
				loginModel.accHead = "";
				loginModel.accInfo = "";
				loginModel.accNick = "";
				loginModel.accountAmount = "";
				loginModel.accountEmail = "";
				loginModel.accountId = "";
				loginModel.accountLevel = "";
				loginModel.accountName = "";
				loginModel.checkId = "";
				loginModel.checkPhone = "";
				loginModel.error = "";
				loginModel.errorCode = "";
				loginModel.errorMsg = "";
				loginModel.transferMax = "";
				loginModel.transferMin = "";
				// The red envelope count is also reset, so no badge carries over to the next
				// account.
				CacheManager.getInstance(PayMainActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
				CacheManager.getInstance(PayMainActivity.this).putObject("RED_ENVELOPE_COUNT", 0);

				// Local chat storage is closed before the messaging manager is released and the
				// login screen opens.
				ChatDataManager.getInstance(PayMainActivity.this).close2();
				// The messaging manager is released on a separate thread. Looper.prepare gives
				// that thread a message queue, so code that needs a looper can run there.
				new Thread() {

					@Override
					public void run() {
						Looper.prepare();
						MyIMManager.getInstance(PayMainActivity.this).release();
						// Looper.loop keeps this thread running and handling messages until its
						// looper is told to quit.
						Looper.loop();
					}
				}.start();
				Intent intent = new Intent(PayMainActivity.this, UnionLogin.class);
				// NEW_TASK together with CLEAR_TASK removes every activity in the task, so back
				// cannot return to logged-in screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// Finishing here also runs onDestroy, which unregisters the receiver.
				finish();

			} else {
				// The "timeout" reply gets a network hint. "none", null and any other non-JSON
				// reply get the plain failure message.
				if (uri != null && "none".equals(uri)) {
					showMessageDialog("注销失败！");
				} else if (uri != null && "timeout".equals(uri)) {
					showMessageDialog("注销失败，请检查您的网络！");
				} else
					showMessageDialog("注销失败！");
			}

		}
	}

	/**
	 * 显示消息提示
	 */
	private void showMessageDialog(String message) {
		// The loading dialog is dismissed first, so it never stays open under the message.
		dismissLoadingDialog();
		showSimpleDialog("", message, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. Removing it would leak the receiver
		// after the activity is gone.
		unregisterReceiver(receiver);
	};
}

/*
 * Shows the wallet screen: the account balance, a total-asset figure, and entry points to the
 * balance and bank-card pages. A pull-down refresh posts REFRESH_MESSAGE_WHAT to refreshHandler,
 * which requests the balance only when a union login or union bind flag is cached. BalanceCallback
 * checks the response signature, updates the balance text and sends MainActivity a total that sums
 * both slots of amounts. A click on either entry first asks for an SSO session when no bind flag
 * is set; BindAccountCallback caches the flags and then posts the view id back through
 * refreshHandler to navigateForView. The AMOUNT_CHANGE_ACTION broadcast triggers the same balance
 * request, and onDestroy unregisters the receiver.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindUnionActivity;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.financing.AccountAmountActivity;
import com.elvitor.easylife.activity.financing.MyCardActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.PullDownRefreshView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户
 */
public class MyAccountActivity extends BaseActivity{

	/**
	 * Broadcast that makes AmountChangeReceiver request the balance again, but only when
	 * IS_UNION_LOGIN or IS_BIND_UNION is cached as true.
	 */
	public static final String AMOUNT_CHANGE_ACTION = "com.elvitor.amount.change";
	
	private TextView balanceText;
	private TextView totalAssetText;
	private PullDownRefreshView refreshView;
	private AmountChangeReceiver amountChangeReceiver;
	private Handler refreshHandler;
	/**
	 * refreshHandler treats this value as a refresh; it hands any other what value to
	 * navigateForView as a view id.
	 */
	private final int REFRESH_MESSAGE_WHAT = 10000;
	/**
	 * Reset to 0 on every refresh message and incremented under refreshLock each time
	 * onRefreshComplete runs.
	 */
	private int refreshCount = 0;
	private Object refreshLock = new Object();
	/**
	 * Slot 0 holds the fund share total set by fundCallback, and slot 1 holds the balance set by
	 * BalanceCallback. The asset total is their sum, for example 1200.5 + 300 = 1500.5, passed to
	 * StringUtils.formatDecimal with 2.
	 */
	private double[] amounts = new double[] {0, 0};
	// 理财份额查询回调，更新总资产与收益
	private AsyncHttpRequest.ResultCallback fundCallback = new AsyncHttpRequest.ResultCallback() {
		@Override
		public void callBack(String result) {
			// The indicator is stopped before parsing, so it also stops on an empty or malformed
			// response.
			onRefreshComplete();
			if (result != null && result.startsWith("{")) {
				try {
					// getJSONObject throws when "mOrder" is absent; the catch below leaves amounts
					// unchanged.
					JSONObject order = new JSONObject(result).getJSONObject("mOrder");
					amounts[0] = order.optDouble("sumtotalShare");
					// The balance argument is passed as an empty string; only the total and the
					// two profit fields are supplied here.
					MainActivity.instance.updateAccountInfo("", StringUtils.formatDecimal(String.valueOf(amounts[0] + amounts[1]), 2), order.optString("sumProfitDay"), order.optString("sumprofitAll"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_managemoney);
		balanceText = (TextView) findViewById(R.id.balance);
		totalAssetText = (TextView) findViewById(R.id.tv_all_asset);
		refreshView = (PullDownRefreshView)findViewById(R.id.pulldownrefreshview);
		// onRefresh reads refreshHandler, which is assigned further down in onCreate and is only
		// read once a pull happens.
		refreshView.setOnRefreshListener(new PullDownRefreshView.OnPullRefreshListener() {
			@Override
			public void onPullCancel() {
			}

			@Override
			public void onRefresh() {
				refreshHandler.sendEmptyMessage(REFRESH_MESSAGE_WHAT);
			}

			@Override
			public void onPullTouch(MotionEvent event) {
				
			}

		});

		
		setTitleText("财富");
		
		// A static flag on MainActivity keeps a second instance from registering another receiver.
		// Only the instance that registered clears the flag in onDestroy.
		if(!MainActivity.isStarted){
			amountChangeReceiver = new AmountChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(AMOUNT_CHANGE_ACTION);
			// These two actions are also registered, but onReceive sends a request only for
			// AMOUNT_CHANGE_ACTION.
			filter.addAction("com.elvitor.easylife.mmoney");
			filter.addAction("COM.PEONY.EASYLIFE.BINDSUC");
			registerReceiver(amountChangeReceiver, filter);
			MainActivity.isStarted = true;
		}
		// A Handler built with no Looper binds to the current thread's looper, which is the main
		// thread here, so its callbacks may touch views.
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				if(what == REFRESH_MESSAGE_WHAT){
					refreshCount = 0;
					// A missing cache entry counts as false; a present entry is cast to Boolean.
					boolean isUnionBind = (Boolean) (CacheManager.getInstance(MyAccountActivity.this).getObject("IS_BIND_UNION")==null?false: CacheManager.getInstance(MyAccountActivity.this).getObject("IS_BIND_UNION"));
					boolean isUnion = (Boolean) (CacheManager.getInstance(MyAccountActivity.this).getObject("IS_UNION_LOGIN")==null?false: CacheManager.getInstance(MyAccountActivity.this).getObject("IS_UNION_LOGIN"));
					// With neither flag set, no request is sent, so onRefreshComplete runs here
					// to stop the pull-down indicator.
					if(isUnion || isUnionBind)
						new UnionHttpConnection(MyAccountActivity.this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
					else
						onRefreshComplete();
					// Returning here keeps the refresh code away from navigateForView.
					return;
				}
				// Any other what value comes from BindAccountCallback and carries the id of the
				// view that was clicked.
				navigateForView(what);
			}
			
		};
		
		setRightText("去赚钱");
		
	}
	
	/**
	 * 加载完成的操作
	 */
	private void onRefreshComplete(){
		// The count is changed under refreshLock, while the view updates below run outside it.
		synchronized (refreshLock) {
			refreshCount++;
		}
		// Stops the pull indicator and stamps it with the current time.
		refreshView.stopRefresh();
		refreshView.setUpdateTime(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * 跳转到相应的页面
	 */
	private void navigateForView(int viewId){
		// Only IS_BIND_UNION chooses the target; when it is false, both cases open
		// BindUnionActivity.
		boolean isUnionBind = (Boolean) (CacheManager.getInstance(this).getObject("IS_BIND_UNION")==null?false: CacheManager.getInstance(this).getObject("IS_BIND_UNION"));
		boolean isEasylifeBind = (Boolean) (CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE")==null?false: CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE"));
		Intent intent = new Intent();
		switch(viewId){
			case R.id.ll_account_amount:				
				if(isUnionBind){
					Intent yue = new Intent();
					yue.setClass(MyAccountActivity.this, AccountAmountActivity.class);
					startActivity(yue);
				}else{
					Intent intent0 = new Intent(MyAccountActivity.this, BindUnionActivity.class);
					// Before BindUnionActivity opens, the intended target's class name and package
					// are written to static AppConstant fields.
					AppConstant.sessionKey="AccountAmountActivity";
					AppConstant.ACTIVITY_PACKAGE="com.elvitor.easylife.activity.financing";
					intent0.putExtra("content",AppConstant.userId);
					intent0.putExtra("tip", getString(R.string.tip_for_ysh));
					startActivity(intent0);
				}
				
				break;
			case R.id.my_bank_card:				
				if(isUnionBind){
					Intent intentbank = new Intent();
					intentbank.setClass(MyAccountActivity.this, MyCardActivity.class);
					startActivity(intentbank);
				}else{
					Intent intent0 = new Intent(MyAccountActivity.this, BindUnionActivity.class);
					AppConstant.sessionKey="MyCardActivity";
					AppConstant.ACTIVITY_PACKAGE="com.elvitor.easylife.activity.financing";
					intent0.putExtra("content",AppConstant.userId);
					intent0.putExtra("tip", getString(R.string.tip_for_ysh));
					startActivity(intent0);
				}				
				break;
		}
	}

	public void onClick(View view) {
		// A rapid repeat click is dropped before any flag is read.
		if(AppUtil.isFastClick()){
    		return;
    	}
		switch(view.getId()){
		   	case R.id.ll_account_amount:
		   	case R.id.my_bank_card:
				boolean isUnionBind = (Boolean) (CacheManager.getInstance(this).getObject("IS_BIND_UNION")==null?false: CacheManager.getInstance(this).getObject("IS_BIND_UNION"));
				boolean isEasylifeBind = (Boolean) (CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE")==null?false: CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE"));
				// Some bind flag set: navigate now. Example: only IS_BIND_EASYLIFE is true, so
				// navigateForView runs and, with the union flag false, opens BindUnionActivity.
				// Neither flag set: an SSO session is requested first, and navigation resumes
				// through BindAccountCallback.
				if(!isUnionBind&&!isEasylifeBind){
					try {
						// If requestSession throws, the stack trace is printed and the click ends
						// without navigating.
						SsoSessionManager.getInstance(this).requestSession(new BindAccountCallback(view.getId()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					navigateForView(view.getId());
				}
				break;
			
			case R.id.returntv:
				this.finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按返回键直接回到手机桌面去。
        if(keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){
            Intent intent= new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            AppConstant.unionBindFlag = true;
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 刷新时，获取最新的账户信息回调方法
	 */ 
	class BalanceCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String response) {
			// The indicator and the loading dialog are closed first, whatever the response
			// contains.
			onRefreshComplete();
			dismissLoadingDialog();
		
			if (null != response && response.startsWith("{")) {
				hideError();
				JSONObject jo;
				try {

					jo = new JSONObject(response);
					// The signature is checked over the full response text, using the key stored
					// under "publickey" in the "pkinfo" preferences; an empty string is used if no
					// key is stored.
					SharedPreferences publickeysharepreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					String publicKeyStr = publickeysharepreferences.getString("publickey", "");
					if(!SignVerifier.verify(response, publicKeyStr, jo.optString("sign"))){
						showToastResource(R.string.check_sign_fail);
					}else{
						// The error branch is taken only when "error" reads as the string "true".
						if (jo.has("error")&& "true".equals(jo.getString("error"))) {
							showToast(jo.getString("message"));
						}else{
							String balancestr = jo.optString("totalAmount");
							balanceText.setText("账户余额 :  "+balancestr + "元");
							// The raw string is shown as text, while the parsed double feeds the
							// asset sum together with amounts[0].
							amounts[1] =  jo.optDouble("totalAmount");
							MainActivity.instance.updateAccountInfo(balancestr, StringUtils.formatDecimal(String.valueOf(amounts[0] + amounts[1]), 2),"","");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null or non-object response shows the error layout; its retry shows the
				// loading dialog and repeats the request with a new BalanceCallback.
				showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideError();
						showLoadingDialog();
						new UnionHttpConnection(MyAccountActivity.this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
					}
				});
			}
		}

	}
	
	class BindAccountCallback implements UnionHttpConnection.CallbackListener {

		/**
		 * Holds the clicked view id, which is posted back as the message's what value once the
		 * accounts are recorded.
		 */
		private int viewId = -1;
		public BindAccountCallback(int viewid){
			viewId = viewid;
		}
		@Override
		public void callBack(String response) {
			
			JSONObject jo;
			if (response != null && response.startsWith("{")) {
				try {
					jo = new JSONObject(response);
					// With no "sso_error", "accounts" must be present; getJSONArray throws
					// otherwise, and the catch below skips navigation.
					if (!jo.has("sso_error")) {
						JSONArray ja = jo.getJSONArray("accounts");
						// 带出所有关联账号accountId     
						for (int i = 0; i < ja.length(); i++) {
							JSONObject od = ja.getJSONObject(i);
														
							// A "ysh" entry stores its accountId in the "userinfo" preferences and
							// sets IS_BIND_EASYLIFE; an "ecpay" entry uses "unionuserinfo" and
							// sets IS_BIND_UNION. Flags are only set to true here, never cleared.
							if ("ysh".equals(od.getString("systemId"))) {
								SharedPreferences sharepreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharepreferences.edit();// 获取编辑器
								editor.putString("name", od.optString("accountId"));
								// commit writes synchronously, so the name is saved before
								// navigation is posted.
								editor.commit();
								CacheManager.getInstance(MyAccountActivity.this).putObject("IS_BIND_EASYLIFE", true);
							}
							if ("ecpay".equals(od.getString("systemId"))) {
								SharedPreferences sharepreferences = getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharepreferences.edit();// 获取编辑器
								editor.putString("name", od.optString("accountId"));
								editor.commit();
								CacheManager.getInstance(MyAccountActivity.this).putObject("IS_BIND_UNION", true);
							}
						}
						// navigateForView reads the flags that were just cached. Example: an
						// "ecpay" entry plus a my_bank_card click opens MyCardActivity.
						Message msg = refreshHandler.obtainMessage(viewId);
						refreshHandler.sendMessage(msg);
					}else{
						// Only the six listed sso_code values open UnionLogin; any other code ends
						// the callback without action.
						String codestr = jo.getString("sso_code");
						if("500".equals(codestr)||"202".equals(codestr)||
								"201".equals(codestr)||"203".equals(codestr)||
								"204".equals(codestr)||"205".equals(codestr)){
							Intent intent = new Intent(MyAccountActivity.this, UnionLogin.class);
							startActivity(intent);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	class AmountChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction() ;
			
			//判断用户是否绑定某种账户，ysh or mmoney
			boolean isUnionBind = (Boolean) (CacheManager.getInstance(MyAccountActivity.this).getObject("IS_BIND_UNION")==null?false: CacheManager.getInstance(MyAccountActivity.this).getObject("IS_BIND_UNION"));
			//判断用户是否已经登录一账通
			boolean isUnion = (Boolean) (CacheManager.getInstance(MyAccountActivity.this).getObject("IS_UNION_LOGIN")==null?false: CacheManager.getInstance(MyAccountActivity.this).getObject("IS_UNION_LOGIN"));
			// Only this action sends a request, and only when a union login or union bind flag is
			// cached as true.
			if(strAction.equals(AMOUNT_CHANGE_ACTION)){
				if(isUnion||isUnionBind)
					new UnionHttpConnection(MyAccountActivity.this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
			}else if(strAction.equals("com.elvitor.easylife.mmoney")){
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is non-null only in the instance that registered it, so only that instance
		// unregisters it and resets the static flag.
		if(amountChangeReceiver != null){
			unregisterReceiver(amountChangeReceiver);
			MainActivity.isStarted = false;
		}
	}
	
}

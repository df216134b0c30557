/*
 * Shows the result and details of a merchant payment for the order id passed in the intent.
 * checkDealDetails sends the id encrypted with a fresh AES key, which is itself wrapped with the
 * stored RSA public key. The reply is then verified and drawn by callbackListener. Failures show
 * the error layout through onRequestError; its retry button calls checkDealDetails again, so the
 * request can be repeated until it succeeds. The right-hand title text closes the screen.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PayToMerchantStateActivity extends BaseActivity {
	private ImageView stateIv;				// 付款状态图片
	private TextView stateTv;				// 付款状态描述
	
	private TextView moneyTv;				// 金额
	private TextView commodityTv;		// 商品
	private TextView orderIdTv;			// 订单号
	private TextView dateTimeTv;		// 付款时间
	private TextView nowStateTv;		// 当前状态
	private TextView payTypeTv;			// 支付方式
	
	/**
	 * Read once in onCreate and sent as the request's "dealId", so a retry asks about the same
	 * order.
	 */
	private String orderId;							// 订单号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paytomerchantstate);
		this.stateIv = (ImageView)findViewById(R.id.img_state);
		this.stateTv = (TextView)findViewById(R.id.tv_state);
		this.moneyTv = (TextView)findViewById(R.id.tv_money);
		this.commodityTv = (TextView)findViewById(R.id.tv_commodity);
		this.orderIdTv = (TextView)findViewById(R.id.tv_order_id);
		this.dateTimeTv = (TextView)findViewById(R.id.tv_date_time);
		this.nowStateTv = (TextView)findViewById(R.id.tv_now_state);
		this.payTypeTv = (TextView)findViewById(R.id.tv_pay_type);
		
		this.orderId = getIntent().getStringExtra("orderId");
		
		showBackButton();
		setTitleText("付款详情");
		setRightText("完成");
		setMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// checkDealDetails declares Exception, so a failure escaping it is turned into the same
		// error layout a failed request would show.
		try {
			checkDealDetails();
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
			onRequestError("-1", "");
		}
	}
	
	/**
	 * Shows the loading dialog first. After a successful send it returns and leaves the dialog for
	 * the callback to close. If building or encrypting the request fails, it falls through to
	 * close the dialog and show the error layout.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType="errorLayout")
	void checkDealDetails() throws Exception {
		showLoadingDialog();
		
		try {
			JSONObject params = new JSONObject();
			params.put("dealId", orderId);
			
			// 参数用随机AES密钥加密，AES密钥再用RSA公钥加密
			String aseKey = SecurityUtil.randomString(16);
			String encryAseKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aseKey);
			
			byte[] rawLinkInfoAseData = AesUtil.encrypt(params.toString(),aseKey);
			String encryAseData = Base64.encodeToString(rawLinkInfoAseData, Base64.DEFAULT);
			
	        // Same "#,#"-separated rsaKey and rsaData layout as the other encrypted requests,
	        // carrying the RSA-wrapped AES key and the Base64 AES ciphertext.
	        String personalRq = "rsaKey#,#" + encryAseKey + "#,#" + "rsaData#,#"+ encryAseData + "#,#";
	        new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmDealDetailUrl(), 
	        		personalRq, callbackListener);
	        
	        return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissLoadingDialog();
		onRequestError("-1", "");
	}
	
	private UnionHttpConnection.CallbackListener callbackListener = new UnionHttpConnection.CallbackListener() {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			
			// Unlike a silent return, a null or non-JSON reply shows the error layout, so the user
			// can retry.
			if (result==null || !result.startsWith("{")){
				PayToMerchantStateActivity.this.onRequestError("-1", "");
				return;
			}
			
			// Clears any error layout left by an earlier failed attempt before the new reply is
			// checked. Later failures below put it back.
			hideError();
			try {
				final JSONObject jsonRe = new JSONObject(result);
				SharedPreferences preferences = getSharedPreferences("pkinfo",0);
				String publickey = preferences.getString("publickey", "");
				// Verified with the "publickey" entry from the "pkinfo" preferences and the
				// reply's "sign" field. A mismatch is shown like a network error.
				if (!SignVerifier.verify(result, publickey, jsonRe.optString("sign"))) {
					PayToMerchantStateActivity.this.onRequestError("-1", "");
					return;
				
			    }
				
				// The details live in the "deal" object; without it there is nothing to draw, so
				// the error layout is shown.
				JSONObject dealJson = jsonRe.optJSONObject("deal");
				if (dealJson == null) {
					PayToMerchantStateActivity.this.onRequestError("-1", "");
					return;
				}
				
				// The trimmed state must equal the success text exactly to get check_ok.
				// Containing the closed text anywhere is enough for check_fail. Any other state
				// falls back to check_icon.
				String dealState = dealJson.optString("dealState");
				if (dealState.trim().equals("交易成功")) {
					stateIv.setBackgroundResource(R.drawable.check_ok);		// 交易成功图片
				} else if (dealState.trim().contains("交易关闭")) {
					stateIv.setBackgroundResource(R.drawable.check_fail);	// 交易失败图片
				} else {
					stateIv.setBackgroundResource(R.drawable.check_icon);	// 其它情况
				}
				stateTv.setText(dealState);
				// optString yields "" for a missing field, so an absent "dealFee" displays as just
				// "元".
				moneyTv.setText(dealJson.optString("dealFee") + "元");
				commodityTv.setText(dealJson.optString("dealName"));
				orderIdTv.setText(dealJson.optString("dealId"));
				dateTimeTv.setText(dealJson.optString("dealDateCreate"));
				nowStateTv.setText(dealState);
				payTypeTv.setText(dealJson.optString("dealWay"));
		
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse error at this point only shows a toast, not the retry layout.
				showToast("数据错误！");
			}
		}
	};
	
	@Override
	public void onRequestError(String code, String msg) {
		showError(-1, "网络错误", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					checkDealDetails();
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoadingDialog();
					onRequestError("-1", "");
				}
			}
		});
	}
	
}

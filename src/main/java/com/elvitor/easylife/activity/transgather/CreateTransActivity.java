/*
 * Collects a payee account, amount and remark, checks them when the charge view is tapped, and
 * sends them to the server as an encrypted payment-creation request. The tap handler stores the
 * inputs in instance fields and calls getTradeCode, which passes a closure to
 * UnionPublicKeyAspect.checkPublicKey; getTradeCodeBody later reads those same fields. The body
 * encrypts the JSON with a fresh 16-character AES key, encrypts that key with the stored RSA
 * public key, and posts both. TransferCallback checks the reply's signature, then shows an error,
 * offers certification, or opens PaymentModeActivity with the deal id.
 */
package com.elvitor.easylife.activity.transgather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.CommonDialog;
import com.elvitor.easylife.view.SecureKeyboard;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTransActivity extends BaseActivity {

	/**
	 * Static description of the getTradeCode execution, built once in the static initializer so
	 * each getTradeCode call only has to pass it to Factory.makeJP.
	 */
	private static JoinPoint.StaticPart joinPointStaticPart;

	static {
		initJoinPointStaticPart();
	}

	private static void initJoinPointStaticPart(){
		Factory v = new Factory("CreateTransActivity.java", CreateTransActivity.class);
		// The signature text names getTradeCode's owner class, name and void return, so it must be
		// kept in step with that method if it is renamed or moved.
		joinPointStaticPart =v.makeSJP("method-execution", v.makeMethodSig("1", "getTradeCode", "com.elvitor.easylife.activity.transgather.CreateTransActivity", "", "", "", "void"), 180);
	}

	ImageView avatarView;

    EditText amountEdit;

    EditText accountEdit;

    EditText instructionEdit;

    TextView myAccountView;

    TextView balanceView;

    EditText accountNameEdit;

    TextView chargeView;

    /**
     * These four strings pass state from the click handler to getTradeCodeBody and
     * TransferCallback; each valid tap overwrites them before the request is built.
     */
    String payeeAccount;
    String amount;
    String instruction;
    String dealId;
    CommonDialog commonDialog;
    View dialogView;
    EditText inputEdit;
    Button okButton;
    Button cancelButton;
    boolean checked;
    String inputText;
    private SecureKeyboard progressDialog;
    Spinner bankSpinner;
	private LinearLayout showLayout;
	public Context context;
	public Activity activity;
	/**
	 * Lower bound for the amount; stays 0.0 unless AppConstant.userPhone holds non-blank text,
	 * which is then parsed as a number.
	 */
	private double minAmount = 0.0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //【1】设置视图
		setContentView(R.layout.activity_create);
        //【2】设置标题
        setTitleText("创建付款");
        //【3】返回标题栏
        showBackButton();
        balanceView = (TextView) findViewById(R.id.balance);
        bankSpinner = (Spinner)this.findViewById(R.id.bankSpinner);
        context = this;
        activity = this;

        amountEdit = (EditText) findViewById(R.id.amount);
		SignVerifier.setDecimalLimit(amountEdit, 2);
		String api_trade_fee = AppConstant.userAvatar;
		if(api_trade_fee!=null){
			if(!"".equals(api_trade_fee.trim())){
				Double.parseDouble(AppConstant.userAvatar);
			}
		}
		// No catch surrounds this parse, so non-numeric text in AppConstant.userPhone makes
		// Double.parseDouble throw NumberFormatException out of onCreate.
		String api_min_trade_amount = AppConstant.userPhone;
		if(api_min_trade_amount!=null){
			if(!"".equals(api_min_trade_amount.trim())){
				minAmount = Double.parseDouble(AppConstant.userPhone);
			}
		}
		showLayout = (LinearLayout) findViewById(R.id.showTv);
        accountEdit = (EditText) findViewById(R.id.account);
        instructionEdit = (EditText) findViewById(R.id.instruction);
        accountNameEdit = (EditText) findViewById(R.id.accountname);
        avatarView = (ImageView) findViewById(R.id.iv_avator);

        myAccountView = (TextView) findViewById(R.id.myaccountTv);
        myAccountView.setText(AppConstant.cardNo);

	    //【5】加载头像
		if (loginModel != null) {
			AvatarLoader.loadAvatar(this, bitmapUtils,avatarView,loginModel.accHead);
		}

		chargeView = (TextView) findViewById(R.id.charge);
		chargeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(AppUtil.isFastClick()){
                    return;
                }
				payeeAccount = accountEdit.getText().toString();
				// Checks run in order and stop at the first failure: account non-empty, account
				// not the user's own card number, amount non-empty, then amount numeric and not
				// below minAmount.
				if(payeeAccount.equals("")){
					Toast.makeText(CreateTransActivity.this, "目标账户不能为空，请输入！", Toast.LENGTH_SHORT).show();
					accountEdit.requestFocus();
					return;
				}
				if(payeeAccount.equals(AppConstant.cardNo)){
					showToast("不能给自己转账,请重新输入收款账户");
					return;
				}
				amount = amountEdit.getText().toString();
				if(amount.equals("")){
					Toast.makeText(CreateTransActivity.this, "金额不能为空，请输入！", Toast.LENGTH_SHORT).show();
					amountEdit.requestFocus();
					return;
				}
				try {
					// With minAmount 10, input "9.5" gives 9.5 < 10 and shows the toast, while
					// "abc" throws and falls into the catch below.
					if(Double.parseDouble(amount)<minAmount){
						Toast.makeText(CreateTransActivity.this, "金额必须大于"+minAmount+"元！", Toast.LENGTH_SHORT).show();
						amountEdit.requestFocus();
						return;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Toast.makeText(CreateTransActivity.this, "数据格式错误！", Toast.LENGTH_SHORT).show();
					amountEdit.requestFocus();
					return;
				}
				instruction = instructionEdit.getText().toString();
				// getTradeCode reads payeeAccount, amount and instruction from fields, so they
				// must all be assigned before this call.
				getTradeCode();
			}
		});
        // Extras "taskId", "fee" and "remark" prefill the three inputs; a missing extra leaves its
        // field empty.
        String account = getIntent().getStringExtra("taskId");
        if(account != null){
			accountEdit.setText(account);
		}
        // This local amount shadows the field, so prefilling fills only the EditText; the field is
        // set on the next tap.
        String amount = getIntent().getStringExtra("fee");
        if(amount != null){
			amountEdit.setText(amount);
		}
        String remark = getIntent().getStringExtra("remark");
        if(remark != null){
			instructionEdit.setText(remark);
		}
	}

	//获取处理令牌
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	public void getTradeCode() {
		try {
			JoinPoint joinPoint = Factory.makeJP(joinPointStaticPart, this, this);
			// getTradeCode runs no request itself. It packs the activity and join point into a
			// closure for checkPublicKey, which decides whether and how getTradeCodeBody runs.
			UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();Object[] objects = new Object[]{this, joinPoint};
			CreateTransTask createTransTask = new CreateTransTask(objects);
			aspect.checkPublicKey((createTransTask.linkClosureAndJoinPoint(69648)));
		} catch (Throwable throwable) {
			// rethrow lets a checked Throwable leave a method that declares none, without wrapping
			// it.
			throw rethrow(throwable);
		}
	}

	/**
	 * 获取处理令牌
	 */
	static final void getTradeCodeBody(final CreateTransActivity activity, JoinPoint joinPoint){
		// On success the loading dialog stays up until TransferCallback dismisses it; the failure
		// path below dismisses it here.
		activity.showLoadingDialog();
		try {
			JSONObject object = new JSONObject();
			object.put("dealSeller", activity.payeeAccount);
			object.put("fee", activity.amount);
			object.put("remark", activity.instruction);
			// A new AES key is made for each request, and only its RSA-encrypted form leaves the
			// device.
			String aesKey = SecurityUtil.randomString(16);
			String cryptKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
			String cryptData = Base64.encodeToString(AesUtil.encrypt(object.toString(), aesKey), Base64.DEFAULT);
			// With encrypted key K and data D, the body becomes "rsaKey#,#K#,#rsaData#,#D#,#", so
			// "#,#" separates each label and value.
			cryptKey = cryptKey + "#,#";
			cryptData = cryptData + "#,#";
			UnionHttpConnection connection = new UnionHttpConnection(activity);
			connection.execute(ServerUrls.getInstance().ecmCreatePaymentUrl(), "rsaKey#,#"+cryptKey+"rsaData#,#"+cryptData, activity.new TransferCallback());
			// Returning here skips the failure dialog, which is reached only when building or
			// encrypting the request threw.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.dismissLoadingDialog();
		activity.showSimpleDialog("提示", activity.getResources().getString(R.string.operation_fail)+"！", "确定", new CancelClickListener(activity));
	}

	/**
	 * The unchecked cast to T lets the compiler accept throwing t as a type the caller need not
	 * declare.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * 获取处理令牌回调
	 *
	 */
	class TransferCallback  implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null reply or one not starting with "{" ends the callback silently, after the
			// loading dialog has been dismissed.
			if(result != null && result.startsWith("{")) {
				try {
					JSONObject jo = new JSONObject(result);
					// The signature is checked against the public key saved under "publickey" in
					// the "pkinfo" preferences; an absent key is read as the empty string.
					String publickey = getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("publickey", "");
					String sign = jo.optString("sign");
					if(!SignVerifier.verifySign(result, publickey, sign)) {
						showSimpleDialog("提示", getString(R.string.check_sign_fail)+"！", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
						return;
					}
					// An error counts only when "error" holds the string "true"; any other value
					// falls through to the success path.
					if(jo.has("error") && "true".equals(jo.getString("error"))){
						String retCode = jo.optString("code");
						// Code "1000" offers a move to CertificationActivity instead of showing
						// the server's message.
						if (retCode.equals("1000")) {
							showConfirmDialog(getResources().getString(R.string.dialog_title_prompt), getResources().getString(R.string.certification_msg),
									"确定", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											startActivity(new Intent(context, CertificationActivity.class));
											dialogInterface.dismiss();
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									});
							return;
						}
						showSimpleDialog("提示", jo.getString("message")+"！", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
						return;
					}
					// optString returns an empty string when "dealId" is absent, so
					// PaymentModeActivity may get an empty id.
					dealId = jo.optString("dealId");
					Intent intent = new Intent(CreateTransActivity.this, PaymentModeActivity.class);
					intent.putExtra("amount", amount);
					intent.putExtra("account", payeeAccount);
					intent.putExtra("instruction", instruction);
					intent.putExtra("dealId", dealId);
					startActivity(intent);
				} catch (JSONException e) {
					// A reply that passes the "{" check but fails to parse is only logged; the
					// user sees no dialog.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Lets the user fill in red envelopes, either several of equal amount or one total split at
 * random, and hands the entries to RedEnvelopeManager for payment. onCreate attaches one
 * TextWatcher to both the count and money fields. It keeps money to two decimals, rolls back edits
 * that push the total over loginModel.briberyAmount, and refreshes the total label through
 * updateTotalMoney. The set-money button calls getUserInfo, which goes through
 * UnionPublicKeyAspect to requestUserInfo and posts an encrypted account query. The response
 * callback checks the signature and certification, revalidates the form and only then opens the
 * payment page.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRedEnvelopeActivity extends BaseActivity {

	/**
	 * Built once in the static initializer; getUserInfo combines it with each call's target and
	 * listener to form the join point passed to the aspect.
	 */
	private static JoinPoint.StaticPart joinPoint  = null;
	private RelativeLayout redEnvNumLayout;
	private LinearLayout redEnvTypeLayout, sameMoneyLayout, randomMoneyLayout;
	private CheckBox sameMoneyCheckBox, randomMoneyCheckBox;
	private TextView amountLabelText, totalMoneyText;
	private EditText redEnvNumEdit, redEnvMoneyEdit, remarkEdit;
	private TextWatcher moneyWatcher = null;
	/**
	 * Text of the edited field just before the latest change, captured in beforeTextChanged so
	 * onTextChanged can restore it when an edit would exceed the balance.
	 */
	private String previousMoneyText = "";

	/**
	 * Overridden by the "from_module" extra; "signle_chat_module" hides the type and count rows
	 * and forces a count of 1 when sending, and the value is passed on to openWebEcpay.
	 */
	private String fromModule = "red_envelope";

	static {
		initJoinPoint();
	}

	private static void initJoinPoint() {
		Factory factory = new Factory("SendRedEnvelopeActivity.java", SendRedEnvelopeActivity.class);
		joinPoint = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("2",
						"getUserInfo",
						"com.elvitor.easylife.activity.redenvelope.SendRedEnvelopeActivity",
						"com.elvitor.easylife.util.UnionHttpConnection$CallbackListener",
						"callbackListener", "", "void"), 353);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendredenvelope);

		sameMoneyCheckBox = (CheckBox) findViewById(R.id.chbox_same_money_redenv);
		randomMoneyCheckBox = (CheckBox) findViewById(R.id.chbox_random_money_redenv);
		redEnvNumEdit = (EditText) findViewById(R.id.edit_redenv_num);
		redEnvMoneyEdit = (EditText) findViewById(R.id.edit_redenv_money);
		remarkEdit = (EditText) findViewById(R.id.edit_redenv_info);
		totalMoneyText = (TextView) findViewById(R.id.tv_redenvelope_money);
		amountLabelText = (TextView) findViewById(R.id.tv3);

		redEnvNumLayout = (RelativeLayout) findViewById(R.id.rel_redenv_num);
		sameMoneyLayout = (LinearLayout) findViewById(R.id.ll_samemoney_redenv);
		randomMoneyLayout = (LinearLayout) findViewById(R.id.ll_randommoney_redenv);
		redEnvTypeLayout = (LinearLayout) findViewById(R.id.ll_redenve_type);

		if(getIntent().hasExtra("from_module")) {
			fromModule = getIntent().getStringExtra("from_module");
		}

		if(fromModule.equals("signle_chat_module")) {		//单聊内发送红包，则红包个数为1，显示为单个金额，且不显示红包类型
			redEnvTypeLayout.setVisibility(View.GONE);
			redEnvNumLayout.setVisibility(View.GONE);
		}

		showBackButton();
		setTitleText("");
		setRightTextAndListener(R.string.redenvelope_record, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendRedEnvelopeActivity.this, RedEnvelopeRecordActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout headbar = (RelativeLayout) findViewById(R.id.title_lv);
		headbar.setBackgroundColor(getResources().getColor(R.color.red_envelope_theme_red));

		// One watcher serves both the count and money fields, so its checks read both fields
		// directly, and each setText call inside it re-enters the watcher with the new text.
		moneyWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ss = s.toString();
				int dotIndex;
				dotIndex = ss.indexOf(".");
				// A leading dot such as ".5" clears the field.
				if(dotIndex == 0) {
					redEnvMoneyEdit.setText("");
					return;
				}

				//总金额不能超过红包总余额
				if(sameMoneyCheckBox.isChecked()) {
					// Example: money 5, count 3 and balance 10 give 15 > 10, so the focused field
					// is put back to its previous text and a toast shows the maximum. The count is
					// parsed as an int and widened to double.
					if(!BaseActivity.loginModel.briberyAmount.equals("")
							&& !redEnvNumEdit.getText().toString().equals("")
							&& !redEnvMoneyEdit.getText().toString().equals("")) {
						double redEnvMoneyDou = Double.parseDouble(redEnvMoneyEdit.getText().toString()); 
						double redEnvNumDou = Integer.parseInt(redEnvNumEdit.getText().toString());
						double allMoneyDou = redEnvMoneyDou * redEnvNumDou;
						double balanceDou = Double.parseDouble(BaseActivity.loginModel.briberyAmount);
						if(allMoneyDou > balanceDou) {
							if(redEnvMoneyEdit.isFocused()) {
								redEnvMoneyEdit.setText(previousMoneyText);
								redEnvMoneyEdit.setSelection(previousMoneyText.length()-1);
							}else if(redEnvNumEdit.isFocused()) {
								redEnvNumEdit.setText(previousMoneyText);
								redEnvNumEdit.setSelection(previousMoneyText.length()-1);
							}

							showToast("红包总金额最大 " + BaseActivity.loginModel.briberyAmount + "元");
							return;
						}
					}
				}else if(randomMoneyCheckBox.isChecked()) {
					// In random mode the money field already holds the total, so it is compared
					// straight against the balance.
					if(!BaseActivity.loginModel.briberyAmount.equals("")
							&& !redEnvMoneyEdit.getText().toString().equals("")) {
						double redEnvMoneyDou = Double.parseDouble(redEnvMoneyEdit.getText().toString());
						double balanceDou = Double.parseDouble(BaseActivity.loginModel.briberyAmount);
						if(redEnvMoneyDou > balanceDou) {
							redEnvMoneyEdit.setText(previousMoneyText);
							redEnvMoneyEdit.setSelection(previousMoneyText.length()-1);

							showToast("红包总金额最大 " + BaseActivity.loginModel.briberyAmount + "元");
							return;
						}

					}
				}

				// Truncates to two decimals: "12.345" has its dot at 2 and length 6, 6 - 2 = 4 >
				// 3, so it becomes "12.34" with the cursor at 5.
				if(dotIndex != -1 && s.length() - dotIndex > 3) {
					redEnvMoneyEdit.setText(ss.substring(0, dotIndex+3));
					redEnvMoneyEdit.setSelection(dotIndex+3);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {        
				// In equal-amount mode both fields affect the total, so either field's old text is
				// kept; in random mode only edits to the focused money field are recorded.
				if(sameMoneyCheckBox.isChecked()) {
					previousMoneyText = s.toString();
				}else if(randomMoneyCheckBox.isChecked()){
					if(redEnvMoneyEdit.isFocused())
						previousMoneyText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, including those that onTextChanged cut short, so the
				// total label follows what the fields finally hold.
				updateTotalMoney();
			}
		};

		redEnvNumEdit.addTextChangedListener(moneyWatcher);
		redEnvMoneyEdit.addTextChangedListener(moneyWatcher);

		// A row switches mode only when the other mode is active; tapping the active row does
		// nothing, which keeps exactly one box checked.
		View.OnClickListener layoutOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v == sameMoneyLayout) {
					if(randomMoneyCheckBox.isChecked()) {
						sameMoneyCheckBox.setChecked(true);
						randomMoneyCheckBox.setChecked(false);
						updateTotalMoney();
					}
				}

				if(v == randomMoneyLayout) {
					if(sameMoneyCheckBox.isChecked()) {
						randomMoneyCheckBox.setChecked(true);
						sameMoneyCheckBox.setChecked(false);
						updateTotalMoney();
					}
				}
			}
		};

		// The box that becomes checked relabels the amount field (single amount or total) and
		// clears both fields and the total, because the money field's meaning changes between
		// modes; unchecking does nothing.
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView == sameMoneyCheckBox) {
					if(isChecked) {
						amountLabelText.setText("单个金额");
						redEnvNumEdit.setText("");
						redEnvMoneyEdit.setText("");
						totalMoneyText.setText("¥0.00");
					}
				}

				if(buttonView == randomMoneyCheckBox) {
					if(isChecked) {
						amountLabelText.setText("总金额");
						redEnvNumEdit.setText("");
						redEnvMoneyEdit.setText("");
						totalMoneyText.setText("¥0.00");
					}
				}
			}
		};

		sameMoneyLayout.setOnClickListener(layoutOnClickListener);
		randomMoneyLayout.setOnClickListener(layoutOnClickListener);
		sameMoneyCheckBox.setOnCheckedChangeListener(checkedListener);
		randomMoneyCheckBox.setOnCheckedChangeListener(checkedListener);
	}

	
	/**
	 * Handles only btn_set_money; both balance values in loginModel must be present, otherwise a
	 * toast asks to reopen the payment and no request is made.
	 */
	public void onClick(View v) {
    	int viewId = v.getId();
    	if(viewId == R.id.btn_set_money) {
    		if(BaseActivity.loginModel.briberyAmount.equals("") 
    				|| BaseActivity.loginModel.briberyCount.equals("")) {
    			showToast("红包塞钱不可用，请关闭联行支付重新打开");
    			return;
    		}
        	getUserInfo(new UnionHttpConnection.CallbackListener() {

					@Override
					public void callBack(String str) {
						// Closes the loading dialog that requestUserInfo opened before the request
						// went out.
						dismissLoadingDialog();

						// A response that is null or does not start with "{" gets a generic retry
						// toast.
						if(str != null && str.startsWith("{")) {
							try {
								JSONObject jsonObj = new JSONObject(str);

								// The "sign" field is checked against the stored public key before
								// anything else in the response is used.
								boolean verifyChecked = SignVerifier.verify(str, UnionLoginManager.getInstance(SendRedEnvelopeActivity.this).getStoredPublicKey(), jsonObj.optString("sign"));
								if(!verifyChecked) {
									showToastResource(R.string.check_sign_fail);
									return;
								}

								if(jsonObj.has("error") || jsonObj.has("exception")) {
									showToast(jsonObj.optString("message"));
									return;
								}

								String checkId = jsonObj.optString("checkId");
								// A checkId other than "1" stops the send; the dialog's confirm
								// button opens CertificationActivity.
								if(!checkId.trim().equals("1")) {
									showConfirmDialog(getResources().getString(R.string.dialog_title_prompt), 
											getResources().getString(R.string.certification_msg), 
											"确定", "取消", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(context, CertificationActivity.class));
											dialog.dismiss();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									return;
								}  

								if(fromModule.equals("signle_chat_module")) {		//单聊内发送红包，则红包个数为1
									redEnvNumEdit.setText("1");
								}
								String redEnvNumStr = redEnvNumEdit.getText().toString();
								String redEnvMoneyStr = redEnvMoneyEdit.getText().toString();

								// The -1 defaults remain only when a field is empty, and the next
								// check rejects that case anyway.
								int redEnvNumInt = -1;
								double redEnvMoneyDou = -1;
								if(!redEnvNumStr.equals("") && !redEnvMoneyStr.equals("")) {
									redEnvNumInt = Integer.parseInt(redEnvNumStr);
									redEnvMoneyDou = Double.parseDouble(redEnvMoneyStr);
								}
								// !(money > 0) rejects zero, negatives and NaN alike. The toast
								// mentions the count only when the count row is visible.
								if(redEnvNumStr.equals("") || redEnvMoneyStr.equals("") 
										|| redEnvNumInt <= 0 
										|| !(redEnvMoneyDou > 0)) {
									if(redEnvNumLayout.getVisibility() == View.VISIBLE) {
										showToast("红包个数、红包金额不可为空");
									}else {
										showToast("红包金额不可为空");
									}
									return;
								}
								// The count is capped by loginModel.briberyCount, compared as
								// doubles.
								if(!BaseActivity.loginModel.briberyCount.equals("") 
										&& (double)Integer.parseInt(redEnvNumEdit.getText().toString()) 
										> Double.parseDouble(BaseActivity.loginModel.briberyCount)) {
									showToast("红包数量不能超过 " + BaseActivity.loginModel.briberyCount);
									return;
								}

								// Repeats the watcher's balance rules on the final values: in
								// equal-amount mode money times count is the total, in random mode
								// money itself.
								if(sameMoneyCheckBox.isChecked()) {
									if(!BaseActivity.loginModel.briberyAmount.equals("") 
											&& !redEnvMoneyStr.equals("")) {
										if(redEnvMoneyDou * redEnvNumInt > Double.parseDouble(BaseActivity.loginModel.briberyAmount)) {
											showToast("红包总金额不能超过 " + BaseActivity.loginModel.briberyAmount +"元");
											return;
										}
									}

								}else if(randomMoneyCheckBox.isChecked()) {

									if(!BaseActivity.loginModel.briberyAmount.equals("") 
											&& !redEnvMoneyStr.equals(""))													
										if(redEnvMoneyDou > Double.parseDouble(BaseActivity.loginModel.briberyAmount)) {
											showToast("红包总金额不能超过 " + BaseActivity.loginModel.briberyAmount +"元");
											return;
										}
								}

								if(randomMoneyCheckBox.isChecked()) {
									// Each random envelope must average at least 0.01: 0.05 spread
									// over 10 gives 0.005 and is refused.
									if(redEnvMoneyDou / (double)redEnvNumInt < 0.01) {
										showToast("单个红包的平均金额不得小于0.01");
										return;
									}
								}

								// distrybution is "0" for equal amounts and "1" for random. money
								// is sent as typed, so it is the per-envelope amount in one mode
								// and the total in the other.
								Bundle bundle = new Bundle();
								bundle.putString("type", "1");
								bundle.putString("distrybution", sameMoneyCheckBox.isChecked() ? "0" : "1");
								bundle.putString("count", redEnvNumEdit.getText().toString());
								bundle.putString("money", redEnvMoneyEdit.getText().toString());
								bundle.putString("remark", remarkEdit.getText().toString());
								RedEnvelopeManager.getInstance(SendRedEnvelopeActivity.this).openWebEcpay(bundle, fromModule);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else {
							showToast("操作失败，请重试");
						}
					}
				});
		}
	}

	/**
	 * Equal-amount mode shows count times amount, e.g. 3 × 2.5 = 7.5, passed to
	 * StringUtils.formatDecimal with 2 places. Random mode formats the money field itself. Empty
	 * inputs leave the label unchanged.
	 */
	private void updateTotalMoney() {
		if(sameMoneyCheckBox.isChecked()) {
			if(!redEnvNumEdit.getText().toString().equals("")
					&& !redEnvMoneyEdit.getText().toString().equals("")) {
				double redEnvNumDou = Integer.parseInt(redEnvNumEdit.getText().toString());
				double singleMoney = Double.parseDouble(redEnvMoneyEdit.getText().toString());
				double allMoneyDou = redEnvNumDou*singleMoney;
				String allMoneyStr = StringUtils.formatDecimal(String.valueOf(allMoneyDou), 2);
				totalMoneyText.setText("¥"+allMoneyStr);
			}
		}else if(randomMoneyCheckBox.isChecked()) {
			if(!redEnvMoneyEdit.getText().toString().equals("")) {
				String allMoneyStr = StringUtils.formatDecimal(redEnvMoneyEdit.getText().toString(), 2);
				totalMoneyText.setText("¥"+allMoneyStr);
			}

		}
	}

	/**
	 * Packs this activity, the listener and a fresh join point into a SendRedEnvelopeTask closure
	 * and passes it to UnionPublicKeyAspect.checkPublicKey instead of doing the request directly;
	 * any throwable is rethrown unchecked.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	private void getUserInfo(UnionHttpConnection.CallbackListener callbackListener) {
		try {
			JoinPoint joinPoint2 = Factory.makeJP(joinPoint, this, this, callbackListener);
			// the aspect runs requestUserInfo through the closure
			Object[] closureArgs = {this, callbackListener, joinPoint2};
			UnionPublicKeyAspect.getInstance().checkPublicKey(new SendRedEnvelopeTask(closureArgs).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			// sneakyThrow never returns; the throw keyword here only satisfies the compiler's flow
			// analysis.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Static, so the closure can call it with the activity passed explicitly. It shows the loading
	 * dialog, then posts an encrypted account query; any exception dismisses the dialog and shows
	 * an operation-failed toast.
	 */
	static final void requestUserInfo(
			final SendRedEnvelopeActivity sendRedEnvelopeActivity,
			UnionHttpConnection.CallbackListener callbackListener, JoinPoint joinPoint) {
		sendRedEnvelopeActivity.showLoadingDialog();
		//联行的公钥
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("accId", BaseActivity.loginModel.accountId);

			// Each request gets a new 16-character key. AesUtil uses it to encrypt the {"accId":
			// ...} JSON, and the result is Base64-encoded. The key itself goes to RsaUtil.encrypt
			// with the stored public key.
			String aesKey = SecurityUtil.randomString(16);
			String tempRSAKey = RsaUtil.encrypt(UnionLoginManager
					.getInstance(sendRedEnvelopeActivity).getStoredPublicKey(),
					aesKey);
			String tempRSAData = Base64.encodeToString(
					AesUtil.encrypt(jsonObject.toString(), aesKey),
					Base64.DEFAULT);
			String sRandom = tempRSAKey + "#,#";
			String sJsonArgs = tempRSAData + "#,#";

			// The payload is "#,#"-delimited name and value pairs with a trailing separator:
			// rsaKey#,#<key>#,#rsaData#,#<data>#,#.
			StringBuffer sb = new StringBuffer();
			sb.append("rsaKey").append("#,#");
			sb.append(sRandom).append("rsaData").append("#,#");
			sb.append(sJsonArgs);
			new UnionHttpConnection(sendRedEnvelopeActivity).execute(ServerUrls.getInstance().ecmFindAccountUrl(), sb.toString(), callbackListener);
			// Returning skips the failure handling below; the dialog stays up until the response
			// callback dismisses it.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		sendRedEnvelopeActivity.dismissLoadingDialog();
		sendRedEnvelopeActivity.showToastResource(R.string.operation_fail);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Casting to the type parameter T lets a checked Throwable escape without a throws clause,
		// because the cast is erased at runtime.
		throw (T) thrown;
	}
}

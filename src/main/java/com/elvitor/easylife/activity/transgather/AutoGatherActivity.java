/*
 * Builds one row per other payer, each with an account field and a share prefilled from the
 * previous screen, lets the user fill accounts from a contacts screen, and submits the rows as a
 * JSON array. onCreate takes the "amount" extra as the row count and gives each row computed view
 * ids. The contacts button, the charge button and the contact result all find rows again by those
 * same ids. The charge button stops at any row with an empty field and rejects duplicate accounts,
 * then calls postAutoGather. That call passes this activity and the data to
 * UnionPublicKeyAspect.checkPublicKey, and doPostAutoGather holds the encrypt-and-post body.
 * GatherCallback checks the response signature before it shows an error, a certification prompt or
 * the success dialog.
 */
package com.elvitor.easylife.activity.transgather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;
import java.util.HashSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoGatherActivity extends BaseActivity {


	TextView  balanceView, tempView;
	EditText amountEdit, accountEdit, instructionEdit, dealIdEdit,
			dealPwdEdit, accountNameEdit;
	LinearLayout  dealLayout, pwdLayout,
			dealBtnLayout, closeBtnLayout, itemContainer;
	/**
	 * Number of rows. It stays 0 if the "amount" extra is missing, and then the charge button
	 * posts an empty array "[]".
	 */
	int peopleCount;
	String averageStr;
	/**
	 * Reused on each click. The HashSet has fewer entries than the list when any account repeats.
	 */
	ArrayList<String> accountList = new ArrayList<String>();
	HashSet<String> uniqueAccounts = new HashSet<String>();
	String dealId, statusStr, summaryStr;
	/**
	 * Accounts sent to the contacts screen and replaced by its result.
	 */
	ArrayList<String> contactList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autogather_new);
		setTitleText("AA收款");
		showBackButton();
		balanceView = (TextView) findViewById(R.id.balance);
		tempView = (TextView) findViewById(R.id.temptv);
		amountEdit = (EditText) findViewById(R.id.amount);
		accountEdit = (EditText) findViewById(R.id.account);
		instructionEdit = (EditText) findViewById(R.id.instruction);
		dealLayout = (LinearLayout) findViewById(R.id.deallayout);
		pwdLayout = (LinearLayout) findViewById(R.id.pwdlayout);
		dealBtnLayout = (LinearLayout) findViewById(R.id.dealbtn);
		closeBtnLayout = (LinearLayout) findViewById(R.id.closebtn);
		dealIdEdit = (EditText) findViewById(R.id.dealid);
		dealPwdEdit = (EditText) findViewById(R.id.dealpwd);
		accountNameEdit = (EditText) findViewById(R.id.accountname);
		itemContainer = (LinearLayout) findViewById(R.id.mylayout);
		String amountstr = getIntent().getStringExtra("amount");
		averageStr = getIntent().getStringExtra("average");
		// Without the extra, no rows are built and no contacts button is added.
		if (amountstr != null) {
			peopleCount = Integer.parseInt(amountstr);
			addItemViews(peopleCount);
			setRightButton("联系人", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactList.clear();
					for (int k = 0; k < peopleCount; k++) {
						// Collects what is typed now, so the contacts screen sees the current
						// entries, including empty strings for blank rows.
						EditText accView = (EditText) findViewById(100000 + k);
						contactList.add(accView.getText().toString());
					}
					Intent intent = new Intent(AutoGatherActivity.this,
							QueryContactsActivity.class);
					intent.putExtra("count", peopleCount);
					intent.putExtra("flag", "aa");
					if (contactList != null && contactList.size() > 0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("acclist", contactList);
						intent.putExtras(bundle);
					}
					// Request code 1002 is the one onActivityResult checks.
					startActivityForResult(intent, 1002);
				}
			});
		}
		instructionEdit.setText(getIntent().getStringExtra("instruction"));
	}


	// account inputs get ids 100000 + i, amount inputs 200000 + i
	@SuppressLint("ResourceAsColor")
	private void addItemViews(int count) {
		for (int i = 0; i < count; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.activity_aa_item, null);
			EditText accountEd = (EditText) view.findViewById(R.id.aa_account_tv);
			// Every row inflates the same layout ids, so renumbering them is what lets the
			// activity-wide findViewById tell the rows apart.
			accountEd.setId(100000 + i);
			EditText moneyTv = (EditText) view.findViewById(R.id.aa_money_tv);
			moneyTv.setId(200000 + i);
			// Each row starts with the same share, but the user can edit it per row.
			moneyTv.setText(averageStr);
			itemContainer.addView(view);
		}
	}

	public void onClick(View v) {
		boolean iskong = false;
		if (AppUtil.isFastClick()) {
			return;
		}
		if (v.getId() == R.id.charge) {
			// Empties the list, so accounts from an earlier click are not counted twice.
			accountList.removeAll(accountList);
			JSONArray accounts = new JSONArray();
			// Stops at the first row with an empty account or amount, and the account is checked
			// first. Every row gets the same remark from the instruction field.
			for (int i = 0; i < peopleCount; i++) {
				EditText accView = (EditText) findViewById(100000 + i);
				accountList.add(accView.getText().toString());
				EditText amountView = (EditText) findViewById(200000 + i);
				if (accView.getText().toString() != null
						&& !"".equals(accView.getText().toString())) {
					if (amountView.getText().toString() != null
							&& !"".equals(amountView.getText().toString())) {
						try {
							JSONObject item = new JSONObject();
							item.put("dealBuyer", accView.getText().toString());
							item.put("dealFee", amountView.getText().toString());
							item.put("dealRemark", instructionEdit.getText().toString());
							accounts.put(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(this, "请输入所有收款金额", 1000).show();
						iskong = true;
						break;
					}
				} else {
					Toast.makeText(this, "请输入所有目标账户", 1000).show();
					iskong = true;
					break;
				}
			}
			uniqueAccounts.removeAll(uniqueAccounts);
			// For example, accounts a, b, a give a set of 2 against a list of 3, so the duplicate
			// toast is shown.
			uniqueAccounts.addAll(accountList);
			if (iskong) {
				return;
			} else if (uniqueAccounts.size() != accountList.size()) {
				showToast("有重复的账户信息");
				return;
			} else {
				postAutoGather(accounts.toString());
			}
		} 
	}

	// woven entry point: the aspect runs doPostAutoGather through the closure
	@UnionPublicKey(hintType="toast",errorLayoutCode="-1")
	private void postAutoGather(final String data) {
		try {
			// The join point is built from postAutoGatherPart, which the static initializer sets
			// up when the class loads, before any instance exists.
			UnionPublicKeyAspect.getInstance()
					.checkPublicKey(new AutoGatherTask(new Object[] { this, data,
							Factory.makeJP(postAutoGatherPart, this, this, data) })
							.linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			// Passes checked throwables on unchanged, without wrapping them.
			throw rethrow(thrown);
		}
	}
	/**
	 * Static with an explicit target, so it can run without an instance receiver.
	 */
	static final void doPostAutoGather(AutoGatherActivity target,final String data,JoinPoint joinPoint) {
		try {
			JSONObject obj=new JSONObject();
			// data is stored as a string, so the plaintext is {"json":"[...]"} with the array
			// escaped inside.
			obj.put("json",data);
			// random AES key encrypts the payload, the RSA public key encrypts the AES key
			String	aesKey=SecurityUtil.randomString(16);
			String encryptedKey = RsaUtil.encrypt(UnionLoginManager.getInstance(target).getStoredPublicKey(), aesKey);
			byte[] hexData = AesUtil.encrypt(obj.toString(), aesKey);
			encryptedKey += "#,#";
			// Base64.DEFAULT inserts line breaks and a trailing newline into the encoded data.
			String hex = (Base64.encodeToString(hexData,Base64.DEFAULT))+ "#,#";
			// GatherCallback.callBack dismisses this dialog.
			target.showLoadingDialog();
			UnionHttpConnection union = new UnionHttpConnection(target);
			union.execute(ServerUrls.getInstance().ecmCreateAaCollectionUrl(),  "rsaKey#,#" +encryptedKey+ "rsaData#,#" +hex, target.new GatherCallback());
			// Skips the failure dialog. Any exception above falls through to it.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		target.showSimpleDialog("",target.getResources().getString(R.string.operation_fail), "确定",
				new CancelClickListener(target));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the contacts request is used, and an empty or null list
		// leaves the rows untouched.
		if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> accList = (ArrayList<String>) data.getExtras()
					.getSerializable("acclist");

			if (accList != null && accList.size() > 0) {
				contactList.clear();
				contactList.addAll(accList);
				fillAccountInputs(contactList);
			}
		}
	}


	/**
	 * Fills the first min(list size, row count) rows. For example, 5 contacts for 3 rows uses the
	 * first 3, while 2 contacts fills rows 0 and 1 and leaves row 2 as it was.
	 */
	private void fillAccountInputs(ArrayList<String> list) {
		if (list.size() < peopleCount) {
			for (int i = 0; i < list.size(); i++) {
				EditText accView = (EditText) findViewById(i + 100000);
				accView.setText(list.get(i).toString());
			}
		} else {
			for (int i = 0; i < peopleCount; i++) {
				EditText accView = (EditText) findViewById(i + 100000);
				accView.setText(list.get(i).toString());
			}
		}
	}

	/**
	 * T is inferred as an unchecked type at the call site, so a checked throwable escapes without
	 * being declared. The RuntimeException return type lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	class GatherCallback implements UnionHttpConnection.CallbackListener{
		@Override
		public void callBack(String resp){
			dismissLoadingDialog();
			// A null response or one that does not start with "{" is treated as a failure and
			// shows a toast.
			if (resp != null && resp.startsWith("{")) {
				try {
					JSONObject jo = new JSONObject(resp);
					SharedPreferences sp=getSharedPreferences("pkinfo", MODE_PRIVATE);
					String pubkey=sp.getString("publickey", "");
					String sign =jo.optString("sign");
					// The signature is checked first, and a response that fails it is handled
					// neither as an error nor as a success.
					boolean isSuccess=SignVerifier.verifySign(resp,pubkey,sign);
					if(!isSuccess) {
						showSimpleDialog("",
								getString(R.string.check_sign_fail), "确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						return;
					}
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						// Code "1000" offers the certification screen, and any other error shows
						// the server's message.
						if (jo.optString("code").equals("1000")) {
							showConfirmDialog(
									getResources().getString(
											R.string.dialog_title_prompt),
									getResources().getString(
											R.string.certification_msg),
									"确定","取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(context,
													CertificationActivity.class));
											dialog.dismiss();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						} else {
							showSimpleDialog("",
									jo.optString("message"), "确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
						}
					} else {
						// Reads the "dealId" and "messge" keys as spelled. If either is missing,
						// getString throws, the exception is caught below, and no dialog appears.
						dealId = jo.getString("dealId");
						showSimpleDialog("提示", jo.getString("messge")+ "！", "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AutoGatherActivity.this,
										AAEntranceActivity.class);
								// CLEAR_TOP returns to the AAEntranceActivity already in the back
								// stack, and finish() closes this screen as well.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								dialog.cancel();
								finish();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showToast("收款创建失败");
			}
		}
	}

	/**
	 * Static description of postAutoGather's execution, which postAutoGather uses to build its
	 * join point.
	 */
	private static JoinPoint.StaticPart postAutoGatherPart;

	static {
		initStaticParts();
	}

	private static void initStaticParts() {
		Factory factory = new Factory("AutoGatherActivity.java", AutoGatherActivity.class);
		// The signature given here has to match postAutoGather's name, declaring class, parameter
		// type and name, and void return.
		postAutoGatherPart = factory.makeSJP("method-execution",factory.makeMethodSig("2", "postAutoGather","com.elvitor.easylife.activity.transgather.AutoGatherActivity","java.lang.String","data", "", "void"), 177);
	}	
}

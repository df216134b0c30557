/*
 * Takes a head count and a total, shows each person's share as the user types, and passes that
 * share and the number of other payers to AutoGatherActivity. Both text watchers call
 * refreshAverage on every edit. It re-reads both fields, checks the 2–10 range and the optional
 * per-person limits, and stores the formatted share in averageStr. onClick runs the same checks
 * again before it starts the next screen. It sends averageStr as refreshAverage last set it, and
 * that value matches the current input whenever the checks pass.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;

import java.text.DecimalFormat;

public class AAEntranceActivity extends BaseActivity {

	EditText amountEdit, accountEdit, instructionEdit;

	LinearLayout extraLayout, dealLayout, pwdLayout, dealBtnLayout,
			closeBtnLayout, unusedLayout;


	TextView computeResultView, titleView, tipView, myAccountView;
	ImageView avatarView;
	String peopleCountStr, moneyStr, averageStr, remarkStr;

	/**
	 * Per-person limits. A null maxPerPerson means the cap becomes Double.MAX_VALUE, and a null
	 * minPerPerson skips the minimum check.
	 */
	Double maxPerPerson, minPerPerson;

	/**
	 * Always gives two decimals, e.g. 100/3 = 33.333… becomes "33.33".
	 */
	DecimalFormat moneyFormat = new DecimalFormat("0.00");
	int zeroCount = 0;
	int unusedCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aaentrance);
		amountEdit = (EditText) findViewById(R.id.amount);
		instructionEdit = (EditText) findViewById(R.id.instruction);
		accountEdit = (EditText) findViewById(R.id.account);
		SignVerifier.limitDecimalDigits(accountEdit, 2);
		// Each limit is set only when its constant string is non-empty, and parseDouble throws
		// NumberFormatException on text that is not a number.
		if (AppConstant.userAvatar != null && !"".equals(AppConstant.userAvatar)) {
			maxPerPerson = Double.parseDouble(AppConstant.userAvatar);
		}
		if (AppConstant.userPhone != null && !"".equals(AppConstant.userPhone)) {
			minPerPerson = Double.parseDouble(AppConstant.userPhone);
		}
		computeResultView = (TextView) findViewById(R.id.compute);
		avatarView = (ImageView) findViewById(R.id.iv_avator);
		myAccountView = (TextView) findViewById(R.id.myaccountTv);
		myAccountView.setText(AppConstant.cardNo);
		dealLayout = (LinearLayout) findViewById(R.id.deallayout);
		pwdLayout = (LinearLayout) findViewById(R.id.pwdlayout);
		dealBtnLayout = (LinearLayout) findViewById(R.id.dealbtn);
		closeBtnLayout = (LinearLayout) findViewById(R.id.closebtn);
		// The avatar is loaded only when a cached login model exists.
		loginModel = (LoginModel) CacheManager.getInstance(this).getSerializable(
				AppConstant.PRE_LOGIN_MODEL_KEY);
		if (loginModel != null) {
			AvatarLoader.loadAvatar(this, bitmapUtils, avatarView,
					loginModel.accHead);
		}
		setTitleText("AA收款");
		showBackButton();
		{
			// The watchers are attached last, because refreshAverage reads the result view and the
			// limits that are set up above.
			accountEdit.addTextChangedListener(new AccountWatcher());
			amountEdit.addTextChangedListener(new AmountWatcher());
		}
	}


	/**
	 * Watches amountEdit, which onClick and refreshAverage read as the head count (accountEdit
	 * holds the total).
	 */
	class AmountWatcher implements TextWatcher {
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			refreshAverage();
		}
	}

	class AccountWatcher implements TextWatcher {
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			refreshAverage();
		}
	}

	/**
	 * Fast repeat clicks are dropped, and only the charge button does anything.
	 */
	public void onClick(View v) {
		if (AppUtil.isFastClick()) {

			return;
		}
		if (v.getId() == R.id.charge) {
			peopleCountStr = amountEdit.getText().toString();
			if (peopleCountStr == null || "".equals(peopleCountStr)) {
				Toast.makeText(this, "付款人数不能为空", 1000).show();
				return;
			}
			int peopleNum = Integer.parseInt(peopleCountStr);
			// Allows 2 to 10 people in all, counting the one who collects, so 1 to 9 others are
			// charged.
			if (peopleNum <= 1 || peopleNum > 10) {
				Toast.makeText(this, "付款人数为2至10人", 1000).show();
				return;
			}
			moneyStr = accountEdit.getText().toString();
			// A lone "." passes an emptiness test but would make parseDouble throw, so it is
			// rejected here.
			if (moneyStr == null || "".equals(moneyStr.trim())
					|| ".".equals(moneyStr.trim())) {
				Toast.makeText(this, "金额不能为空", 1000).show();
				return;
			}
			double sumAmount = Double.parseDouble(moneyStr);
			int count = Integer.parseInt(peopleCountStr);
			// The cap scales with the head count, e.g. maxPerPerson 200 with 4 people gives 800,
			// and a total of 900 shows "总金额不能超过800.00元".
			double maxAmount = maxPerPerson != null ? maxPerPerson * count : Double.MAX_VALUE;
			if(sumAmount>maxAmount){
				showToast("总金额不能超过"+moneyFormat.format(maxAmount)+"元");
				return;
			}
			// Compares the raw share, e.g. a total of 3 split among 4 is 0.75, which is refused if
			// minPerPerson is 1.
			if(minPerPerson != null && (sumAmount/count) < minPerPerson){
				showToast("每人最低收款"+minPerPerson+"元");
				return;
			}
			// the initiator pays a share too, so only the others are charged
			Intent it = new Intent(this, AutoGatherActivity.class);
			// Sent as a string holding the head count minus one, e.g. 4 people becomes "3".
			// AutoGatherActivity parses it as its row count.
			it.putExtra("amount", "" + (Integer.parseInt(peopleCountStr) - 1));
			it.putExtra("average", averageStr);
			it.putExtra("instruction", "" + instructionEdit.getText().toString());
			startActivity(it);
		}
	}

	/**
	 * Clears the preview on any invalid state, so a stale share is never shown. Only the over-cap
	 * case shows a toast, and it shows on every keystroke while the total stays too high.
	 */
	private void refreshAverage() {
		peopleCountStr = amountEdit.getText().toString();
		moneyStr = accountEdit.getText().toString();
		if (peopleCountStr == null || moneyStr == null
				|| peopleCountStr.length() <= 0 || "".equals(peopleCountStr)
				|| ".".equals(peopleCountStr.trim()) || moneyStr.length() <= 0
				|| "".equals(moneyStr) || ".".equals(moneyStr.trim())) {
			computeResultView.setText("");
			return;
		}
		double sumAmount = Double.parseDouble(moneyStr);
		int count = Integer.parseInt(peopleCountStr);

		if (count <= 1 || count > 10) {
			computeResultView.setText("");
			return;
		}
		double maxAmount = maxPerPerson != null ? maxPerPerson * count : Double.MAX_VALUE;
		if(sumAmount>maxAmount){
			showToast("总金额不能超过"+moneyFormat.format(maxAmount)+"元");
			computeResultView.setText("");
			return;
		}
		if(minPerPerson != null && (sumAmount/count) < minPerPerson){
			computeResultView.setText("");
			return;
		}

		// For example, a total of 100 with 4 people gives 25, stored as "25.00", and the view
		// reads "向其他3人每人收取25.00元".
		double aveAmount = sumAmount / count;
		averageStr = moneyFormat.format(aveAmount);
		computeResultView.setText("向其他" + (count - 1) + "人每人收取"
				+ averageStr + "元");
	}


}

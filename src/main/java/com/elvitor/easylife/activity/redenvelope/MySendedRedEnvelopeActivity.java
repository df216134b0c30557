/*
 * Shows the detail of one red envelope the user sent. The deal id, state and optional command
 * arrive as intent extras, and onCreate requests the deal once through RedEnvelopeManager.
 * dealCallback then fills the summary views and the list of people who claimed it. It accepts a
 * reply only if it starts with "{" and its sign verifies against the stored public key; a non-JSON
 * reply goes to onRequestError, whose retry button sends the same request again. The callback
 * clears and refills the shared records list and sets luckyBoutId, then bindRecordAdapter builds a
 * fresh adapter that reads both.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.RedEnvelopeInfo;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已发出红包界面
 * 
 *
 */
public class MySendedRedEnvelopeActivity extends BaseActivity {

	private TextView summaryView;// 红包发送数量
	private TextView remarkView;// 感谢语
	private TextView refundInfoView;// 未领将退回共N元
	private TextView refundDateView;// 预计退回至账户余额的日期
	private TextView commandView;// 口令

	private ListView recordList;
	private BaseAdapter recordAdapter;
	/**
	 * Owned by the activity and rebuilt on each successful reply; the adapter reads it directly,
	 * so it must be filled before bindRecordAdapter runs.
	 */
	private List<RedEnvelopeInfo> records = new ArrayList<RedEnvelopeInfo>();
	
	private String dealId = "";// 红包单号
	private String dealState = "";// 红包状态

	/**
	 * Compared with each record's seller in getView; stays empty until a reply arrives.
	 */
	private String luckyBoutId = "";// 手气最佳的领取人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendedredenvelope);

		summaryView = (TextView) findViewById(R.id.tv_redenv_num);
		remarkView = (TextView) findViewById(R.id.tv_thanks_info);
		refundInfoView = (TextView) findViewById(R.id.tv_redenv_info_above);
		refundDateView = (TextView) findViewById(R.id.tv_redenv_info_below);
		commandView = (TextView) findViewById(R.id.tv_redenv_command);
		recordList = (ListView) findViewById(R.id.listv_send_redenv);

		dealId = getIntent().getStringExtra("redenv_in_num");
		dealState = getIntent().getStringExtra("redenv_state");
		// The command line is made visible only for a non-empty password extra; otherwise it keeps
		// its layout visibility.
		if (!getIntent().getStringExtra("redenv_password").equals("")) {
			commandView.setVisibility(View.VISIBLE);
			commandView.setText("口令：" + getIntent().getStringExtra("redenv_password"));
		}

		showBackButton();
		setTitleText("");

		RelativeLayout titlelay = (RelativeLayout) findViewById(R.id.title_lv);
		titlelay.setBackgroundColor(getResources().getColor(
				R.color.red_envelope_theme_red));

		showLoadingDialog();
		// If the request cannot even be started, the same error view as for a bad reply is used,
		// so the user still gets a retry button.
		try {
			RedEnvelopeManager.getInstance(this).getRedenvDeal(dealId,
					dealCallback);
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
			onRequestError("-1", getResources().getString(R.string.net_error));
		}
		//清除缓存
		bitmapUtils.clearMemoryCache();// 清除内存缓存
		bitmapUtils.clearCache();
		bitmapUtils.clearDiskCache();// 清除磁盘缓存
	}

	/**
	 * Parses a yyyy-MM-dd string, adds three days (1000*60*60*24*3 = 259200000 ms, within int
	 * range) and formats it back in the same pattern; returns an empty string if parsing fails.
	 */
	private String formatRefundDate(String orignalDate) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = "";
		try {
			// 过期前退回至余额时间
			dateStr = sDateFormat.format(new Date(sDateFormat.parse(orignalDate)
					.getTime()
					+ (1000 * 60 * 60 * 24 * 3)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateStr;
	}

	@Override
	public void onRequestError(String errorVo, String errorMsg) {
		// The retry handler repeats the deal request with the same dealId and callback; if
		// starting it throws, it calls this method again with a please-retry message, so the error
		// view stays up.
		showError(-1, errorMsg, new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingDialog();
				try {
					RedEnvelopeManager.getInstance(MySendedRedEnvelopeActivity.this)
							.getRedenvDeal(dealId,
									dealCallback);
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoadingDialog();
					onRequestError(errorVo, getResources().getString(
							R.string.please_retry));
				}
			}
		});
	}

	private CallbackListener dealCallback = new CallbackListener() {

		@Override
		public void callBack(String back_result) {
			dismissLoadingDialog();
			if (back_result != null && back_result.startsWith("{")) {
				try {
					JSONObject all = new JSONObject(back_result);
					String publickey = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE).getString("publickey","");
					// A sign mismatch stops processing before the error/success branch, leaving
					// every view untouched.
					boolean signVerify = SignVerifier.verifySign(back_result, publickey,all.optString("sign"));
					if(!signVerify){
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// A server-side error is marked by an error or exception key; only its message
					// is toasted, with no retry offered.
					if (all.has("error") || all.has("exception")) {
						showToast(all.optString("message"));
					} else {
						luckyBoutId = all.optString("boutMax");
						summaryView.setText("包"+all.optString("bInCount")+"个红包，共"+all.optString("bInAmountAll")+"元");
						remarkView.setText(all.optString("bInRemark"));
						refundInfoView.setText(all.optString("briberyfail") + "个红包未领将会退回（共"+all.optString("bInRefund")+"元）");
						// optDouble yields NaN for a missing or non-numeric value, and NaN > 0 is
						// false, so 继续分享 appears only when some envelopes are unclaimed and the
						// state text lacks 已过期.
						if (all.optDouble("briberyfail") > 0 &&!dealState.contains("已过期")) {
							setRightText("继续分享");
							setMoreClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(MySendedRedEnvelopeActivity.this, WrapCommandRedenvActivity.class);
									intent.putExtra("redenv_password", getIntent().getStringExtra("redenv_password"));
									startActivity(intent);
								}
							});
						}
						// Takes the first 10 characters of bInDate as the yyyy-MM-dd part and
						// shifts it three days, then substring(5) drops the year and its dash, so
						// only MM-dd is shown.
						refundDateView.setText("预计"+formatRefundDate(all.optString("bInDate").substring(0, 10)).substring(5)+"前退回至账户余额");

						JSONArray arr = all.optJSONArray("briberyOutDetail");
						// Without a detail array the previous list is kept and no adapter is
						// bound.
						if (arr == null) {
							return;
						}
						// Clearing first keeps a repeated reply from duplicating rows.
						records.clear();
						for (int i = 0; i < arr.length(); i++) {
							RedEnvelopeInfo redInfo = new RedEnvelopeInfo();
							JSONObject boutInfo = arr.optJSONObject(i);
							redInfo.setSeller(boutInfo.optString("briberySeller"));
							redInfo.setSellerName(boutInfo.optString("briberySellerName"));
							redInfo.setThankInfo(boutInfo.optString("briberyRemark"));
							redInfo.setAmount(boutInfo.optString("briberyAmount"));
							redInfo.setDateTime(boutInfo.optString("briberyTime"));
							redInfo.setAvatar(boutInfo.optString("briberySellerHead"));
							records.add(redInfo);
						}
						bindRecordAdapter();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				onRequestError("-1", getResources().getString(R.string.net_error));
			}
		}

	};
	
	/** 绑定领取红包记录列表子项 */
	private void bindRecordAdapter() {
		// A new adapter is created on each bind; it holds no copy and reads records and
		// luckyBoutId when rows are drawn.
		recordAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return records.size();
			}
			
			@Override
			public Object getItem(int position) {
				return records.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final RedEnvelopeInfo item = records.get(position);

				// Rows are recycled, so every row state, including the visibility of the thanks
				// text and the luck flag, is set on both branches.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_redenvelope_record_detail, null);
				}
				ImageView imagView = (ImageView) convertView
						.findViewById(R.id.img_user_avatar);
				TextView type = (TextView) convertView.findViewById(R.id.tv_type);
				TextView form = (TextView) convertView.findViewById(R.id.tv_from);
				TextView state = (TextView) convertView.findViewById(R.id.tv_state);
				TextView dateTime = (TextView) convertView
						.findViewById(R.id.tv_date_time);
				ImageView imagLunckly = (ImageView) convertView
						.findViewById(R.id.img_lunckly_flag);

				bitmapUtils.display(imagView, item.getAvatar());
				type.setText(item.getSellerName());
				if (item.getThankInfo() != null && !item.getThankInfo().equals("")) {
					form.setVisibility(View.VISIBLE);
					form.setText(item.getThankInfo());
				} else {
					form.setVisibility(View.GONE);
				}
				
				// The best-luck flag shows on each row whose seller equals the boutMax value from
				// the reply.
				if (luckyBoutId.equals(item.getSeller())) {
					imagLunckly.setVisibility(View.VISIBLE);
				} else {
					imagLunckly.setVisibility(View.GONE);
				}
				state.setText(item.getAmount() + "元");
				dateTime.setText(item.getDateTime());
				return convertView;
			}
		};
		recordList.setAdapter(recordAdapter);
	}
	
}

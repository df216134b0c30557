/*
 * Shows an overlay menu for one hospital card, received as the serializable "cardInfo" extra, with
 * options to make it the default card or to unbind it. Each action hides the menu, shows a loading
 * dialog and sends a GET request carrying the card's cardId; unbinding asks for confirmation
 * first. The matching callback parses the JSON reply and, on success, sets RESULT_OK and finishes
 * so the caller can react. A tap anywhere on the root layout closes the overlay without sending a
 * request.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HosCardMenuActivity extends BaseActivity {
	@ViewInject(R.id.set_default)
	LinearLayout setDefaultLayout;
	@ViewInject(R.id.unbind)
	LinearLayout unbindLayout;
	@ViewInject(R.id.menu_linear)
	private LinearLayout menuLayout;
	@ViewInject(R.id.all_linear)
	private RelativeLayout rootLayout;
	/**
	 * onCreate replaces this with the card from the intent; the request methods read only its
	 * cardId, and the unbind callback also reads isDefault.
	 */
	HosCardBean cardBean = new HosCardBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscard_menu_layout);
		ViewUtils.inject(this);
		menuLayout.setVisibility(View.VISIBLE);

		cardBean = (HosCardBean) getIntent().getExtras().getSerializable("cardInfo");

		// Listeners are attached only when a card arrived, so with a null extra the menu is
		// visible but none of its taps do anything.
		if (cardBean != null) {
			bindClickListeners();

			int a = Color.argb(255, 255, 255, 255);
		}
	}

	@Override
	protected void onPause() {
		// Turns off the transition animation when this overlay is left.
		overridePendingTransition(0, 0);
		super.onPause();
	}


	private void bindClickListeners() {
		// The root layout surrounds the menu rows, so a tap outside them works as cancel.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HosCardMenuActivity.this.finish();
			}
		});
		setDefaultLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				setDefaultCard();
			}
		});
		unbindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				showConfirmDialog("", "确定解绑此一卡通？", "确定", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming sends the unbind request; the activity stays open until
						// UnbindCallback decides the outcome.
						unbindCard();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The menu was already hidden when the dialog opened, so cancelling closes
						// the whole overlay.
						dialog.dismiss();
						HosCardMenuActivity.this.finish();
					}
				});
			}
		});
	}

	/**
	 * The loading dialog shown here is dismissed by SetDefaultCallback on every reply.
	 */
	public void setDefaultCard() {
		showLoadingDialog();
		String cardId = cardBean.cardId;
		AsyncHttpRequest httpRequest = new AsyncHttpRequest(this);
		httpRequest.get2(ServerUrls.getInstance().setDefaultHospitalCardUrl(), "cardId#,#" + cardId, new SetDefaultCallback());
	}

	public void unbindCard() {
		showLoadingDialog();
		String cardId = cardBean.cardId;
		AsyncHttpRequest httpRequest = new AsyncHttpRequest(this);
		httpRequest.get2(ServerUrls.getInstance().unbindHospitalCardUrl(), "cardId#,#" + cardId, new UnbindCallback());
	}

	/**
	 * Checks the reply in order: a null or non-JSON reply shows the generic error view, an "error"
	 * of "true" shows the server's message, and a "result" other than "success" shows a failure
	 * toast. Only the success path finishes the activity.
	 */
	class UnbindCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (null != result && result.startsWith("{")) {
				hideError();
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						showToast(jo.getString("message"));
						return;
					}
					if (!"success".equals(jo.getString("result"))) {
						showToast("解绑失败");
						return;
					}
					// When the unbound card was the default, the cached AppConstant.DEFAULT_CARD
					// entry is overwritten with a bean whose fields are all empty strings, so
					// later readers find no card id.
					if (cardBean.isDefault.equals("1")) {
						HosCardBean bean = new HosCardBean();
						bean.cardId = "";
						bean.cardNo = "";
						bean.cardOwner = "";
						bean.isDefault = "";
						bean.phone = "";
						bean.mzhm = "";
						CacheManager.getInstance(HosCardMenuActivity.this).putSerializable(AppConstant.DEFAULT_CARD, bean);
					}
					showToast("解绑成功");
					setResult(Activity.RESULT_OK);
					finish();
				} catch (JSONException e) {
					// A missing "result" key also ends here. The loading dialog is already gone,
					// and the overlay stays open with no message.
					e.printStackTrace();
				}
			} else {
				showError(-1, getString(R.string.no_return_data_error), null);
			}
		}
	}

	/**
	 * Runs the same reply checks as UnbindCallback but leaves the cached default card untouched.
	 */
	class SetDefaultCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (null != result && result.startsWith("{")) {
				hideError();
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						showToast(jo.getString("message"));
						return;
					}
					if (!"success".equals(jo.getString("result"))) {
						showToast("设置失败");
						return;
					}
					showToast("设置成功");
					setResult(Activity.RESULT_OK);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showError(-1, getString(R.string.no_return_data_error), null);
			}
		}
	}
}

/*
 * Runs a lottery wheel. Pressing start while online and not already spinning starts the wheel and
 * requests a prize from the server with an empty body. PrizeCallback verifies the signed reply and
 * turns its prize value into the angle at which the wheel stops; each failure path stops the wheel
 * at the last stop angle instead. The spinning flag and the view's own isRotating check stop a
 * second press from starting another spin before the wheel is told to stop.
 */
package com.elvitor.easylife.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.LuckyPanView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LuckPanActivity extends BaseActivity {

	@ViewInject(R.id.luck_pan_view)
	private LuckyPanView luckPanView;
	@ViewInject(R.id.id_start_btn)
	private ImageView startButton;
	/**
	 * Starts at 95.0 and afterwards holds the last prize angle; each failure path stops the wheel
	 * at this value.
	 */
	Double stopAngle = 95.0;
	/**
	 * Set when a spin starts and cleared only when the wheel is told to stop.
	 */
	boolean spinning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.luckypan_layout);

		ViewUtils.inject(this);

		initStartButton();
	}

	private void initStartButton() {

		setTitleText("积分抽奖");
		showBackButton();
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SignVerifier.isNetworkAvailable(LuckPanActivity.this)) {
					// Either check blocks a new spin, so a press during the delayed stop is
					// ignored as well.
					if (spinning || luckPanView.isRotating()) {
						return;
					}
					luckPanView.startRotate(2);
					spinning = true;
					// get the prize angle
					UnionHttpConnection request = new UnionHttpConnection(LuckPanActivity.this);
					request.execute(ServerUrls.getInstance().ecmLotteryUrl(), "", new PrizeCallback());
				} else {
					showToast(getString(R.string.no_network_connection));
				}
			}
		});

	}
	
	private void stopWheel() {
		luckPanView.stopAt(stopAngle);
		spinning = false;
	}

	class PrizeCallback implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String result) {
			// On a missing or invalid reply, a bad signature, a server error or an empty prize,
			// this stops the wheel at the current stop angle and clears spinning.
			if (result == null
					|| !result.startsWith("{")) {
				stopWheel();
			} else {
				JSONTokener jsonParser = new JSONTokener(result);
				try {
					JSONObject jo = new JSONObject(result);
					SharedPreferences pkinfo = getSharedPreferences(
							"pkinfo", MODE_PRIVATE);
					String publickey = pkinfo.getString(
							"publickey", "");
					if (!SignVerifier.verify(result, publickey,
							jo.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						stopWheel();
						return;
					}
					if (jo.has("error")) {
						if ("true".equals(jo.getString("error"))) {
							showToast(jo.optString("message"));
							stopWheel();
							return;
						}
					}
					String counts = jo.optString("prize");

					if (counts == null || "".equals(counts)) {
						stopWheel();
						return;
					}

					// The prize value is read as degrees and subtracted from 360; for example, a
					// prize of 90 gives a stop angle of 270.
					stopAngle = (360 - Double.parseDouble(counts));

					// stop the pan at the prize angle after a short delay
					final Handler handler = new Handler();
					// The wheel stops one second after the reply is handled, and spinning is
					// cleared only then.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							luckPanView.stopAt(stopAngle);
							spinning = false;
						}
					}, 1000);

				} catch (JSONException e) {
					e.printStackTrace();
					stopWheel();
				}
			}
		}
		
	}
}

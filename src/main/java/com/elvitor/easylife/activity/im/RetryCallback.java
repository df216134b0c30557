/*
 * Handles the HTTP reply for a retried message. It parses the reply as JSON and checks its sign
 * field against the stored public key. It resends the text message only when the reply has no
 * error or exception field and successB is true. A failed signature or an error reply hides the
 * spinner, shows the fail icon and a toast, and leaves isFriend unchanged. Any other failure sets
 * isFriend false and shows the fail icon.
 */
package com.elvitor.easylife.activity.im;

import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RetryCallback implements UnionHttpConnection.CallbackListener {
	private final ChatActivity chatActivity;
	private final MyChatInfo myChatInfo;
	private final int position;

	RetryCallback(ChatActivity chatActivity, MyChatInfo myChatInfo,
			int position) {
		this.chatActivity = chatActivity;
		this.myChatInfo = myChatInfo;
		this.position = position;
	}

	@Override
	public void callBack(String result) {
		// Only non-null replies starting with "{" are parsed; anything else goes straight to the
		// failure lines at the end.
		if (result != null && result.startsWith("{")) {
			JSONObject json;
			try {
				json = new JSONObject(result);

				final String responseSign = json.optString("sign");
				// 校验签名
				boolean checkResult = SignVerifier.verifySign(
						result,
						UnionLoginManager.getInstance(
								chatActivity).getStoredPublicKey(),
								responseSign);
				if (!checkResult) {
					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
					myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
					chatActivity.showToastResource(R.string.check_sign_fail);
					return;
				}
				if (json.has("error") || json.has("exception")) {
					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
					myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
					chatActivity.showToast(json.optString("message"));
					return;
				} else {
					// optBoolean yields false when successB is absent.
					chatActivity.isFriend = json.optBoolean("successB");
					if (chatActivity.isFriend) {
						chatActivity.resendTextChatInfo(
								myChatInfo,
								position);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached on a non-JSON reply, a JSONException, or successB false.
		chatActivity.isFriend = false;
		myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
		myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
	}
}

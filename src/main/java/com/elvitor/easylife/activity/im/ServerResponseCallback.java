/*
 * Handles the reply of a request made from ChatActivity. It clears the loading dialog and error
 * view first, then verifies the reply's signature with the stored public key and sets isFriend
 * from successB. Every error goes to onRequestError with code "-1": a signature failure uses
 * check_sign_fail, and an error or exception field uses the reply's message. A non-JSON or
 * unparseable reply uses fixed text and also sets isFriend false.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ServerResponseCallback implements UnionHttpConnection.CallbackListener {
	private final ChatActivity chatActivity;

	ServerResponseCallback(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}

	@Override
	public void callBack(String result) {
		// Cleared before the result is inspected, so neither stays visible whatever the outcome.
		chatActivity.dismissLoadingDialog();
		chatActivity.hideError();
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
				if (!checkResult) {// 验签失败
					chatActivity.onRequestError("-1",
							chatActivity.getResources().getString(R.string.check_sign_fail));
					return;
				}
				if (json.has("error") || json.has("exception")) {
					chatActivity.onRequestError("-1",
							json.optString("message"));
				} else {
					// optBoolean yields false when successB is absent.
					chatActivity.isFriend = json.optBoolean("successB");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				chatActivity.isFriend = false;
				chatActivity.onRequestError("-1",
						"服务器异常");
			}
		} else {
			chatActivity.isFriend = false;
			chatActivity.onRequestError("-1",
					"服务器异常");
		}
	}
}

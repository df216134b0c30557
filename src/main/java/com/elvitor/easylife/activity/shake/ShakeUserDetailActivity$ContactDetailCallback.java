package com.elvitor.easylife.activity.shake;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ShakeUserDetailActivity$ContactDetailCallback implements UnionHttpConnection.CallbackListener {

	final ShakeUserDetailActivity activity;
	
	ShakeUserDetailActivity$ContactDetailCallback(ShakeUserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void callBack(String result) {
		activity.dismissLoadingDialog();
		activity.hideError();
		
		if (result != null && result.startsWith("{")) {
			try {
				JSONObject jsonResult = new JSONObject(result);
				String returnSign = jsonResult.optString("sign");
				boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
	    				returnSign);
	    		
	    		if (signValid) {
	    			// Any "error" or "exception" key, even an empty one, counts as failure.
	    			if (!jsonResult.has("error") && !jsonResult.has("exception")) {
	    				
	    				if (!jsonResult.optString("accNick").equals("")) {
	    					activity.nickView.setText(jsonResult.optString("accNick"));
						} else {
							activity.nickView.setText("暂无昵称");
						}
						activity.accountName = jsonResult.optString("accountName");
						activity.realNameView.setText("真实姓名：" + jsonResult.optString("accountName"));
						// The literal string "null" is treated as missing too, since the extra may
						// hold that text.
						if (activity.accountId != null && !activity.accountId.equals("null") && !activity.accountId.equals("")) {
							if (activity.accountId.contains("@")) {
								StringBuilder sb = new StringBuilder("");
								int index = activity.accountId.indexOf("@");
								if (index > 2) {
									for (int i = 0; i < index - 2; i++) {
										sb.append("*");
									}
								}
								
								activity.accountView.setText(activity.accountId.substring(0, 1) + sb.toString()
										+ activity.accountId.substring(index - 2));
							} else {
								// An 11-character id keeps the first 3 and last 4 characters. For
								// "13812345678" this gives "138****5678".
								if (activity.accountId.length() == 11) {
									activity.accountView.setText(activity.accountId.substring(0, 3) + "****" + activity.accountId.substring(7));
								} else {
									activity.accountView.setText(activity.accountId);
								}
							}
						} else {
							activity.accountView.setText("暂无");
						}

						// Stored for the chat session. Only "1" counts as certified.
						activity.certifiedId = jsonResult.optString("checkedId");
			        	if (jsonResult.optString("checkedId").equals("1")) {
							activity.certificationView.setText("已实名认证");
						} else {
							activity.certificationView.setText("未实名认证");
						}
	    			} else {
	    				activity.onRequestError("1003", jsonResult.optString("message"));
	    			}
				} else {
					activity.onRequestError("1003", activity.getString(R.string.check_sign_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.onRequestError("1003", "服务器异常");
			}
		} else {
			activity.onRequestError("1003", "服务器异常");
		}
	}
}

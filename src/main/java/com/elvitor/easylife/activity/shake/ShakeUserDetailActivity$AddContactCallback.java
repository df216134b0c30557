package com.elvitor.easylife.activity.shake;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ShakeUserDetailActivity$AddContactCallback implements UnionHttpConnection.CallbackListener {

	final ShakeUserDetailActivity activity;
	
	ShakeUserDetailActivity$AddContactCallback(ShakeUserDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void callBack(String result) {
		// The error layout is not touched here, because add-contact failures are reported by toast
		// only.
		activity.dismissLoadingDialog();
		
		if (result != null && result.startsWith("{")) {
			try {
				JSONObject jsonResult = new JSONObject(result);
				String returnSign = jsonResult.optString("sign");
				boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
	    				returnSign);
	    		
	    		if (signValid) {
	    			if (!jsonResult.has("error") && !jsonResult.has("exception")) {
	    				
	    				// After a successful add, the send button switches to chat without a new
	    				// friend check.
	    				activity.isFriend = true;
	    				activity.sendButton.setText("发消息");
	    				activity.showToast("添加联系人成功");
	    			} else {
	    				activity.showToast(jsonResult.optString("message"));
	    			}
				} else {
					activity.showToast(activity.getString(R.string.check_sign_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.showToast("添加联系人失败");
			}
		} else {
			activity.showToast("添加联系人失败");
		}
	}
}

package com.elvitor.easylife.activity.shake;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ShakeUserDetailActivity$IsFriendCallback implements UnionHttpConnection.CallbackListener {

	final ShakeUserDetailActivity activity;
	
	ShakeUserDetailActivity$IsFriendCallback(ShakeUserDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void callBack(String result) {
		// Clears the loading dialog and any earlier error layout before the reply is handled, so a
		// retry starts clean.
		activity.dismissLoadingDialog();
		activity.hideError();
		
		// Any reply that is null, not a JSON object, or not parseable falls through to the generic
		// "1004" server error at the end.
		if (result != null && result.startsWith("{")) {
			try {
				JSONObject jsonResult = new JSONObject(result);
				String returnSign = jsonResult.optString("sign");
				boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
	    				returnSign);
	    		
	    		if (signValid) {
	    			// An empty string for "error" or "exception" counts as absent here, unlike the
	    			// other callbacks, which check only whether the keys are present.
	    			if (jsonResult.optString("error").equals("") && jsonResult.optString("exception").equals("")) {
	    				
		    			activity.isFriend = jsonResult.optBoolean("successA");
		            	if (jsonResult.optBoolean("successA")) {
		            		activity.sendButton.setText("发消息");
		        		} else {
		        			activity.sendButton.setText("添加到通讯录");
		        		}
		    			
						// The contact detail is fetched only after the friend check succeeds, so
						// the two requests never run at the same time.
						activity.getContactDetail();
						return;
		    		} else {
		    			activity.onRequestError("1004", jsonResult.optString("message"));
		    			return;
		    		}
				} else {
					activity.onRequestError("1004", activity.getString(R.string.check_sign_fail));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		activity.onRequestError("1004", "服务器异常");
	}
}

/*
 * Handles the contact-detail reply for DetailInfoActivity. After a signature check it copies the
 * account name and certification flag into the activity's contactInfo and redraws the views.
 * Otherwise it reports the failure with code "1001", which the activity turns into a retry of
 * getContactDetail.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ContactDetailCallback implements UnionHttpConnection.CallbackListener {
    final DetailInfoActivity activity;

    ContactDetailCallback(DetailInfoActivity detailInfoActivity) {
        this.activity = detailInfoActivity;
    }

    @Override
    public void callBack(String result) {
        activity.dismissLoadingDialog();
        // The error layout from an earlier failed attempt is hidden first, so a retry that
        // succeeds leaves only the refreshed details on screen.
        activity.hideError();
        if (null != result && result.startsWith("{")){
            try {
                JSONObject results = new JSONObject(result);
                if (!SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(), results.optString("sign"))) {
                    activity.onRequestError("1001", activity.getString(R.string.check_sign_fail));
                } else {
                    if (results.has("error") || results.has("exception")) {
                        String message = results.optString("message");
                        activity.onRequestError("1001", message);
                    } else {
                        activity.contactInfo.setRealName(results.optString("accountName"));
                        // checkedId is stored as text, and refreshViews treats only the value "1"
                        // as certified.
                        activity.contactInfo.setHasCertification(results.optString("checkedId"));
                        activity.refreshViews();
                    }
                }
                return;
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.onRequestError("1001", "服务器异常");
    }
}

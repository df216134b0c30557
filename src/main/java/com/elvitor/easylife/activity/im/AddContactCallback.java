/*
 * Handles the server's reply to an add-contact request from DetailInfoActivity. It closes the
 * loading dialog and checks the reply's signature against the stored public key. It then either
 * toasts the server's error message, or toasts success and closes the activity.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddContactCallback implements UnionHttpConnection.CallbackListener {
    final DetailInfoActivity activity;

    AddContactCallback(DetailInfoActivity detailInfoActivity) {
        this.activity = detailInfoActivity;
    }

    @Override
    public void callBack(String result) {
        activity.dismissLoadingDialog();
        // Only text that begins with "{" is parsed. Null, any other text and JSON that fails to
        // parse all fall through to the generic failure toast below.
        if (null != result && result.startsWith("{")){
            try {
                JSONObject results = new JSONObject(result);
                if (!SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(), results.optString("sign"))) {
                    activity.showToast(activity.getString(R.string.check_sign_fail));
                } else {
                    // A present "error" or "exception" key counts as failure even when its value
                    // is empty.
                    if(results.has("error") || results.has("exception")){
                        String message = results.optString("message");
                        activity.showToast(message);
                    }else{
                        activity.showToast("添加联系人成功");
                        activity.finish();
                    }
                }
                return;
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.showToast("添加联系人失败");
    }
}

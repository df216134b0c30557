/*
 * Handles the server reply to a check made before resending an image message. A JSON reply is
 * first checked against its "sign" field with the stored public key, then checked for error keys,
 * and finally its "successB" flag sets the activity's friend state. Only a valid, error-free reply
 * with "successB" true resends the message; every other path shows the send-failed icon.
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

/**
 * Handles the sign verify callback
 */
class ChatSignCallback implements UnionHttpConnection.CallbackListener {

    final MyChatInfo myChatInfo;
    final int position;
    final ChatActivity chatActivity;

    ChatSignCallback(ChatActivity activity, MyChatInfo myChatInfo, int position) {
        this.chatActivity = activity;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public void callBack(String jsonString) {
        // A null reply or one that does not start with "{" skips parsing and falls through to the
        // failure state at the end.
        if (jsonString != null && jsonString.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String publicKey = UnionLoginManager.getInstance(chatActivity)
                        .getStoredPublicKey();
                // The whole raw reply is verified against its "sign" value; optString yields ""
                // when that key is missing.
                boolean bCheck = SignVerifier.verify(jsonString, publicKey,
                        jsonObject.optString("sign"));
                // A bad signature shows the failure icon and a toast and returns early, leaving
                // isFriend unchanged.
                if (!bCheck) {
                    myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                    myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                    chatActivity.showToastResource(R.string.check_sign_fail);
                    return;
                }
                // Either key marks a server-side failure; the toast shows the reply's "message",
                // or "" if absent.
                if (jsonObject.has("error") || jsonObject.has("exception")) {
                    myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                    myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                    chatActivity.showToast(jsonObject.optString("message"));
                    return;
                }
                // optBoolean gives false when "successB" is missing or not a boolean.
                chatActivity.isFriend = jsonObject
                        .optBoolean("successB");
                if (chatActivity.isFriend) {
                    chatActivity.resendImageChatInfo(myChatInfo, position);
                    return;
                }
            } catch (JSONException e) {
                // A parse error is only logged and falls through to the failure state below.
                e.printStackTrace();
            }
        }
        // Reached for non-JSON replies, parse errors and a false "successB": friend state is
        // cleared and the progress bar is swapped for the failure icon.
        chatActivity.isFriend = false;
        myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
        myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
    }
}

/*
 * Handles a user-info HTTP reply for MyIMManager. It checks the reply's sign field with the stored
 * public key. If the reply carries no error or exception, it inserts or updates that user's row in
 * the chat database with the nickname, account name, checked id and the send time given at
 * construction.
 */
package com.elvitor.easylife.model;

import android.database.Cursor;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoCallback implements UnionHttpConnection.CallbackListener {
	final MyIMManager manager;
	final String userId;
	final String sendTime;

	UserInfoCallback(MyIMManager manager, String userId, String sendTime) {
		this.manager = manager;
		this.userId = userId;
		this.sendTime = sendTime;
	}

	@Override
	public void callBack(String result) {
		// Null or non-object replies are ignored, with no message to the user.
		if ((result!= null) && result.startsWith("{"))
		{
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean resultFlag = SignVerifier.verify(result, UnionLoginManager.getInstance(manager.context).getStoredPublicKey(),jsonObject.optString("sign"));
				if (!resultFlag) {
					Toast.makeText(manager.context, R.string.check_sign_fail, Toast.LENGTH_SHORT).show();
					return;
				}

				if (jsonObject.optString("error").equals("") && jsonObject.optString("exception").equals("")) {
					// An empty or absent accNick falls back to a fixed placeholder nickname.
					String account_nick = jsonObject.optString("accNick").equals("") ? "暂未设置昵称" : jsonObject.optString("accNick");

					Cursor cursor = ChatDataManager.getInstance(manager.context).queryUserInfo(ChatDataManager.getInstance(manager.context).formatUserId(userId));
					// The row count decides between update and insert, and in both branches the
					// cursor is closed before the write.
					if(cursor.getCount() > 0)//已存在
					{
						cursor.close();
						ChatDataManager.getInstance(manager.context).updateUserInfo(
								ChatDataManager.getInstance(manager.context).formatUserId(userId),
								account_nick,
								jsonObject.optString("accountName"),
								jsonObject
										.optString("checkedId"),
								sendTime);
					}
					else//不存在
					{
						cursor.close();
						ChatDataManager.getInstance(manager.context).insertUserInfo(
								ChatDataManager.getInstance(manager.context).formatUserId(userId),
								account_nick,
								jsonObject.optString("accountName"),
								jsonObject.optString("checkedId"),
								sendTime);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	}
}

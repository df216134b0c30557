/*
 * Applies one server profile reply to the member row at a fixed position in AllGroupUserActivity's
 * current list and saves that profile to the local user table. sendMemberInfoRequest creates one
 * per lookup; callBack verifies the reply's sign field against the stored public key before
 * touching any data, then refreshes the adapter.
 */
package com.elvitor.easylife.activity.im;

import android.database.Cursor;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MemberInfoCallback implements UnionHttpConnection.CallbackListener {
	final AllGroupUserActivity activity;
	final int position;
	final String userId;

	MemberInfoCallback(AllGroupUserActivity allGroupUserActivity, int i, String userId) {
		this.activity = allGroupUserActivity;
		this.position = i;
		this.userId = userId;
	}

	@Override
	public void callBack(String result) {
		// Replies that are null or do not start with '{' are ignored, leaving the row's
		// placeholder name.
		if(result!=null&&result.startsWith("{")) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String publickey= this.activity.getSharedPreferences("pkinfo", 0).getString("publickey", "");
				if(SignVerifier.verify(result, publickey, jsonObject.optString("sign"))) {
					if (jsonObject.optString("error").equals("") && jsonObject.optString("exception").equals("")) {
						// The name falls back from accNick to accountName to '暂未设置昵称'; e.g. an
						// empty accNick and an accountName of 'abc' give 'abc'.
						if (!jsonObject.optString("accNick").equals("")) {
							this.activity.memberList.get(this.position).setName(jsonObject.optString("accNick"));
						} else if(!jsonObject.optString("accountName").equals("")) {
							this.activity.memberList.get(this.position).setName(jsonObject.optString("accountName"));
						} else {
							this.activity.memberList.get(this.position).setName("暂未设置昵称");
						}
						this.activity.memberList.get(this.position).setUnionAccount(this.userId);
						this.activity.memberList.get(this.position).setAvatar(ServerUrls.getInstance().ecmAvatarUrl(this.userId));
						this.activity.memberList.get(this.position).setHasCertification(jsonObject.optString("checkedId"));
						this.activity.memberList.get(this.position).setRealName(jsonObject.optString("accountName"));

						// 保存用户信息
						Cursor cursor = ChatDataManager.getInstance(this.activity).queryUserInfo(ChatDataManager.getInstance(this.activity).formatUserId(this.userId));
						// Updates the existing row or inserts a new one, stamped with the current
						// time in milliseconds.
						if (cursor.getCount() > 0) {// 本地有
							cursor.close();
							ChatDataManager.getInstance(this.activity).updateUserInfo(ChatDataManager.getInstance(this.activity).formatUserId(this.userId), this.activity.memberList.get(this.position).getName(), this.activity.memberList.get(this.position).getRealName(), this.activity.memberList.get(this.position).getHasCertification(), String.valueOf(System.currentTimeMillis()));
						} else {
							cursor.close();
							ChatDataManager.getInstance(this.activity).insertUserInfo(ChatDataManager.getInstance(this.activity).formatUserId(this.userId), this.activity.memberList.get(this.position).getName(), this.activity.memberList.get(this.position).getRealName(), this.activity.memberList.get(this.position).getHasCertification(), String.valueOf(System.currentTimeMillis()));
						}
						// adapter is null until the first MSG_REFRESH builds it.
						if(this.activity.adapter != null) {
							this.activity.adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

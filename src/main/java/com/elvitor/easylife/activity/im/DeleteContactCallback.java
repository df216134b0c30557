/*
 * Handles the server's reply to a remove-contact request sent from the contacts screen. A reply is
 * accepted only if it looks like JSON, its signature verifies against the stored public key, and
 * it has no error or exception key. Any other reply shows a toast and changes nothing. On success
 * it removes the contact from the activity's list and redraws it, and deletes the stored
 * chat-session row whose user id equals the reply's actId. It then broadcasts an offline-message
 * refresh and drops that contact's chat table.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.database.Cursor;

import com.elvitor.easylife.R;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteContactCallback implements UnionHttpConnection.CallbackListener {
	final ChatSession imUserInfo;
	final FriendContactsActivity activity;

	DeleteContactCallback(final FriendContactsActivity activity, final ChatSession imUserInfo) {
		this.activity = activity;
		this.imUserInfo = imUserInfo;
	}

	@Override
	public void callBack(final String response) {
		// The loading dialog opened by delContact is closed first, so it goes away on every path,
		// including failures.
		activity.dismissLoadingDialog();

		try {
			if (response == null || !response.startsWith("{")) {
				activity.showToast("删除联系人失败");
				return;
			}

			JSONObject jsonObject = new JSONObject(response);
			if (!SignVerifier.verify(response, UnionLoginManager.getInstance(activity).getStoredPublicKey(), jsonObject.optString("sign"))) {
				activity.showToastResource(R.string.check_sign_fail);
				return;
			}

			if (jsonObject.has("error") || jsonObject.has("exception")) {
				activity.showToast(jsonObject.optString("message"));
				return;
			}

			// List.remove matches by equals against the ChatSession given at construction;
			// deleteShown is reset because the row whose delete button was showing is gone.
			activity.contactList.remove(imUserInfo);
			activity.refreshContactList();
			activity.deleteShown = false;

			Cursor cursor = ChatDataManager.getInstance(activity).queryAllUserChatInfo();
			cursor.moveToFirst();
			// Scans session rows until the first whose parsed user id equals the reply's actId, so
			// at most one row is deleted.
			while (!cursor.isAfterLast()) {
				String imUserInfoString = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
				ChatSession imUserInfoQuery = MyIMManager.getInstance(activity).parseImUserInfo(imUserInfoString);
				if (imUserInfoQuery.getUserId().equals(jsonObject.optString("actId"))) {
					String imUserInfoId = cursor.getString(cursor.getColumnIndex("_id"));
					ChatDataManager.getInstance(activity).deleteUserChatInfo(imUserInfoId);
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();

			Intent intent = new Intent("update_offline_message_acion");
			activity.sendBroadcast(intent);

			ChatDataManager.getInstance(activity).dropTable(ChatDataManager.getInstance(activity).buildChatTableName(false, jsonObject.optString("actId")));
			activity.showToast("删除联系人成功");
		} catch (JSONException e) {
			e.printStackTrace();
			activity.showToast("删除联系人失败");
		}
	}
}

/*
 * Lists the user's contacts fetched from the server, and lets each row be opened, swiped to
 * delete, or tapped to forward a text message when the screen is started with state
 * "Retransmission". Contacts are fetched on every resume and on pull-to-refresh and
 * signature-checked. They are turned into ChatSession objects in contactList, which
 * refreshContactList binds to a new adapter. A forward first pings the chat host and sends only if
 * the ping reply has no error. It then posts MSG_SEND so the main thread stores the record and,
 * for a sent message, schedules a delivery-status poll. A receipt broadcast updates the stored
 * record's send state, and deletion replies go to DeleteContactCallback.
 */
package com.elvitor.easylife.activity.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.model.messaging.MessageStatusTask;
import com.elvitor.easylife.qrcode.Capture;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;
import com.elvitor.easylife.view.PullDownRefreshView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendContactsActivity extends BaseActivity {
	private ListView listView;
	private BaseAdapter contactAdapter;
	/**
	 * Package-visible so DeleteContactCallback can remove a deleted contact; getView reads rows
	 * from it by position, so refreshContactList must follow any change.
	 */
	List<ChatSession> contactList = new ArrayList<ChatSession>();
	private PullDownRefreshView pullRefreshView;
	/**
	 * Raw screen X of the last ACTION_DOWN and ACTION_MOVE on a row; their difference is the swipe
	 * distance tested against the 20-pixel threshold.
	 */
	private float downX;
	private float moveX;
	private TextView tvHint;
	/**
	 * Row views keyed by list position as a string, filled in getView so hideDeleteButtons can
	 * find the row whose delete button is showing.
	 */
	private Map<String, View> itemViewMap = new HashMap<String, View>();
	/**
	 * True while a row's delete button is revealed; the next touch on any row then only closes it.
	 */
	boolean deleteShown = false;
	/**
	 * Set when a touch starts while a delete button is showing, so the matching ACTION_UP ends the
	 * gesture instead of acting as a tap.
	 */
	private boolean swipeConsumed = false;
	private int deleteWidth = 0;
	/**
	 * Both come from the launching intent; "Retransmission" turns a row tap into forwarding
	 * message to that contact.
	 */
	private String state = "";
	private String message = "";
	/**
	 * Runs the MessageStatusTask scheduled after a message is sent.
	 */
	private Timer timer = new Timer();
	/**
	 * Contact the last message was sent to; the receipt receiver and the status poll use it to
	 * build the chat table name.
	 */
	private ChatSession currentChatUser = null;
	/**
	 * what codes for messageHandler; only MSG_SEND carries data, the message and contact in its
	 * bundle.
	 */
	private final int MSG_LOAD = 0;
	private final int MSG_SEND = 1;
	private final int MSG_SEND_SUCCESS = 2;
	private final int MSG_SEND_FAILED = 3;
	private PopupWindow popupWindow;
	/**
	 * Handles the add menu's two entries: each opens its screen and closes the popup.
	 */
	private OnClickListener popupClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent;
			switch (view.getId()) {
			case R.id.ll_add_friend:
				intent = new Intent(FriendContactsActivity.this, AddFriendActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
				break;

			case R.id.ll_scan:
				intent = new Intent(FriendContactsActivity.this, Capture.class);
				startActivity(intent);
				popupWindow.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Bound to the thread that creates the activity, so the ping listener's background result
	 * reaches the UI through MSG_SEND.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle;
			MyChatInfo myChatInfo;
			final ChatSession imUserInfo;
			switch (msg.what) {
			case MSG_LOAD:
				loadContacts(false);
				break;

			case MSG_SEND:
				bundle = msg.getData();
				myChatInfo = (MyChatInfo) bundle.getSerializable("myChatInfo");
				imUserInfo = (ChatSession) bundle.getSerializable("imUserInfo");
				// Stores the record first; for state "2" this shows the sending dialog that
				// onFinished later closes.
				saveAndBroadcastChat(myChatInfo, imUserInfo);

				// currentChatUser is only set once the message was actually sent
				if (currentChatUser != null)
					timer.schedule(new MessageStatusTask(FriendContactsActivity.this, ChatDataManager.getInstance(FriendContactsActivity.this).buildChatTableName(currentChatUser.isGroupChat(), currentChatUser.getUserId()), myChatInfo.getMessageId(), new MessageStatusTask.OnFinishListener() {
						// The task first runs after 5000 ms and then every 100 ms; onFinished
						// cancels the timer, closes the dialog, posts the success or failure
						// toast, tells the chat screen to refresh, and closes every
						// RetransmissionActivity on the stack and this screen.
						@Override
						public void onFinished(boolean isSendSucc, String messageId) {
							timer.cancel();
							dismissLoadingDialog();
							if (isSendSucc)
								messageHandler.sendEmptyMessage(MSG_SEND_SUCCESS);
							else
								messageHandler.sendEmptyMessage(MSG_SEND_FAILED);

							Intent intent = new Intent("update_chat_msg_action");
							intent.putExtra("chat_imuserinfo_flag", imUserInfo);
							sendBroadcast(intent);

							for (Activity activity : activityStack)
								if (activity instanceof RetransmissionActivity)
									activity.finish();

							finish();
						}
					}), 5000, 100);
				break;

			case MSG_SEND_SUCCESS:
				showToast("发送成功");
				break;

			case MSG_SEND_FAILED:
				showToast("发送失败，已保存发送信息到聊天记录");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * On a receipt broadcast, finds the record with that messageId in the current contact's chat
	 * table and, if its send state is "2", rewrites it with state "1". Receipts before any message
	 * was sent here, or for ids not in that table, change nothing.
	 */
	private BroadcastReceiver receiptReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("message_receipt_action")) {
				String messageId = intent.getStringExtra("messageId");
				if (currentChatUser != null) {
					Cursor cursor = ChatDataManager.getInstance(FriendContactsActivity.this).queryChatRecordByMessageId(
							ChatDataManager.getInstance(FriendContactsActivity.this).buildChatTableName(currentChatUser.isGroupChat(), currentChatUser.getUserId()), messageId);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// Column 0 holds the message's full JSON, which is parsed, changed and
						// written back whole.
						String messageInfo = cursor.getString(0);
						MyChatInfo myChatInfo = MyIMManager.getInstance(FriendContactsActivity.this).parseChatInfo(messageInfo);
						if (myChatInfo.getSendMessageState().equals("2")) {
							myChatInfo.setSendMessageState("1");
							ChatDataManager.getInstance(FriendContactsActivity.this).updateChatRecord(
									ChatDataManager.getInstance(FriendContactsActivity.this).buildChatTableName(currentChatUser.isGroupChat(), currentChatUser.getUserId()),
									MyIMManager.getInstance(FriendContactsActivity.this).toFullJson(myChatInfo), messageId);
						}
					}
					cursor.close();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendcontacts);

		tvHint = (TextView) findViewById(R.id.tv_hint);
		pullRefreshView = (PullDownRefreshView) findViewById(R.id.pullDownRefreshView);
		listView = (ListView) findViewById(R.id.listV_friend_contacts);
		pullRefreshView.setOnRefreshListener(new PullDownRefreshView.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads through the handler without the loading dialog.
				messageHandler.sendEmptyMessage(MSG_LOAD);
			}

			@Override
			public void onPullCancel() {
			}

			@Override
			public void onPullTouch(MotionEvent event) {
			}
		});

		// Width in pixels a row slides left to reveal its delete button.
		deleteWidth = (int) getResources().getDimension(R.dimen.friend_del_width);

		if (getIntent().hasExtra("state"))
			state = getIntent().getStringExtra("state");
		if (getIntent().hasExtra("message"))
			message = getIntent().getStringExtra("message");

		showBackButton();
		setTitleText("通讯录");
		ImageView imgAdd = (ImageView) findViewById(R.id.right_image);
		LayoutParams layoutParams = (LayoutParams) imgAdd.getLayoutParams();
		layoutParams.width = (int) getResources().getDimension(R.dimen.friend_title_addimg_width);
		layoutParams.height = (int) getResources().getDimension(R.dimen.friend_title_addimg_height);
		imgAdd.setLayoutParams(layoutParams);
		// In forwarding mode no add button is set, so the add menu cannot be opened.
		if(!state.equals("Retransmission"))
		setRightImage(R.drawable.friend_add_selector, new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The add button toggles the popup, dropping it below the title image at the
				// configured offsets.
				if (popupWindow != null) {
					if (popupWindow.isShowing())
						popupWindow.dismiss();
					else
						popupWindow.showAsDropDown(findViewById(R.id.right_image), (int) getResources().getDimension(R.dimen.friend_popup_window_xoffset),
								(int) getResources().getDimension(R.dimen.friend_popup_window_yoffset));
				}
			}
		});
		// The shared popup layout is adapted: the create-group entry and one border are hidden,
		// the scan entry is relabelled for adding friends, and only add-friend and scan get click
		// handlers.
		View popupWindowView = getLayoutInflater().inflate(R.layout.view_friend_popup_window, null);
		popupWindow = new PopupWindow(popupWindowView, (int) getResources().getDimension(R.dimen.friend_popup_window_width), (int) getResources().getDimension(R.dimen.friend_contancts_popup_window_height), true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_friend_popuwindow));
		LinearLayout llAddFriend = (LinearLayout) popupWindowView.findViewById(R.id.ll_add_friend);
		llAddFriend.setPadding(0, (int) getResources().getDimension(R.dimen.friend_popupwindow_add_friend_paddingtop), 0, 0);
		LinearLayout llCreateGroup = (LinearLayout) popupWindowView.findViewById(R.id.ll_create_group_chat);
		LinearLayout llScan = (LinearLayout) popupWindowView.findViewById(R.id.ll_scan);
		View viewBorder = popupWindowView.findViewById(R.id.view_friend_popup_border2);
		ImageView imgScan = (ImageView) popupWindowView.findViewById(R.id.img_scan);
		TextView tvScan = (TextView) popupWindowView.findViewById(R.id.tv_scan);
		imgScan.setBackgroundResource(R.drawable.icon_scan_add_friend);
		tvScan.setText(R.string.friend_scan_add_friend);
		viewBorder.setVisibility(View.GONE);
		llAddFriend.setOnClickListener(popupClickListener);
		llCreateGroup.setVisibility(View.GONE);
		llScan.setOnClickListener(popupClickListener);

		// Paired with unregisterReceiver in onDestroy, so receipts are handled for the activity's
		// whole life, not only while it is visible.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("message_receipt_action");
		registerAppReceiver(receiptReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, with the loading dialog, so the list is rebuilt after
		// returning from other screens.
		loadContacts(true);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiptReceiver);
		super.onDestroy();
	}

	/**
	 * Fetches the contacts and rebuilds contactList from the reply; each failure shows an error
	 * view whose click reloads with the dialog.
	 */
	private void loadContacts(boolean showLoadingDialog) {
		if (showLoadingDialog)
			showLoadingDialog();
		UnionHttpConnection httpConnection = new UnionHttpConnection(FriendContactsActivity.this);
		httpConnection.execute(ServerUrls.getInstance().ecmContactsListUrl(), "", new CallbackListener() {
			@Override
			public void callBack(String response) {
				// Refresh indicator, dialog and any earlier error view are cleared first, so each
				// outcome below sets the screen anew.
				pullRefreshView.finishRefresh();
				dismissLoadingDialog();
				hideError();

				try {
					if (response == null || !response.startsWith("{")) {
						showError(-1, "服务器异常", new OnClickListener() {
							@Override
							public void onClick(View v) {
								loadContacts(true);
							}
						});
						return;
					}

					JSONObject jsonObject = new JSONObject(response);

					// The signature is checked against the key stored under "publickey" in the
					// "pkinfo" preferences.
					SharedPreferences preferences = getSharedPreferences("pkinfo", MODE_PRIVATE);
					String publicKeyString = preferences.getString("publickey", "");
					if (!SignVerifier.verify(response, publicKeyString, jsonObject.optString("sign"))) {
						showError(-1, getString(R.string.check_sign_fail), new OnClickListener() {
							@Override
							public void onClick(View v) {
								loadContacts(true);
							}
						});
						return;
					}

					if (jsonObject.has("error") || jsonObject.has("exception")) {
						showError(-1, jsonObject.optString("message"), new OnClickListener() {
							@Override
							public void onClick(View v) {
								loadContacts(true);
							}
						});
						return;
					}

					// The list is cleared only after the reply passed every check, so a failed
					// refresh leaves the old contacts in place.
					contactList.clear();
					JSONArray jsonArray = jsonObject.optJSONArray("contactList");
					// optJSONArray returns null when "contactList" is missing, which is treated
					// as an empty list.
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						JSONObject contantUserObject = jsonArray.optJSONObject(i);
						ChatSession imUserInfo = new ChatSession();
						imUserInfo.setAvatar(contantUserObject.optString("accHead"));
						// Display name falls back in order: non-empty accNick, then actName unless
						// empty or "*", then actId; e.g. accNick "" and actName "*" with actId
						// "u42" gives "u42".
						String name;
						if (!contantUserObject.optString("accNick").equals(""))
							name = contantUserObject.optString("accNick");
						else if (!contantUserObject.optString("actName").equals("") && !contantUserObject.optString("actName").equals("*"))
							name = contantUserObject.optString("actName");
						else
							name = contantUserObject.optString("actId");
						imUserInfo.setName(name);
						imUserInfo.setRealName(contantUserObject.optString("actName"));
						// actId serves as both user id and account; the user id names chat tables
						// and matches session rows.
						imUserInfo.setUserId(contantUserObject.optString("actId"));
						imUserInfo.setUnionAccount(contantUserObject.optString("actId"));
						contactList.add(imUserInfo);
					}
					if (contactList.size() <= 0)
						tvHint.setVisibility(View.VISIBLE);
					else
						tvHint.setVisibility(View.GONE);
					refreshContactList();
				} catch (JSONException e) {
					e.printStackTrace();
					showError(-1, "服务器异常", new OnClickListener() {
						@Override
						public void onClick(View v) {
							loadContacts(true);
						}
					});
				}
			}
		});
	}

	/**
	 * Slides back the first row found with a visible delete button and clears deleteShown,
	 * stopping there because a touch closes an open button before another row can be swiped.
	 */
	private void hideDeleteButtons() {
		Set<String> keys = itemViewMap.keySet();
		for (String key : keys) {
			View itemView = itemViewMap.get(key);
			TextView deleteButton = (TextView) itemView.findViewById(R.id.tv_delete);
			if (deleteButton.getVisibility() == View.VISIBLE) {
				LinearLayout textViewItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
				textViewItem.setLeft(0);
				deleteButton.setVisibility(View.GONE);
				deleteShown = false;
				break;
			}
		}
	}

	/**
	 * Builds an outgoing text message from the intent's message and sends it only after a ping to
	 * the chat host is answered. The ping listener removes itself, sends on an error-free reply
	 * and sets state "2", or sets "0" on any failure, then posts MSG_SEND. If the ping itself
	 * cannot be sent, the failed message is stored directly.
	 */
	private void sendChatMessage(final ChatSession imUserInfo) {
		final MyChatInfo myChatInfo = new MyChatInfo();
		myChatInfo.setAccId(loginModel.accountId);
		myChatInfo.setChatDirection("right");
		myChatInfo.setMessage(message);
		myChatInfo.setMessageType("text");
		myChatInfo.setNickName(MyIMManager.getInstance(FriendContactsActivity.this).getAccountNickname());
		myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
		myChatInfo.setMessageId(MyIMManager.getInstance(FriendContactsActivity.this).generateStanzaId());
		try {
			MyIMManager.getInstance(FriendContactsActivity.this).sendPingRequest(loginModel.accountId, MyIMManager.getInstance(this).generateMessagePingId(), new StanzaListener() {
				@Override
				public void processPacket(Stanza arg0) throws NotConnectedException, InterruptedException {
					MyIMManager.getInstance(FriendContactsActivity.this).getConnection().removeAsyncStanzaListener(this);
					if (arg0.getError() == null) {
						try {
							// The body is URL-encoded only for the wire; saveAndBroadcastChat
							// decodes it before storing.
							myChatInfo.setMessage(MyIMManager.getInstance(FriendContactsActivity.this).urlEncode(myChatInfo.getMessage()));
							String jsonMessage = MyIMManager.getInstance(FriendContactsActivity.this).toShortJson(myChatInfo);
							org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
							message.setBody(jsonMessage);
							// The stanza id is the generated message id, which receipts and the
							// status poll later look up.
							message.setStanzaId(myChatInfo.getMessageId());
							Chat chat = MyIMManager.getInstance(FriendContactsActivity.this).getChatManager().createChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(MyIMManager.getInstance(FriendContactsActivity.this).toFullJid(imUserInfo.getUserId())));
							chat.sendMessage(message);
							myChatInfo.setSendMessageState("2");
							currentChatUser = imUserInfo;
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						} catch (InterruptedException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						} catch (org.jxmpp.stringprep.XmppStringprepException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						}
					} else
						myChatInfo.setSendMessageState("0");
					Message msg = new Message();
					msg.what = MSG_SEND;
					Bundle bundle = new Bundle();
					bundle.putSerializable("myChatInfo", myChatInfo);
					bundle.putSerializable("imUserInfo", imUserInfo);
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				}
			}, ServerUrls.getInstance().getTalkHost());
			// The listener does the rest; the code below runs only when the ping could not be
			// sent.
			return;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			myChatInfo.setSendMessageState("0");
		} catch (InterruptedException e) {
			e.printStackTrace();
			myChatInfo.setSendMessageState("0");
		}

		saveAndBroadcastChat(myChatInfo, imUserInfo);
	}

	/**
	 * Decodes the message, creates the contact's chat table and inserts the record under its
	 * message id, then updates the session list. State "2" keeps the screen open with a sending
	 * dialog until the status poll finishes; any other state shows a failure toast, tells the chat
	 * screen to refresh and closes the forwarding screens at once.
	 */
	private void saveAndBroadcastChat(MyChatInfo myChatInfo, ChatSession imUserInfo) {
		myChatInfo.setMessage(MyIMManager.getInstance(this).urlDecode(myChatInfo.getMessage()));
		ChatDataManager.getInstance(FriendContactsActivity.this).createChatRecordTable(ChatDataManager.getInstance(FriendContactsActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));
		ChatDataManager.getInstance(FriendContactsActivity.this).insertChatRecord(ChatDataManager.getInstance(FriendContactsActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()), MyIMManager.getInstance(this).toFullJson(myChatInfo), myChatInfo.getMessageId());
		saveChatRecord(myChatInfo, imUserInfo);

		if (myChatInfo.getSendMessageState().equals("2"))
			showLoadingDialogWithMessageResource(R.string.friend_message_sending);
		else {
			showToast("发送失败，已保存发送信息到聊天记录");
			Intent intent = new Intent("update_chat_msg_action");
			intent.putExtra("chat_imuserinfo_flag", imUserInfo);
			sendBroadcast(intent);

			for (Activity activity : activityStack)
				if (activity instanceof RetransmissionActivity)
					activity.finish();

			finish();
		}
	}

	/**
	 * Upserts the contact's session row: sets its time and a last-message preview, the text itself
	 * or a bracketed tag for image, voice or red packet, with other types keeping the old preview.
	 * It then updates the row with the same user id or inserts a new one, broadcasting an
	 * offline-message refresh after either.
	 */
	private void saveChatRecord(MyChatInfo myChatInfo, ChatSession imUserInfo) {
		Cursor cursor;
		Intent intent;
		try {
			String userId = "";
			boolean hasSave = false;
			imUserInfo.setDateTime(String.valueOf(System.currentTimeMillis()));
			imUserInfo.setMsgFrom("");
			if (myChatInfo.getMessageType().equals("text"))
				imUserInfo.setLastMessage(myChatInfo.getMessage());
			else if (myChatInfo.getMessageType().equals("image"))
				imUserInfo.setLastMessage("[图片]");
			else if (myChatInfo.getMessageType().equals("voice"))
				imUserInfo.setLastMessage("[语音]");
			else if (myChatInfo.getMessageType().equals("redPacket"))
				imUserInfo.setLastMessage("[红包]");
			cursor = ChatDataManager.getInstance(FriendContactsActivity.this).queryAllUserChatInfo();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String imUserInfoString = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
				ChatSession imUserInfoQuery = MyIMManager.getInstance(FriendContactsActivity.this).parseImUserInfo(imUserInfoString);
				if (imUserInfoQuery.getUserId().equals(imUserInfo.getUserId())) {
					hasSave = true;
					userId = cursor.getString(cursor.getColumnIndex("_id"));
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
			// An insert's JSON error is caught here so only the broadcast is skipped; an update's
			// error is caught by the outer handler.
			if (!hasSave) {
				try {
					ChatDataManager.getInstance(FriendContactsActivity.this).insertUserChatInfo(MyIMManager.getInstance(FriendContactsActivity.this).imUserInfoToJson(imUserInfo));
					intent = new Intent("update_offline_message_acion");
					sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				String jsonUserInfo = MyIMManager.getInstance(FriendContactsActivity.this).imUserInfoToJson(imUserInfo);
				ChatDataManager.getInstance(FriendContactsActivity.this).updateUserChatInfo(userId, jsonUserInfo);
				intent = new Intent("update_offline_message_acion");
				sendBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a remove-contact request whose plain body is {"actId": id}, joined with the encrypted
	 * key as rsaKey and rsaData name#,#value#,# pairs; the reply goes to DeleteContactCallback.
	 * Any exception while building the request closes the dialog and shows a failure toast.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	void delContact(final ChatSession imUserInfo) {
		showLoadingDialog();
		try {
			JSONObject root = new JSONObject();
			root.put("actId", imUserInfo.getUserId());
			// the request carries a fresh AES key encrypted with RSA and the payload encrypted with that key
			String aesKey = SecurityUtil.randomString(16);
			String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aesKey);
			String encryAesData = Base64.encodeToString(AesUtil.encrypt(root.toString(), aesKey), Base64.DEFAULT);
			UnionHttpConnection httpConnection = new UnionHttpConnection(this);
			httpConnection.execute(ServerUrls.getInstance().ecmRemoveContactUrl(), "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#" + encryAesData + "#,#", new DeleteContactCallback(this, imUserInfo));
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissLoadingDialog();
		showToast("删除联系人失败");
	}

	/**
	 * Rebuilds the adapter on each call. With an empty list it shows the hint and notifies the old
	 * adapter, so no deleted row stays on screen.
	 */
	final void refreshContactList() {
		if (contactList == null || contactList.size() <= 0) {
			if (tvHint.getVisibility() == View.GONE) {
				tvHint.setVisibility(View.VISIBLE);
			}
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
			return;
		}

		if (tvHint.getVisibility() == View.VISIBLE)
			tvHint.setVisibility(View.GONE);
		// Each call creates and sets a new adapter, which redraws every row from contactList.
		contactAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, final View convertView, ViewGroup parent) {
				final ChatSession imUserInfo = contactList.get(position);
				View view = convertView;
				if (convertView == null)
					view = getLayoutInflater().inflate(R.layout.view_friend_contacts_listitem, null);
				ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
				TextView tvName = (TextView) view.findViewById(R.id.tv_user_name);
				final LinearLayout llItem = (LinearLayout) view.findViewById(R.id.ll_item);
				final TextView tvDelete = (TextView) view.findViewById(R.id.tv_delete);
				if (imUserInfo.getAvatar() != null && !imUserInfo.getAvatar().equals(""))
					bitmapUtils.display(imgAvatar, imUserInfo.getAvatar());
				else
					imgAvatar.setBackgroundResource(R.drawable.default_head);
				tvName.setText(imUserInfo.getName());
				tvDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delContact(imUserInfo);
					}
				});

				// Captured for the touch listener, which tints the whole row on press and restores
				// white on up or cancel.
				final View convertViewTmp = view;
				llItem.setOnTouchListener(new OnTouchListener() {
					@Override
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						int dX = 0;
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							convertViewTmp.setBackgroundResource(R.color.view_clicked_bg);
							downX = event.getRawX();
							if (deleteShown) {
								hideDeleteButtons();
								swipeConsumed = true;
							}

							break;

						case MotionEvent.ACTION_MOVE:
							moveX = event.getRawX();
							// Moves over 20 pixels either way are swipes and block
							// pull-to-refresh: leftward reveals the delete button by moving the
							// row left by deleteWidth, rightward hides it. For example, downX 300
							// and moveX 250 give dX -50, which reveals it. Smaller moves re-enable
							// pulling.
							dX = (int) (moveX - downX);
							if (Math.abs(dX) > 20) {
								pullRefreshView.setCanPullDown(false);
								pullRefreshView.finishRefresh();
								if (dX > 0) {
									llItem.setLeft(0);
									tvDelete.setVisibility(View.GONE);
									deleteShown = false;
								} else if (dX < 0) {
									llItem.setLeft(-deleteWidth);
									tvDelete.setVisibility(View.VISIBLE);
									deleteShown = true;
								}
							} else
								pullRefreshView.setCanPullDown(true);

							break;

						case MotionEvent.ACTION_UP:
							convertViewTmp.setBackgroundResource(R.color.white);
							pullRefreshView.setCanPullDown(true);
							// A touch that began by closing an open button ends here without
							// opening anything.
							if (swipeConsumed) {
								swipeConsumed = false;
								break;
							}

							// A tap is an up with no delete button showing and dX of at most 20;
							// e.g. dX 5 or -10 counts, while a leftward swipe past 20 has set
							// deleteShown and does not.
							dX = (int) (moveX - downX);
							if (!deleteShown && dX <= 20) {
								if(state.equals("Retransmission"))
									sendChatMessage(imUserInfo);
								else{
									Intent intent = new Intent(FriendContactsActivity.this, DetailInfoActivity.class);
									intent.putExtra("IM_User_Info", (Serializable) contactList.get(position));
									intent.putExtra("fromFriendContact", true);
									startActivity(intent);									
								}
							}

							break;

						case MotionEvent.ACTION_CANCEL:
							convertViewTmp.setBackgroundResource(R.color.white);
							break;
						}

						// Returning true consumes every event, so the row's own click handling
						// does not run and taps are detected here instead.
						return true;
					}
				});
				// Records the view drawn for this position so hideDeleteButtons can reach it.
				itemViewMap.put(String.valueOf(position), view);
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return contactList.get(position);
			}

			@Override
			public int getCount() {
				return contactList.size();
			}
		};
		listView.setAdapter(contactAdapter);
	}
}

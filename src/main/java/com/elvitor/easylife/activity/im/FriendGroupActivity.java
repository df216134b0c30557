/*
 * Shows the user's group chats as a list built from MyIMManager's group info list, and keeps their
 * names and avatars current. A pull-down sends one query per group, and the async listener counts
 * the replies and renames rows. When the last reply is in, a background member fetch runs; its
 * result goes through the UI-thread handler into avatar building, and a create_group_avatar_over
 * broadcast ends the pull. A tapped row opens the chat or offers a rejoin; when the screen was
 * started in the Retransmission state, the tap instead forwards the passed text to that group and
 * waits for a delivery check. Groups picked on the contact screen are created on a worker thread.
 */
package com.elvitor.easylife.activity.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.QueryContactsActivity;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ActInfo;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.messaging.MessageStatusTask;
import com.elvitor.easylife.qrcode.Capture;
import com.elvitor.easylife.view.PullDownRefreshView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.json.JSONException;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields are touched from the UI thread, from the connection's listener thread and from worker
 * threads. Most view work is passed back through handler, and the rejoin uses runOnUiThread.
 */
public class FriendGroupActivity extends BaseActivity {

	private PullDownRefreshView pullDownRefreshView;

	private ListView friendListView;

	/**
	 * Holds one ChatSession per stored group, in the same order as MyIMManager's group info list.
	 * The reply listener relies on that order to write a new name into the map at the same index.
	 * Only loadGroupList rebuilds it.
	 */
	private List<ChatSession> userInfoList = new ArrayList<ChatSession>();

	/**
	 * Receives the answers to the per-group queries; it is registered on the connection in
	 * onCreate and removed in onDestroy.
	 */
	private StanzaListener groupInfoListener;

	private BroadcastReceiver messageReceiver;

	/**
	 * Replaced by a new adapter on every non-empty refreshListView, so MSG_NOTIFY_ADAPTER must
	 * null-check it before the first load that finds groups.
	 */
	private BaseAdapter listAdapter;

	/**
	 * Counts the replies received in the current round. Reaching the number of groups ends the
	 * round; it is reset to 0 there and at the start of each pull.
	 */
	private int responseCount = 0;

	private PopupWindow popupWindow;

	private TextView hintText;

	/**
	 * Session of the group the last forward went to. It is set only after sendMessage succeeds,
	 * and it is read by the receipt branch of the receiver and by the delivery check in
	 * MSG_SEND_MESSAGE.
	 */
	private ChatSession chatUserInfo;

	/**
	 * What codes for handler messages, each handled in one case of handleMessage.
	 */
	private final int MSG_REFRESH = 0;
	private final int MSG_FETCH_AFFILIATES = 1;
	private final int MSG_QUEUE_GROUP_AVATAR = 2;
	private final int MSG_NOTIFY_ADAPTER = 3;
	private final int MSG_RELOAD_GROUPS = 4;
	private final int MSG_CREATE_FAILED = 5;
	private final int MSG_SEND_MESSAGE = 6;
	private final int MSG_SEND_SUCCESS = 7;
	private final int MSG_SEND_FAILED = 8;

	/**
	 * While false, MSG_REFRESH redraws the list but leaves the pull-down open. A pull sets it to
	 * false, and the end of an avatar rebuild sets it back to true.
	 */
	private boolean shouldRefresh = true;

	/**
	 * Filled by fetchGroupMembers in pairs: entry i of memberLists holds the members of the group
	 * whose JID is entry i of groupJidList. A group whose fetch throws is left out of both lists,
	 * so the pairs stay aligned but may not match userInfoList by index.
	 */
	private List<List<Affiliate>> memberLists = new ArrayList<List<Affiliate>>();
	private List<String> groupJidList = new ArrayList<String>();
	/**
	 * True from the start of a member fetch until the avatar-rebuild broadcast arrives. It blocks
	 * new pulls, a second fetch and per-row avatar queuing.
	 */
	private boolean isLoading = false;

	/**
	 * Read from the launching intent. The value Retransmission turns a row tap into forwarding
	 * message to that group and hides the add button.
	 */
	private String state = "";
	private String message = "";
	/**
	 * Runs the delivery check after a forward; it is cancelled from that check's finish callback.
	 */
	private Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendcontacts);
		// The hint stays hidden whenever refreshListView finds at least one group.
		hintText = (TextView) findViewById(R.id.tv_hint);
		hintText.setText("暂无群组");
		pullDownRefreshView = (PullDownRefreshView) findViewById(R.id.pullDownRefreshView);
		friendListView = (ListView) findViewById(R.id.listV_friend_contacts);
		// The listener below only sees stanzas whose id is getGroupInfo. All group replies
		// therefore share one listener and are told apart by their sender.
		StanzaFilter stanzaFilter = new StanzaIdFilter("getGroupInfo");
		groupInfoListener = new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
				try {
					// The reply is counted before parsing, so a reply that fails to parse still
					// counts toward the round's total.
					responseCount += 1;
					// The stanza is turned back into XML text and walked with a pull parser to
					// find the name attribute of its identity element.
					InputStream inputStream = new ByteArrayInputStream(packet.toXML().toString().getBytes());
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inputStream, "UTF-8");
					int event = xmlPullParser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						if (event == XmlPullParser.START_TAG && "identity".equals(xmlPullParser.getName())) {
							for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
								if (xmlPullParser.getAttributeName(i).equals("name")) {
									for (int j = 0; j < userInfoList.size(); j++) {
										ChatSession imUserInfo = userInfoList.get(j);
										if (packet.getFrom().equals(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().length() - 1))) {
											imUserInfo.setName(xmlPullParser.getAttributeValue(i));
											// Index j of userInfoList and index j of the group
											// info list name the same group, so the new name is
											// also written to the shared map that loadGroupList
											// reads next time.
											Map<String, String> map = MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().get(j);
											map.put("naturalName", xmlPullParser.getAttributeValue(i));
											break;
										}
									}
									// Only the first name attribute of an identity element is
									// used.
									break;
								}
							}
						}
						event = xmlPullParser.next();
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// With three groups, the third reply makes the count 3, equal to the size, so the
				// list is redrawn and the member fetch for avatars begins. Async listeners run on
				// a connection thread rather than the UI thread, which is why the redraw goes
				// through the handler.
				if (responseCount >= userInfoList.size()) {
					responseCount = 0;
					handler.sendEmptyMessage(MSG_REFRESH);
					fetchGroupMembers();
				}
			}
		};
		// Registered once per activity; onDestroy removes it again so replies stop reaching a
		// finished screen.
		MyIMManager.getInstance(this).getConnection().addAsyncStanzaListener(groupInfoListener, stanzaFilter);
		pullDownRefreshView.setOnRefreshListener(new PullDownRefreshView.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// A member fetch or avatar rebuild from the previous round is still running. The
				// pull-down is left for that round's create_group_avatar_over broadcast to close.
				if (isLoading) {
					return;
				}
				// With no groups no reply comes to end the pull.
				if (userInfoList.isEmpty()) {
					pullDownRefreshView.finishRefresh();
					return;
				}
				// Keeps MSG_REFRESH from closing the pull once the replies are in; the pull closes
				// only after the avatar rebuild that follows.
				shouldRefresh = false;
				responseCount = 0;
				for (ChatSession imUserInfo : userInfoList) {
					// The query goes from the user's full JID to the bare group JID, taken from
					// msgFrom up to its last slash.
					Stanza groupInfoQueryStanza = MyIMManager.getInstance(FriendGroupActivity.this).createGroupInfoQueryStanza(MyIMManager.getInstance(FriendGroupActivity.this).toFullJid(loginModel.accountId), imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")));
					try {
						MyIMManager.getInstance(FriendGroupActivity.this).getConnection().sendStanza(groupInfoQueryStanza);
					} catch (SmackException.NotConnectedException e1) {
						e1.printStackTrace();
						// No query goes out, so no reply would end the pull.
						shouldRefresh = true;
						handler.sendEmptyMessage(MSG_REFRESH);
						showToast(getString(R.string.friend_disconnect_server));
						return;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void onPullCancel() {

			}

			@Override
			public void onPullTouch(MotionEvent event) {

			}
		});
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					final ChatSession imUserInfo = userInfoList.get(position);
					// Without a multi-user chat manager, the tap is ignored.
					if (MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager() == null) {
						return;
					}
					final MultiUserChat multiUserChat = MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"))));
					// A group not joined on this connection can't be opened, so the dialog offers
					// a rejoin instead. The row must be tapped again afterwards, because the
					// rejoin does not open the chat.
					if (!multiUserChat.isJoined()) {
						showSimpleDialog(getResources().getString(R.string.dialog_title_prompt), getResources().getString(R.string.friend_join_group_fail), "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showLoadingDialog();
								dialog.dismiss();
								// join waits for the server, so the rejoin runs off the UI thread.
								new Thread() {
									@Override
									public void run() {
										try {
											// The join time is stored under the part of the group
											// JID before the @. With no row, the value stays -1.
											Cursor cursor = ChatDataManager.getInstance(FriendGroupActivity.this).queryJoinGroupTime(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("@")));
											String joinDateTime = "-1";
											if (cursor.getCount() > 0) {
												cursor.moveToFirst();
												joinDateTime = cursor.getString(0);
											}
											cursor.close();
											MucEnterConfiguration.Builder mucEnterConfigurationBuilder;
											// A value of -1 means no stored join time, so the room
											// is entered without asking for history. Otherwise
											// history is requested from the time that
											// getHistorySinceTime derives from the stored value.
											// Both paths wait up to 10000 ms.
											if (joinDateTime.equals("-1")) {
												mucEnterConfigurationBuilder = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginModel.accountId)).withPassword(null).timeoutAfter(10000);
											} else {
												long milliseconds = MyIMManager.getInstance(FriendGroupActivity.this).getHistorySinceTime(Long.parseLong(joinDateTime));
												mucEnterConfigurationBuilder = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginModel.accountId)).requestHistorySince(new Date(milliseconds)).withPassword(null).timeoutAfter(10000);
											}
											// join blocks until the server answers or the timeout passes.
											multiUserChat.join(mucEnterConfigurationBuilder.build());
										} catch (XmppStringprepException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											e.printStackTrace();
										} catch (XMPPException.XMPPErrorException e) {
											e.printStackTrace();
										} catch (SmackException.NotConnectedException e) {
											e.printStackTrace();
										} catch (SmackException.NoResponseException e) {
											e.printStackTrace();
										} catch (MultiUserChatException.NotAMucServiceException e) {
											e.printStackTrace();
										}
										// The loading dialog is closed whether or not the join
										// worked, and on the UI thread since this code runs on the
										// worker.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dismissLoadingDialog();
											}
										});
									}
								}.start();
							}
						});
					} else {
						List<String> conflictGroup = MyIMManager.getInstance(FriendGroupActivity.this).getConflictGroupJids();
						for (int index = 0; index < conflictGroup.size(); index++) {
							String conflictGroupId = conflictGroup.get(index).substring(0, conflictGroup.get(index).lastIndexOf("@"));
							if (imUserInfo.getUserId().equals(conflictGroupId)) {
								showSimpleDialog(getResources().getString(R.string.dialog_title_prompt), getResources().getString(R.string.friend_group_nick_conflict), "确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								return;
							}
						}
						// In forwarding mode the tap sends the passed text to this group;
						// otherwise the chat screen is opened with the session.
						if (state.equals("Retransmission")) {
							sendTextToGroup(imUserInfo);
						} else {
							Intent intent = new Intent(FriendGroupActivity.this,
									ChatActivity.class);
							intent.putExtra("IM_User_Info", imUserInfo);
							startActivity(intent);
						}
					}
				} catch (XmppStringprepException e) {
					e.printStackTrace();
				}
			}
		});

		// These extras must be read before the state check below that decides whether to show the
		// add button.
		if (getIntent().hasExtra("state")) {
			state = getIntent().getStringExtra("state");
		}
		if (getIntent().hasExtra("message")) {
			message = getIntent().getStringExtra("message");
		}

		showBackButton();
		setTitleText("群组");
		// The right title image is resized to the add-icon size before the icon is set.
		ImageView imageView = (ImageView) findViewById(R.id.right_image);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width = (int) getResources().getDimension(R.dimen.friend_title_addimg_width);
		layoutParams.height = (int) getResources().getDimension(R.dimen.friend_title_addimg_height);
		imageView.setLayoutParams(layoutParams);

		// No add menu is shown while forwarding.
		if (!state.equals("Retransmission")) {
			setRightImage(R.drawable.friend_add_selector, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the drop-down under the title image at the configured offsets.
					if (popupWindow != null) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						} else {
							popupWindow.showAsDropDown(findViewById(R.id.right_image), (int) getResources().getDimension(R.dimen.friend_popup_window_xoffset), (int) getResources().getDimension(R.dimen.friend_popup_window_yoffset));
						}
					}
				}
			});
		}
		// The shared popup layout is reused for groups: the add-friend item and the first border
		// are hidden, and the scan item gets the group icon and text.
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.view_friend_popup_window, null);
		popupWindow = new PopupWindow(view, (int) getResources().getDimension(R.dimen.friend_popup_window_width), (int) getResources().getDimension(R.dimen.friend_contancts_popup_window_height), true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_friend_popuwindow));

		LinearLayout llAddFriend = (LinearLayout) view.findViewById(R.id.ll_add_friend);
		LinearLayout llCreateGroupChat = (LinearLayout) view.findViewById(R.id.ll_create_group_chat);
		LinearLayout llScan = (LinearLayout) view.findViewById(R.id.ll_scan);
		View viewBorder = view.findViewById(R.id.view_friend_popup_border1);
		ImageView imgScan = (ImageView) view.findViewById(R.id.img_scan);
		TextView tvScan = (TextView) view.findViewById(R.id.tv_scan);
		imgScan.setBackgroundResource(R.drawable.icon_scan_add_group);
		tvScan.setText(R.string.friend_scan_add_group);
		viewBorder.setVisibility(View.GONE);

		// clickListener is a field set when the object is built, so it is already non-null here.
		llCreateGroupChat.setOnClickListener(clickListener);
		llAddFriend.setVisibility(View.GONE);
		llScan.setOnClickListener(clickListener);
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The group list changed elsewhere: rebuild the sessions from the shared list and
				// redraw.
				if (action.equals("change_group_list_action")) {
					loadGroupList();
					refreshListView();
				} else if (action.equals("create_group_avatar_over")) {
					int size = intent.getIntExtra("groupJIDList.size", 0);
					// A size above 1, or any size while isLoading, marks the end of a full avatar
					// rebuild, which also ends the pull state. A single group, as queued from
					// getView when no rebuild runs, only needs the adapter redrawn.
					if (size > 1 || isLoading) {
						shouldRefresh = true;
						handler.sendEmptyMessage(MSG_REFRESH);
						isLoading = false;
					} else {
						handler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
					}
				} else if (action.equals("message_receipt_action")) {
					String messageId = intent.getStringExtra("messageId");
					if (chatUserInfo != null) {
						Cursor cursor = ChatDataManager.getInstance(FriendGroupActivity.this).queryChatRecordByMessageId(ChatDataManager.getInstance(FriendGroupActivity.this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), messageId);
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							String chatRecord = cursor.getString(0);
							MyChatInfo myChatInfo = MyIMManager.getInstance(FriendGroupActivity.this).parseChatInfo(chatRecord);
							if (myChatInfo.getSendMessageState().equals("2")) {
								myChatInfo.setSendMessageState("1");
								ChatDataManager.getInstance(FriendGroupActivity.this).updateChatRecord(ChatDataManager.getInstance(FriendGroupActivity.this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), MyIMManager.getInstance(FriendGroupActivity.this).toFullJson(myChatInfo), messageId);
							}
						}
						cursor.close();
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("change_group_list_action");
		intentFilter.addAction("create_group_avatar_over");
		intentFilter.addAction("message_receipt_action");
		registerAppReceiver(messageReceiver, intentFilter);
		// The first load uses only the stored group info. Names and avatars are refreshed on a
		// pull or by per-row avatar loads.
		loadGroupList();
		refreshListView();
	}

	private void loadGroupList() {
		userInfoList.clear();
		List<Map<String, String>> groupInfoList = MyIMManager.getInstance(this).getGroupInfoList();
		for (Map<String, String> map : groupInfoList) {
			ChatSession imUserInfo = new ChatSession();
			imUserInfo.setName(map.get("naturalName"));
			imUserInfo.setUserId(map.get("groupJID").substring(0, map.get("groupJID").lastIndexOf("@")));
			imUserInfo.setGroupChat(true);
			imUserInfo.setMsgFrom(map.get("groupJID") + "/");
			userInfoList.add(imUserInfo);
		}
	}

	/**
	 * Fetches each group's member list on a worker thread, then hands the paired lists to the
	 * handler for avatar building. It is called when a reply round ends; isLoading keeps a second
	 * fetch from clearing the lists while one is in use.
	 */
	private void fetchGroupMembers() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		new Thread() {
			@Override
			public void run() {
				// Clearing here drops the lists from the last round. The handler reads them only
				// after the message sent at the end of this loop.
				memberLists.clear();
				groupJidList.clear();
				for (int index = 0; index < userInfoList.size(); index++) {
					try {
						ChatSession imUserInfo = userInfoList.get(index);
						String groupJID = imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"));
						MultiUserChat multiUserChat = MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
						// getMembers waits for the server, one group after another.
						List<Affiliate> affiliateList = multiUserChat.getMembers();
						memberLists.add(affiliateList);
						groupJidList.add(groupJID);
					} catch (XmppStringprepException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					} catch (XMPPException.XMPPErrorException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Sent even when every fetch failed, in which case the avatar build gets empty
				// lists.
				handler.sendEmptyMessage(MSG_FETCH_AFFILIATES);
			}
		}.start();
	}

	/**
	 * Called from getView on the UI thread for a row with no cached avatar. It only looks up the
	 * room and posts it, with its JID, to the handler, which runs the member fetch off the UI
	 * thread.
	 */
	private void queueGroupAvatarLoad(String groupJID) {
		try {
			MultiUserChat multiUserChat = MyIMManager.getInstance(this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
			Message message = new Message();
			message.obj = multiUserChat;
			message.what = MSG_QUEUE_GROUP_AVATAR;
			Bundle bundle = new Bundle();
			bundle.putString("groupJID", groupJID);
			message.setData(bundle);
			handler.sendMessage(message);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with no looper given, so it is bound to the thread that builds the activity, the
	 * main thread. Worker and listener threads send messages here to touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH:
					// After a pull's replies, shouldRefresh is still false, so only the list is
					// redrawn.
					if (shouldRefresh) {
						pullDownRefreshView.finishRefresh();
					}
					refreshListView();
					break;
				case MSG_FETCH_AFFILIATES:
					// Builds avatars for all fetched groups, starting at index 0 with a new empty
					// list.
					MyIMManager.getInstance(FriendGroupActivity.this).buildGroupAvatars(memberLists, 0, new ArrayList<>(), groupJidList);
					break;
				case MSG_QUEUE_GROUP_AVATAR: {
					final MultiUserChat multiUserChat = (MultiUserChat) msg.obj;
					final String groupJID = msg.getData().getString("groupJID");
					// getMembers waits for the server, so it runs off the UI thread. The avatar build
					// goes back to the UI thread, where its requests answer.
					new Thread() {
						@Override
						public void run() {
							try {
								// Lists of one entry each, so this build covers just this group.
								final List<List<Affiliate>> creGroupAvatarAffiliateList = new ArrayList<List<Affiliate>>();
								creGroupAvatarAffiliateList.add(multiUserChat.getMembers());
								final List<String> groupJIDList = new ArrayList<String>();
								groupJIDList.add(groupJID);
								handler.post(new Runnable() {
									@Override
									public void run() {
										MyIMManager.getInstance(FriendGroupActivity.this).buildGroupAvatars(creGroupAvatarAffiliateList, 0, new ArrayList<>(), groupJIDList);
									}
								});
							} catch (SmackException.NoResponseException e) {
								e.printStackTrace();
							} catch (XMPPException.XMPPErrorException e) {
								e.printStackTrace();
							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
					break;
				}
				case MSG_NOTIFY_ADAPTER:
					if (listAdapter != null) {
						// Redraws the rows so that getView picks up a newly written avatar file.
						listAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_RELOAD_GROUPS:
					// A new group was created, and only the loading dialog remains to close.
					dismissLoadingDialog();
					break;
				case MSG_CREATE_FAILED:
					dismissLoadingDialog();
					showToast("创建群组失败");
					break;
				case MSG_SEND_MESSAGE: {
					Bundle bundle = msg.getData();
					final MyChatInfo myChatInfo = (MyChatInfo) bundle.getSerializable("myChatInfo");
					final ChatSession imUserInfo = (ChatSession) bundle.getSerializable("imUserInfo");
					// Stores the record and the session summary first, so a failed send is still
					// saved.
					saveAndNotifyMessage(myChatInfo, imUserInfo);
					// A failed send has been reported and the screen closed by saveAndNotifyMessage.
					if (!myChatInfo.getSendMessageState().equals("2")) {
						break;
					}
					// The delivery check starts 5000 ms after sending and repeats every 100 ms until
					// it reports. chatUserInfo was set by the successful send.
					timer.schedule(new MessageStatusTask(FriendGroupActivity.this, ChatDataManager.getInstance(FriendGroupActivity.this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), myChatInfo.getMessageId(), new MessageStatusTask.OnFinishListener() {
						@Override
						public void onFinished(boolean isSendSucc, String messageId) {
							// Cancelling the timer stops the 100 ms repeats. The timer can't be
							// used again after this, and the screen finishes below.
							timer.cancel();
							dismissLoadingDialog();
							if (isSendSucc) {
								// Toasts go through the handler so they are shown on the UI
								// thread.
								handler.sendEmptyMessage(MSG_SEND_SUCCESS);
							} else {
								handler.sendEmptyMessage(MSG_SEND_FAILED);
							}
							// Lets chat screens reload the records for this group.
							Intent intent = new Intent("update_chat_msg_action");
							intent.putExtra("chat_imuserinfo_flag", imUserInfo);
							sendBroadcast(intent);
							//关闭RetransmissionActivity页面
							for (Activity activity : activityStack) {
								if (activity instanceof RetransmissionActivity) {
									activity.finish();
								}
							}
							finish();
						}
					}), 5000, 100);

				}
				break;
				case MSG_SEND_SUCCESS:
					showToast("发送成功");
					break;
				case MSG_SEND_FAILED:
					showToast("发送失败，已保存发送信息到聊天记录");
					break;
			}
		}
	};

	/**
	 * Handles the two visible popup items.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.ll_create_group_chat:
					intent = new Intent(FriendGroupActivity.this, QueryContactsActivity.class);
					// Request code 0 is the one onActivityResult checks for the picked accounts.
					intent.putExtra("count", "0");
					intent.putExtra("flag", "createGroup");
					startActivityForResult(intent, 0);
					popupWindow.dismiss();
					break;
				case R.id.ll_scan:
					intent = new Intent(FriendGroupActivity.this, Capture.class);
					startActivity(intent);
					popupWindow.dismiss();
					break;
			}
		}
	};

	/**
	 * Forwards message as a text record to the group. The id made here is both the stanza id and
	 * the key of the stored record, which the receipt and the delivery check use to find it. A
	 * ping to the talk host goes first, and the actual send only happens in its reply callback.
	 */
	private void sendTextToGroup(final ChatSession imUserInfo) {
		final MyChatInfo myChatInfo = new MyChatInfo();
		myChatInfo.setAccId(loginModel.accountId);
		myChatInfo.setChatDirection("right");
		myChatInfo.setMessage(message);
		myChatInfo.setMessageType("text");
		myChatInfo.setNickName(MyIMManager.getInstance(this).getAccountNickname());
		myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
		String messageId = MyIMManager.getInstance(this).generateStanzaId();
		myChatInfo.setMessageId(messageId);
		try {
			MyIMManager.getInstance(this).sendPingRequest(loginModel.accountId, MyIMManager.getInstance(this).generateMessagePingId(), new StanzaListener() {
				@Override
				public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
					// One-shot: the listener removes itself on the first reply.
					MyIMManager.getInstance(FriendGroupActivity.this).getConnection().removeAsyncStanzaListener(this);
					// An error reply means no send, and the message is kept with state 0.
					if (packet.getError() == null) {
						try {
							// The body is URL-encoded before being put into the short JSON.
							// myChatInfo keeps the encoded text, and saveAndNotifyMessage decodes
							// it before storing.
							myChatInfo.setMessage(MyIMManager.getInstance(FriendGroupActivity.this).urlEncode(myChatInfo.getMessage()));
							// The short JSON of the record, with its encoded text, becomes the
							// body, and the stanza id is the record's id.
							String chatInfo = MyIMManager.getInstance(FriendGroupActivity.this).toShortJson(myChatInfo);
							org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
							message.setBody(chatInfo);
							message.setStanzaId(myChatInfo.getMessageId());
							MultiUserChat multiUserChat = MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"))));
							multiUserChat.sendMessage(message); // 发送群聊消息
							// State 2 marks a sent message awaiting its receipt; each failure path
							// sets 0 instead.
							myChatInfo.setSendMessageState("2");
							// Set only here, so receipts are matched against the last group
							// forwarded to.
							chatUserInfo = imUserInfo;
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						} catch (XmppStringprepException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						} catch (InterruptedException e) {
							e.printStackTrace();
							myChatInfo.setSendMessageState("0");
						}
					} else {
						myChatInfo.setSendMessageState("0");
					}
					// The callback runs off the UI thread, so the result goes to MSG_SEND_MESSAGE,
					// with both objects carried as Serializable in the bundle.
					Message obnMessage = new Message();
					obnMessage.what = MSG_SEND_MESSAGE;
					Bundle bundle = new Bundle();
					bundle.putSerializable("myChatInfo", myChatInfo);
					bundle.putSerializable("imUserInfo", imUserInfo);
					obnMessage.setData(bundle);
					handler.sendMessage(obnMessage);
				}
			}, ServerUrls.getInstance().getTalkHost());
			// Once the ping request is out, saving is left to the handler.
			return;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			myChatInfo.setSendMessageState("0");
		} catch (InterruptedException e) {
			e.printStackTrace();
			myChatInfo.setSendMessageState("0");
		}
		// Reached only when the ping could not be sent. The state is 0, so the message is saved
		// and the screen closed at once.
		saveAndNotifyMessage(myChatInfo, imUserInfo);
	}

	/**
	 * Stores the message and updates the session summary. It then either shows a sending dialog
	 * (state 2) while the delivery check runs, or reports failure, tells chat screens to reload
	 * and closes this screen and any RetransmissionActivity.
	 */
	private void saveAndNotifyMessage(MyChatInfo myChatInfo, ChatSession imUserInfo) {
		// Undoes the encoding done before sending, so the stored text is readable.
		myChatInfo.setMessage(MyIMManager.getInstance(FriendGroupActivity.this).urlDecode(myChatInfo.getMessage()));
		// The table is created before the insert in case this group has no chat records yet.
		ChatDataManager.getInstance(FriendGroupActivity.this).createChatRecordTable(ChatDataManager.getInstance(FriendGroupActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));
		ChatDataManager.getInstance(FriendGroupActivity.this).insertChatRecord(ChatDataManager.getInstance(FriendGroupActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()), MyIMManager.getInstance(FriendGroupActivity.this).toFullJson(myChatInfo), myChatInfo.getMessageId());
		saveOfflineMessage(myChatInfo, imUserInfo);
		if (myChatInfo.getSendMessageState().equals("2")) {
			showLoadingDialogWithMessageResource(R.string.friend_message_sending);
		} else {
			showToast("发送失败，已保存发送信息到聊天记录");
			Intent intent = new Intent("update_chat_msg_action");
			intent.putExtra("chat_imuserinfo_flag", imUserInfo);
			sendBroadcast(intent);
			// 关闭RetransmissionActivity页面
			for (Activity activity : activityStack) {
				if (activity instanceof RetransmissionActivity) {
					activity.finish();
				}
			}
			finish();
		}
	}

	/**
	 * Writes the session row shown in the message list: the current time, unread cleared, and the
	 * last message text or a placeholder by type. It looks for a stored session with the same user
	 * id, updates it if found and inserts a new one otherwise, and broadcasts
	 * update_offline_message_acion either way.
	 */
	private void saveOfflineMessage(MyChatInfo myChatInfo, ChatSession imUserInfo) {
		try {
			boolean isFound = false;
			String userInfoId = "";
			imUserInfo.setDateTime(String.valueOf(System.currentTimeMillis()));
			imUserInfo.setUnreadMsgNum("");
			if (myChatInfo.getMessageType().equals("text")) {
				imUserInfo.setLastMessage(myChatInfo.getMessage());
			} else if (myChatInfo.getMessageType().equals("image")) {
				imUserInfo.setLastMessage("[图片]");
			} else if (myChatInfo.getMessageType().equals("voice")) {
				imUserInfo.setLastMessage("[语音]");
			} else if (myChatInfo.getMessageType().equals("redPacket")) {
				imUserInfo.setLastMessage("[红包]");
			}
			Cursor cursor = ChatDataManager.getInstance(FriendGroupActivity.this).queryAllUserChatInfo();
			// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
			// skipped and a new row is inserted.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String userInfoRecord = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
				ChatSession imUserInfoTmp = MyIMManager.getInstance(FriendGroupActivity.this).parseImUserInfo(userInfoRecord);
				if (imUserInfoTmp.getUserId().equals(imUserInfo.getUserId())) {
					isFound = true;
					userInfoId = cursor.getString(cursor.getColumnIndex("_id"));
					// The first match wins; later duplicates are left alone.
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();

			if (isFound) {
				String imUserInfoJson = MyIMManager.getInstance(FriendGroupActivity.this).imUserInfoToJson(imUserInfo);
				ChatDataManager.getInstance(FriendGroupActivity.this).updateUserChatInfo(userInfoId, imUserInfoJson);
				Intent intent = new Intent("update_offline_message_acion"); //更新消息界面
				sendBroadcast(intent);
			} else {
				String imUserInfoJson = MyIMManager.getInstance(FriendGroupActivity.this).imUserInfoToJson(imUserInfo);
				ChatDataManager.getInstance(FriendGroupActivity.this).insertUserChatInfo(imUserInfoJson);
				Intent intent = new Intent("update_offline_message_acion");
				sendBroadcast(intent);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Installs a fresh adapter over userInfoList and hides the hint when the list has entries;
	 * with none, only the hint is shown. The adapter reads userInfoList live, so its count follows
	 * later changes to the list.
	 */
	private void refreshListView() {
		if (userInfoList != null && userInfoList.size() > 0) {
			if (hintText.getVisibility() == View.VISIBLE) {
				hintText.setVisibility(View.GONE);
			}
			listAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return userInfoList.size();
				}

				@Override
				public Object getItem(int position) {
					return userInfoList.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// convertView is reused when given, so both the avatar and the placeholder
					// branches reset the image and the background.
					final ChatSession imUserInfo = userInfoList.get(position);
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.view_friend_contacts_listitem, null);
					}
					ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
					TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
					// The cached avatar file is named after the bare group JID plus .jpg.
					File groupAvatarFile = ImageCache.getInstance(FriendGroupActivity.this).getCachedFile(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")) + ".jpg");
					// An empty file counts as missing.
					if (groupAvatarFile.exists() && groupAvatarFile.length() > 0) {
						imgAvatar.setImageBitmap(BitmapFactory.decodeFile(groupAvatarFile.getAbsolutePath()));
						imgAvatar.setBackgroundDrawable(null);
					} else {
						imgAvatar.setImageBitmap(null);
						imgAvatar.setBackgroundResource(R.drawable.icon_friend_group);
						// During a full rebuild the avatar comes from that rebuild, so no per-row
						// load is queued. Otherwise, each bind of a row with no avatar file queues
						// another load.
						if (!isLoading) {
							queueGroupAvatarLoad(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")));
						}
					}
					tvUserName.setText(imUserInfo.getName());
					return convertView;
				}
			};
			friendListView.setAdapter(listAdapter);
		} else {
			if (hintText.getVisibility() == View.GONE) {
				hintText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the create-group request started from the popup, and only when the user
		// confirmed.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// acclist holds the picked accounts; a null list does nothing.
			ArrayList<ActInfo> list = (ArrayList<ActInfo>) data.getExtras().getSerializable("acclist");
			if (list != null) {
				if (list.size() > 0) {
					final ChatSession imUserInfo = new ChatSession();
					imUserInfo.setGroupChat(true);
					// The default name is the user's own nickname followed by each picked member,
					// comma-separated. A member whose nickname is empty or - is named by account
					// id.
					StringBuilder builder = new StringBuilder(MyIMManager.getInstance(this).getAccountNickname() + ",");
					for (int i = 0; i < list.size(); i++) {
						String nickName = ((ActInfo) list.get(i)).getAccNick();
						if (nickName.equals("") || nickName.equals("-")) {
							nickName = ((ActInfo) list.get(i)).getActId();
						}
						if (i == list.size() - 1) {
							builder.append(nickName);
						} else {
							builder.append(nickName + ",");
						}
					}
					String tmpGroupName = builder.toString();
					final StringBuilder groupNameBuilder = new StringBuilder("");
					// Names over 20 characters are cut to the first 20. For example, Me,Ann,Bob is
					// kept whole, while a 25-character list keeps only its first 20 characters.
					if (tmpGroupName.length() <= 20) {
						groupNameBuilder.append(tmpGroupName);
					} else {
						groupNameBuilder.append(tmpGroupName.substring(0, 20));
					}
					// createGroupChat waits for the server, so creation runs on a worker thread.
					new Thread() {
						@Override
						public void run() {
							final String groupJID = MyIMManager.getInstance(FriendGroupActivity.this).createGroupChat(groupNameBuilder.toString(), list);
							// A null JID means creation failed, and only the failure toast
							// follows.
							if (groupJID != null) {
								Map<String, String> map = new HashMap<String, String>();
								// account is the user's own full JID with /Smack appended; owner
								// is the same JID without it.
								map.put("account", MyIMManager.getInstance(FriendGroupActivity.this).toFullJid(loginModel.accountId) + "/Smack");
								map.put("naturalName", groupNameBuilder.toString());
								map.put("owner", MyIMManager.getInstance(FriendGroupActivity.this).toFullJid(loginModel.accountId));
								map.put("groupJID", groupJID);
								// The new group goes to the front of the shared list, and each
								// error path below removes it again.
								MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().add(0, map);
								try {
									final MultiUserChat multiUserChat = MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
									// 添加聊天消息监听者
									final MessageListener messageListener = new MessageListener() {
										@Override
										public void processMessage(org.jivesoftware.smack.packet.Message message) {
											// Each incoming group message updates the server time
											// and gets a receipt, and it is saved unless already
											// stored.
											MyIMManager.getInstance(FriendGroupActivity.this).updateServerTime(multiUserChat.getRoom().toString(), message);
											try {
												MyIMManager.getInstance(FriendGroupActivity.this).sendReceipt(message.getTo().toString(), message.getStanzaId());
											} catch (SmackException.NotConnectedException e) {
												e.printStackTrace();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											if (!MyIMManager.getInstance(FriendGroupActivity.this).isStoredGroupMessage(message)) {
												MyIMManager.getInstance(FriendGroupActivity.this).saveReceivedMessage(message, true, groupNameBuilder.toString(), groupJID, false);
											}
										}
									};
									multiUserChat.addMessageListener(messageListener);
									// The room and its listener are stored together under the two
									// flag keys in MyIMManager's holders list.
									Map<String, Object> multiUserChatMap = new HashMap<String, Object>();
									multiUserChatMap.put("multi_user_chat_flag", multiUserChat);
									multiUserChatMap.put("message_listener_flag", messageListener);
									MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatHolders().add(multiUserChatMap);
									imUserInfo.setName(groupNameBuilder.toString());
									imUserInfo.setMsgFrom(groupJID + "/");
									imUserInfo.setUserId(groupJID.substring(0, groupJID.lastIndexOf("@")));
									// The creator lands in the new chat right away; the system
									// message and the added_group_over broadcast follow.
									Intent intent = new Intent(FriendGroupActivity.this, ChatActivity.class);
									intent.putExtra("IM_User_Info", imUserInfo);
									startActivity(intent);
									MyIMManager.getInstance(FriendGroupActivity.this).sendSystemGroupMessage(loginModel.accountId, multiUserChat, "3");
									Intent addedGroupIntent = new Intent("added_group_over");
									addedGroupIntent.putExtra("groupJID", groupJID);
									sendBroadcast(addedGroupIntent);
									// Only closes the loading dialog.
									handler.sendEmptyMessage(MSG_RELOAD_GROUPS);
								} catch (XmppStringprepException e) {
									e.printStackTrace();
									// Each failure path shows the failure toast and takes the new
									// map out of the shared list.
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (InterruptedException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								}
							} else {
								handler.sendEmptyMessage(MSG_CREATE_FAILED);
							}
						}
					}.start();
				} else {
					// No member was picked, so the group is named after the user's own nickname
					// and goes through the same steps as above.
					final ChatSession imUserInfo = new ChatSession();
					imUserInfo.setGroupChat(true);
					new Thread() {
						@Override
						public void run() {
							final String groupJID = MyIMManager.getInstance(FriendGroupActivity.this).createGroupChat(MyIMManager.getInstance(FriendGroupActivity.this).getAccountNickname(), list);
							if (groupJID != null) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("account", MyIMManager.getInstance(FriendGroupActivity.this).toFullJid(loginModel.accountId) + "/Smack");
								map.put("naturalName", MyIMManager.getInstance(FriendGroupActivity.this).getAccountNickname());
								map.put("owner", MyIMManager.getInstance(FriendGroupActivity.this).toFullJid(loginModel.accountId));
								map.put("groupJID", groupJID);
								MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().add(0, map);
								try {
									final MultiUserChat multiUserChat = MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
									final MessageListener messageListener = new MessageListener() {
										@Override
										public void processMessage(org.jivesoftware.smack.packet.Message message) {
											MyIMManager.getInstance(FriendGroupActivity.this).updateServerTime(multiUserChat.getRoom().toString(), message);
											try {
												MyIMManager.getInstance(FriendGroupActivity.this).sendReceipt(message.getTo().toString(), message.getStanzaId());
											} catch (SmackException.NotConnectedException e) {
												e.printStackTrace();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											if (!MyIMManager.getInstance(FriendGroupActivity.this).isStoredGroupMessage(message)) {
												MyIMManager.getInstance(FriendGroupActivity.this).saveReceivedMessage(message, true, MyIMManager.getInstance(FriendGroupActivity.this).getAccountNickname(), groupJID, false);
											}
										}
									};
									multiUserChat.addMessageListener(messageListener);
									Map<String, Object> multiUserChatMap = new HashMap<String, Object>();
									multiUserChatMap.put("multi_user_chat_flag", multiUserChat);
									multiUserChatMap.put("message_listener_flag", messageListener);
									MyIMManager.getInstance(FriendGroupActivity.this).getMultiUserChatHolders().add(multiUserChatMap);
									imUserInfo.setName(MyIMManager.getInstance(FriendGroupActivity.this).getAccountNickname());
									imUserInfo.setMsgFrom(groupJID + "/");
									imUserInfo.setUserId(groupJID.substring(0, groupJID.lastIndexOf("@")));
									Intent intent = new Intent(FriendGroupActivity.this, ChatActivity.class);
									intent.putExtra("IM_User_Info", imUserInfo);
									startActivity(intent);
									MyIMManager.getInstance(FriendGroupActivity.this).sendSystemGroupMessage(loginModel.accountId, multiUserChat, "3");
									Intent addedGroupIntent = new Intent("added_group_over");
									addedGroupIntent.putExtra("groupJID", groupJID);
									sendBroadcast(addedGroupIntent);
									handler.sendEmptyMessage(MSG_RELOAD_GROUPS);
								} catch (XmppStringprepException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (InterruptedException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(MSG_CREATE_FAILED);
									MyIMManager.getInstance(FriendGroupActivity.this).getGroupInfoList().remove(map);
								}
							} else {
								handler.sendEmptyMessage(MSG_CREATE_FAILED);
							}
						}
					}.start();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The connection may be gone, so the listener is removed only if a connection exists.
		if (MyIMManager.getInstance(this).getConnection() != null) {
			MyIMManager.getInstance(this).getConnection().removeAsyncStanzaListener(groupInfoListener);
		}
		// Stops the three broadcasts from reaching a destroyed activity.
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
}

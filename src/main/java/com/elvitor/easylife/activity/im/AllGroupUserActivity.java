/*
 * Shows the members of one group chat in a list, naming each from the local user table or, failing
 * that, from a server lookup, and lets the group owner swipe a row left to reveal a button that
 * kicks that member. onResume starts a background thread that runs loadMembers, which reads
 * members and owners from the MultiUserChat and posts the new list, the pending lookups and a
 * title update to the main-thread handler. The handler swaps in the list and rebuilds the adapter,
 * then turns each lookup message into a getMemeberInfo call, whose reply MemberInfoCallback
 * applies to the row at the stored index. The swipe fields and the convertViews map are shared by
 * every row's touch listener.
 */
package com.elvitor.easylife.activity.im;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.RoundAngleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群的全部群成员
 */
public class AllGroupUserActivity extends BaseActivity {
	/**
	 * Describes the execution join point of getMemeberInfo; it is built once and passed to
	 * Factory.makeJP on each call, so UnionPublicKeyAspect receives the method's signature
	 * together with its arguments.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart getMemberInfoStaticPart;

	static {
		// Must run before any getMemeberInfo call, since that call reads getMemberInfoStaticPart.
		initStaticParts();
	}

	private ListView listView;
	BaseAdapter adapter;
	private MultiUserChat multiUserChat;
	/**
	 * Replaced wholesale on MSG_REFRESH rather than edited in place; the adapter, the item click
	 * listener and MemberInfoCallback all read whichever list is current, by position.
	 */
	List<ChatSession> memberList = new ArrayList<ChatSession>();
	/**
	 * The group session passed in by the caller; its msgFrom holds the room JID followed by '/'
	 * and a resource, which is cut off wherever the room address is needed.
	 */
	private ChatSession selectedUserInfo;

	/**
	 * Set in loadMembers when the logged-in account is among the owners; getView reads it to
	 * decide whether a row gets swipe-to-delete.
	 */
	private boolean isOwner = false;
	/**
	 * True while a row has its delete button revealed; the next touch on a swipeable row hides it
	 * first.
	 */
	private boolean isDeleteShown = false;
	/**
	 * Set when an ACTION_DOWN only served to hide an open delete button, so the matching ACTION_UP
	 * is swallowed instead of opening the member's details.
	 */
	private boolean isSwipeConsumed = false;
	/**
	 * Raw screen x of the last ACTION_DOWN and ACTION_MOVE, shared by every row's touch listener.
	 */
	private float downX, moveX;
	/**
	 * Delete button width in pixels; a row slides left by exactly this much to reveal the button.
	 */
	private int deleteButtonWidth = 0;

	/**
	 * Row views keyed by the position they were last bound to, so hideDeleteButtons can find the
	 * row whose delete button is showing.
	 */
	private Map<String, View> convertViews = new HashMap<String, View>();

	private static void initStaticParts() {
		org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("AllGroupUserActivity.java", AllGroupUserActivity.class);
		// Builds the join point from the declaring class, the parameter types and names and the
		// void return type of getMemeberInfo.
		getMemberInfoStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMemeberInfo", "com.elvitor.easylife.activity.im.AllGroupUserActivity",
				"java.lang.String:int", "userId:position", "", "void"), 216);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allgroup);
		listView = (ListView) findViewById(R.id.listV_all_group_user);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Rows for the logged-in user and for members with an empty id open nothing.
				if (!memberList.get(i).getUserId().equals(BaseActivity.loginModel.accountId)
						&& !memberList.get(i).getUserId().equals("")) {
					// 查看该用户的基本信息
					Intent intent = new Intent(AllGroupUserActivity.this, DetailInfoActivity.class);
					intent.putExtra("IM_User_Info", (Serializable) memberList.get(i));
					startActivity(intent);
				}
			}
		});

		deleteButtonWidth = (int) getResources().getDimension(R.dimen.friend_del_width);
		// Precondition: the starting intent must carry IM_User_Info, as the next statement reads
		// its msgFrom.
		selectedUserInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
		try {
			multiUserChat = MyIMManager.getInstance(this).getMultiUserChatManager().getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(selectedUserInfo.getMsgFrom().substring(0, selectedUserInfo.getMsgFrom().lastIndexOf("/"))));
		} catch (org.jxmpp.stringprep.XmppStringprepException e) {
			e.printStackTrace();
		}

		showBackButton();
		// memberList is still empty here, so the title shows 0 until MSG_UPDATE_TITLE arrives.
		setTitleText("全部群成员("+memberList.size()+")");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every resume, including the return from a member's detail page.
		showLoadingDialog();
		// getMembers and getOwners wait for server replies, so they run off the main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					loadMembers();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Also closes the loading dialog when the members can't be read.
					handler.sendEmptyMessage(MSG_UPDATE_TITLE);
				}
			}
		}.start();
	}

	private void loadMembers() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException, InterruptedException {
		// The members are collected in a new list, which the main thread puts in place of
		// memberList on MSG_REFRESH, so the list the adapter reads is never changed here.
		List<ChatSession> members = new ArrayList<ChatSession>();
		List<Message> fetches = new ArrayList<Message>();
		// Only affiliates with member affiliation; owners are read separately below.
		List<Affiliate> affiliateList = multiUserChat.getMembers();
		int i = 0;
		for (Affiliate af : affiliateList) {
			// Takes the JID's local part, everything before the last '@', and unescapes its
			// hex-escaped characters to get the account id.
			String accountId = StringUtils.unescapeHexChars(af.getJid().toString().substring(0, af.getJid().toString().lastIndexOf("@")));
			ChatSession imUserInfo = new ChatSession();
			// '*' is the placeholder name shown until local data or the server reply fills it in.
			imUserInfo.setName("*");
			imUserInfo.setUserId(accountId);
			Cursor cursor = ChatDataManager.getInstance(this).queryUserInfo(ChatDataManager.getInstance(this).formatUserId(accountId));
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {// 本地有
				imUserInfo.setName(cursor.getString(cursor.getColumnIndex("nick_name")));
				imUserInfo.setRealName(cursor.getString(cursor.getColumnIndex("real_name")));
				imUserInfo.setHasCertification(cursor.getString(cursor.getColumnIndex("check_id")));
				imUserInfo.setUnionAccount(accountId);
				imUserInfo.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(accountId));
				members.add(imUserInfo);
			} else {
				members.add(imUserInfo);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("userId", accountId);
				// The index is this member's position in the list, which the reply callback uses
				// to update the right row; it stays valid only if the list is not reloaded before
				// the reply arrives.
				bundle.putInt("index", i);
				msg.what = MSG_FETCH_INFO;
				msg.setData(bundle);
				// The server fetch is posted to the main-thread handler instead of run here,
				// because this loop runs on a background thread; it is posted after the new list
				// is in place, as the reply updates memberList at this index.
				fetches.add(msg);
			}
			i++;
			cursor.close();
		}

		List<Affiliate> adminList = multiUserChat.getOwners();
		for (Affiliate af : adminList) {
			String accountId = StringUtils.unescapeHexChars(af.getJid().toString().substring(0, af.getJid().toString().lastIndexOf("@")));
			// Matching the logged-in account makes this user an owner, which enables
			// swipe-to-delete in getView.
			if(accountId.equals(BaseActivity.loginModel.accountId)) {
				isOwner = true;
			}
			// Owners that also appear in the member list get the role label '群主' in msgFrom, which
			// getView shows in tvRole; owners missing from the member list are not added.
			for (ChatSession im : members) {
				if(im.getUserId().equals(accountId)) {
					im.setMsgFrom("群主");
				}
			}
		}
		// Order matters: MSG_REFRESH installs the list first, then each fetch runs a lookup whose
		// reply writes into that list, then the title picks up the new count; all go to one queue
		// from this thread, so they are handled in this order.
		handler.obtainMessage(MSG_REFRESH, members).sendToTarget();
		for (Message fetch : fetches) {
			handler.sendMessage(fetch);
		}
		handler.sendEmptyMessage(MSG_UPDATE_TITLE);
	}

	/**
	 * Wraps the arguments and a join point in GetMemberInfoWork and hands it to
	 * UnionPublicKeyAspect.checkPublicKey; the request itself is built in sendMemberInfoRequest.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "none")
	private void getMemeberInfo(String userId, int i) {
		// 切面织入后的调用，方法体见 sendMemberInfoRequest
		try {
			org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(getMemberInfoStaticPart, this, this, userId, org.aspectj.runtime.internal.Conversions.intObject(i));
			UnionPublicKeyAspect.getInstance().checkPublicKey(new GetMemberInfoWork(new Object[]{this, userId, org.aspectj.runtime.internal.Conversions.intObject(i), joinPoint}).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			// Any Throwable, checked or not, is rethrown unchanged to the caller, here
			// handleMessage.
			throw rethrowUnchecked(throwable);
		}
	}

	/**
	 * Encrypts {"userId": ...} with a fresh 16-character AES key and sends that key encrypted with
	 * the stored RSA public key, in a body of the form 'rsaKey#,#<key>#,#rsaData#,#<data>#,#'; any
	 * failure is only logged, so the row keeps its '*' name.
	 */
	static final void sendMemberInfoRequest(AllGroupUserActivity activity, String userId, int i, org.aspectj.lang.JoinPoint joinPoint) {
		try {
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			String token = SecurityUtil.randomString(16);//获取aes加密需要的key值
			String rsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), token);
			String rsaData = Base64.encodeToString(AesUtil.encrypt(json.toString(), token), Base64.DEFAULT);
			rsaKey = rsaKey + "#,#";
			rsaData = rsaData + "#,#";
			UnionHttpConnection connection = new UnionHttpConnection(activity);
			// The callback gets the row position and the user id so the reply can update that row
			// and the local user table.
			connection.execute(ServerUrls.getInstance().ecmFindDetailUrl(), "rsaKey#,#" + rsaKey + "rsaData#,#" + rsaData, new MemberInfoCallback(activity, i, userId));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final int MSG_REFRESH = 0;
	private final int MSG_UPDATE_TITLE = 1;
	private final int MSG_FETCH_INFO = 2;
	/**
	 * Created on the main thread with no Looper argument, so it binds to the main looper and every
	 * case runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH:
					dismissLoadingDialog();
					// Unchecked cast; loadMembers sends a List<ChatSession> as obj.
					memberList = (List<ChatSession>) msg.obj;
					setupAdapter();
					break;
				case MSG_UPDATE_TITLE:
					dismissLoadingDialog();
					setTitleText("全部群成员("+memberList.size()+")");
					break;
				case MSG_FETCH_INFO:
					Bundle bundle = msg.getData();
					String userId = bundle.getString("userId");
					int i = bundle.getInt("index");
					// Starts one server lookup for a member missing from the local table.
					getMemeberInfo(userId, i);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Builds a new adapter over memberList each time the list is replaced; getView reads
	 * memberList at bind time, so later edits by MemberInfoCallback show after
	 * notifyDataSetChanged.
	 */
	private void setupAdapter() {
		adapter = new BaseAdapter() {
			@Override
			public View getView(int i, View convertView, ViewGroup viewGroup) {
				final ChatSession imUserInfo = memberList.get(i);
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.view_all_group_user_listitem, null);
				RoundAngleImageView ivAvator = (RoundAngleImageView) convertView.findViewById(R.id.iv_myavator);
				final LinearLayout llFriend = (LinearLayout) convertView.findViewById(R.id.ll_friend);
				TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
				TextView tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
				TextView tvRole = (TextView) convertView.findViewById(R.id.tv_role);
				final TextView tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
				if(imUserInfo.getAvatar()!=null&&!imUserInfo.getAvatar().equals("")) {
					bitmapUtils.display(ivAvator, imUserInfo.getAvatar());
				} else {
					ivAvator.setBackgroundResource(R.drawable.default_head);
				}

				tvName.setText(imUserInfo.getName());
				String accId = imUserInfo.getUserId();
				if (accId.contains("@")) {
					StringBuilder builder = new StringBuilder("");
					int leng = accId.indexOf("@");
					if(leng > 2) {
						for (int k = 0; k < leng-2; k++) {
							builder.append("*");
						}
					}
					tvAccount.setText(accId.substring(0, 1) + builder.toString() + accId.substring(Math.max(leng-2, 1)));
				} else {
					// An 11-character id shows its first three and last four characters:
					// '12345678901' becomes '123****8901'.
					if(accId.length() == 11) {
						tvAccount.setText(accId.substring(0, 3) + "****" + accId.substring(7));
					} else {
						tvAccount.setText(accId);
					}
				}
				// msgFrom here holds the role label set in loadMembers, not a sender address.
				if(imUserInfo.getMsgFrom() != null&&!imUserInfo.getMsgFrom().equals("")) {
					tvRole.setText(imUserInfo.getMsgFrom());
					tvRole.setVisibility(View.VISIBLE);
				} else {
					tvRole.setText("");
					tvRole.setVisibility(View.GONE);
				}
				// Swipe-to-delete is wired only when the current user owns the group and the row
				// is not themselves; other rows drop the listeners of a recycled row's earlier
				// binding.
				if (isOwner&&!imUserInfo.getUserId().equals(BaseActivity.loginModel.accountId)) {
					tvDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The kick waits for the server, so it runs off the UI thread.
							new Thread() {
								@Override
								public void run() {
									try {
										// The account id is used as the occupant's nickname in the
										// room.
										multiUserChat.kickParticipant(org.jxmpp.jid.parts.Resourcepart.from(imUserInfo.getUserId()), "sorry!");
										String selfJId = MyIMManager.getInstance(AllGroupUserActivity.this).toFullJid(BaseActivity.loginModel.accountId);
										String groupId = selectedUserInfo.getMsgFrom().substring(0, selectedUserInfo.getMsgFrom().lastIndexOf("/"));
										String moveJId = MyIMManager.getInstance(AllGroupUserActivity.this).toFullJid(imUserInfo.getUserId());
										// After the kick, a stanza from createAdminInviteStanza
										// with 'none' is sent for the removed member over the
										// shared connection.
										Stanza stanza_message = MyIMManager.getInstance(AllGroupUserActivity.this).createAdminInviteStanza(selfJId, groupId, moveJId, "none");
										MyIMManager.getInstance(AllGroupUserActivity.this).getConnection().sendStanza(stanza_message);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												isDeleteShown = false;
												showLoadingDialog();
											}
										});
										// The reload runs on its own thread so the broadcast and
										// group message below are not held up by it; its finally
										// closes the loading dialog shown just above.
										new Thread() {
											@Override
											public void run() {
												try {
													loadMembers();
												} catch (SmackException.NotConnectedException e) {
													e.printStackTrace();
												} catch (XMPPException.XMPPErrorException e) {
													e.printStackTrace();
												} catch (SmackException.NoResponseException e) {
													e.printStackTrace();
												} catch (InterruptedException e) {
													e.printStackTrace();
												} finally {
													handler.sendEmptyMessage(MSG_UPDATE_TITLE);
												}
											}
										}.start();

										// Announces the change with the room JID under the action
										// 'added_group_over'.
										Intent intent = new Intent("added_group_over");
										intent.putExtra("groupJID", groupId);
										sendBroadcast(intent);
										MyIMManager.getInstance(AllGroupUserActivity.this).sendSystemGroupMessage(BaseActivity.loginModel.accountId, multiUserChat, "1");
										// Returning here skips the failure toast, which is reached
										// only when one of the listed exceptions was caught.
										return;
									} catch (XMPPException.XMPPErrorException e) {
										e.printStackTrace();
									} catch (SmackException.NoResponseException e) {
										e.printStackTrace();
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (org.jxmpp.stringprep.XmppStringprepException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showToast("踢出群成员失败");
										}
									});
								}
							}.start();
						}
					});

					// Handles taps and horizontal swipes on the row and always returns true, so
					// the row consumes its touches and a tap opens the member's details from
					// ACTION_UP instead.
					llFriend.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									downX = event.getRawX();
									// A touch while a delete button is open only closes it;
									// isSwipeConsumed makes the matching ACTION_UP do nothing
									// else.
									if(isDeleteShown) {
										hideDeleteButtons();
										isSwipeConsumed = true;
									}
									break;

								case MotionEvent.ACTION_UP:
									if (isSwipeConsumed) {
										isSwipeConsumed = false;
										return true;
									}

									int dX = (int) (moveX - downX);
									if(!isDeleteShown&&dX<=20) {
										if (!imUserInfo.getUserId().equals(BaseActivity.loginModel.accountId) && !imUserInfo.getUserId().equals("")) {
											// 查看该用户的基本信息
											Intent intent = new Intent(AllGroupUserActivity.this, DetailInfoActivity.class);
											intent.putExtra("IM_User_Info", imUserInfo);
											startActivity(intent);
										}
									}
									break;

								case MotionEvent.ACTION_MOVE:
									moveX = event.getRawX();
									int deltaX = (int) (moveX - downX);
									// Moves of 20 px or less either way are ignored; beyond that,
									// left reveals the delete button and right hides it, e.g. down
									// at 300 and move to 250 gives -50, so the button shows.
									if (Math.abs(deltaX) > 20) {
										if (deltaX > 0) {
											llFriend.setLeft(0);
											tvDelete.setVisibility(View.GONE);
											isDeleteShown = false;
										} else if (deltaX < 0) {
											llFriend.setLeft(-deleteButtonWidth);
											tvDelete.setVisibility(View.VISIBLE);
											isDeleteShown = true;
										}
									}
									break;
							}
							return true;
						}
					});
				} else {
					tvDelete.setOnClickListener(null);
					llFriend.setOnTouchListener(null);
				}

				// Each bound position overwrites its earlier entry, keeping one view per position
				// string.
				convertViews.put(String.valueOf(i), convertView);
				return convertView;
			}
			@Override
			public long getItemId(int i) {
				return i;
			}
			@Override
			public Object getItem(int i) {
				return memberList.get(i);
			}
			@Override
			public int getCount() {
				return memberList.size();
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * Closes only the first row found with a visible delete button and clears isDeleteShown; if no
	 * button is visible, the flag is left as it was.
	 */
	private void hideDeleteButtons() {
		Set<String> keys = convertViews.keySet();
		for (String key : keys) {
			View convertView = convertViews.get(key);
			final TextView tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
			if(tvDelete.getVisibility() == View.VISIBLE) {
				final LinearLayout llFriend = (LinearLayout) convertView.findViewById(R.id.ll_friend);
				llFriend.setLeft(0);
				tvDelete.setVisibility(View.GONE);
				isDeleteShown = false;
				break;
			}
		}
	}

	// 将受检异常原样抛出而无需声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so the original Throwable is thrown as is and
		// no RuntimeException is ever returned; callers write 'throw rethrowUnchecked(t)' only so
		// that the statement ends the method.
		throw (T) thrown;
	}
}

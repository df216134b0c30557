/*
 * Shows and manages one XMPP group chat, opened with the ChatSession passed as "IM_User_Info", and
 * resolves its MultiUserChat room from the session's sender address. A background query sets
 * isOwner, and later taps branch on that flag: QR code, member list, inviting contacts, renaming
 * (owner only), clearing local history and leaving the group. A non-owner leaves by sending a quit
 * stanza. An owner deletes the room when no other member is left, and otherwise transfers
 * ownership and quits once the transfer reply arrives. Replies reach async stanza listeners,
 * matched by stanza id, that are registered in onCreate and removed in onDestroy, and
 * handleQuitResponse does all local cleanup after a successful exit.
 */
package com.elvitor.easylife.activity.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.QueryContactsActivity;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ActInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;

/**
 * Uses loginModel, activityStack and the loading, toast, error and confirm-dialog helpers
 * inherited from BaseActivity throughout.
 */
public class ChatGroupInfoActivity extends BaseActivity {
    /**
     * Stays null if the room address taken from imUserInfo cannot be parsed into a bare JID in
     * onCreate.
     */
    private MultiUserChat multiUserChat;
    /**
     * Every room address in this class is derived from this session's msgFrom value, by cutting it
     * at the last "/" or, for the group id, at the last "@".
     */
    private ChatSession imUserInfo;
    private TextView groupNameView;
    private TextView hintView;
    private LinearLayout chatGroupLayout;
    private PopupWindow exitPopup;

    /**
     * False until checkOwnerStatus finds the logged-in account among the room owners. It is
     * written on a worker thread and read by click handlers, so any tap made before that query
     * finishes takes the non-owner branch.
     */
    private boolean isOwner = false;
    private List<Map<String, String>> groupItems = new ArrayList<Map<String, String>>();

    /**
     * Codes for messageHandler's what field. Each handled case reads it, so the two values must
     * stay distinct.
     */
    private final int msgClearRecord = 0;
    private final int msgInviteMembers = 1;
    /**
     * Built during field initialisation on the UI thread, so this no-argument Handler is bound to
     * the main looper and handleMessage runs on the main thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgClearRecord:
                    // Deletes the stored chats for this session, then broadcasts
                    // update_offline_message_acion so listeners can reload after the records are
                    // gone.
                    MyIMManager.getInstance(ChatGroupInfoActivity.this)
                            .deleteUserChats(imUserInfo);
                    Intent intent = new Intent("update_offline_message_acion");
                    sendBroadcast(intent);
                    dismissLoadingDialog();
                    showToast("清空群组聊天记录成功");

                    // Closes every open FriendGroupActivity and ChatActivity in the stack, then
                    // this screen, so no open view still shows the cleared history.
                    for (Activity activity : activityStack) {
                        if (activity instanceof FriendGroupActivity
                                || activity instanceof ChatActivity) {
                            activity.finish();
                        }
                    }
                    finish();
                    break;

                case msgInviteMembers:
                    try {
                        // The message object must be an ArrayList of ActInfo. Apart from also
                        // dismissing the loading dialog, this case repeats the invite steps of
                        // onActivityResult.
                        ArrayList<ActInfo> acclist = (ArrayList<ActInfo>) msg.obj;
                        // The room's bare address is msgFrom up to the last "/". For example,
                        // "room@service/nick" gives "room@service". msgFrom must contain "/",
                        // because substring(0, -1) throws.
                        String groupJID = imUserInfo.getMsgFrom().substring(0,
                                imUserInfo.getMsgFrom().lastIndexOf("/"));
                        for (int i = 0; i < acclist.size(); i++) {
                            String userID = acclist.get(i).getActId();
                            multiUserChat.invite(MyIMManager.getInstance(ChatGroupInfoActivity.this)
                                    .toFullJid(acclist.get(i).getActId()), "");

                            // An owner also sends an admin stanza for each invitee, built with the
                            // role string "member", after the plain room invitation.
                            if (isOwner) {
                                String fromJID = MyIMManager.getInstance(ChatGroupInfoActivity.this).toFullJid(loginModel.accountId);
                                String changeJID = MyIMManager.getInstance(ChatGroupInfoActivity.this).toFullJid(userID);
                                Stanza stanza = MyIMManager.getInstance(ChatGroupInfoActivity.this).createAdminInviteStanza(fromJID, groupJID, changeJID, "member");
                                MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().sendStanza(stanza);
                            }
                        }

                        // Broadcast once after the loop, with the room address, and only for
                        // owners.
                        if (isOwner) {
                            Intent added_group_over = new Intent("added_group_over");
                            added_group_over.putExtra("groupJID", groupJID);
                            ChatGroupInfoActivity.this.sendBroadcast(added_group_over);
                        }

                        dismissLoadingDialog();
                        showToast("发送邀请成功");

                    } catch (NotConnectedException e) {
                        showToast("发送邀请失败");
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        showToast("发送邀请失败");
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatgroupinfo);
        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        chatGroupLayout = (LinearLayout) findViewById(R.id.ll_chatgroup);

        // The extra must be present and its msgFrom must contain "/". Otherwise the substring
        // below throws before the layout is filled.
        imUserInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
        try {
            // Looks up the room by its bare JID. A parse failure is only logged, which leaves
            // multiUserChat null.
            multiUserChat = MyIMManager.getInstance(this).getMultiUserChatManager().getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"))));
        } catch (org.jxmpp.stringprep.XmppStringprepException e) {
            e.printStackTrace();
        }
        groupNameView.setText(imUserInfo.getName());

        // The ownership query needs the room, so with no room isOwner stays false.
        if (multiUserChat != null) {
            checkOwnerStatus();
        }

        // 初始化弹出框
        View view = this.getLayoutInflater().inflate(R.layout.view_dialog_exit_chatgroup, null);
        // The last constructor argument makes the popup focusable.
        exitPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        exitPopup.setTouchable(true);
        hintView = (TextView) view.findViewById(R.id.tv_hint);

        // 按钮
        TextView tvSubmit = (TextView) view.findViewById(R.id.tv_submit);
        TextView tvCancle = (TextView) view.findViewById(R.id.tv_cancle);
        tvSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a room there is nothing to leave, so the popup just closes.
                if (multiUserChat == null) {
                    exitPopup.dismiss();

                    return;
                }

                showLoadingDialog();

                // When the owner is the only member left (getMembers() lists the members without the
                // owner), the room is deleted. Otherwise ownership is handed to the first member, and
                // the quit follows from transferOwnerListener.
                if (isOwner) {
                    // The member query waits for the server, so it runs off the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if(multiUserChat.getMembers().isEmpty()){
                                    Stanza stanza = MyIMManager.getInstance(
                                            ChatGroupInfoActivity.this)
                                            .createDeleteRoomStanza(
                                                    ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                                            0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                                                    "/")));
                                    MyIMManager.getInstance(ChatGroupInfoActivity.this)
                                            .getConnection().sendStanza(stanza);
                                }else{
                                     // The first entry of a fresh member query becomes the new
                                     // owner, and its full JID string is passed to the transfer
                                     // stanza.
                                     String tansferUserId = multiUserChat.getMembers().get(0).getJid().toString();//群成员第一个
                                     Stanza stanza = MyIMManager.getInstance(
                                                ChatGroupInfoActivity.this).createTransferOwnerStanza(
                                                        ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                                                0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                                                        "/")), tansferUserId);
                                        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection()
                                                .sendStanza(stanza);
                                }
	                    
                                // On a successful send the spinner stays up. The reply to the
                                // delete or transfer stanza, handled by a listener registered
                                // below, decides what happens next.
                                return;
                            } catch (NoResponseException e) {
                                e.printStackTrace();
                            } catch (XMPPErrorException e) {
                                e.printStackTrace();
                            } catch (NotConnectedException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Reached only after one of the exceptions above. UI work is handed to
                            // the main thread because this code runs on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                    showToast("退出失败");
                                    exitPopup.dismiss();
                                }
                            });
                        }
                    }.start();
                    return;
                } else {
                    // A non-owner sends a single quit stanza. Its reply, matched by the "quitRoom"
                    // id filter, goes to handleQuitResponse.
                    Stanza stanza = MyIMManager.getInstance(
                            ChatGroupInfoActivity.this).createQuitRoomStanza(
                            ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                    0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                            "/")));
                    try {
                        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().sendStanza(stanza);
                    } catch (NotConnectedException e) {
                        e.printStackTrace();
                        dismissLoadingDialog();
                        showToast("退出失败");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        dismissLoadingDialog();
                        showToast("退出失败");
                    }
                }

                // The non-owner branch closes the popup whether or not the send failed. The owner
                // branch returned earlier and closes it only on failure.
                exitPopup.dismiss();
            }
        });

        tvCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPopup.dismiss();
            }
        });


        showBackButton();
        setTitleText("群组信息");
        // When a group rename is broadcast, updates the session object and the title text. Screens
        // opened later with imUserInfo then carry the new name.
        nameChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("change_chat_group_name_action")) {
                    String name = intent.getStringExtra("chat_group_name");
                    imUserInfo.setName(name);
                    groupNameView.setText(name);

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_chat_group_name_action");
        registerAppReceiver(nameChangeReceiver, filter);

//退出监听
        quitRoomListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet)
                    throws NotConnectedException, InterruptedException {
                handleQuitResponse(packet);
            }
        };
        // StanzaIdFilter passes only stanzas whose id is exactly "quitRoom", so this listener sees
        // replies to the quit request and nothing else.
        StanzaFilter quitRoomFilter = new StanzaIdFilter("quitRoom");
        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().addAsyncStanzaListener(quitRoomListener, quitRoomFilter);
//解散监听
        deleteRoomListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) throws NotConnectedException, InterruptedException {
                handleQuitResponse(stanza);
            }
        };
        // A room deletion reply gets the same handling as a quit, because in both cases the user
        // is no longer in the group.
        StanzaFilter spareFilter = new StanzaIdFilter("deleteRoom");
        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().addAsyncStanzaListener(deleteRoomListener, spareFilter);

//转移群主监听
        transferOwnerListener = new StanzaListener() {
			@Override
			public void processPacket(Stanza stanza) throws NotConnectedException {
				// A reply counts as success when it has no error, or when its error renders as an
				// empty string or as the text "null". handleQuitResponse uses the same test.
				if (stanza.getError() == null
                        || stanza.getError().toString().equals("")
                        || stanza.getError().toString().equals("null")) {
					//转移群主成功，再发退群请求
                	  Stanza stanza1 = MyIMManager.getInstance(
                              ChatGroupInfoActivity.this).createQuitRoomStanza(
                              ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                      0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                              "/")));
                      try {
                          MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().sendStanza(stanza1);
                          // Returning here skips the failure handling, so the spinner stays up
                          // until the quit reply arrives.
                          return;
                      } catch (NotConnectedException e) {
                          e.printStackTrace();
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }
                      dismissLoadingDialog();
  	                	  // This listener runs on a Smack worker thread, so the toast is shown
  	                	  // from the main thread.
  	                showQuitFailed();
                } else {//转移群主失败
                    dismissLoadingDialog();
	                showQuitFailed();
                }
			}

        };
        StanzaFilter transferOwnerFilter = new StanzaIdFilter("transferRoomOwner");
        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().addAsyncStanzaListener(transferOwnerListener, transferOwnerFilter);
    }


    /**
     * Assigned in onCreate. onDestroy removes quitRoomListener, transferOwnerListener and
     * deleteRoomListener from the connection.
     */
    private StanzaListener quitRoomListener;
    private StanzaListener spareListener;
    private StanzaListener transferOwnerListener;
    private StanzaListener deleteRoomListener;

    /**
     * Called from the quit and delete listeners on a Smack thread. On success it announces
     * unavailability to the room, drops the group from the in-memory list, the session table and
     * the per-chat table, closes related screens and finishes this one. An error reply only shows
     * a failure toast.
     */
    private void handleQuitResponse(Stanza packet) throws NotConnectedException, InterruptedException {
        dismissLoadingDialog();

        if (packet.getError() == null
                || packet.getError().toString().equals("")
                || packet.getError().toString().equals("null")) {

            // Tells the room that this account is now unavailable, using the same bare room
            // address as the quit request.
            Stanza pres = MyIMManager.getInstance(ChatGroupInfoActivity.this)
                    .createPresenceUnavailableStanza(
                            imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")), loginModel.accountId);
            MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection()
                    .sendStanza(pres);

            // Removes the listeners MyIMManager keeps for this room, so it stops handling the
            // room's traffic.
            MyIMManager.getInstance(ChatGroupInfoActivity.this).removeGroupListeners(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")));


            // Removes the first in-memory entry whose "groupJID" equals the room address. Every
            // entry must carry that key, or equals is called on null.
            List<Map<String, String>> groupList = MyIMManager.getInstance(this).getGroupInfoList();

            Iterator<Map<String, String>> iterator = groupList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = (Map<String, String>) iterator.next();
                if (map.get("groupJID").equals(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")))) {
                    MyIMManager.getInstance(ChatGroupInfoActivity.this).getGroupInfoList().remove(map);
                    // The loop stops right after the removal, so the iterator is never advanced
                    // over the changed list.
                    break;
                }
            }

            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and only close runs.
            Cursor cursor = ChatDataManager.getInstance(ChatGroupInfoActivity.this).queryAllUserChatInfo();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String userInfo = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
                ChatSession imUserInfo_ = MyIMManager.getInstance(ChatGroupInfoActivity.this).parseImUserInfo(userInfo);
                // Rows are matched by the session's user id, and only the first match is deleted.
                if (imUserInfo_.getUserId().equals(imUserInfo.getUserId())) {
                    String imUserInfoId = cursor.getString(cursor.getColumnIndex("_id"));
                    ChatDataManager.getInstance(ChatGroupInfoActivity.this).deleteUserChatInfo(imUserInfoId);
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            Intent intent = new Intent("update_offline_message_acion");
            sendBroadcast(intent);

            // Drops this chat's own message table, whose name buildChatTableName derives from the
            // group flag and the user id.
            ChatDataManager.getInstance(ChatGroupInfoActivity.this).dropTable(ChatDataManager.getInstance(ChatGroupInfoActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));

            // Closes every open screen of these four types that could still show the group.
            for (Activity activity : activityStack) {
                if (activity instanceof FriendContactsActivity
                        || activity instanceof DetailInfoActivity
                        || activity instanceof FriendGroupActivity
                        || activity instanceof AllGroupUserActivity) {
                    activity.finish();
                }
            }

            // Only the first ChatActivity found in the stack is finished.
            for (Activity activity : activityStack) {
                if (activity instanceof ChatActivity) {
                    activity.finish();
                    break;
                }
            }

            // The group id is msgFrom up to the last "@". For example, "room@service/nick" gives
            // "room". It keys the stored join time.
            String groupId = imUserInfo.getMsgFrom().substring(0,
                    imUserInfo.getMsgFrom().lastIndexOf("@"));
            ChatDataManager.getInstance(this).deleteJoinGroupTime(groupId);


            dismissLoadingDialog();

            finish();
        } else {
        	// Same reason as in the transfer listener: this runs on a Smack worker thread.
            showQuitFailed();
        }
    }

    /**
     * Smack listeners call this off the main thread, and showToast needs the UI thread, so the
     * toast is posted through runOnUiThread.
     */
    private void showQuitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast("退出失败");
            }
        });
    }

    /**
     * Queries the room owners on a new thread and sets isOwner when the logged-in account's full
     * JID is among them. On failure it shows an error view with a retry button that runs this
     * method again.
     */
    private void checkOwnerStatus() {
        showLoadingDialog();
        Thread thread = new Thread() {
            public void run() {
                // Posted before the query starts, so the loading dialog and any earlier error view
                // are cleared at once rather than when the owners list returns.
                final Runnable run = new Runnable() {
                    public void run() {

                        dismissLoadingDialog();
                        // 隐藏错误界面
                        hideError();
                    }
                };
                messageHandler.post(run);

                try {
                    List<Affiliate> ownersList = multiUserChat.getOwners();
                    for (Affiliate owner : ownersList) {
                        // Compares each owner's JID with toFullJid of the logged-in account id and
                        // stops at the first match.
                        if (owner.getJid().equals(MyIMManager.getInstance(ChatGroupInfoActivity.this).toFullJid(loginModel.accountId))) {
                            isOwner = true;
                            break;
                        }
                    }
                    // Returning here skips the error view below. Falling through means one of the
                    // caught exceptions occurred.
                    return;
                } catch (NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPErrorException e) {
                    e.printStackTrace();
                } catch (NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }


                // The error view goes through messageHandler so that it is built on the main
                // thread.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError(-1, "网络错误", new OnClickListener() {
                            public void onClick(View v) {
                                checkOwnerStatus();
                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }


    /**
     * Dispatches taps on this screen's rows and on the exit button by view id.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.relayout_group_qrcode: {
                Intent intent = new Intent(this, GroupQRActivity.class);
                intent.putExtra("IM_User_Info", imUserInfo);
                startActivity(intent);
                break;
            }

            // Opens the contact picker preloaded with the current members' account ids, so they
            // can be marked as already in the group.
            case R.id.relayout_group_invite: {
                // The member query waits for the server, so it runs off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        Intent intent = null;
                        try {
                            intent = new Intent(ChatGroupInfoActivity.this, QueryContactsActivity.class);
                            intent.putExtra("count", "0");
                            intent.putExtra("flag", "invite_Group");

                            ArrayList<String> acclist = new ArrayList<String>();
                            List<Affiliate> membersList = multiUserChat.getMembers();
                            for (Affiliate member : membersList) {
                                // Each member JID is cut before its last "@" and hex escapes are
                                // undone. For example, "user@host" gives "user".
                                acclist.add(StringUtils.unescapeHexChars(member.getJid().toString().substring(0, member.getJid().toString().lastIndexOf("@"))));
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("acclist", acclist);
                            intent.putExtras(bundle);
                            final Intent picker = intent;
                            // The picker is launched from the main thread with request code 0, and
                            // its result comes back through onActivityResult.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(picker, 0);
                                }
                            });
                        } catch (NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            }

            case R.id.relayout_group_all_user: {
                Intent intent = new Intent(this, AllGroupUserActivity.class);
                intent.putExtra("IM_User_Info", imUserInfo);
                startActivity(intent);
                break;
            }

            // Confirming posts msgClearRecord, so the deletion runs in messageHandler after this
            // click has returned.
            case R.id.relayout_group_msg_record: {
                showConfirmDialog("清空聊天记录", "确定删除群的聊天记录吗？", "清空",
                        "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showLoadingDialog();
                                messageHandler.sendEmptyMessage(msgClearRecord);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            }

            // Renaming is open only to owners, and a non-owner's tap does nothing.
            case R.id.relayout_group_name:
                if (isOwner) {
                    Intent intent = new Intent(this, GroupNameActivity.class);
                    intent.putExtra("IM_User_Info", imUserInfo);
                    startActivity(intent);
                }

                break;

            // Shows a confirm dialog for leaving and, on confirm, follows the same leave paths as
            // the popup.
            case R.id.tv_exit:
                // The member query waits for the server, so it runs off the UI thread, and the
                // dialog is shown on it.
                new Thread() {
                    @Override
                    public void run() {
                        String message = "退出后将不再接收此群聊消息";

                        try {
                            List<Affiliate> membersList = multiUserChat.getMembers();
                            // With no member beside the owner the warning says the group will be deleted,
                            // matching the delete path taken on confirm. If the query fails, the default
                            // wording is kept.
                            if (membersList.isEmpty()) message = "退出后此群将被删除";
                        } catch (NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Copied into a final local so the anonymous Runnable can read the chosen
                        // wording.
                        final String confirmMessage = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConfirmDialog("退出群组", confirmMessage, "确定",
                                        "取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Without a resolved room, confirming only closes
                                                // the popup and the dialog.
                                                if (multiUserChat == null) {
                                                    exitPopup.dismiss();
                                                    dialog.dismiss();
                                                    return;
                                                }

                                                showLoadingDialog();

                                                //发送系统广播
                                                try {
                                                    MyIMManager.getInstance(ChatGroupInfoActivity.this).sendSystemGroupMessage(loginModel.accountId, multiUserChat, "2");
                                                } catch (JSONException e2) {
                                                    e2.printStackTrace();
                                                } catch (InterruptedException e2) {
                                                    e2.printStackTrace();
                                                } catch (NotConnectedException e2) {
                                                    e2.printStackTrace();
                                                }
                                                // Owner exit has the same order as the popup path: delete the room
                                                // if no member beside the owner is left, otherwise transfer
                                                // ownership and then quit on the transfer reply.
                                                if (isOwner) {
                                                    // The member query waits for the server, so it runs off the UI thread.
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                if(multiUserChat.getMembers().isEmpty()){
                                                                    Stanza stanza = MyIMManager.getInstance(
                                                                            ChatGroupInfoActivity.this)
                                                                            .createDeleteRoomStanza(
                                                                                    ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                                                                    0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                                                                            "/")));
                                                                    MyIMManager.getInstance(ChatGroupInfoActivity.this)
                                                                            .getConnection().sendStanza(stanza);
                                                                }else{
                                                                     // Takes the first member of a new query as the new
                                                                     // owner, the same choice as the popup path.
                                                                     String tansferUserId = multiUserChat.getMembers().get(0).getJid().toString();//群成员第一个
                                                                     Stanza stanza = MyIMManager.getInstance(
                                                                        ChatGroupInfoActivity.this).createTransferOwnerStanza(
                                                                                ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                                                                        0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                                                                                "/")), tansferUserId);
                                                                MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection()
                                                                        .sendStanza(stanza);
                                                                }
                                                                // After a successful send the dialog closes and the
                                                                // spinner stays up until a listener handles the
                                                                // reply. The failure path below keeps the dialog
                                                                // open.
                                                                dialog.dismiss();
                                                                return;
                                                        } catch (NoResponseException e) {
                                                            e.printStackTrace();
                                                        } catch (XMPPErrorException e) {
                                                            e.printStackTrace();
                                                        } catch (NotConnectedException e) {
                                                            e.printStackTrace();
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dismissLoadingDialog();
                                                                    showToast("退出失败");
                                                                }
                                                            });
                                                        }
                                                    }.start();

                                                } else {
                                                    // A non-owner quits directly, and the reply is
                                                    // handled by quitRoomListener.
                                                    Stanza stanza = MyIMManager.getInstance(
                                                            ChatGroupInfoActivity.this).createQuitRoomStanza(
                                                            ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().substring(
                                                                    0, ChatGroupInfoActivity.this.imUserInfo.getMsgFrom().lastIndexOf(
                                                                            "/")));
                                                    try {
                                                        MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().sendStanza(stanza);
                                                    } catch (NotConnectedException e) {
                                                        e.printStackTrace();
                                                        dismissLoadingDialog();
                                                        showToast("退出失败");
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                        dismissLoadingDialog();
                                                        showToast("退出失败");
                                                    }
                                                }

                                                // Closes the dialog as soon as the quit is handed
                                                // off, while the owner's worker thread may still be
                                                // running.
                                                dialog.dismiss();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        });
                    }
                }.start();
                break;
        }
    }

    /**
     * Runs for any returned intent whose extras carry a non-empty "acclist", whatever the request
     * code or result code. It invites each selected contact on the calling thread and reports the
     * outcome with a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Unlike the list of strings sent to the picker, the returned list holds ActInfo
                // entries, and each entry's getActId is turned into a full JID.
                ArrayList<ActInfo> acclist = (ArrayList<ActInfo>) bundle.getSerializable("acclist");
                if (acclist != null && acclist.size() > 0) {
                    try {
                        String groupJID = imUserInfo.getMsgFrom().substring(0,
                                imUserInfo.getMsgFrom().lastIndexOf("/"));
                        for (int i = 0; i < acclist.size(); i++) {
                            String userID = acclist.get(i).getActId();
                            multiUserChat.invite(MyIMManager.getInstance(ChatGroupInfoActivity.this)
                                    .toFullJid(acclist.get(i).getActId()), "");

                            if (isOwner) {
                                String fromJID = MyIMManager.getInstance(ChatGroupInfoActivity.this).toFullJid(loginModel.accountId);
                                String changeJID = MyIMManager.getInstance(ChatGroupInfoActivity.this).toFullJid(userID);
                                Stanza stanza = MyIMManager.getInstance(ChatGroupInfoActivity.this).createAdminInviteStanza(fromJID, groupJID, changeJID, "member");
                                MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().sendStanza(stanza);
                            }
                        }

                        // Broadcast once, after all invitations, carrying the bare room address.
                        if (isOwner) {
                            Intent added_group_over = new Intent("added_group_over");
                            added_group_over.putExtra("groupJID", groupJID);
                            ChatGroupInfoActivity.this.sendBroadcast(added_group_over);
                        }

                        showToast("发送邀请成功");
                    } catch (NotConnectedException e) {
                        e.printStackTrace();
                        showToast("发送邀请失败");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        showToast("发送邀请失败");
                    }
                }
            }
        }
    }

    private BroadcastReceiver nameChangeReceiver;


    /**
     * Undoes the registrations made in onCreate. The stanza listeners are removed only when a
     * connection still exists, because they were added to that connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(nameChangeReceiver);
        if (MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection() != null) {
        	MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().removeAsyncStanzaListener(quitRoomListener);
        	MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().removeAsyncStanzaListener(transferOwnerListener);
        	MyIMManager.getInstance(ChatGroupInfoActivity.this).getConnection().removeAsyncStanzaListener(deleteRoomListener);
        }
    }

}

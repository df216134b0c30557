/*
 * Shows the list of recent one-to-one and group chat sessions kept in the local chat database, and
 * keeps the list in step with the XMPP connection state that arrives as broadcasts. onCreate sets
 * up the pull-to-refresh, a broadcast receiver and a popup menu, and starts a login at once when
 * the account is bound. On an offline-message update the receiver reloads sessions with
 * loadChatList and rebuilds the adapter with refreshEmptyView. A main-thread Handler runs
 * reconnects, refresh stops and avatar builds one message at a time, while group member lookups
 * run on worker threads and hand their results back. Rows slide sideways to reveal a delete
 * button, and a tap opens ChatActivity once the connection, group membership and nickname-conflict
 * checks pass.
 */
package com.elvitor.easylife.activity.im;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.QueryContactsActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.qrcode.Capture;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.PullDownRefreshView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jxmpp.stringprep.XmppStringprepException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.json.JSONException;

public class MyIMActivity extends BaseActivity {

    /**
     * Header status views. tvHint shows either a connection status text or the empty-list text,
     * and llServerDisconnect is the disconnected banner. Many branches below decide what to do
     * from their visibility and text, so these views double as connection state.
     */
    private TextView tvTitle;
    private TextView tvHint;
    private LinearLayout llServerDisconnect;
    private ListView listHistoryChat;
    private PullDownRefreshView pullDownRefreshView;
    /**
     * Sessions that back the adapter. loadChatList clears and refills it, and getView, the tap
     * handler and the unread total all read it by position, so it is read again after each reload.
     */
    private List<ChatSession> userInfoList = new ArrayList<ChatSession>();
    /**
     * Row views keyed by adapter position as a string, written on every getView call.
     * resetSlidePosition scans it to find the open row. Because ListView reuses row views, one
     * view can end up stored under more than one key.
     */
    private Map<String, View> itemViewMap = new HashMap<String, View>();
    /**
     * Stays null until refreshEmptyView first gets past its empty-list returns. MSG_NOTIFY_DATA
     * checks for null because of this.
     */
    private BaseAdapter adapter = null;
    /**
     * Raw screen X coordinates from the row touch listener. Their differences are compared with a
     * 20-pixel threshold to tell a swipe from a tap.
     */
    private float downRawX;
    private float moveRawX;
    private float upRawX;
    /**
     * Shared by all rows. It is true while some row has its delete button revealed, and a tap
     * never opens a chat while it is set.
     */
    private boolean itemSlidOpen = false;
    /**
     * Set when a down touch closes an open row, so the matching up is consumed instead of being
     * treated as a tap that opens a chat.
     */
    private boolean closeSlidePending = false;
    /**
     * Set by any ACTION_MOVE. ACTION_UP applies its own swipe check only when no move event came
     * between down and up.
     */
    private boolean itemMoved = false;
    /**
     * Width in pixels of the delete button. A row's content is shifted left by this amount to
     * reveal the button.
     */
    private int deleteWidth = 0;
    /**
     * Formats session timestamps, which are stored as epoch-millisecond strings. It is used only
     * in getView on the UI thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Message codes for handler; each one selects a case in handleMessage.
     */
    private final int MSG_CONNECT = 0;
    private final int MSG_STOP_REFRESH = 1;
    private final int MSG_REFRESH_LIST = 2;
    private final int MSG_MEMBERS_LOADED = 3;
    private final int MSG_GROUP_AFFILIATES = 4;
    private final int MSG_NOTIFY_DATA = 5;

    /**
     * Sum of all sessions' unread counts, recomputed at the end of each full refreshEmptyView pass
     * and broadcast with a cap of 999.
     */
    private int unreadCount = 0;
    private PopupWindow popupWindow;

    /**
     * Registered in onCreate through registerAppReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Copied from the offline-message broadcast extra, or false when the extra is missing. When
     * true, refreshEmptyView may replace a status hint with the list or with the empty-list hint.
     */
    private boolean updateTvHint = false;
    /**
     * True from the start of loadGroupMembers until the avatar-done broadcast arrives, or until
     * the member load finds no groups. While set, getView starts no per-row avatar lookups.
     */
    private boolean loadingGroups = false;
    /**
     * True while a login or reconnect is in flight. It is read and written from both the UI thread
     * and worker threads, so every access goes through loginLock.
     */
    private boolean logining = false;
    private Object loginLock = new Object();
    /**
     * Parallel lists filled by loadGroupMembers on its worker thread. Entry i of groupMembersList
     * holds the members of group groupJidList[i]. A group whose lookup throws is skipped in both
     * lists, so their indexes stay aligned.
     */
    private List<List<Affiliate>> groupMembersList = new ArrayList<List<Affiliate>>();
    private List<String> groupJidList = new ArrayList<String>();

    /**
     * Created on the thread that builds the activity, so its messages run on the UI thread. Work
     * that waits on the server is moved off it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT:
                    // Ignores a second MSG_CONNECT while a login runs. The flag is cleared again
                    // by the offline-message, conflict and closed broadcasts.
                    if (isLogining()) {
                        return;
                    }
                    setLogining(true);
                    // Reconnects on a new thread that first resets the reconnect count to zero.
                    // The thread prepares and runs its own Looper, so it stays in its message loop
                    // after reconnect returns.
                    new Thread() {

                        @Override
                        public void run() {
                            Looper.prepare();
                            MyIMManager.getInstance(MyIMActivity.this).setReconnectCount(0);
                            MyIMManager.getInstance(MyIMActivity.this).reconnect();
                            Looper.loop();
                        }
                    }.start();
                    break;

                case MSG_STOP_REFRESH:
                    // Ends the pull-to-refresh animation without touching the connection.
                    pullDownRefreshView.finishRefresh();
                    break;

                case MSG_REFRESH_LIST:
                    // Rebuilds the adapter and re-evaluates the empty and status hints from
                    // userInfoList.
                    refreshEmptyView();
                    break;

                case MSG_MEMBERS_LOADED:
                    // No group produced a member list, so the avatar build is skipped and
                    // loadingGroups is cleared here instead.
                    if (groupMembersList.size() <= 0) {
                        loadingGroups = false;
                        return;
                    }
                    // Builds avatars for every group whose members were loaded, starting at index
                    // 0 with a fresh empty accumulator list.
                    MyIMManager.getInstance(MyIMActivity.this).buildGroupAvatars(groupMembersList,0,new ArrayList<>(),groupJidList);
                    break;

                // Builds one avatar for a single group. getMembers is a network call, made on a
                // worker thread. Its failures are printed and the avatar is left as is.
                case MSG_GROUP_AFFILIATES: {
                    // msg.obj and the groupJID bundle entry are both filled in by
                    // loadGroupAffiliates.
                    final MultiUserChat muc = (MultiUserChat) msg.obj;
                    final String groupJID = msg.getData().getString("groupJID");
                    // getMembers waits for the server, so it runs off the UI thread. The avatar build
                    // goes back to the UI thread, where its requests answer.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                final List<List<Affiliate>> creGroupAvatarAffiliateList = new ArrayList<List<Affiliate>>();
                                creGroupAvatarAffiliateList.add(muc.getMembers());
                                final List<String> groupJIDList = new ArrayList<String>();
                                groupJIDList.add(groupJID);
                                // With a one-element JID list, the create_group_avatar_over broadcast that
                                // follows carries size 1. Unless a full load runs, that leads only to a
                                // data refresh, and loadingGroups is not touched.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyIMManager.getInstance(MyIMActivity.this).buildGroupAvatars(creGroupAvatarAffiliateList,0,new ArrayList<>(),groupJIDList);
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

                // Redraws the rows already bound without building a new adapter. Before the first
                // build there is nothing to notify.
                case MSG_NOTIFY_DATA:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myim);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        llServerDisconnect = (LinearLayout) findViewById(R.id.ll_server_disconnect);
        listHistoryChat = (ListView) findViewById(R.id.listV_history_chat);
        pullDownRefreshView = (PullDownRefreshView) findViewById(R.id.pulldownrefreshview);
        // Pull-to-refresh either starts a reconnect or only stops the spinner, depending on which
        // status views are showing.
        pullDownRefreshView.setOnRefreshListener(new PullDownRefreshView.OnPullRefreshListener() {

            @Override
            public void onPullCancel() {
            }

            @Override
            public void onPullTouch(MotionEvent motionEvent) {
            }

            @Override
            public void onRefresh() {
                // Neither the hint nor the banner is showing, so the list is normal and a pull
                // reconnects. Each connect branch first clears AppConstant.cameraEnabled, which
                // the reconnect-action and network handlers require to be true before they
                // connect, so they cannot start a second login.
                if (tvHint.getVisibility() != View.VISIBLE && llServerDisconnect.getVisibility() != View.VISIBLE) {
                    AppConstant.cameraEnabled = false;
                    handler.sendEmptyMessage(MSG_CONNECT);
                } else if (llServerDisconnect.getVisibility() != View.VISIBLE && tvHint.getVisibility() == View.VISIBLE
                        && (!tvHint.getText().toString().equals(getResources().getString(R.string.friend_reconnect_server)))
                        && !tvHint.getText().toString().equals(getResources().getString(R.string.friend_server_connecting))) {
                    // The hint shows some other text, such as the empty-list text, with no banner,
                    // so a pull also reconnects.
                    AppConstant.cameraEnabled = false;
                    handler.sendEmptyMessage(MSG_CONNECT);
                } else if (llServerDisconnect.getVisibility() == View.VISIBLE && tvHint.getVisibility() != View.VISIBLE) {
                    // Only the disconnected banner is showing, so a pull reconnects.
                    AppConstant.cameraEnabled = false;
                    handler.sendEmptyMessage(MSG_CONNECT);
                } else {
                    // A reconnecting or connecting hint is already up, or both views show, so the
                    // pull only ends the spinner.
                    handler.sendEmptyMessage(MSG_STOP_REFRESH);
                }
            }
        });
        tvTitle.setText("朋友");
        // Read once here. The touch listener shifts rows by this amount.
        deleteWidth = (int) getResources().getDimension(R.dimen.friend_del_width);

        // Reacts to connection and group broadcasts by action string. AppConstant.cameraEnabled is
        // set only by the conflict and closed branch, and cleared before each reconnect, so at
        // most one reconnect starts per disconnect.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                String action = arg1.getAction();
                // Offline messages have arrived, which marks the end of a login. The list is
                // reloaded and rebuilt, success is announced, and logining is cleared.
                if (action.equals("update_offline_message_acion")) {
                    // A missing extra counts as false, so refreshEmptyView keeps any status hint
                    // that is showing.
                    if (arg1.hasExtra("isUpdateTvHint")) {
                        updateTvHint = arg1.getBooleanExtra("isUpdateTvHint", true);
                    } else {
                        updateTvHint = false;
                    }
                    if (updateTvHint) {
                        pullDownRefreshView.finishRefresh();
                    }
                    loadChatList();
                    refreshEmptyView();
                    // Tells other screens that the connection is back.
                    Intent successIntent = new Intent("xmpp_connection_reconnected_action");
                    sendBroadcast(successIntent);

                    setLogining(false);
                    AppConstant.locationEnabled = false;
                } else if (action.equals("xmpp_reconnection_action")) {
                    AppConstant.cameraEnabled = false;
                    llServerDisconnect.setVisibility(View.GONE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText(R.string.friend_reconnect_server);
                } else if (action.equals("xmpp_connection_conflict_action")
                        || action.equals("xmpp_connection_closed_action")) {
                    // The session was replaced or closed. The banner is shown and cameraEnabled is
                    // set, so the next reconnect broadcast or network return starts a login.
                    AppConstant.locationEnabled = false;
                    AppConstant.cameraEnabled = true;
                    tvHint.setVisibility(View.GONE);
                    llServerDisconnect.setVisibility(View.VISIBLE);
                    setLogining(false);
                    // Only a closed connection also stops the refresh spinner.
                    if (action.equals("xmpp_connection_closed_action")) {
                        handler.sendEmptyMessage(MSG_STOP_REFRESH);
                    }

                } else if (action.equals("xmpp_connection_reconnect_action")) {
                    // Acts once per disconnect, because cameraEnabled is cleared before
                    // MSG_CONNECT is sent.
                    if (AppConstant.cameraEnabled) {
                        AppConstant.cameraEnabled = false;
                        llServerDisconnect.setVisibility(View.GONE);
                        tvHint.setVisibility(View.VISIBLE);
                        tvHint.setText(R.string.friend_reconnect_server);
                        handler.sendEmptyMessage(MSG_CONNECT);
                    }
                } else if (action.equals("added_group_over")) {
                    // A group changed, so every bitmap cache is cleared and avatars are loaded
                    // again.
                    MyIMActivity.this.bitmapUtils.clearCache();
                    MyIMActivity.this.bitmapUtils.clearDiskCache();
                    MyIMActivity.this.bitmapUtils.clearMemoryCache();
                    // A missing or empty groupJID reloads members for every group. A given JID
                    // rebuilds only that group's avatar.
                    String groupJid = "";
                    if (arg1.hasExtra("groupJID")) {
                        groupJid = arg1.getStringExtra("groupJID");
                    }
                    if (groupJid.equals("")) {
                        loadGroupMembers();
                    } else {
                        loadGroupAffiliates(groupJid);
                    }
                }else if(action.equals("create_group_avatar_over")){
                    // A missing extra reads as 0, which leads to the notify-only branch unless a
                    // full load is running.
                    int groupJIDListSize = arg1.getIntExtra("groupJIDList.size",0);
                    // A batch of more than one group, or any batch while loadGroupMembers runs,
                    // rebuilds the whole list and ends the group-loading state. Otherwise a
                    // single-group batch only refreshes the rows that are already bound.
                    if(groupJIDListSize > 1 || loadingGroups){
                        handler.sendEmptyMessage(MSG_REFRESH_LIST);
                        loadingGroups = false;
                    }else{
                        handler.sendEmptyMessage(MSG_NOTIFY_DATA);
                    }
                }else if(action.equals("kicked_group_action")){
                    // Being kicked from a group needs no handling here.
                }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    // Ignores connectivity changes that leave no network. Otherwise it reconnects
                    // only if the last broadcast closed the connection.
                    if(!SignVerifier.isNetworkAvailable(MyIMActivity.this)){
                        return;
                    }
                    if(AppConstant.cameraEnabled){
                        AppConstant.cameraEnabled = false;
                        llServerDisconnect.setVisibility(View.GONE);
                        tvHint.setVisibility(View.VISIBLE);
                        tvHint.setText(R.string.friend_reconnect_server);
                        handler.sendEmptyMessage(MSG_CONNECT);
                    }
                }
            }
        };
        // Registers every action that onReceive compares against.
        IntentFilter filter = new IntentFilter();
        filter.addAction("create_group_avatar_over");
        filter.addAction("update_offline_message_acion");
        filter.addAction("xmpp_reconnection_action");
        filter.addAction("xmpp_connection_conflict_action");
        filter.addAction("xmpp_connection_closed_action");
        filter.addAction("xmpp_connection_reconnect_action");
        filter.addAction("added_group_over");
        filter.addAction("kicked_group_action");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerAppReceiver(receiver, filter);

        // Makes sure the tables exist before loadChatList and the tap handler query them.
        ChatDataManager.getInstance(this).createUserChatTable();
        ChatDataManager.getInstance(this).createUserInfoTable();
        ChatDataManager.getInstance(this).createJoinGroupTable();

        // A missing cache value counts as not bound. When bound, reconnect is called right here on
        // the UI thread, and logining is set first, so taps and pull-to-refresh connects stay
        // blocked until a login broadcast clears it.
        Boolean isBind = CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null ? false :
                (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE");
        if (isBind) {
            setLogining(true);
            MyIMManager.getInstance(MyIMActivity.this).reconnect();
        }

        // Builds the add menu once as a focusable popup of fixed size from dimen resources. All
        // three entries share itemClickListener.
        View view = getLayoutInflater().inflate(R.layout.view_friend_popup_window, null);
        popupWindow = new PopupWindow(view, (int) getResources().getDimension(R.dimen.friend_popup_window_width),
                (int) getResources().getDimension(R.dimen.friend_popup_window_height), true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_friend_popuwindow));
        LinearLayout llAddFriend = (LinearLayout) view.findViewById(R.id.ll_add_friend);
        LinearLayout llCreateGroup = (LinearLayout) view.findViewById(R.id.ll_create_group_chat);
        LinearLayout llScan = (LinearLayout) view.findViewById(R.id.ll_scan);
        llAddFriend.setOnClickListener(itemClickListener);
        llCreateGroup.setOnClickListener(itemClickListener);
        llScan.setOnClickListener(itemClickListener);
    }

    /**
     * Finds the first stored row whose delete button is visible, moves its content back to left 0,
     * hides the button and stops there. Only one row is expected to be open, since every row sets
     * the single itemSlidOpen flag.
     */
    private void resetSlidePosition() {
        Set<String> keys = itemViewMap.keySet();
        for (String key : keys) {
            View convertView = itemViewMap.get(key);
            TextView tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
            if (tvDelete.getVisibility() == View.VISIBLE) {
                LinearLayout llFriendItem = (LinearLayout) convertView.findViewById(R.id.ll_friend_item);
                llFriendItem.setLeft(0);
                tvDelete.setVisibility(View.GONE);
                itemSlidOpen = false;
                break;
            }
        }
    }

    /**
     * Rebuilds userInfoList from the stored session JSON, in cursor order. A group session is kept
     * only when its group JID matches a groupJID in the current group info list. Otherwise a
     * stored session row is deleted and the group's chat table is dropped.
     */
    private void loadChatList() {
        userInfoList.clear();
        Cursor userChatInfoCursor = ChatDataManager.getInstance(this).queryUserChatInfo();
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run. Every
        // branch below advances the cursor, which ends the loop.
        userChatInfoCursor.moveToFirst();
        while (!userChatInfoCursor.isAfterLast()) {
            String imUserInfoJson = userChatInfoCursor.getString(userChatInfoCursor
                    .getColumnIndex("chat_for_user_info"));
            ChatSession imUserInfo = MyIMManager.getInstance(MyIMActivity.this).parseImUserInfo(imUserInfoJson);
            if (imUserInfo.isGroupChat()) {
                // Copies the group info list, then checks the session against it.
                List<Map<String, String>> groupInfoList = new ArrayList<Map<String, String>>();
                groupInfoList.addAll(MyIMManager.getInstance(this).getGroupInfoList());

                boolean canAdd = false;
                // Removes the resource after the last '/', so room@conf/alice becomes room@conf. A
                // JID with no '/', or one at index 0, is compared as is.
                String cuurentGroupJID = imUserInfo.getMsgFrom();
                if (cuurentGroupJID.indexOf("/") > 0) {
                    cuurentGroupJID = cuurentGroupJID.substring(0, cuurentGroupJID.lastIndexOf("/"));
                }
                for (Map<String, String> groupMap : groupInfoList) {
                    if (cuurentGroupJID.equals(groupMap.get("groupJID"))) {
                        canAdd = true;
                        break;
                    }
                }
                if (canAdd) {
                    userInfoList.add(imUserInfo);
                    userChatInfoCursor.moveToNext();
                } else {
                    ChatDataManager.getInstance(this).deleteUserChatInfo(String.valueOf(userInfoList.size() + 1));
                    ChatDataManager.getInstance(this).dropTable(ChatDataManager.getInstance(this)
                            .buildChatTableName(true, imUserInfo.getUserId()));
                    userChatInfoCursor.moveToNext();
                }
            } else {
                userInfoList.add(imUserInfo);
                userChatInfoCursor.moveToNext();
            }
        }
        // The cursor is closed only after the loop has read every row.
        userChatInfoCursor.close();
    }

    /**
     * Loads every group's member list, one group after another, on a worker thread, because each
     * getMembers call waits for the server. A call made while a load is running returns at once.
     * loadingGroups is cleared later by the handler or by the avatar-done broadcast, not here.
     */
    private void loadGroupMembers(){
        if(loadingGroups){
            return;
        }
        loadingGroups = true;
        new Thread() {
            public void run() {
                // The shared lists are cleared and filled on the worker thread. The handler reads
                // them only after MSG_MEMBERS_LOADED.
                groupMembersList.clear();
                groupJidList.clear();
                List<Map<String, String>> mAllGroupList = MyIMManager.getInstance(MyIMActivity.this).getGroupInfoList();
                for(int i=0;i<mAllGroupList.size();i++){
                    try {
                        String groupJid = mAllGroupList.get(i).get("groupJID");
                        MultiUserChat multiUserChat = null;
                        // The JID is parsed as a bare entity JID. A malformed one throws
                        // XmppStringprepException and only that group is skipped.
                        multiUserChat = MyIMManager.getInstance(MyIMActivity.this).getMultiUserChatManager()
                                .getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(groupJid));

                        List<Affiliate> membersList = multiUserChat.getMembers();
                        groupMembersList.add(membersList);
                        groupJidList.add(groupJid);
                    } catch (XmppStringprepException e1) {
                        e1.printStackTrace();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    } catch (SmackException.NoResponseException e1) {
                        e1.printStackTrace();
                    } catch (SmackException.NotConnectedException e1) {
                        e1.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e1) {
                        e1.printStackTrace();
                    }catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                // Sent even when every group failed. The handler then finds an empty list and
                // clears loadingGroups.
                handler.sendEmptyMessage(MSG_MEMBERS_LOADED);
            }
        }.start();
    }

    /**
     * Looks up the group chat on the calling thread, then hands it to MSG_GROUP_AFFILIATES.
     * getView calls this as well. A JID that throws XmppStringprepException is only printed, and no message is sent.
     */
    private void loadGroupAffiliates(String groupJid){
        try {
            MultiUserChat multiUserChat = null;
            multiUserChat = MyIMManager.getInstance(MyIMActivity.this).getMultiUserChatManager()
                    .getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(groupJid));
            // Hand the group chat to the handler, which builds the group avatar from its members.
            Message msg = new Message();
            // The chat object goes in obj and the JID in the data bundle, which is where
            // MSG_GROUP_AFFILIATES reads them.
            msg.obj = multiUserChat;
            msg.what = MSG_GROUP_AFFILIATES;
            Bundle bundle = new Bundle();
            bundle.putString("groupJID", groupJid);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read and write of logining go through loginLock, because reconnect threads, the receiver and
     * the UI all touch it.
     */
    private boolean isLogining(){
        synchronized (loginLock) {
            return logining;
        }
    }

    private void setLogining(boolean islogining){
        synchronized (loginLock) {
            this.logining = islogining;
        }
    }

    /**
     * Chooses between the empty-list hint, a status hint and the list, then builds a new adapter
     * and broadcasts the unread total. The empty-list paths return early: they show the empty-list
     * hint, broadcast the hide-unread action, and build no adapter. Example: the hint is hidden,
     * the banner shows and the list is empty, so the banner is hidden, the empty-list hint shown,
     * and the method returns.
     */
    private void refreshEmptyView() {
        if (tvHint.getVisibility() == View.VISIBLE) {
            // The hint text is compared with the literal empty-list text to tell the empty state
            // from a connection status.
            if (tvHint.getText().toString().equals("暂无聊天记录")) {
                if (userInfoList != null && userInfoList.size() > 0) {
                    tvHint.setVisibility(View.GONE);
                }
            } else if (updateTvHint) {
                if (userInfoList == null || userInfoList.size() <= 0) {
                    llServerDisconnect.setVisibility(View.GONE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("暂无聊天记录");
                    Intent unreadMsgIntent = new Intent(
                            "friend_hide_unread_msg_num_action");
                    sendBroadcast(unreadMsgIntent);
                    return;
                }
                tvHint.setVisibility(View.GONE);
            }
        } else {
            if (llServerDisconnect.getVisibility() == View.VISIBLE) {
                llServerDisconnect.setVisibility(View.GONE);
                if (userInfoList == null || userInfoList.size() <= 0) {
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("暂无聊天记录");
                    Intent unreadMsgIntent = new Intent(
                            "friend_hide_unread_msg_num_action");
                    sendBroadcast(unreadMsgIntent);
                    return;
                }
            } else {
                if (userInfoList == null || userInfoList.size() <= 0) {
                    llServerDisconnect.setVisibility(View.GONE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("暂无聊天记录");
                    Intent unreadMsgIntent = new Intent(
                            "friend_hide_unread_msg_num_action");
                    sendBroadcast(unreadMsgIntent);
                    return;
                }
            }
        }

        // A new adapter is made on each call. It reads userInfoList by position and reuses
        // convertView when the ListView supplies one.
        adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup arg2) {
                final ChatSession imUserInfo = userInfoList.get(position);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.list_item_myim, null);
                }
                ImageView imgAvatar = (ImageView) convertView
                        .findViewById(R.id.img_friend_item_avatar);
                TextView tvName = (TextView) convertView
                        .findViewById(R.id.tv_chat_name);
                TextView tvLastChat = (TextView) convertView
                        .findViewById(R.id.tv_last_chattxt);
                TextView tvDatetime = (TextView) convertView
                        .findViewById(R.id.tv_friend_datetime);
                TextView tvUnreadMsgNum = (TextView) convertView
                        .findViewById(R.id.tv_unread_msg_num);
                final LinearLayout llFriendItem = (LinearLayout) convertView
                        .findViewById(R.id.ll_friend_item);

                final TextView tvDelete = (TextView) convertView
                        .findViewById(R.id.tv_delete);

                if (imUserInfo.isGroupChat()) {
                    File avatarFile = ImageCache.getInstance(MyIMActivity.this)
                            .getFile(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")) + ".jpg");
                    if (avatarFile.exists() && avatarFile.length() > 0) {
                        imgAvatar.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()));
                        imgAvatar.setBackgroundDrawable(null);
                    } else {
                        // With no file, or an empty one, the row shows the default group icon and
                        // asks for this one group's avatar, unless a full member load or a login
                        // is running. Each bind of the row asks again until the file exists.
                        imgAvatar.setImageBitmap(null);
                        imgAvatar.setBackgroundResource(R.drawable.icon_friend_group);
                        if (!loadingGroups && !isLogining()) {
                            loadGroupAffiliates(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")));
                        }
                    }
                } else {
                    // One-to-one rows load their avatar URL through the inherited bitmapUtils, or
                    // show the default head image when the avatar is null or empty.
                    if (imUserInfo.getAvatar() != null && !imUserInfo.getAvatar().equals("")) {
                        bitmapUtils.display(imgAvatar, imUserInfo.getAvatar());
                    } else {
                        imgAvatar.setBackgroundResource(R.drawable.default_head);
                    }
                }

                tvName.setText(imUserInfo.getName());
                tvLastChat.setText(imUserInfo.getLastMessage());
                // The stored time is an epoch-millisecond string. An empty or null value shows no
                // time.
                if (imUserInfo.getDateTime() != null && !imUserInfo.getDateTime().isEmpty()) {
                    Date messageTime = new Date(Long.parseLong(imUserInfo.getDateTime()));
                    tvDatetime.setText(dateFormat.format(messageTime));
                } else {
                    tvDatetime.setText("");
                }

                // An empty string or the text "null" hides the unread badge.
                if (imUserInfo.getUnreadMsgNum().equals("") || imUserInfo.getUnreadMsgNum().equals("null")) {
                    tvUnreadMsgNum.setText("");
                    tvUnreadMsgNum.setVisibility(View.GONE);
                } else {
                    tvUnreadMsgNum.setText(imUserInfo.getUnreadMsgNum());
                    tvUnreadMsgNum.setVisibility(View.VISIBLE);
                }

                // Deletes the stored session row and drops its chat table, then reloads and
                // rebuilds the list. The open-row flags are cleared because the rebuilt rows all
                // start closed.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatDataManager.getInstance(MyIMActivity.this).deleteUserChatInfo(String.valueOf(position + 1));
                        ChatDataManager.getInstance(MyIMActivity.this).dropTable(ChatDataManager.getInstance(MyIMActivity.this)
                                .buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));

                        loadChatList();
                        refreshEmptyView();
                        itemSlidOpen = false;
                        closeSlidePending = false;

                    }
                });
                // Keeps the row root view so the touch listener can set its pressed and normal
                // backgrounds.
                final View convertViewTmp = convertView;
                // Returns true for every event, so the row handles taps and swipes itself rather
                // than through ListView item clicks. The row state lives in the activity fields
                // shared by all rows.
                llFriendItem.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            // Highlights the row and records the start X. If some row is open, it
                            // is closed, and the up of this gesture is then consumed without
                            // opening a chat.
                            case MotionEvent.ACTION_DOWN:
                                itemMoved = false;
                                convertViewTmp.setBackgroundResource(R.color.view_clicked_bg);
                                downRawX = event.getRawX();
                                if (itemSlidOpen) {
                                    resetSlidePosition();
                                    closeSlidePending = true;
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                itemMoved = true;
                                moveRawX = event.getRawX();
                                int dx = (int) (moveRawX - downRawX);
                                // Beyond 20 pixels the gesture counts as a swipe, and pull-down is
                                // turned off so the list refresh does not react to it. Example:
                                // down at 300 and move to 250 gives dx of -50, so the row shifts
                                // left by deleteWidth and its delete button shows. A rightward
                                // swipe closes it.
                                if (Math.abs(dx) > 20) {
                                    pullDownRefreshView.setCanPullDown(false);
                                    pullDownRefreshView.finishRefresh();
                                    if (dx > 0) {
                                        llFriendItem.setLeft(0);
                                        tvDelete.setVisibility(View.GONE);
                                        itemSlidOpen = false;
                                    } else if (dx < 0) {
                                        llFriendItem.setLeft(-deleteWidth);
                                        tvDelete.setVisibility(View.VISIBLE);
                                        itemSlidOpen = true;
                                    }
                                } else {
                                    // Within the threshold the gesture may still be a vertical
                                    // pull, so pull-down stays enabled.
                                    pullDownRefreshView.setCanPullDown(true);
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                upRawX = event.getRawX();
                                int dx1 = (int) (upRawX - downRawX);
                                // When no move event came between down and up, the up applies the
                                // same 20-pixel swipe rule using the down and up positions.
                                if (!itemMoved && Math.abs(dx1) > 20) {
                                    pullDownRefreshView.setCanPullDown(false);
                                    pullDownRefreshView.finishRefresh();
                                    if (dx1 > 0) {
                                        llFriendItem.setLeft(0);
                                        tvDelete.setVisibility(View.GONE);
                                        itemSlidOpen = false;
                                    } else if (dx1 < 0) {
                                        llFriendItem.setLeft(-deleteWidth);
                                        tvDelete.setVisibility(View.VISIBLE);
                                        itemSlidOpen = true;
                                    }
                                } else {
                                    pullDownRefreshView.setCanPullDown(true);
                                }
                                // Restores the row background and enables pull-down again for the
                                // next gesture.
                                convertViewTmp.setBackgroundResource(R.color.white);
                                pullDownRefreshView.setCanPullDown(true);
                                // This gesture only closed a previously open row, so it ends here.
                                if (closeSlidePending) {
                                    closeSlidePending = false;
                                    return true;
                                }
                                // A chat opens only when no row is open and the finger did not end
                                // more than 20 pixels to the right. Example: down at 100 and up at
                                // 130 gives dx1 of 30, so nothing opens. Left swipes set
                                // itemSlidOpen and are excluded too.
                                if (itemSlidOpen || dx1 > 20) {

                                } else {
                                    final ChatSession imUserInfo1 = userInfoList.get(position);
                                    // Opening a chat is refused while reconnecting, while
                                    // connecting, while the banner shows, or while a login is in
                                    // flight.
                                    if (tvHint.getVisibility() == View.VISIBLE && (tvHint.getText().toString().equals(
                                            getResources().getString(R.string.friend_reconnect_server)) ||
                                            tvHint.getText().toString().equals(getResources().getString(R.string.friend_server_connecting)))
                                            || llServerDisconnect.getVisibility() == View.VISIBLE || isLogining()) {
                                        showToast("请连接服务器后重试");
                                        return true;
                                    }
                                    // Finds the group whose JID, up to its '@', equals the
                                    // session's userId, then checks that the user is still in the
                                    // room.
                                    if (imUserInfo1.isGroupChat()) {
                                        List<Map<String, String>> groupInfoList = MyIMManager.getInstance(MyIMActivity.this)
                                                .getGroupInfoList();
                                        for (int i = 0; i < groupInfoList.size(); i++) {
                                            String cuurentGroupId = groupInfoList.get(i).get("groupJID").substring(0,
                                                    groupInfoList.get(i).get("groupJID").lastIndexOf("@"));
                                            if (cuurentGroupId.equals(imUserInfo1.getUserId())) {
                                                try {
                                                    // Without a chat manager there is no connection to
                                                    // check against, so the tap is consumed and nothing
                                                    // opens.
                                                    if (null == MyIMManager.getInstance(MyIMActivity.this)
                                                            .getMultiUserChatManager()) {
                                                        return true;
                                                    }
                                                    MultiUserChat multiUserChat = MyIMManager
                                                            .getInstance(MyIMActivity.this)
                                                            .getMultiUserChatManager()
                                                            .getMultiUserChat(
                                                                    org.jxmpp.jid.impl.JidCreate.entityBareFrom(imUserInfo1.getMsgFrom()
                                                                            .substring(0,
                                                                                    imUserInfo1.getMsgFrom().lastIndexOf("/"))));
                                                   // The user is not in the room. A dialog offers to
                                                   // rejoin, and the tap ends without opening the chat.
                                                   // The rejoin runs only when the dialog button is
                                                   // pressed.
                                                   if(!multiUserChat.isJoined()){
                                                       showSimpleDialog(
                                                               getResources().getString(R.string.dialog_title_prompt),
                                                               getResources().getString(R.string.friend_join_group_fail),
                                                               "确定", new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog,
                                                                                       int which) {
                                                                       showLoadingDialog();
                                                                       dialog.dismiss();
                                                                       // join waits for the server, so the rejoin runs off the UI thread.
                                                                       new Thread() {
                                                                           @Override
                                                                           public void run() {
                                                                               try {
                                                                                   // The stored join time is keyed by msgFrom up to its
                                                                                   // '@'. A value of "-1" means no time is stored.
                                                                                   Cursor joinGroupCursor = ChatDataManager.getInstance(MyIMActivity.this)
                                                                                           .queryJoinGroupTime(imUserInfo.getMsgFrom()
                                                                                                   .substring(0, imUserInfo.getMsgFrom().lastIndexOf("@")));
                                                                                   String joinGroupTime = "-1";
                                                                                   if (joinGroupCursor.getCount() > 0) {
                                                                                       joinGroupCursor.moveToFirst();
                                                                                       joinGroupTime = joinGroupCursor.getString(0);
                                                                                   }
                                                                                   joinGroupCursor.close();
                                                                                   MucEnterConfiguration.Builder mucBuilder;
                                                                                   // With no stored time, the room is entered with the
                                                                                   // account id as nickname and no history request.
                                                                                   // Otherwise history is requested from the time that
                                                                                   // getHistorySinceTime derives from the stored value.
                                                                                   if (joinGroupTime.equals("-1")) {
                                                                                       mucBuilder = multiUserChat
                                                                                               .getEnterConfigurationBuilder(
                                                                                                       org.jxmpp.jid.parts.Resourcepart.from(loginModel.accountId))
                                                                                               .withPassword(null)
                                                                                               .timeoutAfter(10 * 1000);
                                                                                   } else {
                                                                                       long requestJoinGroupTime = MyIMManager
                                                                                               .getInstance(MyIMActivity.this)
                                                                                               .getHistorySinceTime(
                                                                                                       Long.parseLong(joinGroupTime));
                                                                                       mucBuilder = multiUserChat
                                                                                               .getEnterConfigurationBuilder(
                                                                                                       org.jxmpp.jid.parts.Resourcepart.from(loginModel.accountId))
                                                                                               .requestHistorySince(
                                                                                                       new Date(requestJoinGroupTime))
                                                                                               .withPassword(null)
                                                                                               .timeoutAfter(10 * 1000);
                                                                                   }
                                                                                   // join waits up to 10 seconds, the 10 * 1000 ms
                                                                                   // timeout above, with the loading dialog shown.
                                                                                   // Failures are only printed, and the dialog is
                                                                                   // dismissed either way.
                                                                                   multiUserChat.join(mucBuilder.build());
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
                                                                               // Dismisses the loading dialog on the UI thread,
                                                                               // whether or not the join succeeded.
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
                                                       return true;
                                                   }
                                                } catch (XmppStringprepException e) {
                                                    e.printStackTrace();
                                                }
                                                // Stops after the matching group, whether or not it
                                                // was joined.
                                                break;
                                            }
                                        }
                                        /**
                                         * 如果群与用户自动昵称冲突且没有处理冲突，则不进入群聊天
                                         */
                                        List<String> confirmGroupList = MyIMManager.getInstance(MyIMActivity.this).getConflictGroupJids();
                                        // Each conflicted JID is cut at its last '@' and compared
                                        // with the session's userId. For example, g1@conf becomes
                                        // g1. A match shows the notice and consumes the tap.
                                        for (int i = 0; i < confirmGroupList.size(); i++) {
                                            String confirmGroupJid = confirmGroupList.get(i).substring(0, confirmGroupList.get(i).lastIndexOf("@"));
                                            if (imUserInfo1.getUserId().equals(confirmGroupJid)) {
                                                showSimpleDialog(
                                                        getResources().getString(R.string.dialog_title_prompt),
                                                        getResources().getString(R.string.friend_group_nick_conflict), "确定", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                return true;
                                            }

                                        }
                                    }
                                    // Clears the unread count before opening the chat. The stored
                                    // JSON that matches the old session is replaced with JSON that
                                    // has an empty count, then the list is reloaded and rebuilt so
                                    // the badge and the total update.
                                    if (imUserInfo1.getUnreadMsgNum() != null && !imUserInfo1.getUnreadMsgNum().equals("")) {
                                        try {
                                            String beforeUserInfo = MyIMManager.getInstance(MyIMActivity.this)
                                                    .imUserInfoToJson(imUserInfo1);
                                            imUserInfo1.setUnreadMsgNum("");
                                            ChatDataManager.getInstance(MyIMActivity.this).replaceUserChatInfo(beforeUserInfo,
                                                    MyIMManager.getInstance(MyIMActivity.this).imUserInfoToJson(imUserInfo1));

                                            loadChatList();
                                            refreshEmptyView();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Intent intent = new Intent(MyIMActivity.this,
                                            ChatActivity.class);
                                    // The session object is passed to ChatActivity under the
                                    // IM_User_Info extra.
                                    intent.putExtra("IM_User_Info", imUserInfo1);
                                    startActivity(intent);
                                }
                                break;

                            // A cancelled gesture drops any pending close and restores the
                            // background. An open row stays open.
                            case MotionEvent.ACTION_CANCEL:
                                closeSlidePending = false;
                                itemMoved = false;
                                convertViewTmp.setBackgroundResource(R.color.white);
                                break;
                        }
                        return true;
                    }
                });
                // Records the view under this position for resetSlidePosition.
                itemViewMap.put(String.valueOf(position), convertView);
                return convertView;
            }

            @Override
            public long getItemId(int arg0) {
                // Item ids are simply positions, so they change when sessions are removed.
                return arg0;
            }

            @Override
            public Object getItem(int arg0) {
                return userInfoList.get(arg0);
            }

            @Override
            public int getCount() {
                return userInfoList.size();
            }
        };
        listHistoryChat.setAdapter(adapter);

        unreadCount = 0;
        // Adds up the parsed unread counts, skipping empty and "null" values. Example: "3", "" and
        // "12" give 15.
        for (ChatSession imuserInfo : userInfoList) {
            if (!imuserInfo.getUnreadMsgNum().equals("") && !imuserInfo.getUnreadMsgNum().equals("null")
                    && imuserInfo.getUnreadMsgNum() != null) {
                unreadCount += Integer.parseInt(imuserInfo.getUnreadMsgNum());
            }
        }

        if (unreadCount > 0) {
            Intent unreadMsgIntent = new Intent(
                    "friend_unread_msg_num_action");
            // Totals above 999 are sent as "999". For example, 1200 is reported as "999".
            if (unreadCount > 999) {
                unreadMsgIntent.putExtra("allUnreadMsgNum", "999");
            } else {
                unreadMsgIntent.putExtra("allUnreadMsgNum",
                        String.valueOf(unreadCount));
            }
            sendBroadcast(unreadMsgIntent);
        } else {
            Intent unreadMsgIntent = new Intent(
                    "friend_hide_unread_msg_num_action");
            sendBroadcast(unreadMsgIntent);
        }
    }

    /**
     * Handles the header buttons, all of which are refused while reconnecting, connecting,
     * disconnected or logging in. img_add toggles the popup, showing it below the button at the
     * dimen offsets.
     */
    public void onClick(View v) {
        if ((tvHint.getVisibility() == View.VISIBLE && (tvHint.getText().toString().equals(
                getResources().getString(R.string.friend_reconnect_server)) || tvHint.getText().toString().equals(getResources().getString(R.string.friend_server_connecting))))
                || llServerDisconnect.getVisibility() == View.VISIBLE || isLogining()) {
            showToast("请连接服务器后重试");
            return;
        }
        switch (v.getId()) {
            case R.id.img_contact:
                Intent contactIntent = new Intent(MyIMActivity.this, FriendContactsActivity.class);
                startActivity(contactIntent);
                break;

            case R.id.img_group:
                Intent intent = new Intent(MyIMActivity.this, FriendGroupActivity.class);
                startActivity(intent);
                break;

            case R.id.img_add:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        popupWindow.showAsDropDown(findViewById(R.id.img_add),
                                (int) getResources().getDimension(R.dimen.friend_popup_window_xoffset),
                                (int) getResources().getDimension(R.dimen.friend_popup_window_yoffset));
                    }
                }
                break;
        }
    }

    /**
     * Each popup entry starts its screen and then closes the popup. Group creation is started
     * through the parent activity with a count of "0" and a flag of "createGroup", so its result
     * is delivered to the parent.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_add_friend:
                    Intent addIntent = new Intent(MyIMActivity.this, AddFriendActivity.class);
                    startActivity(addIntent);
                    popupWindow.dismiss();
                    break;

                case R.id.ll_create_group_chat:
                    Intent createGroupChatIntent = new Intent(MyIMActivity.this, QueryContactsActivity.class);
                    createGroupChatIntent.putExtra("count", "0");
                    createGroupChatIntent.putExtra("flag", "createGroup");
                    getParent().startActivityForResult(createGroupChatIntent, 0);
                    popupWindow.dismiss();
                    break;

                case R.id.ll_scan:
                    Intent scanIntent = new Intent(MyIMActivity.this, Capture.class);
                    startActivity(scanIntent);
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}

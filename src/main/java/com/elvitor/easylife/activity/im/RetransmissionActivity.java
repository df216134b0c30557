/*
 * Lets the user pick a chat target and forward one text message to it, taken from the launching
 * intent's "message" extra. Recent sessions come from the local chat database and are shown first.
 * Contacts come from a signed HTTP response and groups from the IM manager, and together they form
 * the pool that the search box filters. Picking a target sends a ping, and the ping's reply
 * listener sends the message, then hands the result to the main-thread handler. The handler stores
 * the record and polls its status, while a receipt broadcast can mark the stored record delivered.
 * The sending flag, currentTarget and the shared timer tie these asynchronous steps together.
 */
package com.elvitor.easylife.activity.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.messaging.MessageStatusTask;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on loginModel, bitmapUtils and the dialog, toast, error and title helpers inherited from
 * BaseActivity.
 */
public class RetransmissionActivity extends BaseActivity {

    private EditText searchInput;
    private LinearLayout searchResultLayout;
    private LinearLayout normalLayout;
    private ListView searchResultList;
    private ListView recentChatList;
    private ImageView clearImage;
    /**
     * Backs the recent-chat list; position indexes from that list's click listener are read
     * straight from here, so the adapter must be built from this same list.
     */
    private List<ChatSession> recentUsers = new ArrayList<ChatSession>();
    /**
     * Full search pool, holding contacts from the HTTP response followed by groups appended in
     * loadGroups; it is not shown directly.
     */
    private List<ChatSession> contactList = new ArrayList<ChatSession>();
    /**
     * Rebuilt from contactList on every text change and read by the search list's adapter and
     * click listener.
     */
    private List<ChatSession> searchResults = new ArrayList<ChatSession>();
    /**
     * Holds whichever adapter refreshList built last, for either list.
     */
    private BaseAdapter adapter;
    /**
     * Kept so it can be removed before a replacement is registered and again in onDestroy;
     * otherwise it would stay attached to the shared connection.
     */
    private StanzaListener groupInfoListener;
    /**
     * Text to forward; it is copied into each outgoing MyChatInfo and passed on to the contact and
     * group pickers.
     */
    private String message = "";
    /**
     * Set when a recent-chat item is tapped and checked by that same listener to ignore further
     * taps. It is cleared when sendChatMessage reports a failure or when the status task finishes.
     */
    private boolean sending = false;

    /**
     * Handler codes: the send result from the ping listener, then the success and failure toasts.
     */
    private final int MSG_SEND_RESULT = 0;
    private final int MSG_SEND_SUCCESS = 1;
    /**
     * Select which list refreshList builds its adapter for; their values overlap with the handler
     * codes but the two sets are never compared with each other.
     */
    private final int FLAG_RECENT = 0;
    private final int FLAG_SEARCH = 1;
    private final int MSG_SEND_FAILED = 2;

    /**
     * Runs the MessageStatusTask; onFinished cancels it after the first report.
     */
    private Timer timer = new Timer();
    /**
     * Set only after a message was handed to the chat without an exception; the receipt receiver
     * and the handler use it to build the chat table name, and the handler skips polling while it
     * is null.
     */
    private ChatSession currentTarget = null;

    /**
     * Binds the views, wires the search box and both lists, starts loading recent chats and
     * contacts, and registers for message receipts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retransmission);
        searchInput = (EditText) findViewById(R.id.editText_search);
        searchResultLayout = (LinearLayout) findViewById(R.id.ll_search_result);
        normalLayout = (LinearLayout) findViewById(R.id.ll_normal);
        searchResultList = (ListView) findViewById(R.id.listV_search_result);
        recentChatList = (ListView) findViewById(R.id.listV_recent_chat);
        clearImage = (ImageView) this.findViewById(R.id.img_clear);
        message = getIntent().getStringExtra("message");

        //为输入框添加监听事件
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Filters with a case-sensitive String.contains on each contact's name; for example
            // contacts "Anna" and "Hannah" with input "an" yield only "Hannah".
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String str = s.toString();
                // The clear icon appears only while there is text; tapping it empties the field
                // and brings control back through this method.
                if (str.length() > 0) {
                    clearImage.setVisibility(View.VISIBLE);
                } else {
                    clearImage.setVisibility(View.GONE);
                }
                // Cleared first so each keystroke reflects only the current text, not earlier
                // matches.
                searchResults.clear();
                for (ChatSession imUserInfo : contactList) {
                    if (imUserInfo.getName().contains(str)) {
                        searchResults.add(imUserInfo);
                    }
                }
                // Search results replace the normal layout only for non-empty text with at least
                // one match; a query with no matches leaves the normal layout visible.
                if (str.length() > 0) {
                    if (searchResults.size() > 0) {
                        searchResultLayout.setVisibility(View.VISIBLE);
                        normalLayout.setVisibility(View.GONE);
                        // Builds a new adapter on every matching keystroke, since refreshList
                        // never reuses one.
                        refreshList(FLAG_SEARCH);
                    } else {
                        normalLayout.setVisibility(View.VISIBLE);
                        searchResultLayout.setVisibility(View.GONE);
                    }
                } else {
                    normalLayout.setVisibility(View.VISIBLE);
                    searchResultLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 为最近聊天记录列表添加监听器
        recentChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A second tap while a send is in flight is ignored, so the same text is not sent
                // twice from this list.
                if (sending) {
                    return;
                }
                sending = true;
                // recentUsers is the list behind this ListView's adapter, so the tapped position
                // maps directly to a session.
                final ChatSession imUserInfo = recentUsers.get(position);
                // Builds an outgoing text record; the same object later goes to the network, the
                // database and the handler bundle.
                final MyChatInfo myChatInfo = new MyChatInfo();
                myChatInfo.setAccId(loginModel.accountId);
                myChatInfo.setChatDirection("right");
                myChatInfo.setMessage(message);
                myChatInfo.setMessageType("text");
                myChatInfo.setNickName(MyIMManager.getInstance(RetransmissionActivity.this).getAccountNickname());
                myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
                // This id doubles as the XMPP stanza id and as the database key, which lets the
                // receipt receiver and MessageStatusTask find the stored record.
                myChatInfo.setMessageId(MyIMManager.getInstance(RetransmissionActivity.this).generateStanzaId());

                // 发送Ping请求成功,发送消息
                try {
                    // The message itself is only sent from the ping reply listener, so an error
                    // reply or no reply stops the send; the return below leaves the rest to that
                    // listener.
                    MyIMManager.getInstance(RetransmissionActivity.this).sendPingRequest(loginModel.accountId, MyIMManager.getInstance(RetransmissionActivity.this).generateMessagePingId(), new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            // Unregisters itself first so a later stanza cannot run the send a
                            // second time.
                            MyIMManager.getInstance(RetransmissionActivity.this).getConnection().removeAsyncStanzaListener(this);
                            if (packet.getError() == null) {
                                try {
                                    // Encoded only on this path; sendChatMessage decodes it again
                                    // before the record is stored.
                                    myChatInfo.setMessage(MyIMManager.getInstance(RetransmissionActivity.this).urlEncode(myChatInfo.getMessage()));

                                    // This local variable shadows the field and holds the short
                                    // JSON body rather than the plain text.
                                    String message = MyIMManager.getInstance(RetransmissionActivity.this).toShortJson(myChatInfo);
                                    org.jivesoftware.smack.packet.Message chatMsg = new org.jivesoftware.smack.packet.Message();
                                    chatMsg.setBody(message);
                                    // Giving the stanza the message id means replies about this
                                    // stanza carry the same id.
                                    chatMsg.setStanzaId(myChatInfo.getMessageId());

                                    // A group JID is recovered from msgFrom by cutting at the last
                                    // "/", e.g. "room@service/" becomes "room@service".
                                    if (imUserInfo.isGroupChat()) {
                                        MultiUserChat multiUserChat = MyIMManager.getInstance(RetransmissionActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(
                                                imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"))));
                                        multiUserChat.sendMessage(chatMsg);
                                    } else {
                                        // Single chats address the user's full JID built from the
                                        // user id, then reduced to an entity bare JID.
                                        Chat chat = MyIMManager.getInstance(RetransmissionActivity.this).getChatManager().createChat(JidCreate.entityBareFrom(MyIMManager.getInstance(RetransmissionActivity.this).toFullJid(imUserInfo.getUserId())));
                                        chat.sendMessage(chatMsg);
                                    }
                                    // State "2" marks a message handed to the chat and waiting for
                                    // confirmation; the target is remembered for the receiver and
                                    // the handler.
                                    myChatInfo.setSendMessageState("2");
                                    currentTarget = imUserInfo;
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                    myChatInfo.setSendMessageState("0");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    myChatInfo.setSendMessageState("0");
                                } catch (XmppStringprepException e) {
                                    e.printStackTrace();
                                    myChatInfo.setSendMessageState("0");
                                }
                            } else {
                                myChatInfo.setSendMessageState("0");
                            }
                            // Sends the result to the handler so that storage, dialogs and
                            // finishing the screen happen in handleMessage rather than inside this
                            // listener.
                            Message msg = new Message();
                            msg.what = MSG_SEND_RESULT;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("myChatInfo", myChatInfo);
                            bundle.putSerializable("imUserInfo", imUserInfo);
                            // True routes storage through updateRecentMessage, since a recent
                            // session already has a stored row.
                            bundle.putBoolean("isOnItem", true);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }, ServerUrls.getInstance().getTalkHost());
                    return;
                } catch (SmackException.NotConnectedException e1) {
                    e1.printStackTrace();
                    myChatInfo.setSendMessageState("0");
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    myChatInfo.setSendMessageState("0");
                }
                sendChatMessage(myChatInfo, imUserInfo, true);
            }
        });

        // 为搜索结果列表添加监听器
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Search hits go through sendToUser, which stores the session through
            // saveOfflineMessage instead of updateRecentMessage.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendToUser(searchResults.get(position));
            }
        });

        // loadRecentChats fills recentUsers right away, but the recent list gets its adapter only
        // in loadGroups, after contacts load without error.
        loadRecentChats();
        loadContacts();

        showBackButton();
        setTitleText("选择朋友");

        // Receipts are handled for the whole life of the screen; the receiver is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_receipt_action");
        registerAppReceiver(receiptReceiver, intentFilter);
    }

    /**
     * Upgrades the stored record for a received message id from "2" to "1". The lookup uses the
     * table of currentTarget, so nothing happens before a send has succeeded.
     */
    private BroadcastReceiver receiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_receipt_action")) {
                String messageId = intent.getStringExtra("messageId");
                if (currentTarget != null) {
                    Cursor cursor = ChatDataManager.getInstance(RetransmissionActivity.this).queryChatRecordByMessageId(
                            ChatDataManager.getInstance(RetransmissionActivity.this).buildChatTableName(currentTarget.isGroupChat(), currentTarget.getUserId()), messageId);
                    // An id not found in that table gives an empty cursor, and the record is left
                    // alone.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Column 0 holds the record's JSON, which is parsed, changed and written
                        // back whole as full JSON.
                        String messageInfo = cursor.getString(0);
                        MyChatInfo myChatInfo = MyIMManager.getInstance(RetransmissionActivity.this).parseChatInfo(messageInfo);
                        // Only a record still at "2" is promoted, so a repeated receipt or one for
                        // a failed record changes nothing.
                        if (myChatInfo.getSendMessageState().equals("2")) {
                            myChatInfo.setSendMessageState("1");
                            ChatDataManager.getInstance(RetransmissionActivity.this).updateChatRecord(
                                    ChatDataManager.getInstance(RetransmissionActivity.this).buildChatTableName(currentTarget.isGroupChat(), currentTarget.getUserId()),
                                    MyIMManager.getInstance(RetransmissionActivity.this).toFullJson(myChatInfo), messageId);
                        }
                    }
                    cursor.close();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The ping listeners remove themselves when they fire; only the group-info listener needs
        // removing here.
        unregisterReceiver(receiptReceiver);
        if (groupInfoListener != null) {
            MyIMManager.getInstance(this).getConnection().removeAsyncStanzaListener(groupInfoListener);
        }
        super.onDestroy();
    }

    /**
     * Created on the main thread with the activity, so all three codes are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEND_RESULT:
                    Bundle bundle = msg.getData();
                    final MyChatInfo myChatInfo = (MyChatInfo) bundle.getSerializable("myChatInfo");
                    final ChatSession imUserInfo = (ChatSession) bundle.getSerializable("imUserInfo");
                    boolean isOnItem = bundle.getBoolean("isOnItem");
                    // Stores the record and updates the session whatever the state; on failure it
                    // also finishes the activity and leaves currentTarget null.
                    sendChatMessage(myChatInfo, imUserInfo, isOnItem);
                    // 发送失败时没有目标会话，页面已在 sendChatMessage 中关闭
                    if (currentTarget == null) {
                        break;
                    }

                    // From 5000 ms on, every 100 ms, MessageStatusTask checks the stored record for
                    // this message id in the target's chat table. It reports through onFinished whether the
                    // message counts as sent.
                    timer.schedule(new MessageStatusTask(RetransmissionActivity.this,
                            ChatDataManager.getInstance(RetransmissionActivity.this).buildChatTableName(currentTarget.isGroupChat(), currentTarget.getUserId()),
                            myChatInfo.getMessageId(), new MessageStatusTask.OnFinishListener() {
                        @Override
                        public void onFinished(boolean isSendSucc, String messageId) {
                            // Cancelling stops the repeating task after its first report.
                            timer.cancel();
                            dismissLoadingDialog();
                            if (isSendSucc) {
                                // The toast is posted through the handler rather than shown here.
                                handler.sendEmptyMessage(MSG_SEND_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(MSG_SEND_FAILED);
                            }
                            // Tells any open chat screen for this session to reload its messages.
                            Intent intent = new Intent("update_chat_msg_action");
                            intent.putExtra("chat_imuserinfo_flag", imUserInfo);
                            sendBroadcast(intent);
                            // Clears the guard and closes the picker whatever the outcome.
                            sending = false;
                            finish();
                        }
                    }), 5000, 100);
                    break;
                case MSG_SEND_SUCCESS:
                    showToast("发送成功");
                    break;
                case MSG_SEND_FAILED:
                    showToast("发送失败，已保存发送信息到聊天记录");
                default:
                    break;
            }
        }
    };

    /**
     * Writes the outgoing record into the target's chat table, updates the session summary, then
     * either waits on the loading dialog for a message in state "2" or reports failure and closes.
     */
    private void sendChatMessage(MyChatInfo myChatInfo, ChatSession imUserInfo, boolean isOnItem) {
        // The message is decoded before it is stored. On the success path it was URL-encoded for
        // sending; on the early-failure path it was never encoded, and urlDecode is applied to
        // the plain text.
        myChatInfo.setMessage(MyIMManager.getInstance(RetransmissionActivity.this).urlDecode(myChatInfo.getMessage()));
        // The table is created before the insert because this may be the first message ever stored
        // for this session.
        ChatDataManager.getInstance(RetransmissionActivity.this).createChatRecordTable(
                ChatDataManager.getInstance(RetransmissionActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));
        ChatDataManager.getInstance(RetransmissionActivity.this).insertChatRecord(
                ChatDataManager.getInstance(RetransmissionActivity.this).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()),
                MyIMManager.getInstance(RetransmissionActivity.this).toFullJson(myChatInfo), myChatInfo.getMessageId());

        // Recent sessions are matched by their old JSON and rewritten, while search hits may have
        // no session row yet and go through a lookup that inserts or updates.
        if (isOnItem) {
            updateRecentMessage(myChatInfo, imUserInfo);
        } else {
            saveOfflineMessage(myChatInfo, imUserInfo);
        }

        // Only state "2" shows the sending dialog; the handler then schedules the status task,
        // whose report dismisses it.
        if (myChatInfo.getSendMessageState().equals("2")) {
            showLoadingDialogWithMessageResource(R.string.friend_message_sending);
        } else {
            // Any other state counts as failure: the record is already stored, so the user is told
            // it was saved, chat screens are told to refresh, and the picker closes.
            showToast("发送失败，已保存发送信息到聊天记录");
            Intent intent = new Intent("update_chat_msg_action");
            intent.putExtra("chat_imuserinfo_flag", imUserInfo);
            sendBroadcast(intent);
            sending = false;
            finish();
        }
    }

    /**
     * Fetches the contact list and rebuilds contactList from it, then goes on to loadGroups. Every
     * error path offers a retry that runs this method again.
     */
    private void loadContacts() {
        showLoadingDialog();
        new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmContactsListUrl(), "", new UnionHttpConnection.CallbackListener() {
            @Override
            public void callBack(String result) {
                dismissLoadingDialog();
                hideError();
                // Only a body that looks like a JSON object is parsed; null or any other body
                // falls through to the generic server error.
                if (result != null && result.startsWith("{")) {
                    try {
                        JSONObject jObject = new JSONObject(result);

                        SharedPreferences sharedPreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                        String publicKeyB64 = sharedPreferences.getString("publickey", "");
                        // The signature is checked against the public key stored in the "pkinfo"
                        // preferences before any field of the response is used.
                        boolean checkResult = SignVerifier.verify(result, publicKeyB64,
                                jObject.optString("sign"));
                        if (!checkResult) {
                            showError(-1, getString(R.string.check_sign_fail), new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    loadContacts();
                                }
                            });
                            return;
                        }
                        // A response carrying "error" or "exception" shows its "message" field and
                        // stops before the existing contact list is cleared.
                        if (jObject.has("error") || jObject.has("exception")) {
                            showError(-1, jObject.optString("message"), new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    loadContacts();
                                }
                            });
                            return;
                        }
                        contactList.clear();
                        JSONArray contactListArray = jObject.optJSONArray("contactList");
                        // Display name falls back from accNick to actName, skipping an empty name
                        // or "*", then to actId; e.g. accNick "", actName "*", actId "u100" gives
                        // "u100".
                        for (int i = 0; i < contactListArray.length(); i++) {
                            JSONObject aContactObj = contactListArray.optJSONObject(i);
                            ChatSession imUserInfo = new ChatSession();
                            imUserInfo.setAvatar(aContactObj.optString("accHead"));
                            String name = "";
                            if (!aContactObj.optString("accNick").equals("")) {
                                name = aContactObj.optString("accNick");
                            } else if (!aContactObj.optString("actName").equals("") && !aContactObj.optString("actName").equals("*")) {
                                name = aContactObj.optString("actName");
                            } else {
                                name = aContactObj.optString("actId");
                            }
                            imUserInfo.setName(name);
                            imUserInfo.setRealName(aContactObj.optString("actName"));
                            // The account id serves as both user id and union account.
                            imUserInfo.setUserId(aContactObj.optString("actId"));
                            imUserInfo.setUnionAccount(aContactObj.optString("actId"));
                            contactList.add(imUserInfo);
                        }
                        // Groups are added only after a successful contact load, and the recent
                        // list is first bound there.
                        loadGroups();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showError(-1, "服务器异常", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        loadContacts();
                    }
                });
            }
        });
    }

    /**
     * Turns the IM manager's group list into group sessions and appends them to contactList. It
     * then queries each group for its current name and binds the recent list. Names that arrive
     * later overwrite the session objects in place, so search sees them too.
     */
    private void loadGroups() {
        final List<ChatSession> mList = new ArrayList<ChatSession>();
        List<Map<String, String>> mapList = MyIMManager.getInstance(this).getGroupInfoList();
        for (Map<String, String> aGroupInfo : mapList) {
            ChatSession imUserInfo = new ChatSession();
            imUserInfo.setName(aGroupInfo.get("naturalName"));
            // Strips the part from the last "@", e.g. "room@service" gives user id "room".
            imUserInfo.setUserId(aGroupInfo.get("groupJID").substring(0, aGroupInfo.get("groupJID").lastIndexOf("@"))); // 构造imUserInfo对象时，将域名后缀去掉
            imUserInfo.setGroupChat(true);
            // Appends "/" so code that cuts msgFrom at its last "/" gets the bare group JID back.
            imUserInfo.setMsgFrom(aGroupInfo.get("groupJID") + "/");
            ((List) mList).add(imUserInfo);
        }

        for (int i = 0; i < mList.size(); i++) {
            ((List) contactList).add(mList.get(i));
        }

        // Only stanzas whose id is the literal "getGroupInfo" reach the listener below.
        StanzaFilter stanzaFilter = new StanzaIdFilter("getGroupInfo");
        // Removes any earlier listener first, so retried loads do not stack up listeners.
        if (groupInfoListener != null) {
            MyIMManager.getInstance(this).getConnection().removeAsyncStanzaListener(groupInfoListener);
        }
        groupInfoListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                try {
                    // Re-parses the reply's XML and takes the "name" attribute of each "identity"
                    // element as the group's display name.
                    InputStream is = new ByteArrayInputStream(packet.toXML().toString().getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    int eventCode = parser.getEventType();
                    while (eventCode != XmlPullParser.END_DOCUMENT) {
                        switch (eventCode) {
                            case XmlPullParser.START_TAG:
                                if ("identity".equals(parser.getName())) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("name")) {
                                            for (int j = 0; j < mList.size(); j++) {
                                                ChatSession aImUserInfo = (ChatSession) ((List) mList).get(j);
                                                // Matches the reply's sender to a group by msgFrom
                                                // minus its trailing "/".
                                                if (packet.getFrom().equals(aImUserInfo.getMsgFrom().substring(0, aImUserInfo.getMsgFrom().length() - 1))) {
                                                    aImUserInfo.setName(parser.getAttributeValue(i));
                                                    // mList was built in the same order as the group
                                                    // info list, so index j also points at this group
                                                    // there, as long as that list has not changed since.
                                                    MyIMManager.getInstance(RetransmissionActivity.this).getGroupInfoList().get(j).put("naturalName", parser.getAttributeValue(i));
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                        }
                        eventCode = parser.next();
                    }
                } catch (XmlPullParserException e) {
                    // 解析错误
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // The listener is attached before any query goes out so that early replies are not missed.
        MyIMManager.getInstance(this).getConnection().addAsyncStanzaListener(groupInfoListener, stanzaFilter);
        for (ChatSession aImUserInfo : (List<ChatSession>) (List) mList) {
            // Queries each group JID from the user's own full JID; a send failure is only logged,
            // and that group keeps its stored name.
            Stanza iqStanza = MyIMManager.getInstance(this).createGroupInfoQueryStanza(MyIMManager.getInstance(this).toFullJid(loginModel.accountId), aImUserInfo.getMsgFrom().substring(0, aImUserInfo.getMsgFrom().lastIndexOf("/")));
            try {
                MyIMManager.getInstance(this).getConnection().sendStanza(iqStanza);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Binds the recent list here, which is why it only appears after contacts and groups are
        // in place.
        refreshList(FLAG_RECENT);
    }

    // 对用户发消息
    private void sendToUser(final ChatSession imUserInfo) {
        // Follows the same ping-then-send flow as the recent-chat listener, but passes false for
        // isOnItem and does not check or set the sending flag.
        final MyChatInfo myChatInfo = new MyChatInfo();
        myChatInfo.setAccId(loginModel.accountId);
        myChatInfo.setChatDirection("right");
        myChatInfo.setMessage(message);
        myChatInfo.setMessageType("text");
        myChatInfo.setNickName(MyIMManager.getInstance(RetransmissionActivity.this).getAccountNickname());
        myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
        myChatInfo.setMessageId(MyIMManager.getInstance(RetransmissionActivity.this).generateStanzaId());

        // 发送Ping请求成功,发送消息
        try {
            // On ping success the reply listener sends the message and posts MSG_SEND_RESULT; this
            // method then returns and leaves the rest to that listener.
            MyIMManager.getInstance(RetransmissionActivity.this).sendPingRequest(loginModel.accountId, MyIMManager.getInstance(RetransmissionActivity.this).generateMessagePingId(), new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                    // Removed first so the send happens at most once for this ping.
                    MyIMManager.getInstance(RetransmissionActivity.this).getConnection().removeAsyncStanzaListener(this);
                    if (packet.getError() == null) {
                        try {
                            myChatInfo.setMessage(MyIMManager.getInstance(RetransmissionActivity.this).urlEncode(myChatInfo.getMessage()));

                            String message = MyIMManager.getInstance(RetransmissionActivity.this).toShortJson(myChatInfo);
                            org.jivesoftware.smack.packet.Message chatMsg = new org.jivesoftware.smack.packet.Message();
                            chatMsg.setBody(message);
                            chatMsg.setStanzaId(myChatInfo.getMessageId());

                            if (imUserInfo.isGroupChat()) {
                                MultiUserChat multiUserChat = MyIMManager.getInstance(RetransmissionActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(
                                        imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/"))));
                                multiUserChat.sendMessage(chatMsg);
                            } else {
                                Chat chat = MyIMManager.getInstance(RetransmissionActivity.this).getChatManager().createChat(JidCreate.entityBareFrom(MyIMManager.getInstance(RetransmissionActivity.this).toFullJid(imUserInfo.getUserId())));
                                chat.sendMessage(chatMsg);
                            }
                            // "2" marks the message as sent and waiting; only then does
                            // currentTarget change.
                            myChatInfo.setSendMessageState("2");
                            currentTarget = imUserInfo;
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                            myChatInfo.setSendMessageState("0");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            myChatInfo.setSendMessageState("0");
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                            myChatInfo.setSendMessageState("0");
                        }
                    } else {
                        myChatInfo.setSendMessageState("0");
                    }
                    Message msg = new Message();
                    msg.what = MSG_SEND_RESULT;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("myChatInfo", myChatInfo);
                    bundle.putSerializable("imUserInfo", imUserInfo);
                    // False routes storage through saveOfflineMessage, since a search hit may not
                    // have a session row yet.
                    bundle.putBoolean("isOnItem", false);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }, ServerUrls.getInstance().getTalkHost());
            return;
        } catch (SmackException.NotConnectedException e1) {
            // When the ping cannot be sent, the record is stored as failed right here and the
            // screen closes.
            e1.printStackTrace();
            myChatInfo.setSendMessageState("0");
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            myChatInfo.setSendMessageState("0");
        }
        sendChatMessage(myChatInfo, imUserInfo, false);
    }

    // 加载最近联系人列表
    private void loadRecentChats() {
        // Rebuilds recentUsers in cursor order from each row's chat_for_user_info JSON; an empty
        // cursor leaves the list empty.
        recentUsers.clear();
        Cursor cursor = ChatDataManager.getInstance(RetransmissionActivity.this).queryUserChatInfo();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String info = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
            // 把JSON串转换为IM联系人信息
            ChatSession imUserInfo = MyIMManager.getInstance(RetransmissionActivity.this).parseImUserInfo(info);
            recentUsers.add(imUserInfo);
        }
        cursor.close();
    }

    /**
     * Refreshes an existing session row: the old JSON is captured before any field changes,
     * because the database update locates the row by that old content.
     */
    private void updateRecentMessage(MyChatInfo myChatInfo, ChatSession mIMUserInfo) {
        try {
            String oldItemInfo = MyIMManager.getInstance(RetransmissionActivity.this).imUserInfoToJson(mIMUserInfo);

            mIMUserInfo.setDateTime(String.valueOf(System.currentTimeMillis()));
            mIMUserInfo.setUnreadMsgNum("");
            // Text shows as the last message; image, voice and red-packet types get fixed labels,
            // and any other type keeps the previous last message.
            if (myChatInfo.getMessageType().equals("text")) {
                mIMUserInfo.setLastMessage(myChatInfo.getMessage());
            } else if (myChatInfo.getMessageType().equals("image")) {
                mIMUserInfo.setLastMessage("[图片]");
            } else if (myChatInfo.getMessageType().equals("voice")) {
                mIMUserInfo.setLastMessage("[语音]");
            } else if (myChatInfo.getMessageType().equals("redPacket")) {
                mIMUserInfo.setLastMessage("[红包]");
            }

            String newItemInfo = MyIMManager.getInstance(RetransmissionActivity.this).imUserInfoToJson(mIMUserInfo);

            // 更新联系人信息数据库
            ChatDataManager.getInstance(RetransmissionActivity.this).updateUserChatInfoAndId(oldItemInfo, newItemInfo);

            // Lets session-list screens reload after the row changed.
            Intent intent = new Intent("update_offline_message_acion");
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the session summary for a target that may not have a row: it scans every stored
     * session for the same user id and updates that row by _id, or inserts a new one.
     */
    private void saveOfflineMessage(MyChatInfo myChatInfo, ChatSession mIMUserInfo) {
        try {
            mIMUserInfo.setDateTime(String.valueOf(System.currentTimeMillis()));
            mIMUserInfo.setUnreadMsgNum("");
            if (myChatInfo.getMessageType().equals("text")) {
                mIMUserInfo.setLastMessage(myChatInfo.getMessage());
            } else if (myChatInfo.getMessageType().equals("image")) {
                mIMUserInfo.setLastMessage("[图片]");
            } else if (myChatInfo.getMessageType().equals("voice")) {
                mIMUserInfo.setLastMessage("[语音]");
            } else if (myChatInfo.getMessageType().equals("redPacket")) {
                mIMUserInfo.setLastMessage("[红包]");
            }
            // With sessions for users "a" and "b" stored, sending to "b" finds its _id and updates
            // it; sending to "c" finds nothing and inserts.
            boolean isHaved = false;
            String userInfoId = "";
            Cursor cursor = ChatDataManager.getInstance(RetransmissionActivity.this).queryAllUserChatInfo();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String info = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
                // 把JSON串转换为IM联系人信息
                ChatSession imUserInfo = MyIMManager.getInstance(RetransmissionActivity.this).parseImUserInfo(info);
                if (imUserInfo.getUserId().equals(mIMUserInfo.getUserId())) {
                    isHaved = true;
                    userInfoId = cursor.getString(cursor.getColumnIndex("_id"));
                    break;
                }
            }
            cursor.close();
            // Both branches send the same broadcast, so listeners refresh after an insert or an
            // update alike.
            if (!isHaved) {// 查询联系人表,没有记录,则执行插入
                ChatDataManager.getInstance(RetransmissionActivity.this).insertUserChatInfo(MyIMManager.getInstance(RetransmissionActivity.this).imUserInfoToJson(mIMUserInfo));
                Intent intent = new Intent("update_offline_message_acion");
                sendBroadcast(intent);
            } else {// 有记录,则执行更新操作
                String userInfo = MyIMManager.getInstance(RetransmissionActivity.this).imUserInfoToJson(mIMUserInfo);
                ChatDataManager.getInstance(RetransmissionActivity.this).updateUserChatInfo(userInfoId, userInfo);
                Intent intent = new Intent("update_offline_message_acion");
                sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter bound to one list by flag. It reads the list at draw time, and each
     * call replaces whatever adapter that ListView had.
     */
    public void refreshList(final int flag) {
        BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (flag == FLAG_SEARCH) {
                    return searchResults.size();
                } else {
                    return recentUsers.size();
                }
            }

            @Override
            public Object getItem(int i) {
                if (flag == FLAG_SEARCH) {
                    return searchResults.get(i);
                } else {
                    return recentUsers.get(i);
                }
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ChatSession imUserInfo = null;
                if (flag == FLAG_SEARCH) {
                    imUserInfo = searchResults.get(i);
                } else {
                    imUserInfo = recentUsers.get(i);
                }
                // Reuses a recycled row view when one is offered, otherwise inflates a new one.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.view_friend_contacts_listitem, null);
                }
                ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
                TextView tvName = (TextView) view.findViewById(R.id.tv_user_name);
                if (imUserInfo.isGroupChat()) {
                    File file = ImageCache.getInstance(RetransmissionActivity.this).getFile(imUserInfo.getMsgFrom().substring(0, imUserInfo.getMsgFrom().lastIndexOf("/")) + ".jpg");
                    if (file.exists() && file.length() > 0) {
                        imgAvatar.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                        imgAvatar.setBackgroundDrawable(null);
                    } else {
                        imgAvatar.setImageBitmap(null);
                        imgAvatar.setBackgroundResource(R.drawable.icon_friend_group);
                    }
                } else {
                    // User avatars load from their URL through bitmapUtils; an empty or null value
                    // shows the default head.
                    if (imUserInfo.getAvatar() != null && !imUserInfo.getAvatar().equals("")) {
                        bitmapUtils.display(imgAvatar, imUserInfo.getAvatar());
                    } else {
                        imgAvatar.setBackgroundResource(R.drawable.default_head);
                    }
                }
                tvName.setText(imUserInfo.getName());
                return view;
            }
        };
        adapter = listAdapter;
        // Only the list that matches the flag gets the new adapter.
        if (flag == FLAG_RECENT) {
            recentChatList.setAdapter(adapter);
        } else if (flag == FLAG_SEARCH) {
            searchResultList.setAdapter(adapter);
        }
    }

    /**
     * Routes taps by view id: the contact and group entries open their pickers with state
     * "Retransmission" and the same message, and the clear icon empties the search field, which
     * restores the normal layout through onTextChanged.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ll_contact:
                intent = new Intent(this, FriendContactsActivity.class);
                intent.putExtra("state", "Retransmission");
                intent.putExtra("message", message);
                startActivity(intent);
                break;
            case R.id.ll_chat_group:
                intent = new Intent(this, FriendGroupActivity.class);
                intent.putExtra("state", "Retransmission");
                intent.putExtra("message", message);
                startActivity(intent);
                break;
            case R.id.img_clear:
                searchInput.setText("");
                break;
            default:
                break;
        }
    }
}

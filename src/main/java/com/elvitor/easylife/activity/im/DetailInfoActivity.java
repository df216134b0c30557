/*
 * Shows one contact's profile and lets the user message them, add them as a contact, or clear the
 * chat history with them. onCreate normalises the passed ChatSession, then either trusts a
 * friend-list origin or asks the server whether the contact is a friend. That reply
 * (detailCallback) chains into getContactDetail, whose ContactDetailCallback fills in the real
 * name and certification and calls refreshViews. Each request sends a fresh AES key under RSA
 * together with the AES-encrypted JSON body. Failures carry "1001" or "1002", which onRequestError
 * maps to a retry of the matching request.
 */
package com.elvitor.easylife.activity.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailInfoActivity extends BaseActivity {
    private ImageView avatarView;
    private TextView nickNameView, realNameView, accountView, certificationView, sendMessageView, clearRecordView;

    /**
     * Starts empty and is replaced by the intent's session when one is passed. The callbacks and
     * refreshViews all read and write this one object.
     */
    ChatSession contactInfo = new ChatSession();   //联系人信息

    /**
     * Decides what the send button does in onClick: true opens the chat, false sends an
     * add-contact request.
     */
    private boolean isFriend = false;    //判断用户是否是好友或者加入了所得群

    private boolean fromFriendContact = false;   //是否从好友列表中跳转过来的
    /**
     * Stays empty unless the intent names a source. Only the three ChatActivity values below
     * change the layout.
     */
    private String fromModule = "";           //来自发起会话的哪里

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailinfo);

        avatarView = (ImageView) findViewById(R.id.img_avatar);
        nickNameView = (TextView) findViewById(R.id.tv_nick_name);
        realNameView = (TextView) findViewById(R.id.tv_real_name);
        accountView = (TextView) findViewById(R.id.tv_union_account);
        certificationView = (TextView) findViewById(R.id.tv_certification);

        sendMessageView = (TextView) findViewById(R.id.tv_send_message);
        clearRecordView = (TextView) findViewById(R.id.tv_clear_chat_record);

        if (getIntent().hasExtra("IM_User_Info")) {
            contactInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
        }
        fromFriendContact = getIntent().getBooleanExtra("fromFriendContact", false);
        if (getIntent().hasExtra("fromModule")) {
            fromModule = getIntent().getStringExtra("fromModule");
        }
        // Opened from a chat screen: the title entry hides send and shows clear-history, the
        // right-side bubble hides both, and the left-side bubble keeps send but hides clear. In
        // all three cases the session's user id is the account, so it is copied into unionAccount.
        if (fromModule.equals("ChatActivity_title") || fromModule.equals("ChatActivity_chat_left") || fromModule.equals("ChatActivity_chat_right")) {
            if (fromModule.equals("ChatActivity_title") || fromModule.equals("ChatActivity_chat_right")) {
                sendMessageView.setVisibility(View.GONE);
            }
            contactInfo.setUnionAccount(contactInfo.getUserId());
            if (fromModule.equals("ChatActivity_title")) {
                clearRecordView.setVisibility(View.VISIBLE);
            } else if (fromModule.equals("ChatActivity_chat_left") || fromModule.equals("ChatActivity_chat_right")) {
                clearRecordView.setVisibility(View.GONE);
            }
        }
        // From here userId mirrors unionAccount whatever the origin, and msgFrom becomes the full
        // JID built from that id.
        contactInfo.setGroupChat(false);
        contactInfo.setUserId(contactInfo.getUnionAccount());
        contactInfo.setMsgFrom(MyIMManager.getInstance(DetailInfoActivity.this).toFullJid(contactInfo.getUserId()));

        // Coming from the friend list skips the friendship query and goes straight to the detail
        // request.
        if (fromFriendContact) {
            isFriend = true;
            sendMessageView.setText("发消息");
            getContactDetail();
        } else {
            getIsFriend();
        }
        showBackButton();
        setTitleText("详细资料");
    }

    @UnionPublicKey(errorLayoutCode = "1002",
            hintType = "errorLayout")
    void getIsFriend() {
        showLoadingDialog();
        try {
            JSONObject requestObj = new JSONObject();
            // The account is passed through unescapeHexChars here, whereas addContact sends it
            // unchanged.
            requestObj.put("actId", StringUtils.unescapeHexChars(contactInfo.getUnionAccount()));

            // A new 16-character AES key for each request encrypts the JSON body. The key itself
            // is sent RSA-encrypted with the stored public key.
            String aesKey = SecurityUtil.randomString(16);
            String encryptedAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(DetailInfoActivity.this).getStoredPublicKey(), aesKey);
            String encryptedData = Base64.encodeToString(AesUtil.encrypt(requestObj.toString(), aesKey),
                    Base64.DEFAULT);

            // Each part gets a trailing "#,#", so the body reads
            // rsaKey#,#<key>#,#rsaData#,#<data>#,#, with names and values alternating.
            encryptedAesKey += "#,#";
            encryptedData += "#,#";

            UnionHttpConnection httpConnection = new UnionHttpConnection(DetailInfoActivity.this);
            httpConnection.execute(ServerUrls.getInstance().ecmFindContactUrl(), "rsaKey#,#" + encryptedAesKey + "rsaData#,#" + encryptedData, detailCallback);
            // Returning here leaves the loading dialog up until detailCallback dismisses it. The
            // lines below run only when building or encrypting the request threw.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
        onRequestError("1002", getResources().getString(R.string.operation_fail));
    }

    /**
     * Reply handler for getIsFriend. Every failure path reports code "1002", so the error layout's
     * retry repeats the friendship query.
     */
    private UnionHttpConnection.CallbackListener detailCallback = new UnionHttpConnection.CallbackListener() {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            hideError();
            if (null != result && result.startsWith("{")) {
                try {
                    JSONObject results = new JSONObject(result);
                    // This handler verifies with the key stored under "publickey" in the "pkinfo"
                    // preferences, not the UnionLoginManager key that the other two callbacks use.
                    String publickey = getSharedPreferences("pkinfo", MODE_PRIVATE).getString("publickey", "");
                    if (!SignVerifier.verify(result, publickey, results.optString("sign"))) {
                        onRequestError("1002", getString(R.string.check_sign_fail));
                    } else {
                        // optString yields "" for a missing key, so a reply with neither key, or
                        // with both keys empty, counts as success. ContactDetailCallback instead
                        // treats any present key as failure.
                        if (results.optString("error").equals("") && results.optString("exception").equals("")) {
                            // successA is the friendship answer. A missing value reads as false,
                            // which gives the add-to-contacts label.
                            isFriend = results.optBoolean("successA");
                            if (results.optBoolean("successA")) {
                                sendMessageView.setText("发消息");
                            } else {
                                sendMessageView.setText("添加到通讯录");
                            }
                            // On this path the detail request starts only after the friendship
                            // answer has arrived.
                            getContactDetail();
                        } else {
                            String message = results.optString("message");
                            onRequestError("1002", message);
                        }
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onRequestError("1002", "服务器异常");
        }
    };


    @UnionPublicKey(errorLayoutCode = "1001",
            hintType = "errorLayout")
    void getContactDetail() {
        showLoadingDialog();
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("userId", contactInfo.getUserId());

            String aesKey = SecurityUtil.randomString(16);
            String encryptedAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(DetailInfoActivity.this).getStoredPublicKey(), aesKey);
            String encryptedData = Base64.encodeToString(AesUtil.encrypt(requestObj.toString(), aesKey),
                    Base64.DEFAULT);

            encryptedAesKey += "#,#";
            encryptedData += "#,#";

            UnionHttpConnection httpConnection = new UnionHttpConnection(DetailInfoActivity.this);
            httpConnection.execute(ServerUrls.getInstance().ecmFindDetailUrl(), "rsaKey#,#" + encryptedAesKey + "rsaData#,#" + encryptedData, new ContactDetailCallback(DetailInfoActivity.this));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
        // Code "1001" makes the error layout's retry call this method again.
        onRequestError("1001", getResources().getString(R.string.operation_fail));
    }

    @Override
    public void onRequestError(String errorCode, String errorMsg) {
        // Only "1001" and "1002" show the error layout; any other code is ignored here.
        if (errorCode.equals("1001")) {
            showError(-1, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContactDetail();
                }
            });
        } else if (errorCode.equals("1002")) {
            showError(-1, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getIsFriend();
                }
            });
        }
    }

    /**
     * Redraws every field from contactInfo. It is package-private so ContactDetailCallback can
     * call it after filling in the detail reply.
     */
    final void refreshViews() {
        //头像
        if (contactInfo.getAvatar() != null && !contactInfo.getAvatar().equals("")) {
            bitmapUtils.display(avatarView, contactInfo.getAvatar());
        } else {
            avatarView.setBackgroundResource(R.drawable.default_head);
        }
        //呢称
        nickNameView.setText(contactInfo.getName());
        //真实姓名
        String realName = contactInfo.getRealName();
        // A null or empty name, or a lone "*" after trimming, is shown as not set.
        if (realName == null || realName.equals("") || realName.trim().equals("*"))
            realName = "未设置";
        realNameView.setText("真实姓名：" + realName);
        //账号
        if (contactInfo.getUnionAccount() == null || contactInfo.getUnionAccount().equals("null") || contactInfo.getUnionAccount().equals("")) {
            // An account that is null, empty or the literal text "null" is shown as "暂无" (none).
            accountView.setText("暂无");
        } else {
            if (contactInfo.getUnionAccount().contains("@")) {
                StringBuilder unionacc = new StringBuilder("");
                int index = contactInfo.getUnionAccount().indexOf("@");
                if (index > 2) {
                    for (int i = 0; i < index - 2; i++) {
                        unionacc.append("*");
                    }
                }
                accountView.setText(contactInfo.getUnionAccount().substring(0, 1) + unionacc.toString() + contactInfo.getUnionAccount().substring(Math.max(index - 2, 1)));
            } else {
                // An 11-character account masks characters 3 to 6, so "13812345678" shows as
                // "138****5678". Accounts of any other length show in full.
                if (contactInfo.getUnionAccount().length() == 11)
                    accountView.setText(contactInfo.getUnionAccount().substring(0, 3) + "****" + contactInfo.getUnionAccount().substring(7));
                else accountView.setText(contactInfo.getUnionAccount());
            }
        }
        //实名认证
        if (contactInfo.getHasCertification() == null || contactInfo.getHasCertification().equals("") || contactInfo.getHasCertification().equals("null")) {
            // Null, empty and "null" show as not certified. Of the remaining values, only the
            // exact value "1" counts as certified.
            certificationView.setText("未实名认证");
        } else {
            if (contactInfo.getHasCertification().equals("1"))
                certificationView.setText("已实名认证");
            else
                certificationView.setText("未实名认证");
        }
    }


    @UnionPublicKey(errorLayoutCode = "-1",
            hintType = "toast")
    void addContact() {
        showLoadingDialog();
        try {
            JSONObject requestObj = new JSONObject();
            // On success AddContactCallback closes this screen. On failure it only toasts, so the
            // button stays available for another try.
            requestObj.put("actId", contactInfo.getUnionAccount());

            String aesKey = SecurityUtil.randomString(16);
            String encryptedAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(DetailInfoActivity.this).getStoredPublicKey(), aesKey);
            String encryptedData = Base64.encodeToString(AesUtil.encrypt(requestObj.toString(), aesKey),
                    Base64.DEFAULT);

            encryptedAesKey += "#,#";
            encryptedData += "#,#";

            UnionHttpConnection httpConnection = new UnionHttpConnection(DetailInfoActivity.this);
            httpConnection.execute(ServerUrls.getInstance().ecmAddContactUrl(), "rsaKey#,#" + encryptedAesKey + "rsaData#,#" + encryptedData, new AddContactCallback(DetailInfoActivity.this));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
        showToast("添加联系人失败");
    }

    /**
     * Dispatches by view id. The send button's meaning depends on the value of isFriend at the
     * moment of the click.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_send_message:
                if (isFriend) {
                    Intent gotochat = new Intent(this, ChatActivity.class);
                    ChatSession imuserinfo = null;
                    // Scans every stored chat-session row and keeps the last one whose user id
                    // matches. The chat then opens with that saved session, or with contactInfo
                    // when none matches.
                    Cursor cursor = ChatDataManager.getInstance(DetailInfoActivity.this).queryUserChatInfo();
                    // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is
                    // skipped and contactInfo is passed.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String chatinfouser = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
                        ChatSession imuser = MyIMManager.getInstance(DetailInfoActivity.this).parseImUserInfo(chatinfouser);
                        if (imuser.getUserId().equals(contactInfo.getUserId())) {
                            imuserinfo = imuser;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                    if (imuserinfo == null) {
                        gotochat.putExtra("IM_User_Info", contactInfo);
                    } else {
                        gotochat.putExtra("IM_User_Info", imuserinfo);
                    }
                    startActivity(gotochat);
                } else {
                    addContact();
                }
                break;
            case R.id.tv_clear_chat_record:
                showConfirmDialog("清空聊天记录", "将清空所有与此好友的聊天记录", "清空", "取消", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                showLoadingDialog();
                                // The deletion runs later in clearHandler on the main thread,
                                // after this dialog callback returns.
                                clearHandler.sendEmptyMessage(0);
                                dialog.dismiss();
                            }
                        }, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                break;
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and
     * handles messages there.
     */
    private Handler clearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Deletes the stored chats for this contact, then broadcasts
            // "update_offline_message_acion".
            MyIMManager.getInstance(DetailInfoActivity.this).deleteUserChats(contactInfo);
            Intent broadcast = new Intent("update_offline_message_acion");
            sendBroadcast(broadcast);
            dismissLoadingDialog();
            showToast("清空好友聊天记录成功");
            // Finishes every open screen of the listed kinds found in activityStack, including
            // this one, and then calls finish on this activity as well.
            for (Activity activity : activityStack) {
                if (activity instanceof FriendContactsActivity || activity instanceof DetailInfoActivity || activity instanceof ChatActivity || activity instanceof AllGroupUserActivity || activity instanceof ChatGroupInfoActivity || activity instanceof FriendGroupActivity) {
                    activity.finish();
                }
            }
            finish();
        }
    };
}

/*
 * Runs one conversation, either one-to-one or group, over an XMPP connection obtained from
 * MyIMManager. Every message lives in a per-conversation table in ChatDataManager. The table is
 * read 20 rows at a time into chatInfos, which backs the list adapter; each send or receive
 * appends to it and then refreshes the conversation summary row. Voice notes are recorded while
 * the record button is held. A Timer ticks every 100 ms, and the Handler moves each tick onto the
 * UI thread, where it updates the countdown and stops the recording at 60 seconds. A tap on an
 * image opens a ViewPager that holds every image message. Opening a red envelope, checking
 * friendship and resending on a one-to-one chat each post an RSA/AES-encrypted request, and each
 * goes through UnionPublicKeyAspect before its static body runs. A BroadcastReceiver brings in
 * incoming messages, receipts, reconnects, renames and kicks.
 */
package com.elvitor.easylife.activity.im;

import android.support.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.redenvelope.MyReciveRedEnvelopeActivity;
import com.elvitor.easylife.activity.shake.ShakeActivity;
import com.elvitor.easylife.activity.shake.ShakeUserDetailActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.PermissionPrefs;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.ChatEditView;
import com.elvitor.easylife.view.PullDownRefreshView;
import com.elvitor.easylife.view.SoftKeyboardListenerRelativeLayout;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友聊天界面
 */
public class ChatActivity extends BaseActivity {

    /**
     * Pull-down container around the list; its refresh callback posts MSG_REFRESH, which loads the
     * next older page of history.
     */
    private PullDownRefreshView refreshView;
    /**
     * Peer or group session. It starts empty, is replaced from the launching Intent and from
     * incoming-message broadcasts, and its group flag plus user id name the table used by every
     * database call here.
     */
    ChatSession chatUserInfo = new ChatSession();
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Messages in display order, oldest first. History pages are inserted at index 0, while sent
     * and received messages are appended at the end.
     */
    List<MyChatInfo> chatInfos = new ArrayList<MyChatInfo>();
    private RelativeLayout recordCoverLayout;
    ChatEditView chatEditView;
    private TextView recordHintText;
    private LinearLayout recordInfoLayout;
    private TextView recordButton, recordTimeText, recordInfoText;
    private ImageView recordFlagImage;
    private TextView permissionMessageText, permissionSureText;
    private AlertDialog permissionDialog;

    /**
     * Screen rectangle of the record button, stretched upward by a dimension resource. Releasing a
     * press outside it cancels the recording.
     */
    private RectF recordArea;
    private Animation recordAnimation;
    private TimerTask recordTimerTask;
    private TimerTask iconTimerTask;
    private ChatBroadcastReceiver chatReceiver;
    /**
     * One Timer reference serves both the recording countdown and the voice-icon animation.
     * Starting either one reassigns it, so a later cancel() stops whichever was started last.
     */
    Timer timer;
    private MediaRecorder mediaRecorder;

    /**
     * Handler message codes: MSG_RESET_RECORD hides the recording overlay after a release and
     * MSG_RECORD_TICK is the 100 ms countdown step.
     */
    private final int MSG_RESET_RECORD = 0;
    private final int MSG_RECORD_TICK = 1;
    /**
     * MSG_ANIMATE_ICON advances the voice playback icon and MSG_REFRESH loads an older history
     * page.
     */
    private final int MSG_ANIMATE_ICON = 2;
    private final int MSG_REFRESH = 3;
    /**
     * MSG_HIDE_SENDING and MSG_SEND_DONE update the per-message fail icon and progress bar carried
     * on the MyChatInfo passed as msg.obj.
     */
    private final int MSG_HIDE_SENDING = 4;
    private final int MSG_SEND_DONE = 5;

    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;

    /**
     * Counts down from 60 by 0.1 on each 100 ms tick, so the seconds recorded so far are 60 -
     * recordSeconds. For example, 25 ticks leave about 57.5, which is a 2.5 s note.
     */
    private double recordSeconds = 60; // 录音秒数
    /**
     * Set on ACTION_DOWN and cleared by MSG_RESET_RECORD, so a second down event before the reset
     * does not start another recording.
     */
    private boolean isRecordPressed = false; // 录音按钮是否被按下
    /**
     * Frame counter for the playback icon. Its value mod 3 picks one of three drawables, and it
     * restarts at 1 for each playback.
     */
    private int iconFrame = 1;
    private String recordFilePath = "";
    MediaPlayer mediaPlayer;
    boolean isPlayingAudio = false, isImageOpening = false;
    ImageView playingIcon;
    /**
     * Becomes true only after MediaRecorder.start() succeeds. The release handler reads it to
     * decide whether stop() and release() are needed.
     */
    private boolean isRecording = false;
    private RelativeLayout showImageLayout;
    private ViewPager imageViewPager;
    private TextView pageIndexText;
    /**
     * Kept parallel to pageChatInfos: entry i of each belongs to the same image message, and both
     * are rebuilt on every image tap.
     */
    private List<View> pageViews = new ArrayList<View>();
    private List<MyChatInfo> pageChatInfos = new ArrayList<MyChatInfo>();
    /**
     * One-based page counter for history queries. The row offset is (pageNumber - 1) * pageSize,
     * so page 3 starts at row 40.
     */
    private int pageNumber = 1;
    private final int pageSize = 20;
    /**
     * Cleared when a query returns fewer than 20 rows. After that, loadChatHistory returns without
     * querying until something resets it.
     */
    private boolean hasMoreHistory = true;
    /**
     * Makes saveUserChatInfo scan the stored sessions for this user only on its first call in this
     * activity.
     */
    private boolean hasSavedUserInfo = false;
    /**
     * Starts false and is read before every one-to-one send. While it is false, sendChatMessage
     * refuses and setSendStatus forces state "0".
     */
    boolean isFriend = false;//是否是好友
    /**
     * True once the current pager image has a bitmap. Saving to the gallery is ignored until then.
     */
    private boolean isImageLoaded = false;

    /**
     * Builds the static join-point descriptors for the four aspect-routed methods, each with its
     * signature, parameter names and a source position. The static initializer at the bottom of
     * the class runs it once, before any instance uses the fields.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("ChatActivity.java", ChatActivity.class);
        ajc$tjp_redenvState = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkRedenvState", "com.elvitor.easylife.activity.im.ChatActivity",
                        "com.elvitor.easylife.model.MyChatInfo", "myChatInfo", "", "void"), 1975);
        ajc$tjp_friendchk = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIsFriend", "com.elvitor.easylife.activity.im.ChatActivity", "", "", "", "void"), 2128);
        ajc$tjp_resendTxt = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIsFriendAndResendTxtRedenvMsg", "com.elvitor.easylife.activity.im.ChatActivity",
                        "com.elvitor.easylife.model.MyChatInfo:int", "myChatInfo:position", "", "void"), 2399);
        ajc$tjp_resendImage = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIsFriendAndResendImgRecordMsg", "com.elvitor.easylife.activity.im.ChatActivity",
                        "com.elvitor.easylife.model.MyChatInfo:int", "myChatInfo:position", "", "void"), 2520);
    }

    /**
     * Binds views, builds the popups and permission dialog, registers the receiver and wires the
     * record, send and pull listeners. It then resolves the chat object and loads history. The
     * session must be read from the Intent before the chat object, the table name and the friend
     * check, because all three use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signlechat);

        refreshView = (PullDownRefreshView) findViewById(R.id.pulldownrefreshview);
        listView = (ListView) findViewById(R.id.listV_chat_info);
        chatEditView = (ChatEditView) findViewById(R.id.chateditview_signlechat);
        recordCoverLayout = (RelativeLayout) findViewById(R.id.relative_record_cover);
        showImageLayout = (RelativeLayout) findViewById(R.id.relative_show_image);

        recordHintText = (TextView) findViewById(R.id.tv_record_hint);
        recordInfoLayout = (LinearLayout) findViewById(R.id.ll_record_info);
        recordButton = (TextView) findViewById(R.id.tv_chat_record);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        recordInfoText = (TextView) findViewById(R.id.tv_record_info);
        recordFlagImage = (ImageView) findViewById(R.id.img_record_flag);
        imageViewPager = (ViewPager) findViewById(R.id.viewpager_image);
        pageIndexText = (TextView) findViewById(R.id.tv_page_index_size);

        // Dialog shown when recording permission is missing and the system will no longer ask; its
        // single button only dismisses it.
        View permissionDialogView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_view, null);
        permissionMessageText = (TextView) permissionDialogView.findViewById(R.id.tv_show_remind_message);
        permissionSureText = (TextView) permissionDialogView.findViewById(R.id.tv_dialog_view_sure);
        permissionMessageText.setText("录音权限被关闭，请开启权限后重试");
        permissionDialog = new AlertDialog.Builder(this).setView(permissionDialogView).create();
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionSureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });

        SoftKeyboardListenerRelativeLayout relative = (SoftKeyboardListenerRelativeLayout) findViewById(R.id.relative_chat);
        relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                chatEditView.resetEditState();
            }
        });
        relative.setChatView(chatEditView);
        // When the input panel's bottom area opens, the list scrolls down so the newest messages
        // stay visible above it.
        chatEditView.setOnBottomLayoutStatusListener(new ChatEditView.BottomLayoutListener() {
            @Override
            public void onShow() {
                // scroll to bottom to make sure the list is always visible
                scrollToBottom();
            }

            @Override
            public void onHide() {

            }
        });

        // Touch slop is the distance under which onPullTouch treats a gesture as a tap that closes
        // the input panel.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        operationView = getLayoutInflater().inflate(R.layout.view_operation_chat_msg, null);
        // The long-press menu on a message offers copy, forward and delete. It is focusable, and
        // its transparent background lets a tap outside dismiss it.
        operationPopup = new PopupWindow(operationView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        operationPopup.setTouchable(true);
        operationPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        View saveImgPopupView = getLayoutInflater().inflate(R.layout.view_two_button_menu, null);
        // Full-screen confirm menu for saving the previewed image. tv_submit saves and tv_cancle
        // just dismisses.
        confirmPopup = new PopupWindow(saveImgPopupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        confirmPopup.setTouchable(true);
        confirmPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        copyButton = (TextView) operationView.findViewById(R.id.tv_copy);
        retransmitButton = (TextView) operationView.findViewById(R.id.tv_retransmission);
        deleteButton = (TextView) operationView.findViewById(R.id.tv_delete);
        border1View = (View) operationView.findViewById(R.id.view_border1);
        border2View = (View) operationView.findViewById(R.id.view_border2);

        TextView saveimage = (TextView) saveImgPopupView.findViewById(R.id.tv_submit);
        TextView cancle = (TextView) saveImgPopupView.findViewById(R.id.tv_cancle);
        copyButton.setOnClickListener(popupClickListener);
        retransmitButton.setOnClickListener(popupClickListener);
        deleteButton.setOnClickListener(popupClickListener);
        saveimage.setOnClickListener(popupClickListener);
        cancle.setOnClickListener(popupClickListener);

        recordAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
        // Listens for red-envelope success, incoming messages, group rename, history reload,
        // reconnection, kick, delivery receipt and resend requests. It is unregistered in
        // onDestroy.
        chatReceiver = new ChatBroadcastReceiver();
        IntentFilter chatFilter = new IntentFilter();
        chatFilter.addAction("action_redenvelope_send_succ");
        chatFilter.addAction("recive_chat_msg_action");
        chatFilter.addAction("change_chat_group_name_action");
        chatFilter.addAction("update_chat_msg_action");
        chatFilter.addAction("xmpp_connection_reconnected_action");
        chatFilter.addAction("kicked_group_action");
        chatFilter.addAction("message_receipt_action");
        chatFilter.addAction("resend_message_action");
        registerAppReceiver(chatReceiver, chatFilter);

        // Press-and-hold recording. A press starts the recorder and countdown, sliding outside the
        // area switches the hint to cancel, and a release sends, discards or reports the result.
        // It returns false so the view keeps its own handling.
        recordButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If RECORD_AUDIO is missing, the stored flag tells whether the user has already
                // denied it permanently. In that case only the dialog is shown; otherwise the flag
                // is stored and the permission is requested with code 1.
                if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (PermissionPrefs.getInstance().getBoolean("chatvoicepermission") &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        if (permissionDialog != null) {
                            permissionDialog.show();
                        }
                    } else {
                        PermissionPrefs.getInstance().putBoolean("chatvoicepermission",
                                !ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this, Manifest.permission.RECORD_AUDIO));
                        ActivityCompat.requestPermissions(ChatActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    }
                }

                // The area is recomputed on every event, with its top raised by
                // friend_record_valid_topadd so a finger slightly above the button still counts as
                // inside.
                recordArea = SignVerifier.getViewRect(recordButton);
                recordArea.set(recordArea.left, recordArea.top - getResources().getDimensionPixelSize(R.dimen.friend_record_valid_topadd),
                        recordArea.right, recordArea.bottom);
                float fRawX = event.getRawX();
                float fRawY = event.getRawY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // A repeated down event while a press is still active is ignored until
                        // MSG_RESET_RECORD clears the flag.
                        if (isRecordPressed) {
                            break;
                        }
                        isRecordPressed = true;
                        recordInfoText.setText("向上滑动取消");
                        recordHintText.setVisibility(View.GONE);
                        recordInfoLayout.setVisibility(View.VISIBLE);
                        recordCoverLayout.setVisibility(View.VISIBLE);
                        recordFlagImage.startAnimation(recordAnimation);
                        startRecordTimer();
                        startRecording();
                        break;
                    // Only the hint changes here. Whether the recording is kept or discarded is
                    // decided on release.
                    case MotionEvent.ACTION_MOVE:
                        if (recordArea.contains(fRawX, fRawY)) {
                            recordInfoText.setText("向上滑动取消");
                            recordHintText.setVisibility(View.GONE);
                            recordInfoLayout.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("松开取消录音");
                            recordInfoLayout.setVisibility(View.GONE);
                            recordHintText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On release inside the area, recordSeconds <= 59 means at least about a
                    // second has passed. For example, 37 ticks give about 56.3, so a 3.7 s voice
                    // message is sent. A value above 59 means too short, and the file is deleted.
                    // Releasing outside deletes the file as a cancel.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        recordFlagImage.clearAnimation();
                        if (recordArea.contains(fRawX, fRawY)) {
                            if (recordSeconds <= 59 && isRecording) {
                                try {
                                    if (isRecording) {
                                        // Listeners and preview are detached before stop().
                                        // Calling stop() in a state where no data was captured
                                        // throws IllegalStateException, which is caught here.
                                        mediaRecorder.setOnErrorListener(null);
                                        mediaRecorder.setOnInfoListener(null);
                                        mediaRecorder.setPreviewDisplay(null);
                                        mediaRecorder.stop();
                                        isRecording = false;
                                    }
                                    recordHintText.setText(R.string.friend_record_success);
                                    sendMessage(recordFilePath, "voice", StringUtils.formatDecimal(String.valueOf(
                                            String.valueOf(60 - recordSeconds)), 1), "");
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                // release() follows stop() so the recorder's native resources are
                                // freed even if stop() threw.
                                mediaRecorder.release();
                            } else if (recordSeconds > 59) {
                                deleteRecordFile(recordFilePath);
                                recordHintText.setText(R.string.friend_record_time_short);
                            } else {
                                deleteRecordFile(recordFilePath);
                                recordHintText.setText(R.string.friend_record_fail);
                            }
                        } else {
                            deleteRecordFile(recordFilePath);
                            recordHintText.setText(R.string.friend_record_cancle);
                        }
                        recordInfoLayout.setVisibility(View.GONE);
                        recordHintText.setVisibility(View.VISIBLE);
                        // Covers the paths that did not stop the recorder above (too short, failed
                        // or cancelled), so it is stopped and released before the overlay resets.
                        if (isRecording) {
                            try {
                                mediaRecorder.setOnErrorListener(null);
                                mediaRecorder.setOnInfoListener(null);
                                mediaRecorder.setPreviewDisplay(null);
                                mediaRecorder.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isRecording = false;
                            mediaRecorder.release();
                        }
                        // The 300 ms delay keeps the result hint on screen briefly before the
                        // reset hides the overlay and cancels the countdown timer.
                        handler.sendEmptyMessageDelayed(MSG_RESET_RECORD, 300);
                        break;
                    default:
                        break;
                }
                return false;
            }


        });

        // Sends the typed text as a "text" message; an empty edit box sends nothing.
        chatEditView.setChatEditListener(new ChatEditView.ChatEditListener() {

            @Override
            public void onSend() {

                if (!chatEditView.getChatEdit().equals("")) {
                    sendMessage(chatEditView.getChatEdit(), "text", "", "");
                }

            }


        });

        refreshView.setHasPullDown(false);
        // A refresh request is posted to the handler so history loading and the spinner stop run
        // on the UI thread.
        refreshView.setOnRefreshListener(new PullDownRefreshView.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(MSG_REFRESH);
            }

            @Override
            public void onPullCancel() {
            }

            // Measures the vertical travel of a touch on the list. A gesture shorter than
            // touchSlop counts as a tap and collapses the input panel.
            @Override
            public void onPullTouch(MotionEvent mEv) {
                switch (mEv.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = (int) mEv.getRawY();
                        moveDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveY = (int) mEv.getRawY();
                        moveDistance = Math.abs(moveY - startY);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (moveDistance < touchSlop) {
                            chatEditView.resetEditState();
                        }
                        moveDistance = 0;
                        break;
                }
            }

        });

        // Without the extra the session stays as the empty default ChatSession.
        if (getIntent().hasExtra("IM_User_Info")) {
            chatUserInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
        }

        // A group session resolves its MultiUserChat from msgFrom with the resource part after the
        // last '/' removed, so "room@conference/nick" becomes "room@conference". A JID that fails
        // stringprep finishes the activity before any UI is filled.
        if (chatUserInfo.isGroupChat()) {
            try {
                groupChat = MyIMManager.getInstance(ChatActivity.this).getMultiUserChatManager()
                        .getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(chatUserInfo.getMsgFrom().substring(0, chatUserInfo.getMsgFrom().lastIndexOf("/"))));
            } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                e.printStackTrace();
                finish();
                return;
            }
        } else {
            try {
                // A one-to-one session creates a Smack Chat to the full JID built from the peer's
                // user id, and it finishes the same way on a bad JID.
                privateChat = MyIMManager.getInstance(ChatActivity.this).getChatManager()
                        .createChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(MyIMManager.getInstance(ChatActivity.this).toFullJid(chatUserInfo.getUserId())));
            } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // The per-conversation table is created before the first history query reads from it.
        ChatDataManager.getInstance(this).createChatRecordTable(ChatDataManager.getInstance(this)
                .buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()));
        loadChatHistory();
        // A fresh adapter is set and the list jumps to the last loaded message.
        refreshList(chatInfos.size());

        // The back button hides the input panel and finishes every contact, detail, group, shake
        // and chat activity on the app's stack, then this one.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatEditView.hideChatInput();
                for (Activity activity : BaseActivity.activityStack) {
                    if (activity instanceof FriendContactsActivity
                            || activity instanceof DetailInfoActivity || activity instanceof FriendGroupActivity
                            || activity instanceof ChatActivity || activity instanceof ChatGroupInfoActivity
                            || activity instanceof AllGroupUserActivity || activity instanceof ShakeActivity
                            || activity instanceof ShakeUserDetailActivity) {
                        activity.finish();
                    }
                }
                finish();
            }
        });
        // Kept for the red-envelope detail screens, which receive them as extras.
        receiverAccountId = chatUserInfo.getUserId();
        receiverNickName = chatUserInfo.getName();
        setTitleText(chatUserInfo.getName());
        if (chatUserInfo.isGroupChat()) {
            setRightImage(R.drawable.icon_group_chat_info_selector, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    chatEditView.hideChatInput();
                    Intent intent = new Intent(ChatActivity.this, ChatGroupInfoActivity.class);
                    intent.putExtra("IM_User_Info", chatUserInfo);
                    startActivity(intent);
                }
            });
        } else {
            // The friend check runs only for one-to-one chats, since group sends are gated by
            // isGroupAvailable instead.
            checkIsFriend();
            setRightImage(R.drawable.icon_friend_chat_info_selector, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    chatEditView.hideChatInput();
                    Intent intent = new Intent(ChatActivity.this, DetailInfoActivity.class);
                    intent.putExtra("IM_User_Info", chatUserInfo);
                    intent.putExtra("fromModule", "ChatActivity_title");
                    startActivity(intent);
                }
            });
        }
        chatEditView.setIsGroupChat(chatUserInfo.isGroupChat());

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 1 matches the RECORD_AUDIO request in the record button listener. A denial
     * shows the permission dialog and a grant shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDialog.show();
            } else {
                showToast("获取权限");
            }
        }
    }

    /**
     * Returns false without sending when the group is unavailable or the one-to-one peer is not a
     * friend. Otherwise the message text is URL-encoded, the short JSON form goes out as a stanza
     * whose id is msgId, and true is returned.
     */
    final boolean sendChatMessage(String msgInfo, String msgId) throws SmackException.NotConnectedException, InterruptedException {
        // 判断是否可以群聊，是否可以进行单聊
        if ((chatUserInfo.isGroupChat() && !isGroupAvailable())
                || (!chatUserInfo.isGroupChat() && !isFriend)) {
            return false;
        }

        MyChatInfo myChatInfo = MyIMManager.getInstance(ChatActivity.this).parseChatInfo(msgInfo);
        myChatInfo.setMessage(MyIMManager.getInstance(ChatActivity.this).urlEncode(myChatInfo.getMessage()));
        String sendMsgInfo = MyIMManager.getInstance(ChatActivity.this).toShortJson(myChatInfo);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setBody(sendMsgInfo);
        message.setStanzaId(msgId);
        // If the message is already stored, its state is moved to "2" through setSendStatus and
        // written back before sending. A later receipt broadcast changes "2" to "1".
        Cursor cursor = ChatDataManager.getInstance(this).queryChatRecordByMessageId(
                ChatDataManager.getInstance(this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                msgId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String recordInfo = cursor.getString(0);
            MyChatInfo localChatInfo = MyIMManager.getInstance(ChatActivity.this).parseChatInfo(recordInfo);
            setSendStatus("2", localChatInfo);
            ChatDataManager.getInstance(this).updateChatRecord(ChatDataManager.getInstance(this).buildChatTableName(
                    chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                    MyIMManager.getInstance(ChatActivity.this).toFullJson(localChatInfo), msgId);
        }
        cursor.close();

        if (chatUserInfo.isGroupChat()) {
            groupChat.sendMessage(message);
        } else {
            privateChat.sendMessage(message);
        }
        return true;
    }

    /**
     * 设置发送状态
     */
    final void setSendStatus(String status, MyChatInfo myChatInfo) {
        // 判断是否可以群聊，是否可以进行单聊
        if (chatUserInfo.isGroupChat() && !isGroupAvailable()) {
            // Any requested status is overridden with "0" when the group is unavailable or the
            // one-to-one peer is not a friend, so those messages show the resend icon.
            myChatInfo.setSendMessageState("0");
        } else if (!chatUserInfo.isGroupChat() && !isFriend) {
            myChatInfo.setSendMessageState("0");
        } else {
            myChatInfo.setSendMessageState(status);
        }
    }

    /**
     * 判断是否有被踢的消息
     */
    private boolean isGroupAvailable() {
        // Walks every "wran" notice in chatInfos; the last invited or kicked notice decides the
        // result. A kicked notice makes the group unavailable only when the session name contains
        // '@' and the text before its last '@' equals the session's user id. Any other case, and
        // an empty list, gives true.
        boolean bResult = true;
        for (MyChatInfo myChatInfo : chatInfos) {
            if (myChatInfo.getMessageType().equals("wran")) {
                if (myChatInfo.getMessage().equals(getResources().getString(R.string.friend_invited_group))) {
                    bResult = true;
                } else if (myChatInfo.getMessage().equals(getResources().getString(R.string.friend_kicked_group))) {
                    if (chatUserInfo.getName().indexOf("@") != -1
                            && chatUserInfo.getName().substring(0, chatUserInfo.getName().lastIndexOf("@")).equals(chatUserInfo.getUserId())) {
                        bResult = false;
                    } else {
                        bResult = true;
                    }
                }
            }
        }
        return bResult;
    }

    private void refreshList(int index) {
        // A new MessageAdapter is created on every call, so views are rebuilt from chatInfos and
        // the list jumps to index.
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setSelection(index);
    }

    /**
     * Join-point descriptor for checkRedenvState, filled by initJoinPoints.
     */
    private static JoinPoint.StaticPart ajc$tjp_redenvState;

    /**
     * Packs this, the message and a join point into an array in the order checkRedenvStateBody
     * takes, and passes the linked closure to UnionPublicKeyAspect.checkPublicKey.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    final void checkRedenvState(MyChatInfo myChatInfo) {
        // 经由错误提示切面执行
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_redenvState, this, this, myChatInfo);
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, myChatInfo, joinPoint};
            aspect.checkPublicKey(new ChatMessageInvoker(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Any Throwable from the aspect is rethrown as it is, with no wrapping.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Posts the red-envelope password to the bribery-find URL. The JSON {"password": message} is
     * encrypted with a random 16-character AES key, and that key is RSA-encrypted with the stored
     * public key. The body is "rsaKey#,#" + key + "#,#rsaData#,#" + Base64 data + "#,#". On any
     * exception before the request is queued, the loading dialog is hidden and a failure toast
     * shown.
     */
    static final void checkRedenvStateBody(ChatActivity thisRef, MyChatInfo myChatInfo, JoinPoint thisJoinPoint) {
        thisRef.showLoadingDialog();
        try {
            JSONObject rsaDataJson = new JSONObject();
            rsaDataJson.put("password", myChatInfo.getMessage());
            String aesKey = SecurityUtil.randomString(16);
            String encryptAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(thisRef).getStoredPublicKey(), aesKey);
            String sendDataEncrypt = Base64.encodeToString(AesUtil.encrypt(rsaDataJson.toString(), aesKey), Base64.DEFAULT);
            encryptAesKey += "#,#";
            sendDataEncrypt += "#,#";
            StringBuilder postData = new StringBuilder();
            postData.append("rsaKey#,#").append(encryptAesKey);
            postData.append("rsaData#,#").append(sendDataEncrypt);
            UnionHttpConnection unionHttpConnection = new UnionHttpConnection(thisRef);
            unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyFindUrl(), postData.toString(),
                    thisRef.new RedenvOpenCallback(0, myChatInfo));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        thisRef.dismissLoadingDialog();
        thisRef.showToastResource(R.string.operation_fail);
    }

    /**
     * Handles the reply to a red-envelope lookup. Only callId 0 is acted on. Every path that does
     * not return early ends in the "open failed" toast.
     */
    private class RedenvOpenCallback implements UnionHttpConnection.CallbackListener {
        private int callId = -1;
        private MyChatInfo chatInfo;

        public RedenvOpenCallback(int callid, MyChatInfo chatInfo) {
            this.callId = callid;
            this.chatInfo = chatInfo;
        }

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if (callId == 0) {
                // The reply must look like a JSON object and carry a "sign" that verifies against
                // the public key saved in the "pkinfo" preferences. A failed check shows a toast
                // and stops.
                if (result != null && result.startsWith("{")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String publicKey = getSharedPreferences("pkinfo",
                                MODE_PRIVATE).getString("publickey", "");
                        if (!SignVerifier.verifySign(result, publicKey, jsonObject.optString("sign"))) {
                            showToastResource(R.string.check_sign_fail);
                            return;
                        }
                        // Error replies show their message. Code BriberyFind004 uses the unseal
                        // dialog with the sender's avatar instead of a toast.
                        if (jsonObject.has("error") || jsonObject.has("exception")) {
                            if (jsonObject.optString("code").equals("BriberyFind004")) {
                                showHasUnsealRedEnvelopeDialog(chatInfo.getNickName(), jsonObject.optString("message"),
                                        "", ServerUrls.getInstance().ecmAvatarUrl(chatInfo.getAccId()));
                            } else {
                                showToast(jsonObject.optString("message"));
                            }
                            return;
                        }
                        // TBriberyState "0" with your own message ("right") in a one-to-one chat
                        // opens the detail screen marked as sent. In every other "0" case the
                        // unseal dialog is shown with the dealId.
                        String TBriberyState = jsonObject.optString("TBriberyState");
                        String briberyId = jsonObject.optString("dealId");
                        if (TBriberyState.equals("0")) {
                            if (chatInfo.getChatDirection().equals("right")) {
                                if (chatUserInfo.isGroupChat()) {
                                    showHasUnsealRedEnvelopeDialog(chatInfo.getNickName(), null,
                                            briberyId, ServerUrls.getInstance().ecmAvatarUrl(chatInfo.getAccId()));
                                } else {
                                    Intent intent = new Intent(ChatActivity.this, MyReciveRedEnvelopeActivity.class);
                                    intent.putExtra("redenv_in_num", briberyId);
                                    intent.putExtra("sended_redenv", "1");
                                    intent.putExtra("receiveNick", receiverNickName);
                                    startActivity(intent);
                                }
                            } else {
                                showHasUnsealRedEnvelopeDialog(chatInfo.getNickName(), null,
                                        briberyId, ServerUrls.getInstance().ecmAvatarUrl(chatInfo.getAccId()));
                            }
                            return;
                        }
                        // State "1" opens the received detail screen, but only when dealId is
                        // non-empty; an empty id falls through to the failure toast.
                        if (TBriberyState.equals("1")) {
                            if (!briberyId.equals("")) {
                                Intent intent = new Intent(ChatActivity.this, MyReciveRedEnvelopeActivity.class);
                                intent.putExtra("redenv_in_num", briberyId);
                                startActivity(intent);
                                return;
                            }
                        } else if (TBriberyState.equals("2") && !briberyId.equals("")) {
                            if (chatInfo.getChatDirection().equals("right")) {
                                if (chatUserInfo.isGroupChat()) {
                                    showUnsealRedEnvelopeDialog(chatInfo.getRemark(), chatInfo.getMessage());
                                } else {
                                    Intent intent = new Intent(ChatActivity.this, MyReciveRedEnvelopeActivity.class);
                                    intent.putExtra("redenv_in_num", briberyId);
                                    intent.putExtra("from_module", "signle_chat_module");
                                    intent.putExtra("sended_redenv", "1");
                                    intent.putExtra("receiveAccId", receiverAccountId);
                                    intent.putExtra("receiveNick", receiverNickName);
                                    intent.putExtra("TBriberyState", TBriberyState);
                                    startActivity(intent);
                                }
                            } else {
                                showUnsealRedEnvelopeDialog(chatInfo.getRemark(), chatInfo.getMessage());
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showToast("红包打开失败");
            }
        }
    }

    /**
     * Returns File.delete()'s result, which is false when the path is empty or the file is
     * missing.
     */
    private boolean deleteRecordFile(String FilePath) {
        File file = new File(FilePath);
        return file.delete();
    }

    /**
     * requestLayout first, then the selection is posted so it runs after the pending layout pass.
     */
    private void scrollToBottom() {
        listView.requestLayout();
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getBottom());
            }
        });
    }

    /**
     * Serves pageViews as pager pages. Each page's view is its own key, which is why
     * isViewFromObject compares identities.
     */
    private PagerAdapter imagePagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            // Removes the page only if the index is still valid, since pageViews can be cleared
            // and rebuilt on the next image tap.
            if (position < pageViews.size()) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            // A view may have only one parent, so a page still attached to its earlier container
            // is detached before being added to the pager. An index past the list returns null.
            if (arg1 < pageViews.size()) {
                if (pageViews.get(arg1).getParent() != null) {
                    ViewParent p = pageViews.get(arg1).getParent();
                    ViewGroup group = (ViewGroup) p;
                    group.removeView(pageViews.get(arg1));
                }

                ((ViewPager) arg0).addView(pageViews.get(arg1), 0);
                return pageViews.get(arg1);
            }

            return null;
        }
    };

    /**
     * The adapter is reattached on each image tap so the pager rereads pageViews after it is
     * rebuilt.
     */
    private void bindImagePager() {
        imageViewPager.setAdapter(imagePagerAdapter);
        imageViewPager.setOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Selecting a page loads that page's image on demand.
        @Override
        public void onPageSelected(int arg0) {
            showPageImage(arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    };

    /**
     * Created on the UI thread, so timer ticks and background callbacks that post here update
     * views on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends a press: hides the overlay, cancels the countdown and restores the 60 s
                // budget and both flags for the next press.
                case MSG_RESET_RECORD:
                    recordCoverLayout.setVisibility(View.GONE);
                    timer.cancel();
                    recordSeconds = 60;
                    isRecording = false;
                    isRecordPressed = false;
                    break;
                // Each tick shows the remaining seconds and then subtracts 0.1, so the display
                // reads 60.0, 59.9, and so on. Once the value drops below 0, after roughly 601
                // ticks, the recorder is stopped and a 60 s voice message is sent automatically.
                case MSG_RECORD_TICK:
                    if (recordSeconds < 0) {
                        try {
                            mediaRecorder.setOnErrorListener(null);
                            mediaRecorder.setOnInfoListener(null);
                            mediaRecorder.setPreviewDisplay(null);
                            mediaRecorder.stop();
                            timer.cancel();
                            recordInfoLayout.setVisibility(View.GONE);
                            recordHintText.setText(R.string.friend_record_finish);
                            recordHintText.setVisibility(View.VISIBLE);
                            ChatActivity.this.sendMessage(recordFilePath, "voice", StringUtils.formatDecimal("60", 1), "");
                        } catch (java.lang.IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mediaRecorder.release();
                        break;
                    }
                    recordTimeText.setText(StringUtils.formatDecimal(String.valueOf(recordSeconds), 1));
                    recordSeconds = recordSeconds - 0.1;
                    break;
                // Cycles the playback icon every 500 ms. Frame 1 shows record1, frame 2 record2
                // and frame 3 record3, then it repeats, using the left or right set chosen by the
                // message direction.
                case MSG_ANIMATE_ICON:

                    String flag = msg.getData().getString("flag");
                    ImageView icon = (ImageView) msg.obj;
                    if (flag.equals("left")) {
                        if (iconFrame % 3 == 0) {
                            icon.setBackgroundResource(R.drawable.icon_chat_left_record3);
                        } else if (iconFrame % 3 == 1) {
                            icon.setBackgroundResource(R.drawable.icon_chat_left_record1);
                        } else if (iconFrame % 3 == 2) {
                            icon.setBackgroundResource(R.drawable.icon_chat_left_record2);
                        }
                    } else if (flag.equals("right")) {
                        if (iconFrame % 3 == 0) {
                            icon.setBackgroundResource(R.drawable.icon_chat_right_record3);
                        } else if (iconFrame % 3 == 1) {
                            icon.setBackgroundResource(R.drawable.icon_chat_right_record1);
                        } else if (iconFrame % 3 == 2) {
                            icon.setBackgroundResource(R.drawable.icon_chat_right_record2);
                        }
                    }
                    iconFrame++;
                    break;
                // Loads the next older page and stops the spinner. The adapter is notified only
                // while more history remains.
                case MSG_REFRESH:
                    loadChatHistory();
                    refreshView.stopRefreshing();
                    if (hasMoreHistory) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Hides both the fail icon and the progress bar of the message carried in msg.obj.
                case MSG_HIDE_SENDING:
                    MyChatInfo myChatInfo = (MyChatInfo) msg.obj;
                    myChatInfo.getSendFailImg().setVisibility(View.GONE);
                    myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                    break;
                // Shows the fail icon, stops the progress bar and rebinds the resend click with
                // the list position passed in the Bundle.
                case MSG_SEND_DONE:
                    MyChatInfo chatInfo = (MyChatInfo) msg.obj;
                    chatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                    chatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                    int index = msg.getData().getInt("position");
                    bindChatItemClick(chatInfo, index);
                    break;
            }
        }
    };

    private void startRecording() {
        // A new recorder is created for every press. The output is a millisecond-timestamp file in
        // the audio directory, and its path is kept in recordFilePath for sending or deleting on
        // release.
        mediaRecorder = new MediaRecorder();
        if (isRecording || mediaRecorder == null) {
            return;
        }

        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            File dir = new File(ImageCache.getInstance(this).getAudioDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp3");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            recordFilePath = file.getAbsolutePath();
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            // isRecording becomes true only if prepare() and start() both succeed. On failure it
            // stays false, so the release path treats the press as failed and deletes the file.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                isRecording = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the 60 s budget and cancels any earlier timer. It then schedules a daemon timer
     * that posts MSG_RECORD_TICK right away and every 100 ms after.
     */
    private void startRecordTimer() {
        recordSeconds = 60.0;
        if (timer != null) {
            timer.cancel();
        }
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_RECORD_TICK);
            }
        };
        timer = new Timer(true);
        timer.schedule(recordTimerTask, 0, 100);
    }

    /**
     * Posts MSG_ANIMATE_ICON every 500 ms with the icon as msg.obj and the direction in a Bundle,
     * starting from frame 1.
     */
    private void startIconAnimation(final ImageView imgRecordIcon, final String flag) {
        iconFrame = 1;
        iconTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_ANIMATE_ICON;
                msg.obj = imgRecordIcon;
                Bundle bundle = new Bundle();
                bundle.putString("flag", flag);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };
        timer = new Timer(true);
        timer.schedule(iconTimerTask, 0, 500);
    }

    /**
     * Starts the icon animation and plays the audio at uri. On completion the timer is cancelled,
     * the icon rests on its third frame and isPlayingAudio is cleared. The icon's tag holds the
     * direction so other code can restore it.
     */
    final void playVoice(final ImageView imgRecordIcon, final MyChatInfo myChatInfo, Uri uri) {
        startIconAnimation(imgRecordIcon, myChatInfo.getChatDirection());
        playingIcon = imgRecordIcon;
        imgRecordIcon.setTag(myChatInfo.getChatDirection());
        mediaPlayer = MediaPlayer.create(this, uri);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                timer.cancel();
                if (myChatInfo.getChatDirection().equals("left")) {
                    imgRecordIcon.setBackgroundResource(R.drawable.icon_chat_left_record3);
                } else if (myChatInfo.getChatDirection().equals("right")) {
                    imgRecordIcon.setBackgroundResource(R.drawable.icon_chat_right_record3);
                }
                isPlayingAudio = false;
            }
        });
        mediaPlayer.start();
        isPlayingAudio = true;
    }

    /**
     * Join-point descriptor for checkIsFriend, filled by initJoinPoints.
     */
    private static JoinPoint.StaticPart ajc$tjp_friendchk;

    /**
     * Routes the friend check through UnionPublicKeyAspect with the error-layout hint type. The
     * arguments are this and the join point, matching checkIsFriendBody.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "errorLayout")
    private void checkIsFriend() {
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_friendchk, this, this);
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, joinPoint};
            aspect.checkPublicKey(new ChatSimpleInvoker(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Looks up the peer in the contact service. The account id is hex-unescaped before it is
     * encrypted the same way as the red-envelope request. The reply goes to
     * ServerResponseCallback. If building or queueing the request throws, isFriend stays false and
     * the error layout is shown.
     */
    static final void checkIsFriendBody(ChatActivity thisRef, JoinPoint thisJoinPoint) {
        thisRef.showLoadingDialog();
        try {
            JSONObject rsaDataJson = new JSONObject();
            rsaDataJson.put("actId", StringUtils.unescapeHexChars(thisRef.chatUserInfo.getUserId()));
            String aesKey = SecurityUtil.randomString(16);
            String encryptAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(thisRef).getStoredPublicKey(), aesKey);
            String sendDataEncrypt = Base64.encodeToString(AesUtil.encrypt(rsaDataJson.toString(), aesKey), Base64.DEFAULT);
            encryptAesKey += "#,#";
            sendDataEncrypt += "#,#";
            StringBuilder postData = new StringBuilder();
            postData.append("rsaKey#,#").append(encryptAesKey);
            postData.append("rsaData#,#").append(sendDataEncrypt);
            UnionHttpConnection unionHttpConnection = new UnionHttpConnection(thisRef);
            unionHttpConnection.execute(ServerUrls.getInstance().ecmFindContactUrl(), postData.toString(),
                    new ServerResponseCallback(thisRef));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        thisRef.dismissLoadingDialog();
        thisRef.isFriend = false;
        thisRef.onRequestError("-1", "服务器异常");

    }

    /**
     * Shows the error layout with a retry action that runs the whole friend check again.
     */
    @Override
    public void onRequestError(String responseCode, String result) {
        showError(-1, result, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIsFriend();
            }
        });
    }

    /**
     * Input-panel buttons are forwarded to ChatEditView. The save icon works only once the current
     * pager image has loaded.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
            case R.id.img_send_icon:
            case R.id.ll_face_icon_classics:
            case R.id.ll_face_icon_recent:
            case R.id.btn_send:
            case R.id.img_red_envelope:
            case R.id.img_send_record:
            case R.id.img_find_photo:
            case R.id.img_take_photo:
            case R.id.img_send_more:
                chatEditView.onClick(v);
                break;
            case R.id.img_save_image:
                if (!isImageLoaded) {
                    return;
                }
                saveImageToGallery();
                break;
        }
    }

    /**
     * Looks for the image under two cache keys. The first is "JID_" plus the text after the last
     * '-'; the second is "JID_" plus the text after the last '/'. For example, ".../thum-ab.png"
     * gives "JID_ab.png". With no '-' at all, the whole message is used, since lastIndexOf returns
     * -1.
     */
    private void saveImageToGallery() {
        MyChatInfo chatInfo = pageChatInfos.get(imageViewPager.getCurrentItem());
        if (ImageCache.getInstance(ChatActivity.this).hasImageFile(
                "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1))) {
            File file = ImageCache.getInstance(ChatActivity.this).getImageFile(
                    "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1));
            // A media-scan broadcast makes the existing file visible to the gallery without
            // writing it again.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            showToast("图片已经保存");
        } else if (ImageCache.getInstance(ChatActivity.this).hasImageFile(
                "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("/") + 1))) {
            File file = ImageCache.getInstance(ChatActivity.this).getImageFile(
                    "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("/") + 1));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            showToast("图片已经保存");
        } else {
            // When neither key is stored, the bitmap shown in the current page is written to the
            // '-' key file, or to the '/' key file if the first one does not exist, and then
            // scanned.
            ImageView chatNativeImageView = (ImageView) pageViews.get(imageViewPager.getCurrentItem())
                    .findViewById(R.id.img_chat_native_image);
            File file = ImageCache.getInstance(ChatActivity.this).getImageFile(
                    "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1));
            if (file == null || !file.exists()) {
                file = ImageCache.getInstance(ChatActivity.this).getImageFile(
                        "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("/") + 1));
            }

            BitmapDrawable bd = (BitmapDrawable) chatNativeImageView.getDrawable();
            ImageCache.getInstance(ChatActivity.this).saveBitmap(file, bd.getBitmap());
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            showToast("保存成功");
        }
    }

    /**
     * Fills one pager page, trying four sources in order: a drawable already set, the image file,
     * the cache file, and finally a network load of the message URL with "thum-" removed.
     * isImageLoaded is true only when a bitmap is present. A long press on a loaded image opens
     * the save menu.
     */
    private void showPageImage(int index) {
        isImageLoaded = false;
        final MyChatInfo chatInfo = pageChatInfos.get(index);
        View view = pageViews.get(index);
        final ImageView nativeChatImage = (ImageView) view.findViewById(R.id.img_chat_native_image);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_chat_native);
        if (nativeChatImage.getDrawable() != null) {
            isImageLoaded = true;
            progressBar.setVisibility(View.GONE);
        } else if (ImageCache.getInstance(ChatActivity.this).hasImageFile(
                "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1))) {
            isImageLoaded = true;
            progressBar.setVisibility(View.GONE);
            Bitmap bitmap = BitmapFactory.decodeFile(ImageCache.getInstance(ChatActivity.this)
                    .getImageFile("JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1))
                    .getAbsolutePath());
            nativeChatImage.setImageBitmap(bitmap);
            nativeChatImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    confirmPopup.showAtLocation(nativeChatImage, Gravity.BOTTOM, 0, 0);
                    return true;
                }
            });
        } else if (ImageCache.getInstance(ChatActivity.this).hasCacheFile(
                "JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1))) {
            isImageLoaded = true;
            progressBar.setVisibility(View.GONE);
            Bitmap bitmap = BitmapFactory.decodeFile(ImageCache.getInstance(ChatActivity.this)
                    .getCacheFile("JID_" + chatInfo.getMessage().substring(chatInfo.getMessage().lastIndexOf("-") + 1))
                    .getAbsolutePath());
            nativeChatImage.setImageBitmap(bitmap);
            nativeChatImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    confirmPopup.showAtLocation(nativeChatImage, Gravity.BOTTOM, 0, 0);
                    return true;
                }
            });
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // A progress bar is shown during the download. A failure puts a placeholder background
            // on the image and keeps saving disabled.
            bitmapUtils.display(nativeChatImage, chatInfo.getMessage().replace("thum-", ""), new BitmapLoadCallBack<View>() {
                @Override
                public void onLoadCompleted(View arg0, String arg1, Bitmap bitmap, BitmapDisplayConfig arg3,
                                            BitmapLoadFrom arg4) {
                    isImageLoaded = true;
                    nativeChatImage.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                    nativeChatImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            confirmPopup.showAtLocation(nativeChatImage, Gravity.BOTTOM, 0, 0);
                            return true;
                        }
                    });
                }

                @Override
                public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
                    isImageLoaded = false;
                    nativeChatImage.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        // The counter is one-based, so the first of 5 images reads "1/5".
        pageIndexText.setText(index + 1 + "/" + pageViews.size());

    }

    /**
     * A message still in state "2" is downgraded to "0", subject to setSendStatus, and stored. Any
     * state other than "1" shows the resend icon, which text and red-packet messages wire to
     * resendTextMsg and voice and image messages to resendImageMsg.
     */
    final void bindChatItemClick(final MyChatInfo myChatInfo, final int position) {
        if (myChatInfo.getSendMessageState().equals("2")) {
            // 判断是否可以群聊，是否可以进行单聊
            setSendStatus("0", myChatInfo);
            ChatDataManager.getInstance(ChatActivity.this).updateChatRecord(
                    ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(chatUserInfo.isGroupChat(),
                            chatUserInfo.getUserId()), MyIMManager.getInstance(ChatActivity.this).toFullJson(myChatInfo),
                    myChatInfo.getMessageId());
        }
        if (!myChatInfo.getSendMessageState().equals("1")) {
            if (myChatInfo.getMessageType().equals("text") || myChatInfo.getMessageType().equals("redPacket")) {
                myChatInfo.getSendFailImg().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendTextMsg(myChatInfo, position);
                    }
                });
            } else if (myChatInfo.getMessageType().equals("voice") || myChatInfo.getMessageType().equals("image")) {
                myChatInfo.getSendFailImg().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendImageMsg(myChatInfo, position);
                    }
                });
            }
            myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
        } else {
            myChatInfo.getSendFailImg().setVisibility(View.GONE);
        }
    }

    /**
     * Shows the failure background as a placeholder while the list image loads.
     * ChatImageLoadCallback receives the progress view, container and position for the result.
     */
    final void displayChatImage(ImageView imageView, final ImageView progressBar,
                                final RelativeLayout relativeLayout, final MyChatInfo myChatInfo, final int position) {
        imageView.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
        progressBar.setVisibility(View.GONE);
        bitmapUtils.display(imageView, myChatInfo.getMessage(), new ChatImageLoadCallback(this,
                myChatInfo, progressBar, imageView, relativeLayout, position));
    }

    /**
     * On Back, the related contact and chat activities on the stack are finished. The event is
     * still passed to super, which finishes this activity as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            chatEditView.hideChatInput();
            for (Activity activity : BaseActivity.activityStack) {
                if (activity instanceof FriendContactsActivity
                        || activity instanceof DetailInfoActivity || activity instanceof FriendGroupActivity
                        || activity instanceof ChatActivity || activity instanceof ChatGroupInfoActivity
                        || activity instanceof AllGroupUserActivity || activity instanceof ShakeActivity
                        || activity instanceof ShakeUserDetailActivity) {
                    activity.finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 发送消息
     */
    private void sendMessage(String message, String messageType, String seconds, String business) {

        //判断网络是否连接

        if (!SignVerifier.isNetworkConnected(this)) {
            // Being offline only shows a toast. The message is still added locally below, and its
            // resend icon lets the user retry.
            showToast(getResources().getString(R.string.friend_disconnect_server));
        }

        addSentMessage(message, messageType, seconds, business);

        // A one-to-one send to a non-friend also appends a "wran" notice after the message. The
        // resend methods look for that notice at the message's old position and remove it.
        if (!chatUserInfo.isGroupChat() && !isFriend) {
            // 非好友时追加一条提示消息
            addSentMessage(getResources().getString(R.string.friend_fei_contact), "wran",
                    String.valueOf(System.currentTimeMillis()), "");
        }
    }

    /*添加发送消息*/
    private void addSentMessage(String message, String messageType, String seconds, String business) {

        // Builds an outgoing ("right") record from the current account with a fresh stanza id as
        // its key. It appends the record, stores it under that id, scrolls and refreshes the
        // session summary. Text and red-packet messages are flagged as sending; image and voice
        // are flagged as file sends too; notices are stored as state "1" so they get no resend
        // icon.
        MyChatInfo myChatInfo = new MyChatInfo();
        myChatInfo.setAccId(loginModel.accountId);
        myChatInfo.setChatDirection("right");
        myChatInfo.setMessage(message);
        myChatInfo.setMessageType(messageType);
        myChatInfo.setNickName(MyIMManager.getInstance(ChatActivity.this).getAccountNickname());
        myChatInfo.setSeconds(seconds);
        myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
        myChatInfo.setRemark(business);
        myChatInfo.setMessageId(MyIMManager.getInstance(ChatActivity.this).generateStanzaId());
        if (messageType.equals("text") || messageType.equals("redPacket")) {
            myChatInfo.setSendingMsg(true);
            setSendStatus("0", myChatInfo);
        } else if (messageType.equals("image") || messageType.equals("voice")) {
            myChatInfo.setSendingMsg(true);
            myChatInfo.setSendingFile(true);
            setSendStatus("0", myChatInfo);
        } else if (messageType.equals("wran")) {
            myChatInfo.setSendMessageState("1");
        }

        chatInfos.add(myChatInfo);
        adapter.notifyDataSetChanged();
        ChatDataManager.getInstance(this).insertChatRecord(ChatDataManager.getInstance(this)
                        .buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                MyIMManager.getInstance(ChatActivity.this).toFullJson(myChatInfo), myChatInfo.getMessageId());
        // The scroll is posted so it runs after the adapter change has been laid out.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(chatInfos.size());
            }
        });
        saveUserChatInfo(myChatInfo, true);
    }

    /*添加接收消息*/
    private void addReceivedMessage(String message, String messageType, String seconds, String business,
                                    String senderId, String nickName) {

        // Builds an incoming ("left") record. Group messages keep the sender's nickname, while
        // one-to-one messages use the session name. The send time is taken from the session's
        // dateTime. It is added to the list and the summary but not written to the chat table in
        // this method.
        MyChatInfo myChatInfo = new MyChatInfo();
        myChatInfo.setAccId(senderId);
        myChatInfo.setChatDirection("left");
        myChatInfo.setMessage(message);
        myChatInfo.setMessageType(messageType);

        if (chatUserInfo.isGroupChat()) {
            myChatInfo.setNickName(nickName);
        } else {
            myChatInfo.setNickName(chatUserInfo.getName());
        }

        myChatInfo.setSeconds(seconds);
        myChatInfo.setSendTime(chatUserInfo.getDateTime());
        myChatInfo.setRemark(business);
        chatInfos.add(myChatInfo);
        adapter.notifyDataSetChanged();
        listView.setSelection(chatInfos.size());
        saveUserChatInfo(myChatInfo, true);
    }

    /**
     * Updates the conversation summary, including the time, cleared unread count and last-message
     * preview, and writes it back by replacing the row matching the earlier JSON. A broadcast then
     * tells the session list to reload.
     */
    private void saveUserChatInfo(MyChatInfo chatInfo, boolean dateTimeChange) {
        try {
            String beforeJson = MyIMManager.getInstance(ChatActivity.this).imUserInfoToJson(chatUserInfo);
            // With dateTimeChange the summary time becomes now. Otherwise the message's own send
            // time is used, unless its type is empty or the text "null".
            if (dateTimeChange) {
                chatUserInfo.setDateTime(String.valueOf(System.currentTimeMillis()));
            } else {
                if (chatInfo.getMessageType() != null && !chatInfo.getMessageType().equals("null")
                        && !chatInfo.getMessageType().equals("")) {
                    chatUserInfo.setDateTime(chatInfo.getSendTime());
                }
            }
            chatUserInfo.setUnreadMsgNum("");

            //保存最后一条消息
            if (chatInfo.getMessageType().equals("text")) {
                chatUserInfo.setLastMessage(chatInfo.getMessage());
            } else if (chatInfo.getMessageType().equals("image")) {
                chatUserInfo.setLastMessage("[图片]");
            } else if (chatInfo.getMessageType().equals("voice")) {
                chatUserInfo.setLastMessage("[语音]");
            } else if (chatInfo.getMessageType().equals("redPacket")) {
                chatUserInfo.setLastMessage("[红包]");
            } else if (chatInfo.getMessageType() == null || chatInfo.getMessageType().equals("null")
                    || chatInfo.getMessageType().equals("")) {
                chatUserInfo.setLastMessage("");
            }

            // On the first call only, the stored sessions are scanned for this user id and the
            // summary is inserted if none matches. After that the update below has a row to
            // replace.
            if (!hasSavedUserInfo) {
                boolean hasSave = false;
                Cursor cursor = ChatDataManager.getInstance(ChatActivity.this).queryAllUserChatInfo();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String userInfoStr = cursor.getString(cursor
                            .getColumnIndex("chat_for_user_info"));
                    ChatSession imUserInfoTmp = MyIMManager.getInstance(ChatActivity.this).parseImUserInfo(userInfoStr);
                    if (imUserInfoTmp.getUserId().equals(chatUserInfo.getUserId())) {
                        hasSave = true;
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                if (!hasSave) {
                    try {
                        ChatDataManager.getInstance(ChatActivity.this).insertUserChatInfo(MyIMManager.getInstance(ChatActivity.this).imUserInfoToJson(chatUserInfo));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                hasSavedUserInfo = true;
            }
            String afterJson = MyIMManager.getInstance(ChatActivity.this).imUserInfoToJson(chatUserInfo);

            ChatDataManager.getInstance(ChatActivity.this).updateUserChatInfoAndId(beforeJson, afterJson);
            Intent intent = new Intent("update_offline_message_acion");
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for an XMPP reconnect first. If the group is unavailable nothing is resent. An
     * available group resends at once, while a one-to-one chat first confirms the friendship
     * through the aspect-routed check.
     */
    private void resendTextMsg(MyChatInfo myChatInfo, final int position) {
        Intent intent = new Intent("xmpp_connection_reconnect_action");
        sendBroadcast(intent);
        if (chatUserInfo.isGroupChat() && !isGroupAvailable()) {
        } else {
            if (chatUserInfo.isGroupChat() && isGroupAvailable()) {
                myChatInfo.setSendingMsg(true);
            } else if (!chatUserInfo.isGroupChat()) {
                checkIsFriendAndResendTxtRedenvMsg(myChatInfo, position);
                return;
            }
            resendTextChatInfo(myChatInfo, position);
        }
    }

    /**
     * Join-point descriptor for checkIsFriendAndResendTxtRedenvMsg, filled by initJoinPoints.
     */
    private static JoinPoint.StaticPart ajc$tjp_resendTxt;

    /**
     * The position is boxed with Conversions.intObject so the join point and argument array can
     * carry it. The arguments are this, the message, the position and the join point, matching
     * resendTextMsgBody.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void checkIsFriendAndResendTxtRedenvMsg(MyChatInfo myChatInfo, int position) {
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_resendTxt, this, this, myChatInfo, Conversions.intObject(position));
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, myChatInfo, Conversions.intObject(position), joinPoint};
            aspect.checkPublicKey(new ChatMessageListInvoker(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Shows the progress bar and posts the same encrypted contact lookup as the friend check.
     * RetryCallback gets the message and position to finish the resend. If queueing throws, the
     * fail icon comes back with a toast.
     */
    static final void resendTextMsgBody(ChatActivity thisRef, MyChatInfo myChatInfo, int position, JoinPoint thisJoinPoint) {
        try {
            myChatInfo.getSendFailImg().setVisibility(View.GONE);
            myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
            myChatInfo.setSendingMsg(true);
            JSONObject rsaDataJson = new JSONObject();
            rsaDataJson.put("actId", StringUtils.unescapeHexChars(thisRef.chatUserInfo.getUserId()));
            String aesKey = SecurityUtil.randomString(16);
            String encryptAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(thisRef).getStoredPublicKey(), aesKey);
            String sendDataEncrypt = Base64.encodeToString(AesUtil.encrypt(rsaDataJson.toString(), aesKey), Base64.DEFAULT);
            encryptAesKey += "#,#";
            sendDataEncrypt += "#,#";
            StringBuilder postData = new StringBuilder();
            postData.append("rsaKey#,#").append(encryptAesKey);
            postData.append("rsaData#,#").append(sendDataEncrypt);
            UnionHttpConnection unionHttpConnection = new UnionHttpConnection(thisRef);
            unionHttpConnection.execute(ServerUrls.getInstance().ecmFindContactUrl(), postData.toString(),
                    new RetryCallback(thisRef, myChatInfo, position));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
        myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
        thisRef.showToastResource(R.string.friend_send_fail);
    }

    /**
     * Moves a failed message to the end as a new send. It removes the message and its row, then
     * removes the non-contact notice that followed it. For example, in [A, M, N] with M at 1,
     * removing M shifts N to index 1, and N is removed too. The message gets a new stanza id, is
     * stored again and the summary is refreshed.
     */
    final void resendTextChatInfo(MyChatInfo myChatInfo, int position) {
        myChatInfo.getSendFailImg().setVisibility(View.GONE);
        chatInfos.remove(myChatInfo);
        ChatDataManager.getInstance(this).deleteChatRecordByMessageId(ChatDataManager.getInstance(ChatActivity.this)
                .buildChatTableName(chatUserInfo.isGroupChat(),
                        chatUserInfo.getUserId()), myChatInfo.getMessageId());
        if (position < chatInfos.size()) {
            MyChatInfo warnMyChatInfo = chatInfos.get(position);
            if (warnMyChatInfo.getMessageType().equals("wran")
                    && warnMyChatInfo.getMessage().equals(
                    getResources().getString(R.string.friend_fei_contact))) {
                chatInfos.remove(position);
                // The notice has no message-id lookup here, so its row id is found by matching its
                // full JSON before deleting.
                int warnId = ChatDataManager.getInstance(this).findChatRecordId(ChatDataManager.getInstance(this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                        MyIMManager.getInstance(ChatActivity.this).toFullJson(warnMyChatInfo));
                ChatDataManager.getInstance(this).deleteChatRecordById(ChatDataManager.getInstance(this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), String.valueOf(warnId));
            }
        }
        myChatInfo.setMessageId(MyIMManager.getInstance(ChatActivity.this).generateStanzaId());
        chatInfos.add(myChatInfo);
        adapter.notifyDataSetChanged();
        ChatDataManager.getInstance(ChatActivity.this).insertChatRecord(
                ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                        chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                MyIMManager.getInstance(ChatActivity.this).toFullJson(myChatInfo),
                myChatInfo.getMessageId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(chatInfos.size());
            }
        });
        saveUserChatInfo(myChatInfo, true);
    }

    /**
     * Same gate as resendTextMsg, but file messages are also flagged as file sends and the
     * progress bar is shown before resendImageChatInfo.
     */
    private void resendImageMsg(MyChatInfo myChatInfo, final int position) {
        Intent intent = new Intent("xmpp_connection_reconnect_action");
        sendBroadcast(intent);
        if (chatUserInfo.isGroupChat() && !isGroupAvailable()) {
        } else {
            if (chatUserInfo.isGroupChat() && isGroupAvailable()) {
                myChatInfo.setSendingMsg(true);
                myChatInfo.setSendingFile(true);
            } else if (!chatUserInfo.isGroupChat()) {
                checkIsFriendAndResendImgRecordMsg(myChatInfo, position);
                return;
            }
            myChatInfo.getSendFailImg().setVisibility(View.GONE);
            myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
            resendImageChatInfo(myChatInfo, position);
        }
    }

    /**
     * Join-point descriptor for checkIsFriendAndResendImgRecordMsg, filled by initJoinPoints.
     */
    private static JoinPoint.StaticPart ajc$tjp_resendImage;

    /**
     * Arguments are this, the message, the boxed position and the join point, in the order
     * resendImageMsgBody takes.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void checkIsFriendAndResendImgRecordMsg(MyChatInfo myChatInfo, int position) {
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_resendImage, this, this, myChatInfo, Conversions.intObject(position));
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, myChatInfo, Conversions.intObject(position), joinPoint};
            aspect.checkPublicKey(new ChatHistoryInvoker(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Same lookup as resendTextMsgBody, except the message is flagged as a file send and
     * ChatSignCallback handles the reply.
     */
    static final void resendImageMsgBody(ChatActivity thisRef, MyChatInfo myChatInfo, int position, JoinPoint thisJoinPoint) {
        try {
            myChatInfo.getSendFailImg().setVisibility(View.GONE);
            myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
            myChatInfo.setSendingMsg(true);
            myChatInfo.setSendingFile(true);
            JSONObject rsaDataJson = new JSONObject();
            rsaDataJson.put("actId", StringUtils.unescapeHexChars(thisRef.chatUserInfo.getUserId()));
            String aesKey = SecurityUtil.randomString(16);
            String encryptAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(thisRef).getStoredPublicKey(), aesKey);
            String sendDataEncrypt = Base64.encodeToString(AesUtil.encrypt(rsaDataJson.toString(), aesKey), Base64.DEFAULT);
            encryptAesKey += "#,#";
            sendDataEncrypt += "#,#";
            StringBuilder postData = new StringBuilder();
            postData.append("rsaKey#,#").append(encryptAesKey);
            postData.append("rsaData#,#").append(sendDataEncrypt);
            UnionHttpConnection unionHttpConnection = new UnionHttpConnection(thisRef);
            unionHttpConnection.execute(ServerUrls.getInstance().ecmFindContactUrl(), postData.toString(),
                    new ChatSignCallback(thisRef, myChatInfo, position));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
        myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
        thisRef.showToastResource(R.string.friend_send_fail);
    }

    /**
     * Uses the same steps as resendTextChatInfo to move a failed voice or image message to the end
     * with a new stanza id, dropping the non-contact notice that followed it.
     */
    final void resendImageChatInfo(MyChatInfo myChatInfo, int position) {
        myChatInfo.getSendFailImg().setVisibility(View.GONE);
        chatInfos.remove(myChatInfo);
        ChatDataManager.getInstance(this).deleteChatRecordByMessageId(ChatDataManager.getInstance(ChatActivity.this)
                .buildChatTableName(chatUserInfo.isGroupChat(),
                        chatUserInfo.getUserId()), myChatInfo.getMessageId());
        if (position < chatInfos.size()) {
            MyChatInfo warnMyChatInfo = chatInfos.get(position);
            if (warnMyChatInfo.getMessageType().equals("wran")
                    && warnMyChatInfo.getMessage().equals(
                    getResources().getString(R.string.friend_fei_contact))) {
                chatInfos.remove(position);
                int warnId = ChatDataManager.getInstance(this).findChatRecordId(ChatDataManager.getInstance(this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                        MyIMManager.getInstance(ChatActivity.this).toFullJson(warnMyChatInfo));
                ChatDataManager.getInstance(this).deleteChatRecordById(ChatDataManager.getInstance(this).buildChatTableName(chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), String.valueOf(warnId));
            }
        }
        myChatInfo.setMessageId(MyIMManager.getInstance(ChatActivity.this).generateStanzaId());
        chatInfos.add(myChatInfo);
        adapter.notifyDataSetChanged();
        ChatDataManager.getInstance(ChatActivity.this).insertChatRecord(
                ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                        chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                MyIMManager.getInstance(ChatActivity.this).toFullJson(myChatInfo),
                myChatInfo.getMessageId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(chatInfos.size());
            }
        });
        saveUserChatInfo(myChatInfo, true);
    }

    /**
     * Opens the full-screen pager for every image message in the conversation, starting at the
     * tapped one.
     */
    class ImageZoomClickListener implements View.OnClickListener {

        private int[] imageLocation = new int[4];
        private int imageWidth = 0;
        private int imageHeight = 0;
        private MyChatInfo chatInfo;
        private ImageView imageView;

        public ImageZoomClickListener(MyChatInfo chatInfo, ImageView imageView) {
            this.chatInfo = chatInfo;
            this.imageView = imageView;
        }

        @Override
        public void onClick(View v) {
            chatEditView.hideChatInput();
            // The page lists are rebuilt from the current chatInfos on every tap, so images
            // received since the last tap are included.
            pageViews.clear();
            pageChatInfos.clear();
            int pageIndex = 0, index = 0;
            for (int i = 0; i < chatInfos.size(); i++) {
                if (chatInfos.get(i).getMessageType().equals("image")) {
                    View view = getLayoutInflater().inflate(
                            R.layout.view_item_show_chat_native_image, null);
                    ImageView chatNativeImage = (ImageView) view
                            .findViewById(R.id.img_chat_native_image);
                    // Tapping the enlarged image closes the overlay.
                    chatNativeImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showImageLayout.setLeft(imageView.getLeft());
                            showImageLayout.setTop(imageView.getTop());
                            showImageLayout.setRight(imageView.getRight());
                            showImageLayout.setBottom(imageView.getBottom());
                            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                            Matrix matrix = new Matrix();
                            matrix.set(showImageLayout.getMatrix());
                            matrix.setScale(imageWidth / screenWidth, imageHeight / screenHeight);
                            matrix.postTranslate(
                                    -(screenWidth / 2 - (imageLocation[0] + imageWidth / 2)),
                                    -(screenHeight / 2 - (imageLocation[1] + imageHeight / 2))
                            );
                            showImageLayout.setVisibility(View.GONE);
                        }
                    });
                    pageViews.add(view);
                    pageChatInfos.add(chatInfos.get(i));
                    // The tapped image is matched by message text and send time, so the index
                    // counts image messages only. For example, the third image in the chat gives
                    // index 2.
                    if (chatInfos.get(i).getMessage().equals(chatInfo.getMessage())
                            && chatInfos.get(i).getSendTime().equals(chatInfo.getSendTime())) {
                        pageIndex = index;
                    }
                    index++;
                }

            }
            bindImagePager();
            // For page 0 the image is loaded directly, because setCurrentItem(0) on a pager
            // already at 0 does not fire onPageSelected. For other pages the change listener loads
            // it.
            if (pageIndex == 0) {
                showPageImage(pageIndex);
            } else {
                imageViewPager.setCurrentItem(pageIndex);
                pageIndexText.setText(pageIndex + 1 + "/" + pageViews.size());
            }
            showImageLayout.setVisibility(View.VISIBLE);
            imageWidth = imageView.getWidth();
            imageHeight = imageView.getHeight();
            showImageLayout.setLeft(imageView.getLeft());
            showImageLayout.setTop(imageView.getTop());
            showImageLayout.setRight(imageView.getRight());
            showImageLayout.setBottom(imageView.getBottom());
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            Matrix matrix = new Matrix();
            matrix.set(showImageLayout.getMatrix());
            matrix.setScale(screenWidth / imageWidth, screenHeight / imageHeight);
            matrix.postTranslate(screenWidth / 2 - (imageLocation[0] + imageWidth / 2),
                    screenHeight / 2 - (imageLocation[1] + imageHeight / 2));
        }
    }

    /**
     * 加载聊天历史
     */
    private void loadChatHistory() {
        // Queries one page of up to 20 rows starting at (pageNumber - 1) * 20. A full page
        // advances pageNumber and a short page ends paging. Each row is inserted at index 0, so
        // rows end up above the existing messages in the reverse of cursor order.
        if (!hasMoreHistory) {
            return;
        }
        Cursor cursor;
        if (chatUserInfo.isGroupChat()) {
            cursor = ChatDataManager.getInstance(ChatActivity.this).queryChatRecordPage(
                    ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                            chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                    String.valueOf((pageNumber - 1) * pageSize),
                    String.valueOf(pageSize));
        } else {
            cursor = ChatDataManager.getInstance(ChatActivity.this).queryChatRecordPage(
                    ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                            chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                    String.valueOf((pageNumber - 1) * pageSize),
                    String.valueOf(pageSize));
        }
        if (cursor.getCount() >= 20) {
            hasMoreHistory = true;
            pageNumber++;
        } else {
            hasMoreHistory = false;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String chatInfoStr = cursor.getString(cursor.getColumnIndex("chat_record"));
            MyChatInfo chatInfo = MyIMManager.getInstance(ChatActivity.this).parseChatInfo(chatInfoStr);
            chatInfos.add(0, chatInfo);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Request 0 is the camera. The capture is compressed with a quality argument of 60 into a new
     * "JID_<millis>.png" cache file, then sent as an image. Request 1 is the picker, and its first
     * selected path is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 拍照
        if (requestCode == 0) {
            if (resultCode != RESULT_OK || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File imageFile = ImageCache.getInstance(ChatActivity.this).getCacheFile(
                    "JID_" + System.currentTimeMillis() + ".png");
            try {
                BitmapUtils2.compressImage(ChatActivity.this,
                        ImageCache.getInstance(ChatActivity.this).getCaptureFilePath(),
                        imageFile.getAbsolutePath(), 60);
                ImageCache.getInstance(ChatActivity.this).flushDiskCache();
                sendMessage(imageFile.getAbsolutePath(), "image", "", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1) {
            // 相册
            if (data == null) {
                return;
            }
            String imagePath = "";
            // A cancelled picker leaves the path empty, which shows the retry toast.
            if (resultCode == RESULT_OK) {
                ArrayList<String> imgs = data
                        .getStringArrayListExtra("picker_result");
                imagePath = imgs.get(0);
            }
            if (imagePath == null || imagePath.equals("")) {
                showToast("图片选择失败，请重试");
                return;
            }
            sendMessage(imagePath, "image", "", "");
        }
    }

    /**
     * 聊天广播接收器
     */
    private class ChatBroadcastReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action. Each branch uses the session, table or list kept by
         * the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String strAction = intent.getAction();
            // 红包发送成功后发送红包消息
            if (strAction.equals("action_redenvelope_send_succ")) {
                // Sent after a red envelope is created elsewhere. The password becomes the message
                // body and the remark goes into the business field.
                String password = intent.getStringExtra("redenv_password");
                String remark = intent.getStringExtra("redenv_remark");
                sendMessage(password, "redPacket", "", remark);
            } else if (strAction.equals("recive_chat_msg_action")) { // 接收信息
                ChatSession imUserInfo = (ChatSession) intent
                        .getSerializableExtra("chat_imuserinfo_flag");
                String msgBody = intent.getStringExtra("chat_msg_body_flag");
                ChatSession imUserInfoTmp = (ChatSession) intent
                        .getSerializableExtra("chat_imuserinfo_flag");
                MyChatInfo myChatInfo = MyIMManager.getInstance(ChatActivity.this).parseChatInfo(msgBody);
                myChatInfo.setMessage(MyIMManager.getInstance(ChatActivity.this).urlDecode(myChatInfo.getMessage()));
                // A message is shown only when its session matches this one. Groups compare room
                // JIDs with the resource removed; one-to-one chats compare user ids. A match
                // replaces the session with the incoming one before adding the message.
                if (imUserInfoTmp.getUserId().equals(chatUserInfo.getUserId())) {
                    if (chatUserInfo.isGroupChat()) {
                        if (chatUserInfo.getMsgFrom().substring(0,
                                chatUserInfo.getMsgFrom().lastIndexOf("/")).equals(
                                imUserInfo.getMsgFrom().substring(0,
                                        imUserInfo.getMsgFrom().lastIndexOf("/")))) {
                            chatUserInfo = (ChatSession) intent
                                    .getSerializableExtra("chat_imuserinfo_flag");
                            addReceivedMessage(myChatInfo.getMessage(), myChatInfo.getMessageType(), myChatInfo.getSeconds(), myChatInfo.getRemark(),
                                    myChatInfo.getAccId(), myChatInfo.getNickName());
                        }
                    } else {
                        if (chatUserInfo.getUserId().equals(imUserInfo.getUserId())) {
                            chatUserInfo = (ChatSession) intent
                                    .getSerializableExtra("chat_imuserinfo_flag");
                            addReceivedMessage(myChatInfo.getMessage(), myChatInfo.getMessageType(), myChatInfo.getSeconds(), myChatInfo.getRemark(),
                                    myChatInfo.getAccId(), myChatInfo.getNickName());
                        }
                    }
                }
            } else if (strAction
                    .equals("change_chat_group_name_action")) { // 修改群昵称
                // Renames both the session and the title bar.
                String name = intent.getStringExtra("chat_group_name");
                chatUserInfo.setName(name);
                setTitleText(name);
            } else if (strAction.equals("update_chat_msg_action")) { // 更新消息
                ChatSession imUserInfo = (ChatSession) intent
                        .getSerializableExtra("chat_imuserinfo_flag");
                // Reloads history from page 1 and rebuilds the adapter when this conversation's
                // stored messages changed elsewhere.
                if (imUserInfo.getUserId().equals(chatUserInfo.getUserId())) {
                    pageNumber = 1;
                    hasMoreHistory = true;
                    chatInfos.clear();
                    loadChatHistory();
                    refreshList(chatInfos.size());
                }
            } else if (strAction.equals("xmpp_connection_reconnected_action")) { // 链接重建后，重新连接群或是单聊
                // Resolves the chat objects again from the managers after the connection is
                // rebuilt, the same way as in onCreate. A bad JID is only logged here.
                if (chatUserInfo.isGroupChat()) {
                    try {
                        groupChat = MyIMManager.getInstance(ChatActivity.this)
                                .getMultiUserChatManager().getMultiUserChat(
                                        org.jxmpp.jid.impl.JidCreate.entityBareFrom(chatUserInfo.getMsgFrom().substring(0,
                                                chatUserInfo.getMsgFrom().lastIndexOf("/"))));
                    } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        privateChat = MyIMManager.getInstance(ChatActivity.this).getChatManager()
                                .createChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(MyIMManager.getInstance(ChatActivity.this).toFullJid(chatUserInfo.getUserId())));
                    } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }
            } else if (strAction.equals("kicked_group_action")) {
                // Shows the kicked notice, and closes the conversation when it is confirmed.
                showSimpleDialog(getResources().getString(R.string.dialog_title_prompt),
                        getResources().getString(R.string.friend_kicked_group), "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
            } else if (strAction.equals("message_receipt_action")) {
                // A receipt moves the stored record from "2" to "1". Only the database row changes
                // here; the in-memory list object keeps its old state until it is reloaded.
                String msgId = intent.getStringExtra("messageId");
                Cursor cursor = ChatDataManager.getInstance(ChatActivity.this).queryChatRecordByMessageId(
                        ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                                chatUserInfo.isGroupChat(), chatUserInfo.getUserId()), msgId);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String recordInfo = cursor.getString(0);
                    MyChatInfo myChatInfo = MyIMManager.getInstance(ChatActivity.this).parseChatInfo(recordInfo);
                    if (myChatInfo.getSendMessageState().equals("2")) {
                        myChatInfo.setSendMessageState("1");
                        // 修改状态，然后更信息记录
                        ChatDataManager.getInstance(ChatActivity.this).updateChatRecord(
                                ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                                        chatUserInfo.isGroupChat(), chatUserInfo.getUserId()),
                                MyIMManager.getInstance(ChatActivity.this).toFullJson(myChatInfo), msgId);
                    }
                }
                cursor.close();
            } else if (strAction.equals("resend_message_action")) {
                // Finds the message by stanza id in chatInfos. An unknown id is ignored; otherwise
                // the message is resent through the path for its type.
                String messageId = intent.getStringExtra("messageId");
                int position = -1;
                for (int i = 0; i < chatInfos.size(); i++) {
                    if (chatInfos.get(i).getMessageId().equals(
                            messageId)) {
                        position = i;
                        break;
                    }
                }
                if (position < 0) {
                    return;
                }
                MyChatInfo myChatInfo = chatInfos.get(position);
                if (myChatInfo.getMessageType().equals("text") || myChatInfo.getMessageType().equals("redPacket")) {
                    resendTextMsg(myChatInfo, position);
                } else if (myChatInfo.getMessageType().equals("voice") || myChatInfo.getMessageType().equals("image")) {
                    resendImageMsg(myChatInfo, position);
                }
            }
        }
    }

    /**
     * Long-press menu and its buttons. The border views are the separators between the buttons.
     */
    View operationView;
    PopupWindow operationPopup;
    private PopupWindow confirmPopup;
    TextView copyButton, retransmitButton;
    private TextView deleteButton;
    View border1View, border2View;
    /**
     * Message and list index for the long-press menu, read by its forward and delete actions.
     */
    MyChatInfo selectedChatInfo;
    int selectedPosition = -1;
    /**
     * Text placed on the clipboard by the copy action.
     */
    String copiedText = "";
    String receiverAccountId = "";
    String receiverNickName = "";
    private Chat privateChat;
    private MultiUserChat groupChat;
    /**
     * touchSlop is set in onCreate; moveDistance and startY are updated by onPullTouch for each
     * gesture.
     */
    private int touchSlop, moveDistance, startY;

    private View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Handles both popups. The first three cases act on the long-pressed message; the last
            // two belong to the save-image menu.
            switch (v.getId()) {
                case R.id.tv_copy:
                    ClipboardManager cmb = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(copiedText);
                    showToast("已复制到粘贴板");
                    operationPopup.dismiss();
                    break;
                case R.id.tv_retransmission:
                    chatEditView.hideChatInput();
                    operationPopup.dismiss();
                    Intent intent = new Intent(ChatActivity.this, RetransmissionActivity.class);
                    intent.putExtra("message", chatInfos.get(selectedPosition).getMessage());
                    startActivity(intent);
                    break;
                // Deletes the selected message from its table and the list. If it was the last one
                // (for example, index 4 of 5, leaving size 4), the summary is rewritten from the
                // new last message, or from an empty message when none remain.
                case R.id.tv_delete:
                    String tableName = ChatDataManager.getInstance(ChatActivity.this).buildChatTableName(
                            chatUserInfo.isGroupChat(), chatUserInfo.getUserId());
                    ChatDataManager.getInstance(ChatActivity.this).deleteChatRecordByMessageId(tableName,
                            selectedChatInfo.getMessageId());
                    chatInfos.remove(selectedPosition);
                    adapter.notifyDataSetChanged();

                    if (selectedPosition == chatInfos.size()) {
                        if (chatInfos.size() <= 0) {
                            pageNumber = 1;
                            loadChatHistory();
                            MyChatInfo myChatInfo;
                            if (chatInfos.size() > 0) {
                                myChatInfo = chatInfos.get(chatInfos.size() - 1);
                                saveUserChatInfo(myChatInfo, false);
                            } else {
                                myChatInfo = new MyChatInfo();
                                saveUserChatInfo(myChatInfo, false);
                            }
                        } else {
                            MyChatInfo myChatInfo = chatInfos.get(chatInfos.size() - 1);
                            saveUserChatInfo(myChatInfo, false);
                        }
                    }

                    // When the list becomes empty, page 1 is loaded again and the adapter rebuilt.
                    if (chatInfos.size() <= 0) {
                        pageNumber = 1;
                        loadChatHistory();
                        refreshList(chatInfos.size());
                    }
                    operationPopup.dismiss();
                    break;
                // 确定
                case R.id.tv_submit:
                    confirmPopup.dismiss();
                    saveImageToGallery();
                    break;
                // 取消
                case R.id.tv_cancle:
                    confirmPopup.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The player and timer may be null or already released, so failures are ignored. The
        // receiver registered in onCreate is removed before super.onDestroy().
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        unregisterReceiver(chatReceiver);// 解除注册广播接收器
        super.onDestroy();
    }

    // 将受检异常原样抛出
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to a type variable is erased, so any Throwable, checked ones included, is
        // thrown as it is. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(t)".
        throw (T) thrown;
    }

    static {
        // Fills the join-point descriptors when the class loads.
        initJoinPoints();
    }

}

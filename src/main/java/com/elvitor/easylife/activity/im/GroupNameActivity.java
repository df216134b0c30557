/*
 * Lets the user rename a group chat. The "完成" (done) button validates the edited name. A
 * background thread then sends a room-name stanza for the group's bare JID, updates the cached
 * group list and the stored name, and broadcasts the change. resultHandler brings the outcome back
 * to the main thread, where the screen closes or a failure toast appears. The clear icon tracks
 * the text box: it is shown when there is text and hidden when the box is empty.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;

public class GroupNameActivity extends BaseActivity {
    private EditText nameEdit;
    private ImageView clearButton;

    /**
     * Taken from the "IM_User_Info" extra. Its name prefills the box, and its msgFrom must contain
     * "/" so the room JID can be cut from it.
     */
    private ChatSession groupInfo;

    private Thread renameThread;
    /**
     * Final with constant values so they can serve as case labels in resultHandler.
     */
    private final int successCode = 0;
    private final int failureCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupname);

        nameEdit = (EditText) findViewById(R.id.edit_group_name);
        clearButton = (ImageView) findViewById(R.id.img_clear_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // This first setText also fires the watcher, so the clear icon appears when the group
        // already has a name.
        groupInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
        nameEdit.setText(groupInfo.getName());

        showBackButton();
        setTitleText("群组名称");
        setRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEdit.getText().toString();
                // Only plain spaces are removed for the emptiness check. A name made only of
                // spaces is rejected, and surrounding spaces stay in an accepted name.
                if (name.replace(" ", "").equals("")) {
                    showToast("请填写群组名称");
                    return;
                }
                // An unchanged name sends nothing and closes the screen straight away.
                if (name.equals(groupInfo.getName())) {
                    showToast("群组名称未改变");
                    finish();
                    return;
                }
                showLoadingDialog();
                // The network send runs off the main thread, and its result comes back through
                // resultHandler.
                renameThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Stanza createRoomNameStanza = MyIMManager.getInstance(GroupNameActivity.this).createRoomNameStanza(groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")), name);
                            MyIMManager.getInstance(GroupNameActivity.this).getConnection().sendStanza(createRoomNameStanza);
                            List<Map<String, String>> infoList = MyIMManager.getInstance(GroupNameActivity.this).getGroupInfoList();
                            Map<String, String> info;
                            // Moves the renamed group's cached entry to the front of the list with
                            // its new naturalName. Breaking right after the remove and add stops
                            // the for-each before its iterator advances over the changed list.
                            for (Map<String, String> i : infoList) {
                                if (i.get("groupJID").equals(groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")))) {
                                    i.put("naturalName", name);
                                    info = i;
                                    infoList.remove(i);
                                    infoList.add(0, info);
                                    break;
                                }
                            }
                            // The new name is broadcast in the "chat_group_name" extra.
                            Intent broad = new Intent("change_chat_group_name_action");
                            broad.putExtra("chat_group_name", name);
                            sendBroadcast(broad);
                            MyIMManager.getInstance(GroupNameActivity.this).updateGroupName(name,groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")),true);
                            Intent broadcast = new Intent("update_offline_message_acion");
                            sendBroadcast(broadcast);
                            resultHandler.sendEmptyMessage(successCode);
                            return;
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        resultHandler.sendEmptyMessage(failureCode);
                    }
                };
                renameThread.start();
            }
        });
    }

    /**
     * The clear icon empties the box and hides itself directly.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_clear_name:
                nameEdit.setText("");
                clearButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Built on the main thread when the activity is constructed, so handleMessage runs there and
     * can dismiss dialogs and finish the activity.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoadingDialog();
            switch (msg.what) {
                case successCode:
                    finish();
                    break;
                // On failure the screen stays open with the edited name still in the box.
                case failureCode:
                    showToast("修改失败");
                    break;
            }
        }
    };
}

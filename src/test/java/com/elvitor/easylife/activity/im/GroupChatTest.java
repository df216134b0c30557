package com.elvitor.easylife.activity.im;

import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.pressBack;
import static standin.AppStart.tap;
import static standin.AppStart.tapRow;
import static standin.AppStart.type;

import android.app.Activity;

import com.elvitor.easylife.R;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {

	/** The member's phone: joins the rooms it is invited to and keeps the texts of their messages. */
	static XMPPTCPConnection member(String account, List<String> received) throws Exception {
		XMPPTCPConnection member = Backend.get().chat.connect(account);
		MultiUserChatManager.getInstanceFor(member).addInvitationListener((conn, room, inviter, reason, password, message) -> {
			try {
				room.addMessageListener(m -> {
					try {
						received.add(URLDecoder.decode(new JSONObject(m.getBody()).getString("message"), "UTF-8"));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				});
				room.join(Resourcepart.from(account));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return member;
	}

	/** On the 好友 tab: 添加, 发起群聊, checks the contact, 完成; returns the chat screen on the new room. */
	static Activity createGroup(Activity tab, String contact) throws Exception {
		// the phone gives the tabs their parent, Main (Robolectric's LocalActivityManager leaves it unset)
		shadowOf(tab).setParent(AppStart.front().get());
		ContactsTest.addMenu(tab, R.id.ll_create_group_chat);
		Activity query = next();
		idleUntil(() -> describe(query).contains(contact));
		tapRow(R.id.query_list, contact);
		click(null, "完成");
		back();
		return next();
	}

	@Test
	public void aGroupMadeFromContactsCarriesAMessageToAMemberAndIsListed() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection member = member("13900139002", received);
		Activity chat = createGroup(tab, "13900139002");
		type(R.id.edit_chat_info, "大家好");
		tap(R.id.btn_send);
		idleUntil(() -> received.contains("大家好"));
		pressBack();
		tab.findViewById(R.id.img_group).performClick();
		Activity groups = next();
		idleUntil(() -> describe(groups).contains("13800138001,13900139"));
		member.instantShutdown();
	}
}

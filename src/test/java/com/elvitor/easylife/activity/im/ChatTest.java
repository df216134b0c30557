package com.elvitor.easylife.activity.im;

import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;

import android.app.Activity;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	@Test
	public void chatLogsInAfterTheAppAndListsConversations() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		XMPPTCPConnection peer = backend.chat.connect("13900139002");
		ChatManager.getInstanceFor(peer).createChat(JidCreate.entityBareFrom("13800138001@127.0.0.1")).sendMessage(new JSONObject()
				.put("messageType", "text").put("message", "你好").put("nickName", "小王").put("accId", "13900139002")
				.put("sendTime", String.valueOf(System.currentTimeMillis())).toString());
		idleUntil(() -> describe(tab).contains("你好") && describe(tab).contains("小王"));
		peer.instantShutdown();
	}
}

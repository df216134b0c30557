/*
 * Exercises the app's chat against the Backend's chat server: the app's user is logged in and
 * brought online on the 好友 tab through ContactsTest, while a second account's connection plays the
 * other phone, sending bodies in the app's JSON shape or collecting the decoded texts it receives.
 * openChat walks from the tab through the contact list and detail screen to the chat screen; the
 * tests then type, tap and long-press there and wait with idleUntil for the peer's list, the
 * screen text, the backend's receipts or the stored records to change. Each test that opens a peer
 * connection shuts it down at the end.
 */
package com.elvitor.easylife.activity.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.back;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.database.ChatDataManager;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.Gallery;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	/** The peer's phone: logs in to the chat and keeps the texts of the messages it receives. */
	static XMPPTCPConnection peer(String account, List<String> received) throws Exception {
		// A separate client logged in to the chat server as the given account.
		XMPPTCPConnection peer = Backend.get().chat.connect(account);
		// Each chat opened toward the peer gets a listener that parses the body as JSON and
		// URL-decodes its "message" field, so the list holds the text as the user typed it.
		ChatManager.getInstanceFor(peer).addChatListener((chat, local) -> chat.addMessageListener((c, message) -> {
			try {
				received.add(URLDecoder.decode(new JSONObject(message.getBody()).getString("message"), "UTF-8"));
			} catch (Exception e) {
				// A body that is not such JSON ends the listener with an AssertionError instead of
				// adding anything.
				throw new AssertionError(e);
			}
		}));
		return peer;
	}

	/** A finger's tap on the row (down and up), which its touch handler opens. */
	static void touch(View row) {
		// Both events at the same point (300, 10) keep this a tap; ContactsTest moves the point
		// between down and up to swipe instead.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
	}

	/** From the 好友 tab: 通讯录, the contact's row, 发消息; returns the chat screen. */
	static Activity openChat(Activity tab, String contact) throws Exception {
		tab.findViewById(R.id.img_contact).performClick();
		Activity list = next();
		// The list fills after the screen opens, so the contact's text is awaited before touching
		// the first row.
		idleUntil(() -> describe(list).contains(contact));
		// ll_item finds the first row, so the contact must be the only or first one listed.
		touch(list.findViewById(R.id.ll_item));
		Activity detail = next();
		idleUntil(() -> describe(detail).contains(contact));
		click(null, "发消息");
		return next();
	}

	/** 13800138001's chat online, with 13900139002 among its contacts; returns its 好友 tab. */
	private static Activity withAContact() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		// The contact is set straight on the backend, not through the app's add-friend screens.
		Backend.get().addAccount("13900139002", "abc12345", "pay12345");
		Backend.get().contacts.of("13800138001").add("13900139002");
		return tab;
	}

	@Test
	public void chatLogsInAfterTheAppAndListsConversations() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		XMPPTCPConnection peer = backend.chat.connect("13900139002");
		// The peer sends the app's own body shape: messageType, message, nickName, accId and
		// sendTime as a string of milliseconds.
		ChatManager.getInstanceFor(peer).createChat(JidCreate.entityBareFrom("13800138001@127.0.0.1")).sendMessage(new JSONObject()
				.put("messageType", "text").put("message", "你好").put("nickName", "小王").put("accId", "13900139002")
				.put("sendTime", String.valueOf(System.currentTimeMillis())).toString());
		// The conversation list shows both the text and the sender's nickName.
		idleUntil(() -> describe(tab).contains("你好") && describe(tab).contains("小王"));
		peer.instantShutdown();
	}

	@Test
	public void aTextWithAFaceReachesThePeer() throws Exception {
		Activity tab = withAContact();
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection peer = peer("13900139002", received);
		Activity chat = openChat(tab, "13900139002");
		type(R.id.edit_chat_info, "你好");
		// img_send_icon opens the face panel; the first face of page 0 is picked below.
		tap(R.id.img_send_icon);
		ViewPager pages = chat.findViewById(R.id.viewpager_icon);
		// The first page is built through the pager's adapter to reach its face GridView directly.
		GridView faces = (GridView) pages.getAdapter().instantiateItem(pages, 0);
		faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
		tap(R.id.btn_send);
		idleUntil(() -> received.size() == 1);
		// The peer gets the face as its text code, here ahead of the typed words.
		assertEquals("[微笑]你好", received.get(0));
		// the server's receipt marks it sent: no spinner, no failure mark
		idleUntil(() -> !chat.findViewById(R.id.progress_send_message).isShown());
		assertTrue(!chat.findViewById(R.id.img_send_fail).isShown());
		peer.instantShutdown();
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		Activity tab = withAContact();
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection peer = peer("13900139002", received);
		Activity chat = openChat(tab, "13900139002");
		tap(R.id.img_send_icon);
		// Nothing was typed before tv_send is tapped.
		tap(R.id.tv_send);
		long tapped = System.currentTimeMillis();
		// Three seconds of wall-clock time are waited out so that a send, had one started, would
		// have shown.
		idleUntil(() -> System.currentTimeMillis() > tapped + 3000);
		// Neither the chat's own list nor the peer got anything.
		assertEquals(0, ((ListView) chat.findViewById(R.id.listV_chat_info)).getCount());
		assertTrue(received.isEmpty());
		peer.instantShutdown();
	}

	@Test
	public void aMessageToAnOfflinePeerArrivesOnceAtItsNextLogInAndIsAcknowledged() throws Exception {
		AppStart.start();
		Backend backend = Backend.get();
		backend.addAccount("13800138001", "abc12345", "pay12345");
		backend.addAccount("13900139002", "abc12345", "pay12345");
		XMPPTCPConnection peer = backend.chat.connect("13900139002");
		Message message = new Message();
		message.setBody(new JSONObject().put("messageType", "text").put("message", "在吗").put("nickName", "小王")
				.put("accId", "13900139002").put("sendTime", String.valueOf(System.currentTimeMillis())).toString());
		// The peer sends before 13800138001 has logged in, so the message waits on the server
		// until that login.
		ChatManager.getInstanceFor(peer).createChat(JidCreate.entityBareFrom("13800138001@127.0.0.1")).sendMessage(message);
		AppStart.logIn("13800138001", "abc12345");
		Activity whatsnew = next();
		((ViewPager) whatsnew.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		click(null, "立即体验");
		Activity tab = ContactsTest.imTab(next(), "13800138001");
		// Waits both for the app's receipt of this stanza id to reach the backend and for the text
		// to show on the tab.
		idleUntil(() -> backend.chat.receipts.contains(message.getStanzaId()) && describe(tab).contains("在吗"));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences;
		// one "在吗" means the offline message was not listed twice.
		assertEquals(1, describe(tab).split("在吗", -1).length - 1);
		// receipts can hold an id more than once, so a frequency of 1 means a single
		// acknowledgement.
		assertEquals(1, Collections.frequency(backend.chat.receipts, message.getStanzaId()));
		peer.instantShutdown();
	}

	@Test
	public void theSameAccountLoggingInElsewhereShowsTheConflictDialog() throws Exception {
		Activity main = AppStart.startLoggedIn("13800138001", "abc12345");
		ContactsTest.imTab(main, "13800138001");
		// the phone reports the app's main screen in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = main.getComponentName();
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Another client logs in with the same account; the app must show the conflict dialog
		// while that other login stays authenticated.
		XMPPTCPConnection elsewhere = Backend.get().chat.loginElsewhere("13800138001");
		idleUntil(() -> AppStart.dialog() != null && describe(main).contains("您的账号已在其他设备登录"));
		assertTrue(elsewhere.isAuthenticated());
		elsewhere.instantShutdown();
	}

	/** Long-presses the message's bubble and taps the item of the menu that pops up. */
	static void messageMenu(Activity chat, int item) {
		// The first ll_chat_txt found is long-pressed, so this targets the first text bubble in
		// the chat.
		chat.findViewById(R.id.ll_chat_txt).performLongClick();
		// The latest popup window is the menu the long press opened; its item is clicked by id.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void aMessageIsCopiedForwardedAndDeletedByALongPress() throws Exception {
		Activity tab = withAContact();
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection peer = peer("13900139002", received);
		Activity chat = openChat(tab, "13900139002");
		type(R.id.edit_chat_info, "明天见");
		tap(R.id.btn_send);
		idleUntil(() -> received.size() == 1);
		messageMenu(chat, R.id.tv_copy);
		assertEquals("明天见", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		messageMenu(chat, R.id.tv_retransmission);
		Activity forward = next();
		// Forwarding opens a recent-chat picker; its first row gets the copied text.
		ListView recent = forward.findViewById(R.id.listV_recent_chat);
		idleUntil(() -> recent.getCount() > 0);
		recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
		idleUntil(() -> received.size() == 2);
		assertEquals("明天见", received.get(1));
		// Delete removes the only bubble, leaving the chat's list empty.
		messageMenu(chat, R.id.tv_delete);
		idleUntil(() -> ((ListView) chat.findViewById(R.id.listV_chat_info)).getCount() == 0);
		peer.instantShutdown();
	}

	@Test
	public void aVoiceMessageAndAPhotoFromTheAlbumReachThePeerThroughTheUpload() throws Exception {
		Activity tab = withAContact();
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection peer = peer("13900139002", received);
		// The voice button needs RECORD_AUDIO granted before the hold.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff2a5caa);
		// taken is the gallery file of this 120 by 90 bitmap, compared byte for byte with the
		// upload later.
		File taken = Gallery.add(photo);
		Activity chat = openChat(tab, "13900139002");
		// 按住说话 held down for a second and a half (the recorder's clock), then let go on it
		tap(R.id.img_send_record);
		View hold = chat.findViewById(R.id.tv_chat_record);
		int[] at = new int[2];
		hold.getLocationOnScreen(at);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		// the microphone's sound, as the recorder writes it into its file
		byte[] voice = "voice of 1.5 s".getBytes("UTF-8");
		// mediaRecorder is read from the chat screen by reflection; its shadow reports the file
		// the app told the recorder to write.
		File recorded = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "mediaRecorder")).getOutputPath());
		Files.write(recorded.toPath(), voice);
		TextView time = chat.findViewById(R.id.tv_record_time);
		// the count-down from 60 (0.0 before its first tick)
		idleUntil(() -> Double.parseDouble(time.getText().toString()) > 0 && Double.parseDouble(time.getText().toString()) < 58.5);
		// A count-down below 58.5 means more than 1.5 s recorded, so the release sends the voice.
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		idleUntil(() -> received.size() == 1);
		// The peer's message is a URL to the uploaded file, and fetching it returns exactly the
		// bytes written into the recorder's file.
		assertArrayEquals(voice, new URL(received.get(0)).openStream().readAllBytes());
		tap(R.id.img_send_more);
		tap(R.id.img_find_photo);
		Activity picker = next();
		GridView grid = picker.findViewById(R.id.gv_photo_picker);
		// The picker lists the single gallery photo; picking it and going back sends it.
		idleUntil(() -> grid.getChildCount() == 1);
		shadowOf(grid).performItemClick(0);
		back();
		idleUntil(() -> received.size() == 2);
		assertArrayEquals(Files.readAllBytes(taken.toPath()), new URL(received.get(1)).openStream().readAllBytes());
		// both kept in the chat's records (by their files on the phone) and marked sent by the server's receipts
		List<String> kept = new CopyOnWriteArrayList<>();
		// On each pass the peer's chat table is read again, each row's chat_record JSON reduced to
		// type, message and sendMessageState; the wait ends at two rows with the second in state
		// 1.
		idleUntil(() -> {
			kept.clear();
			try (Cursor rows = ChatDataManager.getInstance(chat).queryAllChatRecords(ChatDataManager.getInstance(chat).buildChatTableName(false, "13900139002"))) {
				while (rows.moveToNext()) {
					JSONObject row = new JSONObject(rows.getString(rows.getColumnIndex("chat_record")));
					kept.add(row.getString("messageType") + " " + row.getString("message") + " " + row.getString("sendMessageState"));
				}
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
			return kept.size() == 2 && kept.get(1).endsWith(" 1");
		});
		// The stored message is the file's path on the phone, not the upload URL, and both rows
		// are in state 1.
		assertEquals(Arrays.asList("voice " + recorded + " 1", "image " + taken + " 1"), kept);
		peer.instantShutdown();
	}

	@Test
	public void aRedEnvelopeSentInAChatIsOpenedFromThePeersChat() throws Exception {
		Activity tab = ContactsTest.imTab(AppStart.startLoggedIn("13800138001", "abc12345", "张三"), "13800138001");
		Backend backend = Backend.get();
		// 100 deposited so that 5 can be paid; after the envelope is opened the balances are 95
		// and 5.
		Wallet.get().deposit("13800138001", "100");
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		Activity chat = openChat(tab, "13900139002");
		tap(R.id.img_send_more);
		tap(R.id.img_red_envelope);
		next();
		type(R.id.edit_redenv_money, "5");
		type(R.id.edit_redenv_info, "开工大吉");
		tap(R.id.btn_set_money);
		// Cashier.pay enters the pay password on the screen that opens next.
		Cashier.pay(next(), "pay12345");
		AppStart.back();
		// The second back brings the chat to the front again, which the assertion checks.
		assertEquals(chat, AppStart.back());
		idleUntil(() -> describe(chat).contains("开工大吉") && !chat.findViewById(R.id.progress_send_message).isShown());
		assertTrue(!chat.findViewById(R.id.img_send_fail).isShown());
		// the sender's tap shows it waiting for the peer
		tap(R.id.relative_redenvelope);
		Activity mine = next();
		// The sender's detail lists remark, amount, one envelope of 5.00 with one unclaimed, and
		// the peer with 5.00 still to open.
		idleUntil(() -> describe(mine).contains("发送给13900139002的红包\n  开工大吉\n  5.00\n  元\n  1个红包共计5.00元，1个未领\n  13900139002\n  待拆开5.00元"));
		// the peer logs in on the phone: the envelope waits in its chat
		backend.endSessions();
		AppStart.restart();
		next();
		AppStart.logIn("13900139002", "abc12345");
		Activity peerTab = ContactsTest.imTab(next(), "13900139002");
		// The conversation list previews the envelope as [红包].
		idleUntil(() -> describe(peerTab).contains("[红包]"));
		touch(peerTab.findViewById(R.id.ll_friend_item));
		Activity peerChat = next();
		idleUntil(() -> describe(peerChat).contains("开工大吉"));
		tap(R.id.relative_redenvelope);
		idleUntil(() -> AppStart.dialog() != null);
		// The dialog that pops up carries the envelope's remark; img_unseam_redenv opens it.
		assertEquals("开工大吉", ((TextView) AppStart.dialog().findViewById(R.id.tv_redenv_remark)).getText().toString());
		AppStart.dialog().findViewById(R.id.img_unseam_redenv).performClick();
		Activity opened = next();
		idleUntil(() -> describe(opened).contains("来自13800138001的红包\n  开工大吉\n  5.00\n  元"));
		// The 5.00 moved across: 100 - 5 = 95 left to the sender.
		assertEquals(new BigDecimal("5.00"), Wallet.get().balance("13900139002"));
		assertEquals(new BigDecimal("95.00"), Wallet.get().balance("13800138001"));
	}

	@Test
	public void anEnvelopeTheServerNoLongerHasShowsThatItIsGone() throws Exception {
		Activity tab = withAContact();
		Backend backend = Backend.get();
		XMPPTCPConnection peer = backend.chat.connect("13900139002");
		Activity chat = openChat(tab, "13900139002");
		// The envelope id 123456 is not on the backend, so opening it must show that it is gone.
		ChatManager.getInstanceFor(peer).createChat(JidCreate.entityBareFrom("13800138001@127.0.0.1")).sendMessage(new JSONObject()
				.put("messageType", "redPacket").put("message", "123456").put("remark", "恭喜发财").put("nickName", "小王")
				.put("accId", "13900139002").put("sendTime", String.valueOf(System.currentTimeMillis())).toString());
		idleUntil(() -> describe(chat).contains("恭喜发财"));
		tap(R.id.relative_redenvelope);
		idleUntil(() -> describe(chat).contains("红包不存在或已过期"));
		// The dialog for a missing envelope hides its detail link.
		assertTrue(!AppStart.dialog().findViewById(R.id.tv_redenv_detail).isShown());
		peer.instantShutdown();
	}
}

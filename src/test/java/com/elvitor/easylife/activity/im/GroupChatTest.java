package com.elvitor.easylife.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.elvitor.easylife.R;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import scan.barcode.zxing.core.camera.CameraManager;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {

	/** The member's phone: joins the rooms it is invited to and keeps the texts of their messages. */
	static void member(String account, List<String> received) throws Exception {
		MultiUserChatManager.getInstanceFor(Backend.get().chat.connect(account)).addInvitationListener((conn, room, inviter, reason, password, message) -> {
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

	/** The account's own phone: the phone before is put away (its chat ends), the app starts and the account logs in; returns its 好友 tab. */
	static Activity otherPhone(String account) throws Exception {
		Backend.get().endSessions();
		AppStart.restart();
		next();
		AppStart.logIn(account, "abc12345");
		return ContactsTest.imTab(next(), account);
	}

	@Test
	public void aGroupMadeFromContactsCarriesAMessageToAMemberWhosePhoneListsItAndRefreshesTheList() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		List<String> received = new CopyOnWriteArrayList<>();
		member("13900139002", received);
		// a pull on the 群组 list with no group in it ends
		tab.findViewById(R.id.img_group).performClick();
		Activity none = next();
		pull(none);
		idleUntil(() -> !describe(none).contains("正在刷新..."));
		pressBack();
		createGroup(tab, "13900139002");
		type(R.id.edit_chat_info, "大家好");
		tap(R.id.btn_send);
		idleUntil(() -> received.contains("大家好"));
		// on the member's own phone the server's room list brings the group to 群组
		otherPhone("13900139002").findViewById(R.id.img_group).performClick();
		Activity groups = next();
		idleUntil(() -> describe(groups).contains("13800138001,13900139"));
		// a pull on the list of that one group refreshes it and ends
		pull(groups);
		assertTrue(describe(groups).contains("正在刷新..."));
		idleUntil(() -> !describe(groups).contains("正在刷新..."));
	}

	/** Pulls the 群组 list down past its refresh point and lets go. */
	static void pull(Activity groups) {
		View list = groups.findViewById(R.id.pullDownRefreshView);
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 700 }, { MotionEvent.ACTION_MOVE, 1500 },
				{ MotionEvent.ACTION_UP, 1500 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
	}

	@Test
	public void theGroupsInfoListsMembersRenamesInvitesAndExits() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		List<String> received = new CopyOnWriteArrayList<>();
		for (String account : new String[] { "13900139002", "13700137003" }) {
			backend.addAccount(account, "abc12345", "pay12345");
			backend.contacts.of("13800138001").add(account);
			member(account, received);
		}
		createGroup(tab, "13900139002");
		String room = backend.chat.groups.keySet().iterator().next();
		Map<String, String> people = backend.chat.groups.get(room).affiliations;
		tap(R.id.right_image);
		Activity info = next();
		tap(R.id.relayout_group_all_user);
		Activity all = next();
		idleUntil(() -> describe(all).contains("全部群成员(1)") && describe(all).contains("139****9002"));
		pressBack();
		idleUntil(() -> ReflectionHelpers.getField(info, "isOwner"));
		tap(R.id.relayout_group_name);
		next();
		type(R.id.edit_group_name, "周末爬山");
		click(null, "完成");
		back();
		idleUntil(() -> describe(info).contains("周末爬山"));
		assertEquals("周末爬山", backend.chat.groups.get(room).name);
		tap(R.id.relayout_group_invite);
		Activity invite = next();
		idleUntil(() -> describe(invite).contains("13700137003"));
		tapRow(R.id.query_list, "13700137003");
		click(null, "完成");
		back();
		idleUntil(() -> "member".equals(people.get("13700137003@127.0.0.1")));
		exit(info);
		// the owner hands the group to a member as it leaves
		idleUntil(() -> !people.containsKey("13800138001@127.0.0.1"));
		assertTrue(people.containsValue("owner"));
	}

	/** The group's info screen: 退出 and 确定; returns once the screen has finished. */
	static void exit(Activity info) throws Exception {
		Backend backend = Backend.get();
		tap(R.id.tv_exit);
		// as on a phone, the server's receipts of the app's messages (the last tells the group of the leaving) reach the
		// group's chat screen, which looks each up in the group's table, before the answer to the leave, after which the
		// app drops that table: the server holds its answers to room changes until then
		List<String> acknowledged = backend.chat.acknowledged.get("13800138001");
		int sent = acknowledged.size();
		CountDownLatch answers = backend.chat.roomChanges = new CountDownLatch(1);
		idleUntil(() -> AppStart.dialog() != null);
		click(AppStart.dialog(), "确定");
		idleUntil(() -> acknowledged.size() > sent && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "message_receipt_action".equals(intent.getAction())).map(intent -> intent.getStringExtra("messageId"))
				.collect(Collectors.toSet()).containsAll(acknowledged));
		shadowOf(Looper.getMainLooper()).idle();
		answers.countDown();
		idleUntil(info::isFinishing);
	}

	@Test
	public void theOwnerLeavingAGroupOfOneMemberHandsItToThatMember() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		member("13900139002", new CopyOnWriteArrayList<>());
		createGroup(tab, "13900139002");
		Map<String, String> people = backend.chat.groups.values().iterator().next().affiliations;
		tap(R.id.right_image);
		Activity info = next();
		idleUntil(() -> ReflectionHelpers.<Boolean>getField(info, "isOwner") && "member".equals(people.get("13900139002@127.0.0.1")));
		exit(info);
		idleUntil(() -> !people.containsKey("13800138001@127.0.0.1"));
		assertEquals("owner", people.get("13900139002@127.0.0.1"));
	}

	@Test
	public void anotherAccountJoinsTheGroupByScanningItsCode() throws Exception {
		Activity tab = ContactsTest.chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.addAccount("13700137003", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		createGroup(tab, "13900139002");
		String room = backend.chat.groups.keySet().iterator().next();
		tap(R.id.right_image);
		next();
		tap(R.id.relayout_group_qrcode);
		ImageView code = next().findViewById(R.id.img_qrcode);
		idleUntil(() -> code.getDrawable() instanceof BitmapDrawable);
		// the code on the screen's white, as the other phone's camera sees it
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		Bitmap seen = Bitmap.createBitmap(shown.getWidth() + 40, shown.getHeight() + 40, Bitmap.Config.ARGB_8888);
		seen.eraseColor(Color.WHITE);
		new Canvas(seen).drawBitmap(shown, 20, 20, null);
		// the other account's phone, from its 好友 tab's 扫一扫
		Activity other = otherPhone("13700137003");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ContactsTest.addMenu(other, R.id.ll_scan);
		SurfaceView preview = next().findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		idleUntil(() -> CameraManager.deliverFrame(seen));
		Activity chat = next();
		assertEquals(ChatActivity.class, chat.getClass());
		idleUntil(() -> describe(chat).contains("13800138001,13900139"));
		assertEquals("member", backend.chat.groups.get(room).affiliations.get("13700137003@127.0.0.1"));
	}
}

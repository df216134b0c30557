/*
 * Covers the contacts side of the 好友 tab: finding and adding a friend by account, searching an
 * unknown account, listing and swipe-deleting a contact, and opening a contact whose account is an
 * email address. chatOnline and imTab are also what ChatTest uses to reach an online tab, so they
 * return only once the tab is MyIMActivity and the chat is logged in. Accounts and contact lists
 * are set straight on the Backend and read back from it to check what the app changed.
 */
package com.elvitor.easylife.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.MotionEvent;
import android.view.View;

import com.elvitor.easylife.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

	/** Logs in, opens the 好友 tab and waits for the chat to be online; returns the tab (MyIMActivity). */
	static Activity chatOnline(String account) throws Exception {
		return imTab(AppStart.startLoggedIn(account, "abc12345"), account);
	}

	/** On MainActivity: opens the 好友 tab and waits for the chat to be online; returns the tab. */
	static Activity imTab(Activity main, String account) throws Exception {
		Backend backend = Backend.get();
		tap(R.id.ll_im);
		// The tabs live in the main screen's LocalActivityManager, read by reflection.
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "localActivityManager");
		// All three must hold: the current tab is MyIMActivity, the backend sees the account
		// online, and the tab's isLogining returns false, so a tab still logging in is never
		// returned.
		idleUntil(() -> tabs.getCurrentActivity() instanceof MyIMActivity && backend.chat.online(account)
				&& !(boolean) ReflectionHelpers.callInstanceMethod(tabs.getCurrentActivity(), "isLogining"));
		return tabs.getCurrentActivity();
	}

	/** Opens the 添加 menu of the 好友 tab and taps its item. */
	static void addMenu(Activity tab, int item) throws Exception {
		tab.findViewById(R.id.img_add).performClick();
		// The latest popup window is the 添加 menu just opened; its item is clicked by id.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void addAFriendFoundByAccount() throws Exception {
		Activity tab = chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		addMenu(tab, R.id.ll_add_friend);
		next();
		type(R.id.edit_account_name, "13900139002");
		click(null, "完成");
		Activity detail = next();
		idleUntil(() -> describe(detail).contains("添加到通讯录"));
		click(null, "添加到通讯录");
		// 添加到通讯录 finishes the detail screen once the contact is added.
		idleUntil(detail::isFinishing);
		assertEquals("添加联系人成功", ShadowToast.getTextOfLatestToast());
		// The backend's list for 13800138001 holds exactly the new account.
		assertEquals(Collections.singleton("13900139002"), backend.contacts.of("13800138001"));
	}

	@Test
	public void searchForAnUnknownAccountShowsTheServerMessage() throws Exception {
		addMenu(chatOnline("13800138001"), R.id.ll_add_friend);
		Activity add = next();
		// 13700137000 is never added to the backend, so the server's reply shows as a toast and
		// the add screen stays open.
		type(R.id.edit_account_name, "13700137000");
		click(null, "完成");
		idleUntil(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!add.isFinishing());
	}

	@Test
	public void contactsAreListedAndOneIsDeleted() throws Exception {
		Activity tab = chatOnline("13800138001");
		Backend backend = Backend.get();
		backend.addAccount("13900139002", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("13900139002");
		tab.findViewById(R.id.img_contact).performClick();
		Activity list = next();
		idleUntil(() -> describe(list).contains("13900139002"));
		View row = list.findViewById(R.id.ll_item);
		// Down at x 300, move to 200, up at 200: a 100 px swipe to the left on the row, unlike
		// ChatTest.touch's tap at one point, after which tv_delete is tapped.
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } }) {
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 10, 0));
		}
		tap(R.id.tv_delete);
		idleUntil(() -> "删除联系人成功".equals(ShadowToast.getTextOfLatestToast()));
		// The delete reached the backend, and the list shows 暂无联系人 with its only contact gone.
		assertTrue(backend.contacts.of("13800138001").isEmpty());
		assertTrue(describe(list).contains("暂无联系人"));
	}

	@Test
	public void aContactWithAShortEmailAccountOpensItsDetail() throws Exception {
		Activity tab = chatOnline("13800138001");
		Backend backend = Backend.get();
		// An account that is an email address rather than a phone number; its row must still open
		// the detail.
		backend.addAccount("a@qq.com", "abc12345", "pay12345");
		backend.contacts.of("13800138001").add("a@qq.com");
		tab.findViewById(R.id.img_contact).performClick();
		Activity list = next();
		idleUntil(() -> describe(list).contains("a@qq.com"));
		ChatTest.touch(list.findViewById(R.id.ll_item));
		Activity detail = next();
		idleUntil(() -> describe(detail).contains("a@qq.com"));
	}
}

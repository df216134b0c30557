/*
 * Drives the login screen against the Backend along three paths: a wrong password, an empty
 * account, and the back key while the secure keyboard shows. Each test starts the app at the login
 * screen with AppStart.start, then checks both what the screen shows and that it stays open.
 */
package com.elvitor.easylife.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.logIn;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.elvitor.easylife.R;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnionLoginTest {

	@Test
	public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
		Activity login = AppStart.start();
		Backend.get().addAccount("13800138001", "abc12345", "pay12345");
		logIn("13800138001", "abc54321");
		idleUntil(() -> describe(login).contains("账号或密码错误"));
		// No next screen was started, so the failed login left the app on the login screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyAccountIsRefusedBeforeAnyRequest() throws Exception {
		Activity login = AppStart.start();
		// Clearing the request log first means only requests sent after this point count, so the
		// check below shows the empty account was turned away on the phone before any login
		// request.
		Backend.get().clearRequests();
		logIn("", "abc12345");
		idleUntil(() -> describe(login).contains("账号或者密码不能为空"));
		assertFalse(Backend.get().requests().contains("sso.service.SSOJsonSp1Agent.html?login"));
	}

	@Test
	public void backWhileTheSecureKeyboardShowsOnlyClosesIt() throws Exception {
		Activity login = AppStart.start();
		click(null, "密码登录");
		login.findViewById(R.id.login_passwd_edit).requestFocus();
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_secure_keyboard).getVisibility());
		// Both halves of a key press are sent, as a phone sends them; the asserts then show the
		// press closed the keyboard and did not finish the screen.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, login.findViewById(R.id.ll_secure_keyboard).getVisibility());
		assertFalse(login.isFinishing());
	}
}

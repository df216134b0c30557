/*
 * Drives the gesture lock end to end: each test logs in or registers through AppStart, turns the
 * gesture on through the settings screens, then restarts, pauses or turns the screen off and
 * checks which activity next() brings forward. A gesture is a string of dot digits, and draw turns
 * it into one touch stroke on the GestureLockView that find locates in the front window, so draw
 * is only called while such a screen is in front. setInSettings leaves the app on
 * GesturePwdManageActivity, which the change, turn-off and screen-off tests act from.
 */
package com.elvitor.easylife.activity.guesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.next;
import static standin.AppStart.restart;
import static standin.AppStart.tap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.myaccount.MainSettingActivity;
import com.elvitor.easylife.view.GestureLockView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// BaseActivity measures the time away on the phone's clock, which Robolectric runs for the classes it instruments
@Config(instrumentedPackages = "com.elvitor.easylife.activity.login")
public class GestureTest {

	@Test
	public void gestureSetInSettingsIsAskedAtTheNextStartAndTheRightOneOpensMain() throws Exception {
		AppStart.startLoggedIn("13800138020", "abc12345");
		setInSettings("12369");
		// After the restart the saved gesture is asked before Main opens, and drawing the same
		// dots once gets through.
		restart();
		assertEquals(GestureVerifyActivity.class, next().getClass());
		draw("12369");
		assertEquals(MainActivity.class, next().getClass());
	}

	@Test
	public void gestureSetAfterRegistrationThenFiveWrongTriesSendToUnionLogin() throws Exception {
		AppStart.start();
		AppStart.register("13800138021", "abc12345", "pay12345");
		// Registration offers the gesture in a dialog; its 去设置 button leads to the edit screen.
		click(dialog(), "去设置");
		assertEquals(GestureEditActivity.class, next().getClass());
		// A gesture is set by drawing it twice, the second draw confirming the first.
		draw("1478");
		draw("1478");
		next();
		AppStart.logIn("13800138021", "abc12345");
		AppStart.passWhatsnew();
		restart();
		Activity verify = next();
		// The wrong gesture 1236 is drawn four times, and the remaining count shown falls from 4
		// to 1; the fifth wrong draw below sends the app to UnionLogin.
		for (int i = 4; i > 0; i--) {
			draw("1236");
			// left copies i because the lambda can only capture an effectively final local.
			int left = i;
			AppStart.idleUntil(() -> describe(verify).contains("还可以输入" + left + "次"));
			// Lets 1.5 s of main-looper time run before the next try.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		draw("1236");
		assertEquals(UnionLogin.class, next().getClass());
		// UnionLogin opens again after a restart, so the fifth failure outlasts the session.
		restart();
		assertEquals(UnionLogin.class, next().getClass());
	}

	@Test
	public void gestureChangedAfterVerifyingTheOldOne() throws Exception {
		AppStart.startLoggedIn("13800138022", "abc12345");
		setInSettings("12369");
		// Changing the gesture first asks for the current one on a verify screen.
		tap(R.id.change_gesture_pwd_ll);
		next();
		draw("12369");
		assertEquals(GestureEditActivity.class, next().getClass());
		draw("74123");
		draw("74123");
		// The new gesture drawn twice returns to the manage screen.
		assertEquals(GesturePwdManageActivity.class, next().getClass());
		restart();
		next();
		draw("74123");
		assertEquals(MainActivity.class, next().getClass());
	}

	@Test
	public void gestureTurnedOffAfterVerifyingItIsNoLongerAsked() throws Exception {
		AppStart.startLoggedIn("13800138023", "abc12345");
		setInSettings("12369");
		// Turning the switch off also asks for the current gesture; once it is drawn the app
		// returns to MainSettingActivity.
		tap(R.id.tb_switch_gesture_pwd);
		next();
		draw("12369");
		assertEquals(MainSettingActivity.class, next().getClass());
		restart();
		assertEquals(MainActivity.class, next().getClass());
	}

	@Test
	public void switchTappedAgainAfterLeavingTheEditScreenWithoutAGestureOpensTheEditScreen() throws Exception {
		AppStart.startLoggedIn("13800138025", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		next();
		tap(R.id.setting_gesture);
		next();
		tap(R.id.tb_switch_gesture_pwd);
		assertEquals(GestureEditActivity.class, next().getClass());
		// Leaving the edit screen without drawing must leave the switch so that the next tap opens
		// the edit screen again.
		AppStart.pressBack();
		tap(R.id.tb_switch_gesture_pwd);
		assertEquals(GestureEditActivity.class, next().getClass());
	}

	@Test
	public void screenOffOrALongTimeAwayLocksTheAppOnResume() throws Exception {
		AppStart.startLoggedIn("13800138024", "abc12345");
		setInSettings("12369");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered on the main looper, so the looper is idled before the screen
		// is paused.
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.front().pause().resume();
		Activity verify = next();
		assertEquals("sceenon", verify.getIntent().getStringExtra("flag"));
		draw("12369");
		// The right gesture finishes the verify screen instead of opening another.
		assertTrue(verify.isFinishing());
		AppStart.back();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.front().pause();
		// Five minutes of looper time pass between pause and resume, which counts as long enough
		// away to lock again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		AppStart.front().resume();
		assertEquals(GestureVerifyActivity.class, next().getClass());
	}

	/** From Main: the avatar, 设置, 手势密码, the switch on, the gesture drawn twice; ends on the gesture screen. */
	public static void setInSettings(String gesture) throws Exception {
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		next();
		tap(R.id.setting_gesture);
		next();
		tap(R.id.tb_switch_gesture_pwd);
		assertEquals(GestureEditActivity.class, next().getClass());
		draw(gesture);
		draw(gesture);
		assertEquals(GesturePwdManageActivity.class, next().getClass());
	}

	/** Draws the gesture (dots 1 to 9, row by row) with a finger on the lock view of the screen in front. */
	private static void draw(String gesture) throws Exception {
		View lock = find(AppStart.front().get().getWindow().getDecorView());
		// The dots form a centred 3 by 3 square as wide as the view's shorter side; for a 900 by
		// 1200 view cell is 300 and the grid's top edge is 150 down.
		float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
		long time = SystemClock.uptimeMillis();
		// gesture.length() + 1 events: DOWN on the first dot, MOVE on each later dot, and UP on
		// the last dot again; for "1478" that is DOWN at 1, MOVE at 4, 7 and 8, UP at 8.
		for (int i = 0; i <= gesture.length(); i++) {
			// Digit '1' maps to index 0 and '9' to 8; the index is clamped so the final UP reuses
			// the last dot.
			int dot = gesture.charAt(Math.min(i, gesture.length() - 1)) - '1';
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == gesture.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Column is dot % 3 and row dot / 3, aimed at the cell's centre: digit '6' (index 5)
			// in a 900 by 1200 view lands at x 750, y 150 + 450 = 600.
			float x = (lock.getWidth() - 3 * cell) / 2 + cell * (dot % 3 + 0.5f);
			float y = (lock.getHeight() - 3 * cell) / 2 + cell * (dot / 3 + 0.5f);
			// Every event shares the one down time and steps its event time by 50 ms, so the view
			// sees a single stroke.
			lock.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, y, 0));
		}
		// The condition is already true, so this only lets idleUntil run its idling before the
		// caller looks for the next screen.
		AppStart.idleUntil(() -> true);
	}

	/**
	 * Depth-first through the view tree, children in index order; returns the first
	 * GestureLockView or null when there is none.
	 */
	private static View find(View view) {
		if (view instanceof GestureLockView) {
			return view;
		}
		// The ViewGroup check in the loop condition ends the loop at once for a plain view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

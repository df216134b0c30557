/*
 * Registers a new account through AppStart.register, skips the dialog that follows, logs in with
 * the new password and passes the whatsnew screens, expecting MainActivity to be the screen
 * reached.
 */
package com.elvitor.easylife.activity.login;

import static org.junit.Assert.assertEquals;
import static standin.AppStart.click;
import static standin.AppStart.dialog;
import static standin.AppStart.next;

import com.elvitor.easylife.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnionRegisterTest {

	@Test
	public void newAccountRegistersInThreeStepsThenLogsInThroughWhatsnewToMain() throws Exception {
		AppStart.start();
		AppStart.register("13800138000", "abc12345", "pay12345");
		click(dialog(), "先跳过");
		// Moves on to the screen the skip starts, so logIn works on it.
		next();
		AppStart.logIn("13800138000", "abc12345");
		assertEquals(MainActivity.class, AppStart.passWhatsnew().getClass());
	}
}

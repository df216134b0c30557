/*
 * Drives the app's start-up under Robolectric against the Backend helper. The tests cover a first
 * launch with the privacy prompt, a second start that checks the stored session, and a start after
 * the server ended that session. They also cover recreating Main with its tab screens, and logging
 * out. Each test uses its own account number.
 */
package com.elvitor.easylife.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.next;
import static standin.AppStart.restart;
import static standin.AppStart.tap;

import android.app.Activity;
import android.app.LocalActivityManager;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.myaccount.MainSettingActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppstartTest {

	@Test
	public void freshInstallAsksPrivacyThenReachesUnionLogin() throws Exception {
		assertTrue(describe(AppStart.launch()).contains("隐私政策协议"));
		click(dialog(), "同意");
		assertEquals(UnionLogin.class, AppStart.next().getClass());
	}

	@Test
	public void secondStartChecksTheSessionLogsInAgainAndOpensMain() throws Exception {
		AppStart.startLoggedIn("13800138010", "abc12345");
		// Requests from the first login are cleared, so the check below sees only what the restart
		// sent.
		Backend.get().clearRequests();
		restart();
		assertEquals(MainActivity.class, next().getClass());
		// The request list is the failure message, so a missing call shows what was actually sent.
		assertTrue(Backend.get().requests().toString(), Backend.get().requests().containsAll(Arrays.asList(
				"sso.service.SSOJsonSp1Agent.html?getAccount", "sso.service.SSOJsonSp1Agent.html?login", "ecm.service.RsaKey.html?loginByTokenSp2")));
	}

	@Test
	public void secondStartWithASessionTheServerEndedGoesToUnionLogin() throws Exception {
		AppStart.startLoggedIn("13800138011", "abc12345");
		// Once the server has ended the session, the stored login no longer works and the restart
		// lands on UnionLogin instead of Main.
		Backend.get().endSessions();
		restart();
		assertEquals(UnionLogin.class, next().getClass());
	}

	@Test
	public void mainRecreatedEndsTheTabScreensItHosted() throws Exception {
		Activity main = AppStart.startLoggedIn("13800138013", "abc12345");
		// Main's LocalActivityManager is private, so it is read by reflection. Each of the four
		// tab ids must give a live screen before the recreate, and all four must be destroyed
		// after it.
		Field manager = MainActivity.class.getDeclaredField("localActivityManager");
		manager.setAccessible(true);
		List<Activity> tabs = new ArrayList<>();
		for (String tab : Arrays.asList("PayMainActivity", "ServiceActivity", "MyAccountActivity", "MyIMActivity")) {
			tabs.add(((LocalActivityManager) manager.get(main)).getActivity(tab));
		}
		assertTrue(tabs.stream().noneMatch(tab -> tab == null || tab.isDestroyed()));
		AppStart.front().recreate();
		assertTrue(tabs.stream().allMatch(Activity::isDestroyed));
	}

	@Test
	public void logOutFromSettingsOpensUnionLoginAndSoDoesTheNextStart() throws Exception {
		AppStart.startLoggedIn("13800138012", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		assertEquals(MainSettingActivity.class, next().getClass());
		tap(R.id.logout_btn);
		assertEquals(UnionLogin.class, next().getClass());
		restart();
		assertEquals(UnionLogin.class, next().getClass());
	}
}

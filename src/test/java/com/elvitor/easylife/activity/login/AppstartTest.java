package com.elvitor.easylife.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppstartTest {

	@Test
	public void freshInstallAsksPrivacyThenReachesUnionLogin() throws Exception {
		assertTrue(describe(AppStart.launch()).contains("隐私政策协议"));
		click(dialog(), "同意");
		assertEquals(UnionLogin.class, AppStart.next().getClass());
	}
}

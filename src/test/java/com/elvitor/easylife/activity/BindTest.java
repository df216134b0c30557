/*
 * Robolectric tests showing that a feature which needs a second linked account first opens that
 * account's bind screen and, once bound, opens the feature. The water-bill test restarts the app
 * to check that the bind is remembered. The transfer test logs in through the password and
 * account-login screens. Its account gets a different setSystems value, and with it the other bind
 * screen appears.
 */
package com.elvitor.easylife.activity;

import static org.junit.Assert.assertEquals;
import static standin.AppStart.click;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.pay.WaterFlowActivity;
import com.elvitor.easylife.activity.transgather.TransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BindTest {

	@Test
	public void waterBillsAskForTheEasylifeBindOnceThenOpen() throws Exception {
		AppStart.start();
		Backend.get().addAccount("13800138030", "abc12345", "pay12345");
		Backend.get().setSystems("13800138030", "ecpay");
		AppStart.logIn("13800138030", "abc12345");
		AppStart.passWhatsnew();
		tap(R.id.water);
		assertEquals(BindElifeActivity.class, next().getClass());
		bind("13800138030", "abc12345", "绑定已有e生活账号");
		assertEquals(WaterFlowActivity.class, next().getClass());
		AppStart.restart();
		// Takes the screen opened by the restart before tapping again.
		next();
		tap(R.id.water);
		assertEquals(WaterFlowActivity.class, next().getClass());
	}

	@Test
	public void easylifeLogInThenTransferAsksForTheWalletBindAndOpens() throws Exception {
		AppStart.start();
		Backend.get().addAccount("13800138031", "abc12345", "pay12345");
		Backend.get().setSystems("13800138031", "ysh");
		click(null, "密码登录");
		click(null, "e生活账号登录");
		next();
		type(R.id.login_user_edit, "13800138031");
		type(R.id.login_passwd_edit, "abc12345");
		click(null, "登录");
		AppStart.passWhatsnew();
		tap(R.id.transfer);
		assertEquals(BindUnionActivity.class, next().getClass());
		bind("13800138031", "abc12345", "绑定已有统一平台账号");
		assertEquals(TransferActivity.class, next().getClass());
	}

	/**
	 * Picks the offer to bind an existing account, fills the login fields and submits.
	 */
	private static void bind(String account, String password, String offer) throws Exception {
		click(null, offer);
		type(R.id.login_user_edit, account);
		type(R.id.login_passwd_edit, password);
		click(null, "绑定");
	}
}

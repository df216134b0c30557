package com.elvitor.easylife.activity.pay;

import static org.junit.Assert.assertEquals;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.app.Activity;

import com.elvitor.easylife.R;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;
import standin.Cashier;
import standin.LifePay;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifePayTest {

	private static final String ACCOUNT = "13800138160";

	@Test
	public void waterBillQueriedForANewFamilyNumberAndPaid() throws Exception {
		Activity flow = open(R.id.water, "water", "10086001", "35.50");
		type(R.id.userNo, "10086001");
		type(R.id.et_family_name, "我家");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("35.50  元"));
		assertEquals(Arrays.asList("我家 10086001 济南"), LifePay.get().families(ACCOUNT, "water"));
		pay(flow, "确认缴费", "缴费成功");
		assertEquals("0.00", LifePay.get().owed("water", "10086001"));
		assertEquals(new BigDecimal("64.50"), Wallet.get().balance(ACCOUNT));
	}

	/** Logs in with 100 yuan in the wallet, the number owing the amount, and opens the home entry. */
	private static Activity open(int entry, String paySort, String number, String amount) throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		Wallet.get().deposit(ACCOUNT, "100");
		LifePay.get().owe(paySort, number, "张三", amount);
		tap(entry);
		return next();
	}

	/** Taps the pay button, pays at the cashier and waits for the screen's result dialog. */
	private static void pay(Activity flow, String button, String result) throws Exception {
		click(null, button);
		Cashier.pay(next(), "pay12345");
		back();
		idleUntil(() -> dialog() != null && describe(flow).contains(result));
	}
}

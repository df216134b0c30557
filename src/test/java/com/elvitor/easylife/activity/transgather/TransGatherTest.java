package com.elvitor.easylife.activity.transgather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.tapRow;
import static standin.AppStart.type;

import android.app.Activity;

import com.elvitor.easylife.R;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.Transfers;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransGatherTest {

	private static final String ACCOUNT = "13800138016";
	private static final String PAYEE = "13800138017";
	private Backend backend;

	@Before
	public void backend() throws Exception {
		backend = Backend.get();
	}

	@Test
	public void transferToAContactIsPaidFromTheBalanceWithThePayPassword() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		Transfers.get().contacts(ACCOUNT).add(PAYEE);
		Wallet.get().deposit(ACCOUNT, "100");
		tap(R.id.transfer);
		next();
		tap(R.id.querycontacts);
		Activity contacts = next();
		idleUntil(() -> describe(contacts).contains(PAYEE));
		tapRow(R.id.query_list, PAYEE);
		Activity create = next();
		type(R.id.amount, "30");
		type(R.id.instruction, "午饭");
		click(null, "下一步");
		Activity mode = next();
		idleUntil(() -> describe(mode).contains("账户余额：100.00元"));
		tap(R.id.union_layout);
		tap(R.id.tv_ok);
		Activity pay = next();
		type(R.id.dealpwd, "pay12345");
		pay.findViewById(R.id.dealpwd).requestFocus();
		tap(R.id.dealbtn);
		idleUntil(() -> describe(pay).contains("付款成功！"));
		assertEquals(new BigDecimal("70.00"), Wallet.get().balance(ACCOUNT));
		assertEquals(new BigDecimal("30.00"), Wallet.get().balance(PAYEE));
		click(dialog(), "确定");
	}
}

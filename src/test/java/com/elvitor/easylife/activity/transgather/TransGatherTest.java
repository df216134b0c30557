/*
 * Robolectric tests that drive the transfer, collection and AA-collection screens by taps and
 * typed text, then check the balances Wallet keeps and the text on screen. Each test logs in as
 * ACCOUNT, and most first register the other side with the Backend. A next() call is taken as the
 * screen the preceding tap opened, and idleUntil waits for asynchronous replies before the
 * following step. The helpers chain together: openPaymentMode reaches the payment-mode screen, and
 * payFromTheBalance picks the balance and hands off to payWithThePayPassword, which expects the
 * pay screen to be the next one to open. openDeals ends all sessions and restarts the app so that
 * another account can log in and read its own deal list.
 */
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

	/**
	 * ACCOUNT pays the transfers and is the collector in the collection tests, while PAYEE
	 * receives and pays the collections. Every account here uses the log-in password "abc12345".
	 */
	private static final String ACCOUNT = "13800138016";
	private static final String PAYEE = "13800138017";
	/**
	 * Fetched anew before each test; tests register accounts and read or clear its request log
	 * through it.
	 */
	private Backend backend;

	@Before
	public void backend() throws Exception {
		backend = Backend.get();
	}

	@Test
	public void transferToAContactIsPaidFromTheBalanceWithThePayPassword() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		// Putting PAYEE among ACCOUNT's contacts is what makes the row appear in the querycontacts
		// list that is tapped below.
		Transfers.get().contacts(ACCOUNT).add(PAYEE);
		Wallet.get().deposit(ACCOUNT, "100");
		tap(R.id.transfer);
		next();
		tap(R.id.querycontacts);
		Activity contacts = next();
		// The contact list loads asynchronously, so the row tap waits until the payee's number is
		// shown.
		idleUntil(() -> describe(contacts).contains(PAYEE));
		tapRow(R.id.query_list, PAYEE);
		Activity create = next();
		type(R.id.amount, "30");
		type(R.id.instruction, "午饭");
		click(null, "下一步");
		Activity mode = next();
		// The deposit of "100" appears with two decimals, which confirms that the balance was read
		// before paying.
		idleUntil(() -> describe(mode).contains("账户余额：100.00元"));
		Activity pay = payFromTheBalance();
		idleUntil(() -> describe(pay).contains("付款成功！"));
		// 100 deposited minus 30 sent leaves 70.00, and the payee, who started with nothing, has
		// 30.00. BigDecimal.equals also compares scale, so "70" would not match.
		assertEquals(new BigDecimal("70.00"), Wallet.get().balance(ACCOUNT));
		assertEquals(new BigDecimal("30.00"), Wallet.get().balance(PAYEE));
		click(dialog(), "确定");
	}

	@Test
	public void transferToATypedAccountIsPaidByCardThroughTheBankPage() throws Exception {
		// Here the payee's number is typed in, not picked from contacts; openPaymentMode also
		// deposits 100.
		Activity mode = openPaymentMode(PAYEE, "30");
		idleUntil(() -> describe(mode).contains("中国工商银行"));
		tapRow(R.id.card_lv, "中国工商银行");
		tap(R.id.tv_ok);
		// The card is paid on the bank page with the pay password, and back() leaves that page
		// before the app asks for the pay password itself.
		Cashier.pay(next(), "pay12345");
		back();
		Activity pay = payWithThePayPassword();
		idleUntil(() -> describe(pay).contains("付款成功！"));
		// A card payment leaves the balance at 100.00 while the payee still receives 30.00.
		assertEquals(new BigDecimal("100.00"), Wallet.get().balance(ACCOUNT));
		assertEquals(new BigDecimal("30.00"), Wallet.get().balance(PAYEE));
	}

	@Test
	public void transferAboveTheBalanceIsRefusedByTheServerAndTheBalancesStay() throws Exception {
		// 80 fits within the 100 shown when the payment-mode screen opens, so the payment can be
		// started.
		Activity mode = openPaymentMode(PAYEE, "80");
		idleUntil(() -> describe(mode).contains("账户余额：100.00元"));
		// meanwhile the account pays from another phone
		Transfers.get().transfer(ACCOUNT, PAYEE, "50");
		Activity pay = payFromTheBalance();
		idleUntil(() -> describe(pay).contains("账户余额不足！"));
		// 100 - 50 = 50 for the account and 50 for the payee; the refused 80 moved nothing.
		assertEquals(new BigDecimal("50.00"), Wallet.get().balance(ACCOUNT));
		assertEquals(new BigDecimal("50.00"), Wallet.get().balance(PAYEE));
	}

	@Test
	public void transferToOnesOwnAccountIsRefusedBeforeAnyRequest() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		tap(R.id.transfer);
		next();
		tap(R.id.create);
		Activity create = next();
		// Clearing the log after the create screen opens means a createPayment entry could only
		// come from the 下一步 tap.
		backend.clearRequests();
		type(R.id.account, ACCOUNT);
		type(R.id.amount, "10");
		click(null, "下一步");
		idleUntil(() -> "不能给自己转账,请重新输入收款账户".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(backend.requests().contains("ecm.service.finance.TransferService.html?createPayment"));
		// The create screen stays open so the account can be typed again.
		assertFalse(create.isFinishing());
	}

	@Test
	public void collectionMakesADealThatThePayerPaysFromTheirDealList() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		tap(R.id.gathering);
		next();
		tap(R.id.create);
		Activity gather = next();
		type(R.id.account, PAYEE);
		type(R.id.amount, "25");
		type(R.id.instruction, "电影票");
		// On the collection screen dealbtn creates the collection; no balance is needed for it.
		tap(R.id.dealbtn);
		idleUntil(() -> describe(gather).contains("收款创建成功！"));
		click(dialog(), "确定");
		// Two back steps leave the collection screens, so that right_btn, the deal-list button
		// also used in openDeals, is reachable.
		back().onBackPressed();
		back();
		tap(R.id.right_btn);
		Activity deals = next();
		// To the collector the open collection shows with a plus sign and the 等待付款 state.
		idleUntil(() -> describe(deals).contains("+ 25.00") && describe(deals).contains("等待付款"));
		Wallet.get().deposit(PAYEE, "100");
		Activity payerDeals = openDeals(PAYEE);
		// The payer sees the same deal with a minus sign, and tapping that row opens it for 去付款.
		idleUntil(() -> describe(payerDeals).contains("- 25.00"));
		tapRow(R.id.query_list, "- 25.00");
		next();
		click(null, "去付款");
		Activity mode = next();
		idleUntil(() -> describe(mode).contains("账户余额：100.00元"));
		Activity pay = payFromTheBalance();
		idleUntil(() -> describe(pay).contains("付款成功！"));
		// 100 - 25 = 75 remains with the payer, and the collector gets 25.00.
		assertEquals(new BigDecimal("75.00"), Wallet.get().balance(PAYEE));
		assertEquals(new BigDecimal("25.00"), Wallet.get().balance(ACCOUNT));
		Activity paid = openDeals(PAYEE);
		idleUntil(() -> describe(paid).contains("- 25.00") && describe(paid).contains("交易成功"));
		Activity collected = openDeals(ACCOUNT);
		// Both sides' lists show the same deal as 交易成功 after the payment.
		idleUntil(() -> describe(collected).contains("+ 25.00") && describe(collected).contains("交易成功"));
	}

	@Test
	public void aaCollectionMakesOneDealForEachContactPicked() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		backend.addAccount("13800138018", "abc12345", "pay12345");
		Transfers.get().contacts(ACCOUNT).add(PAYEE);
		Transfers.get().contacts(ACCOUNT).add("13800138018");
		tap(R.id.aa);
		next();
		// The R.id.account field takes the total 90 and R.id.amount takes 3, and 90 / 3 = 30 is
		// the amount each deal is checked for at the end.
		type(R.id.account, "90");
		type(R.id.amount, "3");
		click(null, "下一步");
		next();
		click(null, "联系人");
		Activity contacts = next();
		idleUntil(() -> describe(contacts).contains("13800138018"));
		tapRow(R.id.query_list, PAYEE);
		tapRow(R.id.query_list, "13800138018");
		click(null, "完成");
		Activity aa = back();
		// Back on the AA screen, the picked contacts must be listed before the collection is
		// started.
		idleUntil(() -> describe(aa).contains("13800138018"));
		click(null, "发起收款");
		idleUntil(() -> describe(aa).contains("AA收款已发起！"));
		click(dialog(), "确定");
		// the entrance opened anew (CLEAR_TOP) in place of the first one
		next().onBackPressed();
		back();
		tap(R.id.right_btn);
		Activity deals = next();
		// Splitting on "+ 30.00" gives 3 pieces when the text holds it twice with text after the
		// second, which means one deal for each of the two picked contacts.
		idleUntil(() -> describe(deals).split("\\+ 30.00").length == 3);
	}

	/** Chooses the balance on the payment-mode screen and pays with the pay password; returns the paying screen. */
	private static Activity payFromTheBalance() throws Exception {
		// union_layout is the balance row; tv_ok confirms the choice and opens the pay screen.
		tap(R.id.union_layout);
		tap(R.id.tv_ok);
		return payWithThePayPassword();
	}

	/** Types the pay password on the screen that opens and pays; returns that screen. */
	private static Activity payWithThePayPassword() throws Exception {
		Activity pay = next();
		type(R.id.dealpwd, "pay12345");
		pay.findViewById(R.id.dealpwd).requestFocus();
		tap(R.id.dealbtn);
		return pay;
	}

	/** The app started anew after the session ended, the account logs in on UnionLogin and opens its deal list. */
	private static Activity openDeals(String account) throws Exception {
		// Ending the sessions makes the restarted app ask for a log-in, so any account can be
		// used, including one other than ACCOUNT.
		Backend.get().endSessions();
		AppStart.restart();
		// The first screen after the restart is the log-in screen; the second is the main screen,
		// which holds right_btn.
		next();
		AppStart.logIn(account, "abc12345");
		next();
		tap(R.id.right_btn);
		return next();
	}

	/** From the start with 100 in the balance, a transfer of the amount typed to the account, up to the payment mode screen. */
	private Activity openPaymentMode(String payee, String amount) throws Exception {
		// The deposit happens before the transfer button is tapped, so the payment-mode screen
		// shows 100.00.
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		backend.addAccount(payee, "abc12345", "pay12345");
		Wallet.get().deposit(ACCOUNT, "100");
		tap(R.id.transfer);
		next();
		tap(R.id.create);
		next();
		type(R.id.account, payee);
		type(R.id.amount, amount);
		click(null, "下一步");
		return next();
	}
}

/*
 * Robolectric tests that drive the wallet screens by taps and typing. Each test checks both the
 * text shown and the balance, cards or deal states stored in the Wallet fixture. Each test logs in
 * first, either with AppStart.startLoggedIn or through openTopUpPage, which logs in by itself.
 * Waits for loaded data go through idleUntil. Codes a user would receive, the captcha and the SMS
 * code, are read back from Backend.
 */
package com.elvitor.easylife.activity.financing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitor.easylife.R;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {

	private static final String ACCOUNT = "13800138014";
	private static final String CARD = "6222020012345678";
	/**
	 * Set before each test; gives the captcha, SMS codes and the log of requests the app sent.
	 */
	private Backend backend;

	@Before
	public void backend() throws Exception {
		backend = Backend.get();
	}

	@Test
	public void balanceShowsOnTheWealthTabAndInAccountAmount() throws Exception {
		Activity main = AppStart.startLoggedIn(ACCOUNT, "abc12345");
		// The deposit goes straight into the fixture, so the screens must fetch it, and idleUntil
		// waits for the text to appear.
		Wallet.get().deposit(ACCOUNT, "100");
		tap(R.id.ll_wealth);
		idleUntil(() -> describe(main).contains("账户余额 :  100.00元"));
		tap(R.id.ll_account_amount);
		Activity amount = next();
		idleUntil(() -> describe(amount).contains("100.00"));
	}

	@Test
	public void topUpIsPaidOnTheBankPageAndRaisesTheBalance() throws Exception {
		Activity page = openTopUpPage("50");
		Cashier.pay(page, "pay12345");
		idleUntil(() -> "转入成功".equals(ShadowToast.getTextOfLatestToast()));
		// BigDecimal.equals also compares scale, so the expected value carries two decimals.
		assertEquals(new BigDecimal("50.00"), Wallet.get().balance(ACCOUNT));
		// Walks back from the bank page to the balance screen, which must then show the new
		// amount.
		back().onBackPressed();
		Activity amount = back();
		idleUntil(() -> describe(amount).contains("50.00"));
	}

	@Test
	public void wrongPayPasswordAtTheCashierLeavesTheBalance() throws Exception {
		Activity page = openTopUpPage("50");
		// A wrong pay password returns the error text, moves no money and keeps the page open for
		// another try.
		assertTrue(Cashier.pay(page, "pay54321").contains("支付密码错误"));
		assertEquals(new BigDecimal("0.00"), Wallet.get().balance(ACCOUNT));
		assertFalse(page.isFinishing());
	}

	@Test
	public void cashierTakesThePaymentWithThePayPasswordAndThePayingScreenFollows() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		Wallet.get().deposit(ACCOUNT, "300");
		tap(R.id.qznp_item);
		Activity form = next();
		type(R.id.name_id, "张三");
		type(R.id.phone_id, "13900139014");
		tap(R.id.checkbox_id);
		tap(R.id.submit_id);
		Activity cashier = next();
		Cashier.pay(cashier, "pay12345");
		// Back on the form, the purchase result has to appear.
		back();
		idleUntil(() -> describe(form).contains("购买成功"));
		// 300 deposited with 82 left means the purchase took 218.00.
		assertEquals(new BigDecimal("82.00"), Wallet.get().balance(ACCOUNT));
	}

	@Test
	public void withdrawToTheChosenCardLowersTheBalance() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		Wallet.get().deposit(ACCOUNT, "100");
		// Two cards give the withdraw screen a choice; the wait below needs both in cardList
		// before the withdraw button is tapped.
		Wallet.get().bind(ACCOUNT, CARD);
		Wallet.get().bind(ACCOUNT, "6217000098765432");
		AccountAmountActivity amount = (AccountAmountActivity) openAccountAmount();
		idleUntil(() -> describe(amount).contains("100.00") && amount.cardList.size() == 2);
		tap(R.id.out_btn);
		Activity chargeOut = next();
		idleUntil(() -> describe(chargeOut).contains("[最少转出10元]"));
		assertEquals("3", ((TextView) chargeOut.findViewById(R.id.counts_tv)).getText().toString());
		tap(R.id.bank_choice);
		next();
		// Picks the second card by its last four digits, which the withdraw screen then shows.
		tapRow(R.id.card_lv, "尾号(5432)");
		back();
		idleUntil(() -> describe(chargeOut).contains("尾号5432"));
		type(R.id.change_out_amont, "30");
		tap(R.id.change_out_ok);
		idleUntil(() -> "转出成功".equals(ShadowToast.getTextOfLatestToast()));
		// 100 less the 30 withdrawn.
		assertEquals(new BigDecimal("70.00"), Wallet.get().balance(ACCOUNT));
		Activity after = back();
		idleUntil(() -> describe(after).contains("70.00"));
	}

	@Test
	public void withdrawalBelowTheMinimumIsRefusedBeforeAnyRequest() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		Wallet.get().bind(ACCOUNT, CARD);
		AccountAmountActivity amount = (AccountAmountActivity) openAccountAmount();
		idleUntil(() -> amount.cardList.size() == 1);
		tap(R.id.out_btn);
		Activity chargeOut = next();
		idleUntil(() -> describe(chargeOut).contains("[最少转出10元]"));
		// After this clear, any withdraw request in the log could only come from the tap with 5.
		backend.clearRequests();
		type(R.id.change_out_amont, "5");
		tap(R.id.change_out_ok);
		idleUntil(() -> "转出金额必须10元以上".equals(ShadowToast.getTextOfLatestToast()));
		// The minimum is enforced before sending: there is only a toast and no withdraw request.
		assertFalse(backend.requests().contains("ecm.service.finance.WithdrawService.html?withdraw"));
	}

	@Test
	public void cardIsAddedListedAndDeleted() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		tap(R.id.ll_wealth);
		tap(R.id.my_bank_card);
		Activity cards = next();
		// This toast is what the list screen shows when no card is bound.
		idleUntil(() -> "您还有没绑定银行卡，点击添加去绑定吧！".equals(ShadowToast.getTextOfLatestToast()));
		click(null, "添加");
		Activity add = next();
		type(R.id.card_ed, CARD);
		// The typed number makes the screen look up and show its bank, so the wait confirms that
		// the lookup ran.
		idleUntil(() -> describe(add).contains("中国工商银行"));
		// Opens the card-type dialog, whose item at position 1 is picked next.
		tap(R.id.tv_bank_type);
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
		type(R.id.branch_ed, "济南分行");
		type(R.id.edit_phone, "13900139014");
		idleUntil(() -> backend.captcha() != null);
		type(R.id.imagecode, backend.captcha());
		tap(R.id.ok_next_tv);
		// Both the SMS dialog and the code sent to the phone must exist before the code is typed
		// in.
		idleUntil(() -> dialog() != null && backend.sms("13900139014") != null);
		((EditText) dialog().findViewById(R.id.message_text)).setText(backend.sms("13900139014"));
		click(dialog(), "确定");
		idleUntil(() -> "银行卡绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(CARD), Wallet.get().cards(ACCOUNT));
		back();
		// The list shows the new card by the last four digits of CARD.
		idleUntil(() -> describe(cards).contains("尾号(5678)"));
		tapRow(R.id.card_lv, "尾号(5678)");
		next();
		click(null, "解除绑定");
		click(dialog(), "确定");
		idleUntil(() -> "解除绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.emptyList(), Wallet.get().cards(ACCOUNT));
		back();
		// With the only card unbound, returning brings back the no-card toast.
		idleUntil(() -> "您还有没绑定银行卡，点击添加去绑定吧！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(describe(cards).contains("尾号(5678)"));
	}

	@Test
	public void cardIsAddedWithTheSmsCodeTypedAfterTheSmsDialogWasClosedOnce() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		tap(R.id.ll_wealth);
		tap(R.id.my_bank_card);
		next();
		click(null, "添加");
		Activity add = next();
		type(R.id.card_ed, CARD);
		idleUntil(() -> describe(add).contains("中国工商银行"));
		tap(R.id.tv_bank_type);
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
		type(R.id.branch_ed, "济南分行");
		type(R.id.edit_phone, "13900139014");
		idleUntil(() -> backend.captcha() != null);
		type(R.id.imagecode, backend.captcha());
		tap(R.id.ok_next_tv);
		idleUntil(() -> dialog() != null && backend.sms("13900139014") != null);
		// Kept so the wait below can tell that closing the dialog and tapping next again sent a
		// new code.
		String first = backend.sms("13900139014");
		dialog().onBackPressed();
		tap(R.id.ok_next_tv);
		idleUntil(() -> dialog() != null && !first.equals(backend.sms("13900139014")));
		((EditText) dialog().findViewById(R.id.message_text)).setText(backend.sms("13900139014"));
		click(dialog(), "确定");
		idleUntil(() -> "银行卡绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(CARD), Wallet.get().cards(ACCOUNT));
	}

	@Test
	public void withNoCardWithdrawOpensAddCardWhereACardNumberTheBankLookupDoesNotKnowIsRefused() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		openAccountAmount();
		// Waits for the card list request, so the withdraw button finds no card and offers to bind
		// one.
		idleUntil(() -> backend.requests().contains("ecm.service.account.BankService.html?list"));
		tap(R.id.out_btn);
		click(dialog(), "现在去绑定");
		Activity add = next();
		assertEquals(AddCardActivity.class, add.getClass());
		// A number the bank lookup does not know, so no bank is filled in.
		type(R.id.card_ed, "9999990012345678");
		tap(R.id.tv_bank_type);
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
		type(R.id.branch_ed, "济南分行");
		type(R.id.edit_phone, "13900139014");
		idleUntil(() -> backend.captcha() != null);
		type(R.id.imagecode, backend.captcha());
		tap(R.id.ok_next_tv);
		idleUntil(() -> "不支持该银行卡".equals(ShadowToast.getTextOfLatestToast()));
		// The bank field still shows its prompt, and no card is stored.
		assertTrue(describe(add).contains("请选择"));
		assertEquals(Collections.emptyList(), Wallet.get().cards(ACCOUNT));
	}

	@Test
	public void dealsAreListedAndAnOpenOneIsClosedOrTakenToPayment() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		backend.addAccount("13800138015", "abc12345", "pay12345");
		Wallet.get().deposit(ACCOUNT, "100");
		// Two open deals that ACCOUNT is asked to pay; collect returns each deal's id so its state
		// can be checked.
		String dinner = Wallet.get().collect("13800138015", ACCOUNT, "20", "晚饭");
		String taxi = Wallet.get().collect("13800138015", ACCOUNT, "15", "打车");
		tap(R.id.right_btn);
		Activity deals = next();
		// The two deals show as outgoing and the deposit as incoming.
		idleUntil(() -> describe(deals).contains("- 20.00") && describe(deals).contains("+ 100.00"));
		tapRow(R.id.query_list, "- 20.00");
		Activity detail = next();
		click(null, "关闭交易");
		idleUntil(() -> describe(detail).contains("取消交易成功！"));
		click(dialog(), "确定");
		// Closing changes the stored state, and after going back the list shows it.
		assertEquals("交易关闭", Wallet.get().state(dinner));
		back();
		idleUntil(() -> describe(deals).contains("交易关闭"));
		tapRow(R.id.query_list, "- 15.00");
		next();
		click(null, "去付款");
		Activity payment = next();
		idleUntil(() -> describe(payment).contains("账户余额：100.00元"));
		// Just opening the payment screen leaves the deal waiting for payment.
		assertEquals("等待付款", Wallet.get().state(taxi));
	}

	/** From the start screen, the wealth tab's 余额 screen. */
	private static Activity openAccountAmount() throws Exception {
		tap(R.id.ll_wealth);
		tap(R.id.ll_account_amount);
		return next();
	}

	/** Top-up of the amount from the first bank, up to the bank page it opens. */
	private static Activity openTopUpPage(String amount) throws Exception {
		// Logs in by itself, so callers must not log in first.
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		openAccountAmount();
		tap(R.id.into_btn);
		Activity chargeInto = next();
		// Waits for the first bank to load before the amount is typed.
		idleUntil(() -> describe(chargeInto).contains("中国工商银行"));
		type(R.id.change_into_amont, amount);
		tap(R.id.change_ok);
		return next();
	}
}

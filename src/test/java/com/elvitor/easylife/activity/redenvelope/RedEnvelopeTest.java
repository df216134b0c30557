/*
 * Robolectric UI tests run the red-envelope feature end to end. They cover paying for an envelope
 * at the cashier, claiming shares with its six-digit password, thanking the sender, the sent and
 * received records, giving an unsent envelope to a contact who gets a push, and the send form's
 * limits. Each test logs in through AppStart and moves between screens with tap, type and next.
 * Results are checked in screen text through describe, in toasts through ShadowToast, and in money
 * through Wallet balances. The helpers chain together: openCashier fills the send form, send pays
 * and reads the password, and take switches account with logInAgain before entering it.
 */
package com.elvitor.easylife.activity.redenvelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.tap;
import static standin.AppStart.tapRow;
import static standin.AppStart.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.MyUmengPushIntentService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.RedEnvelopes;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedEnvelopeTest {

	/**
	 * The tests that take a share add TAKER and SECOND with Backend.addAccount before logging them
	 * in, while SENDER is logged in directly.
	 */
	private static final String SENDER = "13800138180";
	private static final String TAKER = "13800138181";
	private static final String SECOND = "13800138182";

	@Test
	public void sendIsPaidAtTheCashierThenThePasswordIsShownToShare() throws Exception {
		// Three shares of 2 each; the cashier receives the form as string fields in the payInfo
		// bundle, with count and money kept apart and distrybution "0".
		Activity page = openCashier(3, "2", "恭喜发财");
		Bundle payInfo = page.getIntent().getBundleExtra("payInfo");
		assertEquals("0", payInfo.getString("distrybution"));
		assertEquals("3", payInfo.getString("count"));
		assertEquals("2", payInfo.getString("money"));
		assertEquals("恭喜发财", payInfo.getString("remark"));
		// Paying with the pay password leaves the cashier for the share screen, which shows the
		// envelope's password.
		Cashier.pay(page, "pay12345");
		Activity share = next();
		assertEquals(WrapCommandRedenvActivity.class, share.getClass());
		assertTrue(((TextView) share.findViewById(R.id.tv_redenv_password)).getText().toString().matches("\\d{6}"));
		// openCashier deposits 100.00, and 3 × 2.00 is taken, which leaves 94.00, so the money
		// field is the amount of each share rather than the total.
		assertEquals(new BigDecimal("94.00"), Wallet.get().balance(SENDER));
		// 微信 on the share board: the picture is drawn on the sender's avatar, and WeChat comes back to the callback screen
		tap(R.id.btn_share);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		// The screen opened by item 0 is already finishing when it comes up, and the success toast
		// is awaited only after AppStart.back.
		assertTrue(next().isFinishing());
		AppStart.back();
		idleUntil(() -> "微信 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendingAsksForTheRealNameFirst() throws Exception {
		// Unlike openCashier, this login passes no real name, and the send form is then answered
		// by the 是否现在去认证 prompt instead of the cashier.
		AppStart.startLoggedIn(SENDER, "abc12345");
		tap(R.id.red_envelope);
		next();
		tap(R.id.btn_send_redenvelope);
		next();
		type(R.id.edit_redenv_num, "1");
		type(R.id.edit_redenv_money, "1");
		tap(R.id.btn_set_money);
		idleUntil(() -> dialog() != null && describe(AppStart.front().get()).contains("是否现在去认证"));
		// Confirming the prompt opens the certification screen.
		click(dialog(), "确定");
		assertEquals(CertificationActivity.class, next().getClass());
	}

	@Test
	public void aPasswordTakesTheNextShareUntilTheEnvelopeRunsOut() throws Exception {
		// Two shares of 1.50, 3.00 in all; the next two logins take one share each.
		String password = send(2, "1.5", "大吉");
		Backend.get().addAccount(TAKER, "abc12345", "pay12345");
		Backend.get().addAccount(SECOND, "abc12345", "pay12345");
		take(TAKER, password);
		Activity mine = next();
		// The taker's own result screen names the sender and shows the remark with his 1.50 share.
		idleUntil(() -> describe(mine).contains("来自" + SENDER + "的红包"));
		assertTrue(describe(mine).contains("大吉\n  1.50\n  元"));
		// The thanks text is sent from the same screen and then appears on it.
		tap(R.id.tv_thanks);
		type(R.id.edit_thanksinfo, "谢谢老板");
		tap(R.id.btn_thanks);
		idleUntil(() -> "答谢成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(describe(mine).contains("谢谢老板"));
		assertEquals(new BigDecimal("1.50"), Wallet.get().balance(TAKER));

		take(SECOND, password);
		Activity second = next();
		// The second taker's screen lists both shares and their 3.00 total, with the first taker's
		// thanks beside his 1.50.
		idleUntil(() -> describe(second).contains("2个红包共计3.00元"));
		assertTrue(describe(second).contains(TAKER + "\n  谢谢老板\n  1.50元"));
		assertEquals(new BigDecimal("1.50"), Wallet.get().balance(SECOND));

		// A repeat taker is refused, and the sender, who took no share, is told the envelope is
		// gone.
		take(TAKER, password);
		idleUntil(() -> "您已领取过该红包".equals(ShadowToast.getTextOfLatestToast()));
		take(SENDER, password);
		idleUntil(() -> "手慢了，红包已抢完".equals(ShadowToast.getTextOfLatestToast()));
		// The too-late taker is also sent on to the details screen, marked by its redenv_state
		// extra.
		Activity details = next();
		assertEquals("红包已抢完", details.getIntent().getStringExtra("redenv_state"));
		idleUntil(() -> describe(details).contains("2个红包共计3.00元"));
	}

	@Test
	public void recordsListWhatWasSentAndReceivedWithTotals() throws Exception {
		String password = send(2, "1.5", "大吉");
		Backend.get().addAccount(TAKER, "abc12345", "pay12345");
		take(TAKER, password);
		// next() consumes the taker's result screen; img_back and back return to the red-envelope
		// main screen, whose tv_right_word opens the records.
		next();
		tap(R.id.img_back);
		AppStart.back();
		tap(R.id.tv_right_word);
		Activity received = next();
		// The received tab shows the total of ¥ 1.50 over 1 envelope, and a row with the sender
		// and his amount.
		idleUntil(() -> describe(received).contains("¥ 1.50\n  1\n"));
		assertTrue(describe(received).contains(SENDER + "\n  1.50元"));
		tapRow(R.id.listv_recive_redenv, SENDER);
		assertEquals(MyReciveRedEnvelopeActivity.class, next().getClass());

		logInAgain(SENDER);
		tap(R.id.red_envelope);
		next();
		tap(R.id.tv_right_word);
		Activity sent = next();
		// tv_sended switches to the sent list: 3.00 over 1 envelope, whose row reads 1/2个 because
		// one of two shares is taken.
		tap(R.id.tv_sended);
		idleUntil(() -> describe(sent).contains("¥ 3.00\n  1\n"));
		assertTrue(describe(sent).contains("1/2个"));
		tapRow(R.id.listv_recive_redenv, "1/2个");
		Activity one = next();
		assertEquals(MySendedRedEnvelopeActivity.class, one.getClass());
		idleUntil(() -> describe(one).contains("包2个红包，共3.00元"));
		assertTrue(describe(one).contains("口令：" + password));
		// Of 2 × 1.50 only one share was taken, so the remaining 1.50 is shown as due to be
		// returned.
		assertTrue(describe(one).contains("1个红包未领将会退回（共1.50元）"));
		assertTrue(describe(one).contains(TAKER + "\n  1.50元"));
	}

	@Test
	public void anUnsentEnvelopeIsGivenToAContactWhoIsToldAndOpensIt() throws Exception {
		AppStart.startLoggedIn(SENDER, "abc12345", "张三");
		Wallet.get().deposit(SENDER, "100");
		// sendNormal puts 4 into 2 shares without going through the app, so the envelope is listed
		// as 0/2个 until it is given to someone.
		RedEnvelopes.get().sendNormal(SENDER, "4", 2, "新年好");
		Backend.get().addAccount(TAKER, "abc12345", "pay12345");
		tap(R.id.red_envelope);
		next();
		tap(R.id.tv_right_word);
		Activity records = next();
		tap(R.id.tv_sended);
		idleUntil(() -> describe(records).contains("0/2个"));
		tapRow(R.id.listv_recive_redenv, "0/2个");
		// Tapping an untaken row offers 发送, which opens the contact screen for choosing the
		// receiver.
		click(dialog(), "发送");
		Activity contacts = next();
		assertEquals(RedenvAddContactActivity.class, contacts.getClass());
		((EditText) contacts.findViewById(100000).findViewById(R.id.edit_username)).setText(TAKER);
		tap(R.id.btn_submit);
		idleUntil(() -> "红包发送成功！".equals(ShadowToast.getTextOfLatestToast()));

		logInAgain(TAKER);
		Application app = RuntimeEnvironment.getApplication();
		// the push that Umeng's server delivers to the receiver
		JSONObject push = new JSONObject().put("title", "红包").put("text", "您收到一个红包")
				.put("custom", new JSONObject().put("deal", "send").toString());
		// The push JSON is wrapped once more under "body" and passed as a string extra, with
		// custom holding its own JSON as a string.
		app.startService(new Intent(app, MyUmengPushIntentService.class).putExtra("body", new JSONObject().put("body", push).toString()));
		// the home screen's 红包 shows the count on its badge until it is opened
		Activity main = AppStart.front().get();
		// The badge under 红包 shows 1 for the one envelope pushed.
		idleUntil(() -> describe(main).contains("\n  红包\n  1\n"));
		tap(R.id.red_envelope);
		next();
		tap(R.id.img_back);
		AppStart.back();
		// Opening the red-envelope screen once and backing out clears the badge.
		assertFalse(describe(main).contains("\n  红包\n  1\n"));
		tap(R.id.red_envelope);
		next();
		tap(R.id.tv_right_word);
		Activity received = next();
		idleUntil(() -> describe(received).contains("等待拆开"));
		tapRow(R.id.listv_recive_redenv, "等待拆开");
		Activity opened = next();
		// The opened share is 4 / 2 = 2.00; the sender's 96.00 is the 100 deposited less the whole
		// 4 paid when sending.
		idleUntil(() -> describe(opened).contains("新年好\n  2.00\n  元"));
		assertEquals(new BigDecimal("2.00"), Wallet.get().balance(TAKER));
		assertEquals(new BigDecimal("96.00"), Wallet.get().balance(SENDER));
	}

	@Test
	public void aCountOrTotalOverTheLimitsOrAnEmptyAmountIsRefused() throws Exception {
		AppStart.startLoggedIn(SENDER, "abc12345", "张三");
		tap(R.id.red_envelope);
		next();
		tap(R.id.btn_send_redenvelope);
		next();
		// A count of 101 is over the limit of 100.
		type(R.id.edit_redenv_num, "101");
		type(R.id.edit_redenv_money, "1");
		tap(R.id.btn_set_money);
		idleUntil(() -> "红包数量不能超过 100".equals(ShadowToast.getTextOfLatestToast()));
		type(R.id.edit_redenv_num, "2");
		// 2 shares of 150 make 300, which is over the 200 total, though each share alone is below
		// it.
		type(R.id.edit_redenv_money, "150");
		tap(R.id.btn_set_money);
		idleUntil(() -> "红包总金额不能超过 200元".equals(ShadowToast.getTextOfLatestToast()));
		// An empty amount is refused with its own message.
		type(R.id.edit_redenv_money, "");
		tap(R.id.btn_set_money);
		idleUntil(() -> "红包个数、红包金额不可为空".equals(ShadowToast.getTextOfLatestToast()));
		List<String> opened = new ArrayList<>();
		// Every started intent is drained; none may be the cashier, so no refused form reached
		// payment.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			opened.add(String.valueOf(started.getComponent()));
		}
		assertFalse(opened.toString().contains(WebEcpay.class.getName()));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception {
		AppStart.startLoggedIn(TAKER, "abc12345");
		tap(R.id.red_envelope);
		next();
		// 123456 is not a password issued in this test, and the toast comes back from the server's
		// reply.
		type(R.id.edit_redenv_command, "123456");
		tap(R.id.tv_word_submit);
		idleUntil(() -> "口令错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The sender (certified, 100.00 in the wallet) fills the send screen and taps 塞钱进红包; returns the cashier. */
	private static Activity openCashier(int count, String money, String remark) throws Exception {
		AppStart.startLoggedIn(SENDER, "abc12345", "张三");
		// The 100 deposited here is the base of the balances asserted after sending.
		Wallet.get().deposit(SENDER, "100");
		tap(R.id.red_envelope);
		assertEquals(RedEnvelopeMainActivity.class, next().getClass());
		tap(R.id.btn_send_redenvelope);
		assertEquals(SendRedEnvelopeActivity.class, next().getClass());
		type(R.id.edit_redenv_num, String.valueOf(count));
		type(R.id.edit_redenv_money, money);
		type(R.id.edit_redenv_info, remark);
		tap(R.id.btn_set_money);
		Activity page = next();
		assertEquals(WebEcpay.class, page.getClass());
		return page;
	}

	/** Sends an envelope of equal shares from the app and returns its password. */
	private static String send(int count, String money, String remark) throws Exception {
		// The screen after paying is the share screen, and its password view holds the six digits.
		Cashier.pay(openCashier(count, money, remark), "pay12345");
		return ((TextView) next().findViewById(R.id.tv_redenv_password)).getText().toString();
	}

	/** The account logs in (the app started anew) and asks for a share by the password. */
	private static void take(String account, String password) throws Exception {
		// The account switch goes through a full restart, then the home screen's 红包 leads to the
		// password field.
		logInAgain(account);
		tap(R.id.red_envelope);
		next();
		type(R.id.edit_redenv_command, password);
		tap(R.id.tv_word_submit);
	}

	/** The app is started anew after the session ended, and the account logs in on UnionLogin; returns MainActivity. */
	private static Activity logInAgain(String account) throws Exception {
		// Sessions end before the restart so the app lands on the login screen. The first next()
		// takes that screen and the second takes the home screen after logIn.
		Backend.get().endSessions();
		AppStart.restart();
		next();
		AppStart.logIn(account, "abc12345");
		return next();
	}
}

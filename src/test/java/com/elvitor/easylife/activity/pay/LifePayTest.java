/*
 * Exercises the bill-payment and top-up screens reached from the home tab, under Robolectric. Each
 * test calls open, which logs in, puts 1000 in the wallet and can record an owed bill. The test
 * then fills in the screen, pays at the cashier through pay, and checks the figures held by
 * LifePay and Wallet. tapItem and shows pick grid items by their visible text, and Contacts
 * supplies the phone book for the contact picker. Balances are compared as BigDecimal, where scale
 * matters: 964.50 and 964.5 are not equal.
 */
package com.elvitor.easylife.activity.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.tapRow;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.childticket.ChildTicketActivity;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.LifePay;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifePayTest {

	/**
	 * Every test uses this account; open logs it in and funds it each time.
	 */
	private static final String ACCOUNT = "13800138160";

	@Test
	public void waterBillQueriedForANewFamilyNumberPaidThenPickedFromTheHistory() throws Exception {
		// The wallet's 1000 minus the 35.50 bill leaves the 964.50 checked after paying.
		Activity flow = open(R.id.water, "water", "10086001", "35.50");
		type(R.id.userNo, "10086001");
		type(R.id.et_family_name, "我家");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("35.50  元"));
		// Querying a new number with a name filled in saves it as a family entry in the form name,
		// number, city, here 济南.
		assertEquals(Arrays.asList("我家 10086001 济南"), LifePay.get().families(ACCOUNT, "water"));
		pay(flow, "确认缴费", "缴费成功");
		assertEquals("0.00", LifePay.get().owed("water", "10086001"));
		assertEquals(new BigDecimal("964.50"), Wallet.get().balance(ACCOUNT));
		click(dialog(), "完成");
		back();
		tap(R.id.water);
		Activity again = next();
		// After reopening the water screen, picking the number from the history must put it back
		// into the number field.
		click(null, "缴费历史");
		next();
		tapRow(R.id.lv_history_flow, "10086001");
		back();
		assertEquals("10086001", ((EditText) again.findViewById(R.id.userNo)).getText().toString());
	}

	@Test
	public void billQueryWithoutTheAgreementTickedIsRefusedBeforeAnyRequest() throws Exception {
		open(R.id.water, "water", "10086001", "35.50");
		// The agreement link opens the protocol page from the server's static folder. That screen
		// is then finished, and back returns to the form.
		click(null, "《自助缴费服务协议》");
		Activity agreement = next();
		assertEquals(PaymentAgreementActivity.class, agreement.getClass());
		assertEquals(Backend.get().url + "/static/payProtocol.html", shadowOf((WebView) agreement.findViewById(R.id.wv_payment_agreement)).getLastLoadedUrl());
		AppStart.front().get().finish();
		back();
		// This tap unticks the agreement box, so the query below must be refused with a toast.
		tap(R.id.checkedimg);
		type(R.id.userNo, "10086001");
		// Clearing the requests first means the absence of queryWater.action proves this query
		// sent nothing.
		Backend.get().clearRequests();
		click(null, "查询");
		assertEquals("您没有同意自助缴费服务协议，请仔细阅读选择同意后缴费", ShadowToast.getTextOfLatestToast());
		assertFalse(Backend.get().requests().contains("queryWater.action"));
	}

	@Test
	public void billQueryForANumberTheServerDoesNotKnowShowsItsError() throws Exception {
		open(R.id.water, "water", "10086001", "35.50");
		type(R.id.userNo, "10086999");
		click(null, "查询");
		idleUntil(() -> "户号不存在，请核对后重新输入".equals(ShadowToast.getTextOfLatestToast()));
		// A failed query saves no family entry.
		assertEquals(Collections.emptyList(), LifePay.get().families(ACCOUNT, "water"));
	}

	@Test
	public void familyNumberEditedThenDeleted() throws Exception {
		Activity flow = open(R.id.water, "water", "10086001", "35.50");
		type(R.id.userNo, "10086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("35.50  元"));
		// Here img_back shows the family list instead of leaving the screen, as the wait for
		// 我的家庭账户 confirms.
		tap(R.id.img_back);
		idleUntil(() -> describe(flow).contains("我的家庭账户"));
		click(null, "编辑");
		click(null, "修改");
		next();
		type(R.id.et_family_name, "老家");
		click(null, "保存修改");
		back();
		idleUntil(() -> describe(flow).contains("老家"));
		assertEquals(Arrays.asList("老家 10086001 济南"), LifePay.get().families(ACCOUNT, "water"));
		LifePay life = LifePay.get();
		click(null, "删除");
		// The deletion is awaited in LifePay first, then checked on the screen.
		idleUntil(() -> life.families(ACCOUNT, "water").isEmpty());
		assertFalse(describe(flow).contains("老家"));
	}

	@Test
	public void gasBillPaidWithTheAmountChosen() throws Exception {
		Activity flow = open(R.id.gas, "gas", "20086001", "42.30");
		type(R.id.userNo, "20086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("42.30  元"));
		// Paying 50 against a 42.30 bill clears it, and the whole 50 leaves the wallet: 1000 − 50
		// = 950.00.
		type(R.id.paybalance, "50");
		pay(flow, "确认缴费", "缴费成功");
		assertEquals("0.00", LifePay.get().owed("gas", "20086001"));
		assertEquals(new BigDecimal("950.00"), Wallet.get().balance(ACCOUNT));
	}

	@Test
	public void aPageOfAnotherHostOpenedAtTheCashierCannotReportThePayment() throws Exception {
		Activity flow = open(R.id.gas, "gas", "20086002", "42.30");
		type(R.id.userNo, "20086002");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("42.30  元"));
		type(R.id.paybalance, "50");
		click(null, "确认缴费");
		Activity cashier = next();
		WebView web = (WebView) cashier.findViewById(R.id.pay_webview);
		// The cashier's WebView is told that a page from another host has started. The success
		// call made afterwards through its testform bridge must then be ignored: the cashier stays
		// open and 42.30 is still owed.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/pay.html", null);
		Object bridge = shadowOf(web).getJavascriptInterface("testform");
		Method send = bridge.getClass().getMethod("send", String.class);
		// setAccessible lets reflection call the method even when the bridge's class is not
		// public.
		send.setAccessible(true);
		send.invoke(bridge, "succ");
		idleUntil(() -> true);
		assertFalse(cashier.isFinishing());
		assertEquals("42.30", LifePay.get().owed("gas", "20086002"));
	}

	@Test
	public void heatBillOfTheCompanyPickedIsPaidAndTheAwardOpens() throws Exception {
		Activity flow = open(R.id.heat, "hot", "30086001", "1200.00");
		// The extra 500 gives 1500 before the 1200 heat bill, so 300.00 is left after paying.
		Wallet.get().deposit(ACCOUNT, "500");
		tap(R.id.ll_department);
		next();
		tapRow(R.id.lv_select_spinner, "济南热电有限公司");
		back();
		type(R.id.userNo, "30086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("1200.00  元"));
		assertTrue(describe(flow).contains("济南热电有限公司"));
		click(null, "确认缴费");
		Cashier.pay(next(), "pay12345");
		back();
		idleUntil(() -> dialog() != null && dialog().findViewById(R.id.tv_heat_award) != null);
		assertEquals(new BigDecimal("300.00"), Wallet.get().balance(ACCOUNT));
		click(dialog(), "恭喜您获得缴费奖励，点击领取");
		assertEquals(HeatAwardActivity.class, next().getClass());
	}

	@Test
	public void heatFamilyNumberRenamedKeepsItsCompany() throws Exception {
		Activity flow = open(R.id.heat, "hot", "30086001", "1200.00");
		tap(R.id.ll_department);
		next();
		tapRow(R.id.lv_select_spinner, "济南热电有限公司");
		back();
		type(R.id.userNo, "30086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("1200.00  元"));
		tap(R.id.img_back);
		idleUntil(() -> describe(flow).contains("我的家庭账户"));
		click(null, "编辑");
		click(null, "修改");
		next();
		type(R.id.et_family_name, "老家");
		click(null, "保存修改");
		back();
		idleUntil(() -> describe(flow).contains("老家"));
		// Tapping the renamed entry queries the bill again, and the company picked before the
		// rename must still be shown.
		tapItem(R.id.elec_list_view, "老家");
		idleUntil(() -> describe(flow).contains("1200.00  元"));
		assertEquals("济南热电有限公司", ((TextView) flow.findViewById(R.id.tv_unitname)).getText().toString());
	}

	@Test
	public void electricityBillOfTheCityAndUnitPickedIsPaid() throws Exception {
		Activity flow = open(R.id.elec, "power", "40086001", "88.80");
		tap(R.id.ll_area);
		next();
		tapRow(R.id.lv_select_spinner, "青岛");
		back();
		// Picking the city first fills in a supplier for that city; the unit is then picked from
		// the department list.
		idleUntil(() -> describe(flow).contains("国网青岛供电公司"));
		tap(R.id.ll_department);
		next();
		tapRow(R.id.lv_select_spinner, "国网青岛城区供电中心");
		back();
		type(R.id.userNo, "40086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("88.80"));
		pay(flow, "确认缴费", "缴费成功");
		assertEquals("0.00", LifePay.get().owed("power", "40086001"));
		// The saved entry carries the picked city, 青岛, not 济南.
		assertEquals(Arrays.asList("我家 40086001 青岛"), LifePay.get().families(ACCOUNT, "power"));
	}

	@Test
	public void cableTvBillOfTheCityPickedIsPaid() throws Exception {
		Activity flow = open(R.id.ll_cable_tv, "gd", "50086001", "26.00");
		tap(R.id.ll_department);
		next();
		tapRow(R.id.lv_select_spinner, "青岛");
		back();
		type(R.id.et_user_num, "50086001");
		click(null, "查询");
		idleUntil(() -> describe(flow).contains("26.00"));
		type(R.id.et_pay_balance, "26");
		pay(flow, "确认缴费", "缴费成功");
		assertEquals("0.00", LifePay.get().owed("gd", "50086001"));
		assertEquals(Arrays.asList("我家 50086001 青岛"), LifePay.get().families(ACCOUNT, "gd"));
	}

	@Test
	public void cableTvPayTappedBeforeAnyBillIsQueriedStartsNoPayment() throws Exception {
		// No bill is owed or queried here, so the pay button must start no screen, which the null
		// from peekNextStartedActivity shows.
		Activity flow = open(R.id.ll_cable_tv);
		tap(R.id.pay_layout);
		type(R.id.et_pay_balance, "26");
		click(null, "确认缴费");
		assertFalse(flow.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void phoneCreditForANumberPickedFromTheContacts() throws Exception {
		// The test's Contacts provider is installed under the system contacts authority and the
		// read permission is granted, so the screen can resolve the picked contact.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Activity recharge = open(R.id.telcharge);
		tap(R.id.iv_img_contact);
		Intent pick = shadowOf(recharge).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker is answered directly with contact id 7. Contacts returns the number +86
		// 139-1234-5678, which the screen must show as 13912345678.
		shadowOf(recharge).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		idleUntil(() -> dialog() == null && describe(recharge).contains("山东济南移动"));
		assertEquals("13912345678", ((EditText) recharge.findViewById(R.id.edit_phone_num)).getText().toString());
		tapItem(R.id.grid_phone_recharge, "50元");
		pay(recharge, "确认充值", "充值成功");
		// The 50元 item is recorded at a price of 49.80 for the picked number.
		assertEquals(Arrays.asList("50元话费 13912345678 49.80"), LifePay.get().bought(ACCOUNT));
	}

	@Test
	public void videoVipBoughtThenListedInTheRecords() throws Exception {
		Activity vip = open(R.id.ll_video_vip);
		click(null, "使用说明");
		assertEquals(VideoVIPHelperActivity.class, next().getClass());
		AppStart.front().get().finish();
		back();
		tapItem(R.id.gridview_top_up_type, "爱奇艺");
		tapItem(R.id.gridview_top_up_money, "爱奇艺黄金会员月卡");
		type(R.id.edit_account_number, "13912345678");
		pay(vip, "立即充值", "充值成功");
		// 继续充值 closes the result dialog but keeps the screen, so its 充值记录 entry can then list the
		// purchase.
		click(dialog(), "继续充值");
		click(null, "充值记录");
		Activity records = next();
		idleUntil(() -> describe(records).contains("爱奇艺黄金会员月卡"));
		assertTrue(describe(records).contains("13912345678"));
	}

	@Test
	public void videoVipScreenClosedLeavesNoReceiverBehind() throws Exception {
		// Finishing the screen must unregister its receivers: no receiver still registered may be
		// a class nested in VideoVIPActivity.
		open(R.id.ll_video_vip).finish();
		back();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(registered -> registered.broadcastReceiver.getClass().getEnclosingClass() == VideoVIPActivity.class));
	}

	@Test
	public void childTicketsOrderedAndPaid() throws Exception {
		Activity form = open(R.id.qznp_item);
		assertEquals(ChildTicketActivity.class, form.getClass());
		tap(R.id.pticket_id);
		tap(R.id.tv_count_increase);
		type(R.id.name_id, "张三");
		type(R.id.phone_id, "13912345678");
		type(R.id.address_id, "济南市历下区1号");
		tap(R.id.checkbox_id);
		pay(form, "立即购买", "购买成功");
		// 1000 − 564.00 means the order, with one extra ticket added, cost 436.00.
		assertEquals(new BigDecimal("564.00"), Wallet.get().balance(ACCOUNT));
	}

	/** Logs in with 1000 yuan in the wallet and the bill ({paySort, number, amount}) owed, and opens the home entry. */
	private static Activity open(int entry, String... bill) throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345");
		Wallet.get().deposit(ACCOUNT, "1000");
		// Screens with no bill to query pass no bill arguments and skip owe.
		if (bill.length > 0) {
			LifePay.get().owe(bill[0], bill[1], "张三", bill[2]);
		}
		tap(entry);
		return next();
	}

	/** Taps the pay button, pays at the cashier and waits for the screen's result dialog. */
	private static void pay(Activity screen, String button, String result) throws Exception {
		click(null, button);
		// Cashier.pay completes the cashier screen with the pay password, and back then returns to
		// the screen that opened it.
		Cashier.pay(next(), "pay12345");
		back();
		// Both conditions must hold: a dialog is open, and the screen's text includes the result,
		// such as 缴费成功.
		idleUntil(() -> dialog() != null && describe(screen).contains(result));
	}

	/** Taps the item of the grid that shows the text. */
	private static void tapItem(int gridId, String text) throws Exception {
		AbsListView grid = (AbsListView) AppStart.front().get().findViewById(gridId);
		// This waits for the text first, since grid items can appear after loading. The text may
		// match anywhere on the screen, so the loop can still miss and throw.
		idleUntil(() -> describe(AppStart.front().get()).contains(text));
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (shows(grid.getChildAt(i), text)) {
				// Child index i counts only the visible items, so the adapter position is
				// getFirstVisiblePosition() + i, and the same value is passed as the id.
				grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, grid.getFirstVisiblePosition() + i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			// The match is exact, so "50元" does not select an item that reads "150元".
			return ((TextView) view).getText().toString().equals(text);
		}
		// Searches view groups depth-first; any other kind of view never matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The phone's contacts: one person, 李四, with the number 139 1234 5678. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A query under the phone-number URI returns the one number. Any other query returns
			// the contact row and echoes the URI's last path segment as its id, so a pick of …/7
			// reports id 7.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				phones.addRow(new Object[] { "+86 139-1234-5678" });
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER });
			contact.addRow(new Object[] { uri.getLastPathSegment(), "李四", 1 });
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining provider methods return null or 0 and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}

/*
 * Drives the app's 医疗缴费 window end to end under Robolectric against the shared in-memory Backend's
 * hospital area. Each test logs in, seeds patients, reports or wallet money on the Backend, then
 * taps through the screens and waits with idleUntil until the answer shows. The helpers chain in
 * order: openWindow leaves the home screen, bindDefaultCard adds and defaults a card, menu picks
 * pop-up entries, item clicks list rows, and find searches a screen's views. Most tests press back
 * after bindDefaultCard to get from the card list to the window's buttons again.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.pressBack;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.bean.servicewindow.ReportInfoBean;

import java.math.BigDecimal;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Cashier;
import standin.Backend;
import standin.Hospital;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HospitalTest {

	@Test
	public void cardBoundMadeDefaultShowsItsBalanceThenUnbound() throws Exception {
		// Each test uses its own phone number, so its account does not clash with another test's
		// on the same shared Backend.
		AppStart.startLoggedIn("13800138040", "abc12345");
		// The hospital has to know the card and owner before binding; a name it does not know is
		// refused, as the third test shows.
		Backend.get().hospital.addPatient("62001", "张三");
		openWindow();
		bindDefaultCard("62001", "张三");
		pressBack();
		menu(R.id.hos_card, R.id.balance);
		Activity balance = next();
		// A card that was never topped up shows 0.00元; the wait covers the time until the balance
		// request has been answered and drawn.
		idleUntil(() -> describe(balance).contains("0.00元"));
		assertTrue(describe(balance).contains("张三"));
		pressBack();
		menu(R.id.hos_card, R.id.bind_card);
		next();
		// Opens the bound card's detail, then its right-hand menu, to reach the unbind action.
		item(R.id.card_lv, 0);
		next();
		tap(R.id.right_image);
		next();
		tap(R.id.unbind);
		click(dialog(), "确定");
		back();
		back();
		// The two backs return to the card list, and an empty adapter shows that the unbinding
		// reached the Backend.
		idleUntil(() -> ((ListView) AppStart.front().get().findViewById(R.id.card_lv)).getAdapter().getCount() == 0);
	}

	@Test
	public void cardToppedUpThroughTheCashierThenListedInTheChargeRecords() throws Exception {
		AppStart.startLoggedIn("13800138045", "abc12345");
		// Gives the wallet 100, so the 50 paid at the cashier below can succeed.
		Wallet.get().deposit("13800138045", "100");
		Hospital hospital = Backend.get().hospital;
		hospital.addPatient("62005", "孙八");
		openWindow();
		bindDefaultCard("62005", "孙八");
		pressBack();
		menu(R.id.hos_card, R.id.card_charge);
		Activity charge = next();
		// Clearing the requests here means the check below sees only calls made after the
		// empty-amount tap.
		Backend.get().clearRequests();
		tap(R.id.charge_ok);
		assertEquals("充值金额不能为空", ShadowToast.getTextOfLatestToast());
		// The empty amount is refused on the phone itself; no wallet gateway call is made.
		assertFalse(Backend.get().requests().contains("goToWalletcoGateway.action"));
		type(R.id.charge_into_amont, "50");
		tap(R.id.charge_ok);
		Cashier.pay(next(), "pay12345");
		back();
		idleUntil(() -> describe(charge).contains("支付成功"));
		// The hospital card goes from 0 to 50.00, and the wallet goes from 100 to 100 - 50 =
		// 50.00.
		assertEquals("50.00", hospital.balance("62005"));
		assertEquals(new BigDecimal("50.00"), Wallet.get().balance("13800138045"));
		click(dialog(), "完成");
		back();
		menu(R.id.hos_card, R.id.charge_record);
		Activity records = next();
		idleUntil(() -> describe(records).contains("50"));
		// a second page that is empty ends the load
		records.findViewById(R.id.ll_xlistview_footer_content).performClick();
		idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		// The footer no longer says 正在加载..., so the empty page really stopped the loading.
		assertFalse(describe(records).contains("正在加载..."));
		tap(R.id.right_image);
		assertEquals(HosHelpActivity.class, next().getClass());
	}

	@Test
	public void aCardWhoseOwnerTheHospitalDoesNotKnowIsRefused() throws Exception {
		AppStart.startLoggedIn("13800138041", "abc12345");
		Backend.get().hospital.addPatient("62002", "李四");
		openWindow();
		menu(R.id.hos_card, R.id.bind_card);
		next();
		tap(R.id.tv_right_word);
		Activity add = next();
		type(R.id.card_ed, "62002");
		type(R.id.name_tv, "王五");
		type(R.id.edit_phone, "13800138041");
		tap(R.id.ok_next_tv);
		idleUntil(() -> describe(add).contains("卡校验失败，请填写正确卡信息"));
	}

	@Test
	public void appointmentRegisteredOnceListedThenCancelled() throws Exception {
		AppStart.startLoggedIn("13800138042", "abc12345");
		Hospital hospital = Backend.get().hospital;
		String outpatient = hospital.addPatient("62003", "赵六");
		openWindow();
		bindDefaultCard("62003", "赵六");
		pressBack();
		// Books the same first slot twice. The first try gets 预约成功, and the second finds the slot
		// full. Only a success opens a further screen, so next() runs only then.
		for (String answer : new String[] { "预约成功", "该号源已约满" }) {
			tap(R.id.hos_order);
			next();
			idleUntil(() -> describe(AppStart.front().get()).contains("内科"));
			item(R.id.department_lv, 0);
			next();
			idleUntil(() -> describe(AppStart.front().get()).contains("王医生"));
			item(R.id.doctor_lv, 0);
			next();
			// The first doctor offers three time slots; the wait lasts until all three are listed.
			idleUntil(() -> ((ListView) AppStart.front().get().findViewById(R.id.time_lv)).getAdapter().getCount() == 3);
			item(R.id.time_lv, 0);
			Activity order = next();
			tap(R.id.order_ok_tv);
			idleUntil(() -> describe(order).contains(answer));
			click(dialog(), "确定");
			if (answer.equals("预约成功")) {
				next();
			}
		}
		// Backs out of the booking screens to the window, so the query menu can be reached.
		for (int screen = 0; screen < 4; screen++) {
			pressBack();
		}
		// The full slot added nothing: only one appointment is stored for the outpatient.
		assertEquals(1, hospital.appointments(outpatient).size());
		menu(R.id.hos_query, R.id.order_record);
		Activity records = next();
		idleUntil(() -> describe(records).contains("王医生"));
		item(R.id.order_record_lv, 0);
		Activity detail = next();
		tap(R.id.order_ok_tv);
		// The first dialog confirms the cancelling and the later one acknowledges its result.
		click(dialog(), "确定");
		idleUntil(() -> describe(detail).contains("取消预约成功"));
		click(dialog(), "确定");
		back();
		idleUntil(() -> describe(records).contains("已取消"));
		// The cancelled state is kept by the Backend, not only shown in the list.
		assertEquals("已取消", hospital.appointments(outpatient).get(0).optString("state"));
	}

	@Test
	public void labReportListedAndItsItemsShown() throws Exception {
		AppStart.startLoggedIn("13800138043", "abc12345");
		String outpatient = Backend.get().hospital.addPatient("62004", "钱七");
		// One report with a single item row: name, value, range and unit.
		Backend.get().hospital.addReport(outpatient, "血常规", "2026-12-01", new String[] { "白细胞", "6.1", "4-10", "10^9/L" });
		openWindow();
		bindDefaultCard("62004", "钱七");
		pressBack();
		menu(R.id.hos_query, R.id.cheminal_result);
		next();
		idleUntil(() -> describe(AppStart.front().get()).contains("血常规"));
		item(R.id.order_record_lv, 0);
		ListView items = (ListView) next().findViewById(R.id.order_record_lv);
		// Each item of the report becomes one row, so one item gives a count of 1.
		idleUntil(() -> items.getAdapter().getCount() == 1);
		ReportInfoBean item = (ReportInfoBean) items.getAdapter().getItem(0);
		assertEquals("白细胞 6.1", item.reportName + " " + item.reportValue);
	}

	@Test
	public void newsPageOfTheHospitalLoads() throws Exception {
		AppStart.startLoggedIn("13800138044", "abc12345");
		openWindow();
		tap(R.id.hos_introduce);
		Activity page = next();
		WebView web = (WebView) find(page, WebView.class);
		// Only the end of the path is checked, so the host and port of the server do not matter.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/apkDownload/hospital/clinicco/news_1.html"));
	}

	/** From Main: home 医疗缴费. */
	private static Activity openWindow() throws Exception {
		tap(R.id.ll_medical_pay);
		return next();
	}

	/** From the window: 我的就诊卡 → 绑定就诊卡 → 添加, the card checked and bound, then made the default; ends on the card list. */
	private static Activity bindDefaultCard(String cardNo, String owner) throws Exception {
		menu(R.id.hos_card, R.id.bind_card);
		Activity cards = next();
		tap(R.id.tv_right_word);
		next();
		type(R.id.card_ed, cardNo);
		type(R.id.name_tv, owner);
		// A fixed phone number is typed, not the logged-in one; binding still passes.
		type(R.id.edit_phone, "13800138000");
		tap(R.id.ok_next_tv);
		// Going back to the card list after confirming lets the list reload and show the new card.
		back();
		idleUntil(() -> describe(cards).contains(cardNo));
		item(R.id.card_lv, 0);
		next();
		tap(R.id.right_image);
		next();
		tap(R.id.set_default);
		back();
		back();
		ListView list = (ListView) cards.findViewById(R.id.card_lv);
		// The default is set once the first row's check mark is shown; tapping before that could
		// act on a list that has not been redrawn.
		idleUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.checked_imv).isShown());
		return cards;
	}

	/** Opens the window's pop-up menu and taps an entry of it. */
	private static void menu(int button, int entry) throws Exception {
		tap(button);
		// The entry is looked up in the latest pop-up window and clicked directly, without touch
		// events.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	/** Taps the row of the list on the screen in front. */
	private static void item(int list, int position) throws Exception {
		ListView view = (ListView) AppStart.front().get().findViewById(list);
		// Waits until the row exists as a child view; a position past the rows the list lays out
		// would keep it waiting.
		idleUntil(() -> view.getChildCount() > position);
		// The position is passed as the row id too.
		view.performItemClick(view.getChildAt(position), position, position);
	}

	private static View find(Activity screen, Class<?> type) {
		// Breadth-first walk from the decor view: it returns the shallowest view of the type, or
		// null when there is none.
		ArrayDeque<View> views = new ArrayDeque<>();
		views.add(screen.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.poll();
			if (type.isInstance(view)) {
				return view;
			}
			// The instanceof test comes before each cast, so a leaf view adds no children.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return null;
	}
}

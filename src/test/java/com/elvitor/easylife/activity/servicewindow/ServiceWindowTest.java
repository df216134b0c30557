/*
 * Tests the service-window screens opened from the home tab. Each test logs in, taps an entry, and
 * checks the address its WebView loaded last and the JavaScript bridges it registered. find walks
 * a view tree depth-first, and web takes the first WebView in a screen. url reads that WebView's
 * last loaded address, and js calls a bridge method as the page's script would. slide brings a
 * banner slide into view, and started takes a screen request without opening the screen.
 */
package com.elvitor.easylife.activity.servicewindow;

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
import static standin.AppStart.pressBack;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindElifeActivity;
import com.elvitor.easylife.activity.CommenWebActivity;
import com.elvitor.easylife.activity.childticket.ChildTicketActivity;
import com.elvitor.easylife.activity.pay.HeatFlowActivity;
import com.elvitor.easylife.activity.pay.VideoVIPActivity;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.activity.redenvelope.RedEnvelopeMainActivity;
import com.elvitor.easylife.bean.advertisement.AdvNetworkImageView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceWindowTest {

	/** The home's fee entries: the entry, its examTypeId, and the page's appExam calls that go home and reload. */
	private static final Object[][] FEES = { { R.id.ll_property_fee, "06", "a", "b" }, { R.id.ll_school_fee, "03", "reloadPayUrl", "sendMessage" },
			{ R.id.ll_position_fee, "02", "a", "b" }, { R.id.ll_exam_fee, "01", "loadPayPage", "refreshPayToken" },
			{ R.id.ll_kindergarten, "05", "loadPayPage", "refreshPayToken" }, { R.id.ll_team_fee, "04", "a", "b" } };

	@Test
	public void serviceTabOpensTheServiceCentreTheShopPagesAndTheExamPage() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138030", "abc12345");
		tap(R.id.ll_service);
		tap(R.id.lianhang_linear);
		Activity centre = next();
		// The service centre is a web page whose address is built on the Backend's base url.
		assertEquals(backend.url + "/apkDownload/serviceCenter.html", url(centre));
		assertTrue(describe(centre).contains("服务中心"));
		pressBack();
		tap(R.id.chuanshi_linear);
		Activity shop = next();
		// beanList is set once the shop's data has arrived, and the culture entry is tapped only
		// after that.
		idleUntil(() -> ReflectionHelpers.getField(shop, "beanList") != null);
		tap(R.id.business_culture);
		Activity culture = next();
		assertEquals(backend.url + "/page/culture.html", url(culture));
		assertTrue(describe(culture).contains("企业文化"));
		pressBack();
		pressBack();
		tap(R.id.ll_exam);
		Activity exam = next();
		idleUntil(() -> url(exam) != null);
		String first = url(exam);
		// The exam address ends in a token of hex digits after a fixed base.
		assertTrue(first, first.matches(Pattern.quote(backend.url + "/reg.exam.ExamFind.cmd?method=dispatcher&header=false&token=") + "[0-9a-f]+"));
		js(exam, "appExam", "reload");
		// With the base fixed, a changed address after reload means a new token. backHomePage must
		// stay on the same base.
		idleUntil(() -> !url(exam).equals(first));
		js(exam, "appExam", "backHomePage");
		assertTrue(url(exam).startsWith(backend.url + "/reg.exam.ExamFind.cmd?method=dispatcher&header=false&token="));
	}

	@Test
	public void eachFeeOpensItsPageWithANewWalletTokenReloadsAndTakesAPhoto() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138031", "abc12345");
		Activity page = null;
		for (Object[] fee : FEES) {
			tap((int) fee[0]);
			// opened is a separate, effectively final copy for the lambdas. page is reassigned
			// every round and must survive the loop for the photo step.
			Activity opened = page = next();
			idleUntil(() -> url(opened) != null);
			String home = url(page);
			// Each fee address carries a name parameter and must end with its examTypeId from FEES
			// followed by a hex token.
			assertTrue(home, home.startsWith(backend.url + "/reg.exam.ExamFind.cmd?method=dispatcher&name=")
					&& home.matches(".*&examTypeId=" + fee[1] + "&header=false&token=[0-9a-f]+"));
			js(page, "appExam", (String) fee[3]);
			idleUntil(() -> !url(opened).equals(home));
			String reloaded = url(page);
			// The home call must leave the last loaded address unchanged, so it still equals the
			// reloaded one.
			js(page, "appExam", (String) fee[2]);
			assertEquals(reloaded, url(page));
			// Every fee screen except the last is closed; the last stays open for the file-chooser
			// step.
			if (fee != FEES[FEES.length - 1]) {
				pressBack();
			}
		}
		Uri[][] chosen = new Uri[1][];
		WebView view = web(page);
		// onShowFileChooser is called as the page would call it, with a callback that stores the
		// chosen URIs in chosen[0].
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, null);
		Activity picker = next();
		assertEquals(PhotoPickerActivity.class, picker.getClass());
		// The picker must open with the camera option turned off.
		assertFalse(picker.getIntent().getBooleanExtra("is_show_camera", true));
		String photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fee.jpg").getPath();
		// The picker's result, a list holding one file path, goes to the fee screen, which must
		// pass it on as a file URI.
		shadowOf(page).receiveResult(picker.getIntent(), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("picker_result", new ArrayList<>(Arrays.asList(photo))));
		assertEquals(Uri.fromFile(new File(photo)), chosen[0][0]);
	}

	@Test
	public void aFeeWhoseTokenTheServerRefusesShowsTheErrorAndLoadsNoPage() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138032", "abc12345");
		// With the session ended, the token request fails, so the screen shows 网络错误 and loads no
		// page.
		backend.endSessions();
		tap(R.id.ll_property_fee);
		Activity page = next();
		idleUntil(() -> describe(page).contains("网络错误"));
		assertNull(url(page));
		backend.clearRequests();
		// The retry must send a login request again, yet still load no page.
		tap(R.id.btnTestAgain);
		idleUntil(() -> backend.requests().contains("sso.service.SSOJsonSp1Agent.html?login"));
		assertNull(url(page));
	}

	@Test
	public void taxQueryLoadsTheAccountsPageAndLeavesFromTheBindPage() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138033", "abc12345");
		tap(R.id.ll_tax_query);
		Activity tax = next();
		assertEquals(backend.url + "/h5.application.H5ApplicationCmd.cmd?accId=13800138033", url(tax));
		WebView view = web(tax);
		// The WebView is sent to the bind address, then the page reports through bindInfo that the
		// bind page is open. img_back must then finish the screen.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, backend.url + "/h5.application.H5ApplicationCmd.cmd?method=bind");
		js(tax, "bindInfo", "isOpenBindHtml");
		tap(R.id.img_back);
		assertTrue(tax.isFinishing());
	}

	@Test
	public void socialInsuranceRowsOpenTheirQueryPage() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138034", "abc12345");
		// Each row holds the entry, a title the screen shows, and the path its page must load.
		Object[][] rows = { { R.id.shebao_lao, "养老保险", "/ins/h5.InsuredInfoQuery.cmd" }, { R.id.shebao_yi, "医疗保险", "/ins/h5.InsuredInfoQuery.cmd" },
				{ R.id.shebao_bu, "保险补缴", "/ins/h5.InsuredInfoQuery.cmd" }, { R.id.linghuojiuye_item, "灵活就业保险", "/h5.LHJYInsuredInfoQuery.cmd" } };
		for (Object[] row : rows) {
			tap((int) row[0]);
			Activity page = next();
			assertTrue(describe(page).contains((String) row[1]));
			assertEquals(backend.url + row[2], url(page));
			pressBack();
		}
	}

	@Test
	public void carServicesOpenTheirSignedPage() throws Exception {
		Backend backend = Backend.get();
		AppStart.startLoggedIn("13800138035", "abc12345");
		// Each car entry shows a notice first. After 确定, the page address must carry the user, a
		// 10-digit userid, a timestamp and a 40-character hex sign.
		Object[][] cars = { { R.id.wzcx_item, "wzcxH5", "违章查询" }, { R.id.fdjf_item, "fddjH5", "罚单缴费" }, { R.id.njsc_item, "njcsH5", "年检审车" },
				{ R.id.gjmc_item, "gjmcH5", "高价卖车" }, { R.id.jzkf_item, "jzkfH5", "驾照扣分" }, { R.id.ykcz_item, "jykH5", "油卡充值" } };
		for (Object[] car : cars) {
			tap((int) car[0]);
			Activity page = next();
			assertTrue(describe(page).contains("该服务由蚂蚁车生活平台独立提供"));
			click(dialog(), "确定");
			assertTrue(describe(page).contains((String) car[2]));
			assertTrue(url(page), url(page).matches(Pattern.quote(backend.url + "/h5/" + car[1] + ".html?channel=elife&user=13800138035&userid=")
					+ "\\d{10}&timesp=\\d+&sign=[0-9a-f]{40}"));
			pressBack();
		}
	}

	@Test
	public void bannerSlidesOpenTheirPageOrScreenAndThePageSharesReloginsAndDraws() throws Exception {
		Backend backend = Backend.get();
		Activity main = AppStart.startLoggedIn("13800138036", "abc12345");
		// the home tab's views are in its own window, below Main's (findViewById stops there)
		ViewPager pager = (ViewPager) find(main.getWindow().getDecorView(), view -> view.getId() == R.id.main_viewpager);
		// 4000 pages for four banners; the two-banner test below expects 2000, which is 1000 pages
		// per banner.
		idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4000);
		slide(pager, 0).performClick();
		Activity page = next();
		assertEquals(backend.url + "/page/banner1.html", url(page));
		assertTrue(describe(page).contains("分享"));
		// Hands the share image address to the page's imageUrl bridge before sharing.
		js(page, "imageUrl", "getImageUrl", backend.url + "/res/start_page.png");
		// 0 and 3 are item positions in the share dialog, and each share must end in a toast that
		// names its platform.
		for (int platform : new int[] { 0, 3 }) {
			js(page, "testform", "share", "");
			idleUntil(() -> dialog() != null);
			shadowOf((AlertDialog) dialog()).clickOnItem(platform);
			// WeChat and Weibo come back to the app's callback screen, which hands the result on and finishes
			assertTrue(next().isFinishing());
			back();
			idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith((platform == 0 ? "微信" : "新浪") + " 分享成功啦"));
		}
		backend.clearRequests();
		// A 登录超时 message from the page must make the app log in again by token.
		js(page, "testform", "send", "登录超时");
		idleUntil(() -> backend.requests().contains("loginByToken.action"));
		js(page, "testform", "getChance");
		Intent chance = started();
		assertEquals(HeatFlowActivity.class.getName(), chance.getComponent().getClassName());
		assertTrue(chance.getBooleanExtra("isLottery", false));
		back();
		// Slides 1 to 3 each ask for one screen, and started reads each request without opening
		// it.
		Class<?>[] screens = { RedEnvelopeMainActivity.class, VideoVIPActivity.class, ChildTicketActivity.class };
		for (int i = 1; i <= 3; i++) {
			slide(pager, i).performClick();
			assertEquals(screens[i - 1].getName(), started().getComponent().getClassName());
		}
	}

	@Test
	public void childTicketBannerOfAPersonNotBoundToEasylifeOpensTheTicketAfterTheBind() throws Exception {
		AppStart.start();
		Backend.get().addAccount("13800138037", "abc12345", "pay12345");
		// The account is given only the ecpay system, so the child-ticket slide first leads to the
		// bind screen.
		Backend.get().setSystems("13800138037", "ecpay");
		AppStart.logIn("13800138037", "abc12345");
		Activity main = AppStart.passWhatsnew();
		ViewPager pager = (ViewPager) find(main.getWindow().getDecorView(), view -> view.getId() == R.id.main_viewpager);
		idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4000);
		slide(pager, 3).performClick();
		assertEquals(BindElifeActivity.class, next().getClass());
		click(null, "绑定已有e生活账号");
		type(R.id.login_user_edit, "13800138037");
		type(R.id.login_passwd_edit, "abc12345");
		click(null, "绑定");
		assertEquals(ChildTicketActivity.class, next().getClass());
	}

	@Test
	public void twoBannersEachShowOnBothSidesOfTheOneShown() throws Exception {
		AppStart.start();
		Backend.get().addAccount("13800138038", "abc12345", "pay12345");
		// Removing the banners at indexes 2 and 3 leaves two, so the pager holds 2 × 1000 = 2000
		// pages.
		Backend.get().pages.banners.subList(2, 4).clear();
		AppStart.logIn("13800138038", "abc12345");
		Activity main = AppStart.passWhatsnew();
		ViewPager pager = (ViewPager) find(main.getWindow().getDecorView(), view -> view.getId() == R.id.main_viewpager);
		idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2000);
		// the shown slide and the other banner on its left and on its right
		idleUntil(() -> pager.getChildCount() == 3);
	}

	/** Brings the banner's slide (0..3: ids 1, 3, 6, 9) into view and returns it. */
	private static View slide(ViewPager pager, int index) throws Exception {
		// 2000 is a multiple of both banner counts used here. The slide is then found by its click
		// URL, so the position mapping is checked rather than assumed.
		pager.setCurrentItem(2000 + index);
		idleUntil(() -> true);
		String page = "/page/banner" + new String[] { "1", "3", "6", "9" }[index] + ".html";
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only the slides built near the current item are children of the pager, so the search
			// covers just those.
			if (((AdvNetworkImageView) pager.getChildAt(i)).getClickUrl().endsWith(page)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no slide " + page);
	}

	/** The screen the app asked for, not opened (those screens belong to other areas). */
	private static Intent started() throws Exception {
		// peek waits without consuming the request; getNextStartedActivity then takes it off the
		// queue, so a later call sees the next one.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static WebView web(Activity screen) {
		return (WebView) find(screen.getWindow().getDecorView(), view -> view instanceof WebView);
	}

	/**
	 * Searches in pre-order, depth-first, and returns the first match or null.
	 */
	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The address the screen's WebView loaded last. */
	private static String url(Activity screen) {
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	/** Calls the JavaScript object that the screen registered, as the page's script does. */
	private static void js(Activity screen, String object, String method, Object... arguments) throws Exception {
		Object target = shadowOf(web(screen)).getJavascriptInterface(object);
		// Every public method with this name is invoked, so all overloads get the same arguments;
		// a name with no method does nothing.
		for (Method candidate : target.getClass().getMethods()) {
			if (candidate.getName().equals(method)) {
				candidate.setAccessible(true);
				candidate.invoke(target, arguments);
			}
		}
		idleUntil(() -> true);
	}
}

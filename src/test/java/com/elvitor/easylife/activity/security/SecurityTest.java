/*
 * Robolectric UI tests cover account security: real-name certification with both ID photos, the
 * three-step reset of a forgotten login password, and changing or resetting the login and pay
 * passwords from settings. Each test drives screens with AppStart and checks the result both on
 * screen and in Backend. There it reads the stored account fields (password, seal, checkId,
 * realName) and the request log. The helpers share one pattern: wait for Backend to issue a
 * captcha, type it, then type the SMS code Backend holds for the account, with each 下一步 moving one
 * step on. Each test uses its own account number, so the stored fields of one test do not affect
 * another.
 */
package com.elvitor.easylife.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.GridView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.login.Whatsnew;
import com.elvitor.easylife.activity.myaccount.MainSettingActivity;
import com.elvitor.easylife.model.ImageCache;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityTest {

	private final Backend backend;

	public SecurityTest() throws Exception {
		// Backend is fetched once per test instance, and every helper reads captchas, SMS codes
		// and accounts from it.
		backend = Backend.get();
	}

	/** From UnionLogin's 忘记密码 through step one (account, captcha) to step two; returns step two. */
	private Activity forgotToStepTwo(String account) throws Exception {
		AppStart.start();
		// The account is added after the app starts, with login password abc12345 and pay password
		// pay12345, which the later assertions compare against.
		backend.addAccount(account, "abc12345", "pay12345");
		click(null, "密码登录");
		click(null, "忘记密码？");
		next();
		// Typing waits until Backend has issued the captcha, because it may not exist yet when
		// step one opens.
		idleUntil(() -> backend.captcha() != null);
		type(R.id.username, account);
		type(R.id.imagecode, backend.captcha());
		click(null, "下一步");
		return next();
	}

	/** On step one with the account filled in (flags 1, 3, 4): the captcha, then the SMS code of step two. */
	private Activity captchaAndSms(String account) throws Exception {
		idleUntil(() -> backend.captcha() != null);
		type(R.id.imagecode, backend.captcha());
		click(null, "下一步");
		next();
		// The SMS code is read from Backend for this account once step two is open.
		type(R.id.smgcode_edit, backend.sms(account));
		click(null, "下一步");
		return next();
	}

	/** Logged in, from the user screen's 设置 to MainSetting. */
	private void toSettings(String account) throws Exception {
		AppStart.startLoggedIn(account, "abc12345");
		// left_img opens the user screen, and setting on it opens MainSetting.
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		next();
	}

	/** On the picker: the camera cell, the camera app takes the ID photo into the file it was given, the photo goes back. */
	private void takeIdPhoto(Activity picker, String path) throws Exception {
		GridView grid = (GridView) picker.findViewById(R.id.gv_photo_picker);
		// The grid fills asynchronously; position 0 is the camera cell.
		idleUntil(() -> grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		// The camera is checked by its action, ACTION_IMAGE_CAPTURE, and is not run.
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A blank 320 × 200 JPEG at quality 90 is written to the path the app will read,
			// playing the part of the camera's output.
			Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the photo is found only through the file written above.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		AppStart.back();
	}

	@Test
	public void certificationWithBothIdPhotosMarksTheAccountCertified() throws Exception {
		// CAMERA is granted before any screen opens, so the picker's camera cell can start the
		// capture.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AppStart.startLoggedIn("13800138008", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.ll_person_info);
		next();
		tap(R.id.rl_info_detail);
		Activity detail = next();
		tap(R.id.realtive_certification);
		next();
		tap(R.id.right_image);
		Activity help = next();
		WebView page = (WebView) help.findViewById(R.id.webview_certification_help);
		// The help page is awaited until the WebView has loaded instruction.html from Backend's
		// url.
		idleUntil(() -> (backend.url + "/instruction.html").equals(shadowOf(page).getLastLoadedUrl()));
		// The help screen is finished and backed out of, which returns to the certification form.
		help.finish();
		AppStart.back();
		tap(R.id.iv_uploding_obverse);
		// The photos are written to the front and verso paths ImageCache gives, the same ones the
		// certification screen reads.
		takeIdPhoto(next(), ImageCache.getInstance(detail).getFrontPhotoPath());
		tap(R.id.iv_uploding_reverse);
		takeIdPhoto(next(), ImageCache.getInstance(detail).getVersoPhotoPath());
		type(R.id.edt_name, "张三");
		type(R.id.edt_idnumber, "11010519491231002X");
		type(R.id.edt_verification_code, backend.captcha());
		click(null, "提交");
		idleUntil(() -> "实名认证成功".equals(ShadowToast.getTextOfLatestToast()));
		// Success is checked in the stored account as well as the toast: checkId becomes "1" and
		// realName is kept.
		assertEquals("1", backend.account("13800138008").getString("checkId"));
		assertEquals("张三", backend.account("13800138008").getString("realName"));
		AppStart.back();
		assertTrue(describe(detail).contains("已实名认证"));
	}

	@Test
	public void certificationWithAnEmptyNameIsRefusedBeforeAnyRequest() throws Exception {
		AppStart.startLoggedIn("13800138009", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.ll_person_info);
		next();
		tap(R.id.rl_info_detail);
		next();
		tap(R.id.realtive_certification);
		next();
		type(R.id.edt_idnumber, "11010519491231002X");
		type(R.id.edt_verification_code, backend.captcha());
		click(null, "提交");
		// No wait is needed, because the empty-name toast is already shown when the click returns,
		// before any request.
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.requests().contains("ecm.service.account.authenticateService.html?checkId"));
		// optString with the default "0" counts an account with no checkId field as not certified.
		assertEquals("0", backend.account("13800138009").optString("checkId", "0"));
	}

	@Test
	public void forgottenLoginPasswordIsResetBySmsAndOnlyTheNewOneLogsIn() throws Exception {
		forgotToStepTwo("13800138002");
		type(R.id.smgcode_edit, backend.sms("13800138002"));
		click(null, "下一步");
		Activity third = next();
		type(R.id.tv_userpwd, "new12345");
		click(null, "确定");
		// The reset ends with a 修改成功 dialog, and confirming it returns to UnionLogin.
		idleUntil(() -> describe(third).contains("修改成功"));
		click(dialog(), "确定");
		Activity login = next();
		assertEquals(UnionLogin.class, login.getClass());
		// The old password is now answered with 账号或密码错误.
		AppStart.logIn("13800138002", "abc12345");
		idleUntil(() -> describe(login).contains("账号或密码错误"));
		click(dialog(), "确定");
		// Only the new password gets past login, reaching Whatsnew.
		type(R.id.login_passwd_edit, "new12345");
		click(null, "登录");
		assertEquals(Whatsnew.class, next().getClass());
	}

	@Test
	public void wrongSmsCodeStopsAtStepTwo() throws Exception {
		Activity two = forgotToStepTwo("13800138003");
		// The typed code always differs from the real one: if it is 000000, 111111 is typed,
		// otherwise 000000.
		type(R.id.smgcode_edit, backend.sms("13800138003").equals("000000") ? "111111" : "000000");
		click(null, "下一步");
		idleUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing new is started and step two stays open.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertFalse(two.isFinishing());
	}

	@Test
	public void newPasswordBreakingTheRuleIsRefusedBeforeAnyRequest() throws Exception {
		forgotToStepTwo("13800138004");
		type(R.id.smgcode_edit, backend.sms("13800138004"));
		click(null, "下一步");
		next();
		// Requests are cleared once step three is open, so only those sent by the confirm are
		// checked.
		backend.clearRequests();
		// 12345678 is refused with the exact text of R.string.pwd_rule.
		type(R.id.tv_userpwd, "12345678");
		click(null, "确定");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pwd_rule), ShadowToast.getTextOfLatestToast());
		// the keep-login service of a run before may still call on its own
		assertFalse(backend.requests().toString(), backend.requests().contains("ecm.service.RsaKey.html?resetPasswordByCode"));
		// The stored login password is still the one set by addAccount.
		assertEquals("abc12345", backend.account("13800138004").getString("password"));
	}

	@Test
	public void loginPasswordIsChangedFromSettings() throws Exception {
		toSettings("13800138005");
		tap(R.id.change_pwd_ll);
		next();
		// The change screen follows the same captcha and SMS steps as the reset.
		Activity change = captchaAndSms("13800138005");
		type(R.id.et_old_loginpwd, "abc12345");
		type(R.id.et_new_loginpwd, "new12345");
		type(R.id.et_new_loginpwd_sure, "new12345");
		click(null, "确定");
		idleUntil(() -> describe(change).contains("修改成功"));
		click(dialog(), "确定");
		assertEquals(MainSettingActivity.class, next().getClass());
		// Confirming the 修改成功 dialog leads back to MainSetting, and the stored password is the new
		// one.
		assertEquals("new12345", backend.account("13800138005").getString("password"));
	}

	@Test
	public void payPasswordIsChangedWithTheOldOne() throws Exception {
		toSettings("13800138006");
		tap(R.id.change_payment_pwd_ll);
		next();
		tap(R.id.rl_change_pwd);
		next();
		Activity change = captchaAndSms("13800138006");
		type(R.id.et_old_loginpwd, "pay12345");
		type(R.id.et_new_loginpwd, "pay54321");
		type(R.id.et_new_loginpwd_sure, "pay54321");
		click(null, "确定");
		idleUntil(() -> describe(change).contains("修改成功"));
		// The pay password is stored under seal, and changing it leaves the login password as it
		// was.
		assertEquals("pay54321", backend.account("13800138006").getString("seal"));
		assertEquals("abc12345", backend.account("13800138006").getString("password"));
	}

	@Test
	public void forgottenPayPasswordIsResetBySms() throws Exception {
		toSettings("13800138007");
		tap(R.id.change_payment_pwd_ll);
		next();
		tap(R.id.rl_forget_pwd);
		next();
		// The forgotten pay password uses the same captcha and SMS steps, then only a new password
		// is asked for.
		Activity third = captchaAndSms("13800138007");
		type(R.id.tv_userpwd, "pay54321");
		click(null, "确定");
		idleUntil(() -> describe(third).contains("修改成功"));
		click(dialog(), "确定");
		assertEquals(MainSettingActivity.class, next().getClass());
		assertEquals("pay54321", backend.account("13800138007").getString("seal"));
	}
}

/*
 * Robolectric tests of the app's background upkeep: keeping the sessions alive, logging in again
 * after the server ended a session, turning push messages into notifications, and checking for,
 * downloading and installing a newer version. Each test first arranges the server side through
 * Backend and Upkeep, then drives the screens and reads the request log, notifications, toasts,
 * broadcasts or started intents. The helpers open the red-envelope records screen, build push
 * payloads in the channel's JSON shape, tap a notification, and make the installed app and the
 * downloaded archive look signed with the same certificate before the update tap.
 */
package com.elvitor.easylife.activity.upkeep;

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

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.DealHistoryActivity;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.util.CacheManager;
import com.umeng.message.PushAgent;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Upkeep;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpkeepTest {

	/**
	 * Shared by all tests for permissions, system services and the shadows that record
	 * notifications, broadcasts and started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The update download is expected here; the content URI checked in the install intent names
	 * Download/easy.apk.
	 */
	private final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "easy.apk");

	@Test
	public void keepLoginKeepsBothSessionsEveryThreeMinutes() throws Exception {
		AppStart.startLoggedIn("13800138040", "abc12345");
		Upkeep upkeep = Upkeep.get();
		// The entry ending in 1 is awaited before the clock moves, so the entry ending in 2 shows
		// the call repeated after the three-minute step.
		idleUntil(() -> upkeep.kept().contains("keepSession.action 13800138040 1"));
		AppStart.later(Duration.ofMinutes(3));
		idleUntil(() -> upkeep.kept().contains("keepSession.action 13800138040 2"));
		// The FindService entry proves the second session is kept on the same tick; the log is
		// printed if the check fails.
		assertTrue(upkeep.kept().toString(), upkeep.kept().contains("ecm.service.account.FindService.html?test 13800138040 2"));
	}

	@Test
	public void aSessionTheServerEndedOpensUnionLoginAndTheScreenLoadsOnceLoggedInAgain() throws Exception {
		AppStart.startLoggedIn("13800138044", "abc12345");
		Backend backend = Backend.get();
		// With both the app session and the wallet session ended, the records screen's request
		// cannot be answered without a new log-in.
		backend.endSessions();
		backend.endWalletSessions();
		Activity records = redEnvelopeRecords();
		Activity login = next();
		assertEquals(UnionLogin.class, login.getClass());
		// UnionLogin is opened with resetLogin set, which tells it apart from an ordinary start.
		assertTrue(login.getIntent().getBooleanExtra("resetLogin", false));
		AppStart.logIn("13800138044", "abc12345");
		// After the log-in, going back returns the same records screen instance, not a new one.
		assertEquals(records, AppStart.back());
		// The call that met the ended session ends in the error view; only the retry button loads
		// the data again.
		idleUntil(() -> describe(records).contains("数据错误，请重试！"));
		tap(R.id.btnTestAgain);
		// The wait also requires llError to be hidden, not just the text to be gone.
		idleUntil(() -> !describe(records).contains("数据错误，请重试！") && records.findViewById(R.id.llError).getVisibility() != View.VISIBLE);
		assertTrue(describe(records), describe(records).contains("¥ 0.00"));
	}

	@Test
	public void aWalletSessionThatTimedOutIsLoggedInAgainAndTheCallAnswered() throws Exception {
		AppStart.startLoggedIn("13800138045", "abc12345");
		Backend backend = Backend.get();
		// Only the wallet session ends here, and the log is cleared so that the token log-in
		// counted below is the one this screen caused.
		backend.endWalletSessions();
		backend.clearRequests();
		Activity records = redEnvelopeRecords();
		idleUntil(() -> describe(records).contains("¥ 0.00"));
		// The wallet session is renewed by the token log-in, and the original call is then
		// answered without an error.
		assertTrue(backend.requests().toString(), backend.requests().contains("ecm.service.RsaKey.html?loginByTokenSp2"));
		assertFalse(describe(records).contains("数据错误，请重试！"));
	}

	@Test
	public void redEnvelopePushOpensMainAndAnyOtherPushOpensDealHistory() throws Exception {
		AppStart.startLoggedIn("13800138041", "abc12345");
		// the app registers for push at a start once the account is bound to the wallet
		AppStart.restart();
		next();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The push's custom part carries "deal":"send", which the app treats as a red envelope.
		PushAgent.getInstance(app).deliver(message("您收到一个红包", "{\"deal\":\"send\"}"));
		idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		// The red-envelope push increases the cached count to 1 and sends the BINDSUC broadcast.
		assertEquals(1, CacheManager.getInstance(app).getObject("RED_ENVELOPE_COUNT"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "COM.PEONY.EASYLIFE.BINDSUC".equals(i.getAction())));
		assertEquals(MainActivity.class, open(shadowOf(notifications).getAllNotifications().get(0), "您收到一个红包"));
		PushAgent.getInstance(app).deliver(message("您有一笔交易", "{\"deal\":\"pay\"}"));
		idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);
		// A "pay" push opens DealHistoryActivity and leaves the count at 1, so only red-envelope
		// pushes add to it.
		assertEquals(DealHistoryActivity.class, open(shadowOf(notifications).getAllNotifications().get(1), "您有一笔交易"));
		assertEquals(1, CacheManager.getInstance(app).getObject("RED_ENVELOPE_COUNT"));
	}

	@Test
	public void noUpdateAtTheDailyCheckThenAboutFindsTheNewerVersionAndInstallsIt() throws Exception {
		// The download writes to shared storage, which needs both storage permissions.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		AppStart.startLoggedIn("13800138042", "abc12345");
		Backend backend = Backend.get();
		// The daily check runs at start-up while no newer version is offered, so no update dialog
		// appears.
		idleUntil(() -> backend.requests().contains("check"));
		assertNull(dialog());
		// Version 65 is offered from now on; the second argument is true here and false in the
		// test whose download fails.
		Upkeep.get().holdNewerVersion(65, true);
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		next();
		tap(R.id.setting_about);
		Activity about = next();
		// Must run before the update tap so that the package manager can answer for the downloaded
		// file when the app compares it with the installed one.
		installedAndDownloadedSignedAlike();
		tap(R.id.rl_setting_update);
		idleUntil(() -> dialog() != null);
		assertTrue(describe(about).contains("发现新版是否更新？"));
		click(dialog(), "立即更新");
		// The download and install run asynchronously, so the test waits for a started activity
		// before reading it.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content://com.elvitor.easylife.easylifefileprovider/external/Download/easy.apk", install.getData().toString());
		// The downloaded file has the same length as the built archive in target.
		assertEquals(new File("target", "easylife.ap_").length(), apk.length());
	}

	@Test
	public void aDownloadThatFailsIsDroppedAndNothingInstalls() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		AppStart.start();
		Backend.get().addAccount("13800138043", "abc12345", "pay12345");
		// Offering the version before the log-in makes the start-up check find it, so the dialog
		// appears over the main screen.
		Upkeep.get().holdNewerVersion(65, false);
		AppStart.logIn("13800138043", "abc12345");
		Activity main = AppStart.passWhatsnew();
		idleUntil(() -> dialog() != null);
		assertTrue(describe(main).contains("发现新版是否更新？"));
		click(dialog(), "立即更新");
		idleUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The download of easylife-65.apk was requested, but its failure leaves no file and starts
		// no installer.
		assertTrue(Backend.get().requests().contains("easylife-65.apk"));
		assertFalse(apk.exists());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	/** From MainActivity: opens 红包 and its 红包记录, which asks the wallet for the envelopes received. */
	private static Activity redEnvelopeRecords() throws Exception {
		// red_envelope opens 红包 from the main screen, and tv_right_word opens its records.
		tap(R.id.red_envelope);
		next();
		tap(R.id.tv_right_word);
		return next();
	}

	/** A push message as the Umeng channel sends it, its custom part the app's own JSON. */
	private static String message(String title, String custom) throws Exception {
		// The title is used both as title and text; custom is a JSON string nested inside the JSON
		// body.
		return new JSONObject().put("body", new JSONObject().put("title", title).put("text", title).put("custom", custom)).toString();
	}

	/** Taps the notification that shows the title; returns the class of the screen it opens. */
	private static Class<?> open(Notification notification, String title) throws Exception {
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the content intent runs the PendingIntent the app attached, as a tap would.
		notification.contentIntent.send();
		return next().getClass();
	}

	/**
	 * The phone holds the app signed with one certificate, and reads the downloaded APK (the stand-in's new build of
	 * the app's package) as signed with the same one; Robolectric's package manager can't parse an archive itself.
	 * Its Download folder lies in its external storage, as on a phone.
	 */
	private void installedAndDownloadedSignedAlike() throws Exception {
		// The Download folder's parent becomes the external storage root, so the public Download
		// directory resolves to the folder that holds apk.
		ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
		// One Signature object is given to both packages, so their signatures compare equal.
		Signature signature = new Signature("3082012a30820192a003020102");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		// The archive's versionCode matches the 65 the server offers.
		archive.versionCode = 65;
		archive.signatures = new Signature[] { signature };
		// After this, asking the package manager for archive info on the apk path returns this
		// PackageInfo.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}
}

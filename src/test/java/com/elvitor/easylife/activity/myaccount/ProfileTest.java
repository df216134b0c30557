/*
 * Tests the account pages reached from the home screen's avatar, the account's QR card and two
 * settings screens, each against the Backend. Avatar tests feed a picture in through the album
 * picker or a camera result, then judge what is shown by sampling the middle pixel of the drawn
 * image with shows. The QR card's image is decoded with zxing and compared with the account code
 * the Backend holds.
 */
package com.elvitor.easylife.activity.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.back;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.database.ChatDataManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;
import standin.Backend;
import standin.Gallery;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/** A phone with its storage mounted, that lets the app use it and the camera. */
	@Before
	public void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** From the home screen's avatar to 账户与安全 (the account's details from the server); returns the home screen. */
	private static Activity openMyInfo() throws Exception {
		Activity main = AppStart.startLoggedIn("13800138001", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.ll_person_info);
		next();
		Backend backend = Backend.get();
		// The wait ends once the details request is in the log, so each test works on a page that
		// has already asked for the account's details.
		idleUntil(() -> backend.requests().contains("ecm.service.account.FindService.html?find"));
		return main;
	}

	/** Whether the view shows the colour in its middle (its drawable drawn at its size), give or take a JPEG's error. */
	private static boolean shows(ImageView view, int color) {
		// The drawable is drawn into a bitmap of the view's size, so the check reads what the view
		// would show whatever size the image itself has.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.getDrawable().setBounds(0, 0, view.getWidth(), view.getHeight());
		view.getDrawable().draw(new Canvas(bitmap));
		int shown = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		// The summed channel differences must stay under 24: a shown 0xffd52a2c against 0xffd02a2a
		// gives 5 + 0 + 2 = 7 and passes, while the blue 0xff2a2ad0 gives 166 + 0 + 166 = 332 and
		// fails.
		return Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color))
				+ Math.abs(Color.blue(shown) - Color.blue(color)) < 24;
	}

	@Test
	public void avatarPickedFromTheAlbumIsUploadedAndShownAtHome() throws Exception {
		Activity main = openMyInfo();
		// Two solid photos go into the gallery, a blue one first and the red one to pick second,
		// so picking the wrong one would leave the home avatar not red.
		Bitmap first = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		first.eraseColor(0xff2a2ad0);
		Gallery.add(first);
		Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffd02a2a);
		String second = Gallery.add(photo).getPath();
		ImageView home = (ImageView) AppStart.find(main, R.id.left_img);
		// Before the upload the home avatar must not already be red, or the last check would prove
		// nothing.
		assertFalse(shows(home, 0xffd02a2a));
		tap(R.id.rl_update_avator);
		next();
		tap(R.id.rl_update_album);
		Activity picker = next();
		GridView grid = picker.findViewById(R.id.gv_photo_picker);
		// both photos show in the grid before the second is tapped
		idleUntil(() -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.iv_photo_picker_item)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.iv_photo_picker_item)).getDrawable() instanceof BitmapDrawable);
		// The pick goes by path rather than position: the item whose adapter entry equals the red
		// photo's path is clicked.
		shadowOf(grid).performItemClick(second.equals(grid.getAdapter().getItem(0)) ? 0 : 1);
		back();
		next();
		click(null, "确认");
		next();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// Beyond the toast, the Backend must now hold an avatar for the account.
		assertTrue(Backend.get().account("13800138001").has("avatar"));
		tap(R.id.img_back);
		back();
		tap(R.id.img_back);
		back();
		// The two backs lead home, where the wait ends once the avatar shows red.
		idleUntil(() -> shows(home, 0xffd02a2a));
	}

	@Test
	public void avatarTheServerRefusesLeavesTheOldOne() throws Exception {
		openMyInfo();
		tap(R.id.rl_update_avator);
		Activity avatar = next();
		tap(R.id.rl_update_camera);
		idleUntil(() -> shadowOf(avatar).peekNextStartedActivity() != null);
		// the camera's frame: a photo of fine detail, whose JPEG is larger than the server takes
		Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// A fixed seed makes the noise, and so the size of its JPEG, the same on every run.
		Random random = new Random(1);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				frame.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
			}
		}
		// The camera's answer comes back as a result carrying the bitmap under the data extra.
		shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", frame));
		Activity clip = next();
		click(null, "确认");
		idleUntil(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Backend.get().account("13800138001").has("avatar"));
		clip.onBackPressed();
		back();
		Backend backend = Backend.get();
		// Counting the details requests now lets the wait below tell the reload on returning to
		// the details page from the earlier one.
		int finds = Collections.frequency(backend.requests(), "ecm.service.account.FindService.html?find");
		tap(R.id.img_back);
		Activity info = back();
		// Waits for a new details request and for no dialog to be left, so the avatar is read
		// after the page has reloaded.
		idleUntil(() -> Collections.frequency(backend.requests(), "ecm.service.account.FindService.html?find") > finds
				&& AppStart.dialog() == null);
		// The expected colour is the middle pixel of the default head image, which the page must
		// still show after the refused upload.
		Bitmap old = BitmapFactory.decodeResource(info.getResources(), R.drawable.default_head);
		assertTrue(shows((ImageView) info.findViewById(R.id.iv_myavator), old.getPixel(old.getWidth() / 2, old.getHeight() / 2)));
	}

	@Test
	public void avatarCroppedWithThePhoneTurnedIsUploaded() throws Exception {
		openMyInfo();
		tap(R.id.rl_update_avator);
		Activity avatar = next();
		tap(R.id.rl_update_camera);
		idleUntil(() -> shadowOf(avatar).peekNextStartedActivity() != null);
		Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xffd02a2a);
		// the phone is held sideways, so the crop screen is wider than tall
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", frame));
		next();
		click(null, "确认");
		next();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.get().account("13800138001").has("avatar"));
	}

	@Test
	public void profileShowsTheAccountAndItsDetails() throws Exception {
		openMyInfo();
		tap(R.id.rl_info_detail);
		Activity detail = next();
		idleUntil(() -> describe(detail).contains("立即认证"));
		assertEquals("13800138001", ((TextView) detail.findViewById(R.id.tv_bindYsh)).getText().toString());
	}

	@Test
	public void newNicknameIsKeptAndShown() throws Exception {
		openMyInfo();
		tap(R.id.rl_update_nickname);
		next();
		type(R.id.et_update_nickname, "小明");
		click(null, "保存");
		Activity user = next();
		idleUntil(() -> describe(user).contains("小明"));
		// The nickname must reach the Backend's account record, not only the screen.
		assertEquals("小明", Backend.get().account("13800138001").getString("accNick"));
	}

	@Test
	public void emptyNicknameIsRefusedBeforeAnyRequest() throws Exception {
		openMyInfo();
		tap(R.id.rl_update_nickname);
		Activity nickname = next();
		type(R.id.et_update_nickname, "");
		click(null, "保存");
		idleUntil(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// No resetNickname request means the empty name was turned away on the phone, and the
		// screen stays open for another try.
		assertFalse(Backend.get().requests().contains("ecm.service.account.DetailService.html?resetNickname"));
		assertFalse(nickname.isFinishing());
	}

	@Test
	public void qrCardShowsTheServersCodeAndShares() throws Exception {
		AppStart.startLoggedIn("13800138001", "abc12345");
		tap(R.id.payrightnow);
		Activity card = next();
		ImageView qr = card.findViewById(R.id.img_qrcode);
		idleUntil(() -> qr.getDrawable() instanceof BitmapDrawable);
		// the code as a phone's camera sees it, drawn on the screen's white
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// The bitmap is 20 pixels larger on each side than the code, leaving a white margin all
		// round it.
		Bitmap seen = Bitmap.createBitmap(code.getWidth() + 40, code.getHeight() + 40, Bitmap.Config.ARGB_8888);
		seen.eraseColor(Color.WHITE);
		new Canvas(seen).drawBitmap(code, 20, 20, null);
		int[] pixels = new int[seen.getWidth() * seen.getHeight()];
		seen.getPixels(pixels, 0, seen.getWidth(), 0, 0, seen.getWidth(), seen.getHeight());
		// the image holds just the code, which zxing's detector misplaces in about one code in twenty
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(seen.getWidth(),
				seen.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		assertEquals("ftp://ecm" + Backend.get().account("13800138001").getString("accountCode"), text);
		click(null, "分享");
		// The first entry of the share list is chosen; the screen it opens is then left with back,
		// after which the app reports success in a toast.
		shadowOf((AlertDialog) AppStart.dialog()).clickOnItem(0);
		AppStart.next();
		AppStart.back();
		idleUntil(() -> "微信 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** From the home screen's avatar to 用户 → 设置. */
	private static Activity openSettings() throws Exception {
		AppStart.startLoggedIn("13800138001", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		return next();
	}

	@Test
	public void clearChatRecordsEmptiesTheChats() throws Exception {
		openSettings();
		// what the chat with a friend left on the phone
		ChatDataManager chats = ChatDataManager.getInstance(RuntimeEnvironment.getApplication());
		String table = chats.buildChatTableName(false, "13800138002");
		chats.createChatRecordTable(table);
		chats.insertChatRecord(table, "{\"body\":\"你好\"}", "m1");
		chats.createUserChatTable();
		chats.insertUserChatInfo("{\"userId\":\"13800138002\"}");
		tap(R.id.ll_clear_chat_record);
		click(AppStart.dialog(), "清空");
		idleUntil(() -> "清空聊天记录成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing drops the record table outright and empties the user chat list.
		assertFalse(chats.getAllTableNames().contains(table));
		assertEquals(0, chats.queryAllUserChatInfo().getCount());
	}

	@Test
	public void aboutFindsNoUpdateAndShowsTheVersion() throws Exception {
		openSettings();
		tap(R.id.setting_about);
		Activity about = next();
		// The about screen shows the version line, and the instructions screen repeats it with the
		// app's name.
		assertTrue(describe(about).contains("Android 1.5.1 版"));
		tap(R.id.rl_setting_update);
		idleUntil(() -> "没有可更新版本".equals(ShadowToast.getTextOfLatestToast()));
		tap(R.id.rl_version_instruction);
		assertTrue(describe(next()).contains("易生活 Android 1.5.1 版"));
	}
}

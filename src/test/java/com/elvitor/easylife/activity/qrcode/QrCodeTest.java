/*
 * Exercises the home screen's scanner: QR codes of texts built by Transfers are fed to the camera
 * as luminance frames, and each test checks the screen or dialog the scan leads to. openCapture
 * logs in, allows the camera and makes the preview surface before show hands frames to
 * CameraManager. The pay-code test instead checks the one-time code on the payment screen against
 * otp, computed from the account's seed, and decodes the screen's images with read.
 */
package com.elvitor.easylife.activity.qrcode;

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
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.transgather.CreateTransActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import scan.barcode.zxing.core.camera.CameraManager;
import standin.AppStart;
import standin.Backend;
import standin.Cashier;
import standin.Transfers;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

	private static final String ACCOUNT = "13800138019";
	private static final String PAYEE = "13800138020";
	private static final int SIZE = 300;
	private Backend backend;

	@Before
	public void backend() throws Exception {
		backend = Backend.get();
	}

	@Test
	public void scanningAnotherAccountsCodeOpensATransferToIt() throws Exception {
		openCapture();
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		show(Transfers.get().personalCode(PAYEE));
		idleUntil(() -> dialog() != null && describe(AppStart.front().get()).contains("对方账户：" + PAYEE));
		click(dialog(), "转账");
		Activity create = next();
		assertEquals(CreateTransActivity.class, create.getClass());
		// The transfer form arrives with the payee's account already filled in from the code.
		assertEquals(PAYEE, ((EditText) create.findViewById(R.id.account)).getText().toString());
	}

	@Test
	public void theScannerLeftForTheHomeScreenScansWhenItComesBack() throws Exception {
		Activity capture = openCapture();
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Leaving for the home screen: the activity is paused and stopped, then its preview
		// surface destroyed; coming back below runs the same steps in reverse.
		AppStart.front().pause().stop();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
		}
		AppStart.front().restart().resume();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// A code shown after the return must still be scanned, which shows the scanner took up the
		// camera again.
		show(Transfers.get().personalCode(PAYEE));
		idleUntil(() -> dialog() != null && describe(capture).contains("对方账户：" + PAYEE));
	}

	@Test
	public void scanningAMerchantsCodePaysItAtTheCashierAndShowsTheDealsState() throws Exception {
		openCapture();
		// With 50 in the wallet, paying 12 must leave 38.00; BigDecimal.equals compares scale too,
		// so the expected value is written with two decimals.
		Wallet.get().deposit(ACCOUNT, "50");
		show(Transfers.get().merchant("M001", "10001", "小吃店"));
		Activity merchant = next();
		idleUntil(() -> describe(merchant).contains("小吃店"));
		type(R.id.edit_money, "12");
		tap(R.id.btn_submit_payment);
		// Cashier.pay is given the cashier screen and the account's pay password.
		Cashier.pay(next(), "pay12345");
		Activity state = next();
		idleUntil(() -> describe(state).contains("交易成功") && describe(state).contains("12.00元"));
		assertEquals(new BigDecimal("38.00"), Wallet.get().balance(ACCOUNT));
	}

	@Test
	public void manualEntryScansWithTheZbarScannerAndOpensATransferToTheCodesAccount() throws Exception {
		openCapture();
		backend.addAccount(PAYEE, "abc12345", "pay12345");
		tap(R.id.but_shoushu);
		// The first screen started is passed over; the one after it holds the camera field read
		// below.
		next();
		Activity scanner = next();
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		// The frame is built at the camera's own preview size, so its byte count matches what the
		// preview callback is handed.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(Transfers.get().personalCode(PAYEE), size.width, size.height));
		// back lets the scanner's screen go, after which the transfer form is the next screen.
		back();
		Activity create = next();
		assertEquals(CreateTransActivity.class, create.getClass());
		assertEquals(PAYEE, ((EditText) create.findViewById(R.id.account)).getText().toString());
	}

	@Test
	public void scanningAWebAddressAsksFirstThenOpensItInTheBrowser() throws Exception {
		Activity capture = openCapture();
		show(Transfers.get().code("http://example.com/a", "web", "网址"));
		idleUntil(() -> dialog() != null && describe(capture).contains("此链接可能存在风险"));
		click(dialog(), "打开");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
		// After handing the address to the browser, the scanner finishes.
		assertTrue(capture.isFinishing());
	}

	@Test
	public void scanningATextTheServerDoesNotKnowOffersToCopyIt() throws Exception {
		Activity capture = openCapture();
		show("WIFI:S:office;P:abc123;;");
		idleUntil(() -> dialog() != null && describe(capture).contains("WIFI:S:office;P:abc123;;"));
		click(dialog(), "复制");
		ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
		// Copying puts the scanned text on the clipboard unchanged, then the scanner finishes.
		assertEquals("WIFI:S:office;P:abc123;;", clipboard.getText().toString());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void aPictureWithNoQrCodeLeavesCaptureScanning() throws Exception {
		Activity capture = openCapture();
		// The log is cleared so the final check sees only requests made after this point.
		backend.clearRequests();
		byte[] blank = new byte[SIZE * SIZE];
		// A flat frame at luminance 200 holds no code at all.
		Arrays.fill(blank, (byte) 200);
		idleUntil(() -> CameraManager.deliverFrame(blank, SIZE, SIZE));
		// the scanner asks for the next frame
		idleUntil(() -> CameraManager.deliverFrame(blank, SIZE, SIZE));
		assertFalse(capture.isFinishing());
		// No findQrCode request is made for a frame without a code.
		assertFalse(backend.requests().contains("ecm.service.account.FindService.html?findQrCode"));
	}

	@Test
	public void payCodeFetchesAMissingSeedAndShowsTheOneTimeCodeAsQrCodeAndBarcodeEachMinute() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStart.start();
		backend.addAccount(ACCOUNT, "abc12345", "pay12345");
		// the server has issued no seed to the account yet when it logs in
		String seed = backend.seed(ACCOUNT, "");
		AppStart.logIn(ACCOUNT, "abc12345");
		AppStart.passWhatsnew();
		idleUntil(() -> backend.requests().contains("ecm.service.RsaKey.html?getIndex"));
		// seed hands back the value it replaces, so the saved seed goes back only after login's
		// getIndex request.
		backend.seed(ACCOUNT, seed);
		// Clearing the log means the getIndex check below counts only the pay code screen's own
		// request.
		backend.clearRequests();
		tap(R.id.paycodeimg);
		// The minute step is read before the screen opens; the check below also accepts the step
		// current after the code appears, in case a minute turned in between.
		long step = System.currentTimeMillis() / 60000;
		Activity input = next();
		TextView code = (TextView) input.findViewById(R.id.litterword);
		idleUntil(() -> code.getText().length() > 0);
		assertTrue(backend.requests().contains("ecm.service.RsaKey.html?getIndex"));
		// The first 12 characters of the shown text come before the six-digit one-time code.
		String otp = code.getText().toString().substring(12);
		assertTrue(otp, otp.equals(otp(seed, step)) || otp.equals(otp(seed, System.currentTimeMillis() / 60000)));
		// The QR image and the barcode image both encode the whole shown text.
		assertEquals(code.getText().toString(), read(input, R.id.img));
		assertEquals(code.getText().toString(), read(input, R.id.codeimg));
		// a minute on (the screen's timer and the code's clock are the real ones), the next step's code shows
		String first = code.getText().toString();
		Thread.sleep(60000);
		idleUntil(() -> !code.getText().toString().equals(first));
		String next = code.getText().toString().substring(12);
		// The check accepts the current step or the one before, as the minute may turn between the
		// screen's refresh and this line.
		assertTrue(next, next.equals(otp(seed, System.currentTimeMillis() / 60000)) || next.equals(otp(seed, System.currentTimeMillis() / 60000 - 1)));
		assertEquals(code.getText().toString(), read(input, R.id.img));
	}

	/** The one-time password of the Base32 seed for the time step (RFC 6238, a step a minute). */
	private static String otp(String seed, long step) throws Exception {
		// Starting at 1 keeps leading zero bits: each Base32 character appends 5 bits, so a
		// 16-character seed gives 80 key bits under one marker bit.
		BigInteger bits = BigInteger.ONE;
		for (char c : seed.toCharArray()) {
			bits = bits.shiftLeft(5).add(BigInteger.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		// For a 16-character seed the 81-bit number takes 11 bytes, the first holding only the
		// marker, so bytes 1 to 10 are the 10-byte key.
		mac.init(new SecretKeySpec(Arrays.copyOfRange(bits.toByteArray(), 1, 11), "HmacSHA1"));
		// The counter is the step as an 8-byte big-endian number.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The low 4 bits of the last of SHA-1's 20 bytes pick where 4 bytes are read; with the
		// sign bit cleared the value is taken modulo a million and zero-padded, so 1234567890
		// gives 567890 and 42 gives 000042.
		return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000);
	}

	/** The text of the code that the screen's image shows. */
	private static String read(Activity screen, int id) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// RGBLuminanceSource reads only the colour channels, so a clear pixel would otherwise
		// count by its colour bits alone.
		for (int i = 0; i < pixels.length; i++) {
			// the clear pixels show the screen's white behind them
			pixels[i] = pixels[i] >>> 24 == 0 ? 0xffffffff : pixels[i];
		}
		// the image holds just the code, which zxing's detector misplaces in about one code in twenty
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(),
				bitmap.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** From the start, home 扫一扫 with the camera allowed; returns Capture. */
	private static Activity openCapture() throws Exception {
		AppStart.startLoggedIn(ACCOUNT, "abc12345", "张三");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// the phone plays the scanner's beep
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		tap(R.id.scanimg);
		Activity capture = next();
		// the phone makes the camera preview's surface
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return capture;
	}

	/** Holds a QR code of the text before the camera, until the scanner takes the frame. */
	private static void show(String text) throws Exception {
		byte[] frame = frame(text, SIZE, SIZE);
		// deliverFrame is called again on each idle until it reports the frame taken, so the
		// scanner may be slow to ask for one.
		idleUntil(() -> CameraManager.deliverFrame(frame, SIZE, SIZE));
	}

	/** A camera frame (8-bit luminance) of a QR code of the text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// zxing scales the code, with its margin, to fill width by height.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] frame = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major luminance: dark modules are 0 and light ones 255, stored as the byte
				// -1.
				frame[y * width + x] = matrix.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}

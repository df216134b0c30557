/*
 * Covers the parking entry from the home screen: the lot list, one lot's details, and the
 * navigation hand-off to an installed map app, plus reaching the same list by scanning a parking
 * QR code. The scan test builds the code with zxing's writer and pushes it through CameraManager
 * as a camera frame.
 */
package com.elvitor.easylife.activity.parking;

import static org.junit.Assert.assertEquals;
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
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.qrcode.Capture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import scan.barcode.zxing.core.camera.CameraManager;
import standin.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParkingTest {

	@Test
	public void nearbyLotsListedALotShownAndNavigatedToWithBaiduMap() throws Exception {
		AppStart.startLoggedIn("13800138040", "abc12345");
		tap(R.id.zhtc_item);
		Activity parks = next();
		idleUntil(() -> describe(parks).contains("中心广场停车场"));
		assertTrue(describe(parks).contains("东门停车场"));
		RecyclerView list = (RecyclerView) parks.findViewById(R.id.rv_park_list);
		// Only rows the RecyclerView has laid out are its children, so the named lot is looked for
		// among those and its item layout clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.parkname_id);
			if (name != null && name.getText().toString().equals("中心广场停车场")) {
				list.getChildAt(i).findViewById(R.id.itemlayout_id).performClick();
			}
		}
		Activity lot = next();
		assertEquals(ParkInfoActivity.class, lot.getClass());
		// The lot screen must show 12 spare and 200 total spaces for this lot.
		assertEquals("12", ((TextView) lot.findViewById(R.id.spare_id)).getText().toString());
		assertEquals("200", ((TextView) lot.findViewById(R.id.total_id)).getText().toString());
		PackageInfo baidu = new PackageInfo();
		baidu.packageName = "com.baidu.BaiduMap";
		// Installing the map's package makes it one the app can find, so the guide dialog can
		// offer it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
		tap(R.id.guide_icon);
		click(dialog(), "百度地图");
		Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", navigation.getPackage());
		// The intent targets that package and asks for directions to the lot's coordinates; the
		// data string is also the failure message.
		assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("baidumap://map/direction?destination=latlng:39.915,116.404|"));
	}

	@Test
	public void theParkingQrCodeOpensTheLotList() throws Exception {
		AppStart.startLoggedIn("13800138041", "abc12345");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// the scanner's beep sound plays in the phone's media player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		tap(R.id.scanimg);
		Capture capture = (Capture) next();
		// the phone makes the preview's surface
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		// Scanning this text must open ParkActivity, the parking list.
		BitMatrix matrix = new QRCodeWriter().encode("ftp://elife?type=zhtc", BarcodeFormat.QR_CODE, 300, 300);
		Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				// Set modules become black pixels and the rest white, giving a 300 by 300 picture
				// of the code.
				code.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		// deliverFrame is retried on each idle until the scanner takes the frame.
		idleUntil(() -> CameraManager.deliverFrame(code));
		assertEquals(ParkActivity.class, next().getClass());
	}
}

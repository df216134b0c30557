/*
 * Robolectric UI tests cover finding a nearby user by shaking the phone, then acting on him from
 * his details screen. shakeUpXiaoWang builds the whole scene and both tests start from its result.
 * It sets up the logged-in user, a certified second account, the device location, one radar
 * neighbour and an accelerometer, then sends a shake and opens the found user's details. The tests
 * then add him as a contact, checked in Backend.contacts, and open a transfer, a collection and a
 * chat, each carrying his account.
 */
package com.elvitor.easylife.activity.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.radar.RadarSearchManager;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.im.ChatActivity;
import com.elvitor.easylife.activity.transgather.CreateTransActivity;
import com.elvitor.easylife.activity.transgather.GatherActivity;
import com.elvitor.easylife.model.ChatSession;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShakeTest {

	/**
	 * Logs in, puts 小王 (13900139002, certified as 王小明) nearby, shakes the phone on the shake screen and opens 小王's
	 * details; returns them once the friend check and the details are in (the details are asked for after the check).
	 */
	private static Activity shakeUpXiaoWang() throws Exception {
		Activity main = AppStart.startLoggedIn("13800138001", "abc12345");
		Backend.get().addAccount("13900139002", "abc12345", "pay12345");
		// checkId "1" and realName are what let the details screen show him as certified, with his
		// name masked.
		Backend.get().account("13900139002").put("checkId", "1").put("realName", "王小明");
		LocationClient.setDeviceLocation(36.6512, 117.1201);
		// the radar of the last run's process (which ended) is gone with its listeners
		RadarSearchManager.getInstance().destroy();
		RadarSearchManager.clearNearbyUsers();
		// The neighbour is placed 0.0001° away from the device in both latitude and longitude.
		RadarSearchManager.addNearbyUser("13900139002", "小王", new LatLng(36.6513, 117.1202));
		// the phone has an accelerometer
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The home screen's tabs are reached through its localActivityManager field; the shake
		// button sits in the PayMainActivity tab.
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "localActivityManager");
		tabs.getActivity("PayMainActivity").findViewById(R.id.shake).performClick();
		Activity shake = next();
		long opened = System.currentTimeMillis();
		// Before the shake, more than 1.5 s of real time must pass after the shake screen opens.
		idleUntil(() -> System.currentTimeMillis() > opened + 1500);
		// a shake: the phone at rest, then swung hard 60 ms later
		for (float g : new float[] { 0, 60 }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { g, g, g }).build());
			// Real sleep, not idling, is used, so the two readings are 60 ms apart in real time.
			Thread.sleep(60);
		}
		idleUntil(() -> describe(shake).contains("小王"));
		shake.findViewById(R.id.relative_checked_surround_user).performClick();
		Activity detail = next();
		// Both must be present: the masked name (*小明 for 王小明) and the add button, which show that
		// the friend check and the details have arrived.
		idleUntil(() -> describe(detail).contains("真实姓名：*小明") && describe(detail).contains("添加到通讯录"));
		return detail;
	}

	@Test
	public void aShakeFindsAUserNearbyWhoIsAddedAsAContact() throws Exception {
		Activity detail = shakeUpXiaoWang();
		assertTrue(describe(detail).contains("已实名认证"));
		Backend backend = Backend.get();
		click(null, "添加到通讯录");
		// The wait lasts until the contact is stored and the button has turned into 发消息.
		idleUntil(() -> backend.contacts.of("13800138001").contains("13900139002") && describe(detail).contains("发消息"));
		// The new contact is the user's only one.
		assertEquals(Collections.singleton("13900139002"), backend.contacts.of("13800138001"));
	}

	@Test
	public void theFoundUsersButtonsOpenATransferACollectionAndAChatWithHim() throws Exception {
		Activity detail = shakeUpXiaoWang();
		click(null, "转账");
		Activity transfer = next();
		assertEquals(CreateTransActivity.class, transfer.getClass());
		assertEquals("13900139002", ((EditText) transfer.findViewById(R.id.account)).getText().toString());
		// Backing out of the transfer returns to the same details instance.
		assertSame(detail, AppStart.pressBack());
		click(null, "收款");
		Activity collect = next();
		assertEquals(GatherActivity.class, collect.getClass());
		assertEquals("13900139002", ((EditText) collect.findViewById(R.id.account)).getText().toString());
		assertSame(detail, AppStart.pressBack());
		// The chat button is reached only after he is added as a contact.
		click(null, "添加到通讯录");
		idleUntil(() -> describe(detail).contains("发消息"));
		click(null, "发消息");
		Activity chat = next();
		assertEquals(ChatActivity.class, chat.getClass());
		// The chat is opened for his account, which is carried in the IM_User_Info extra.
		assertEquals("13900139002", ((ChatSession) chat.getIntent().getSerializableExtra("IM_User_Info")).getUserId());
	}
}

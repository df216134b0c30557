package com.elvitor.easylife.activity.voice;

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
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceTest {

	/**
	 * The microphone, in real time (16 kHz, 16 bit): while a person speaks, 0.3 s of quiet, then 0.8 s of a vowel
	 * (200 Hz with 15 overtones), then quiet again, counted in the sound that the recorder has read (a recorder that
	 * starts late hears all of it); silence when they don't.
	 */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		volatile boolean voice;
		volatile long sample;

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(Math.max(1, size / 32));
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
				double value = 0;
				long now = sample / 16;
				for (int h = 1; voice && now > 300 && now < 1100 && h <= 16; h++) {
					value += Math.cos(2 * Math.PI * h * 200 * sample / 16000) * 12000 / 16;
				}
				data[i] = (byte) Math.round(value);
				data[i + 1] = (byte) (Math.round(value) >> 8);
			}
			return size;
		}
	}

	private final Microphone microphone = new Microphone();
	private final Backend backend;

	public VoiceTest() throws Exception {
		backend = Backend.get();
	}

	@Before
	public void microphone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(microphone);
	}

	@After
	public void noMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	/** Holds the screen's record button for 1.6 s, speaking or silent. */
	private void speak(Activity screen, int button, int text, boolean voice) throws Exception {
		idleUntil(() -> ((TextView) screen.findViewById(text)).getText().length() > 0 && AppStart.dialog() == null);
		View view = screen.findViewById(button);
		microphone.voice = voice;
		microphone.sample = 0;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		long up = System.currentTimeMillis() + 1600;
		idleUntil(() -> System.currentTimeMillis() > up);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Logged in, 设置's 声纹锁 row; switching the lock on asks for the voice first: three recordings. */
	@Test
	public void voiceLockEnrolsTheVoiceThenPassesVoiceAndRefusesSilence() throws Exception {
		AppStart.startLoggedIn("13800138010", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.setting);
		next();
		tap(R.id.setting_voice);
		Activity lock = next();
		idleUntil(() -> backend.requests().contains("ifExisted.action"));
		tap(R.id.btn_voice);
		click(dialog(), "确定");
		Activity record = next();
		for (int i = 0; i < 3; i++) {
			speak(record, R.id.rl_record_voice_button, R.id.tv_record_voice_text, true);
			idleUntil(() -> ((TextView) record.findViewById(R.id.tv_record_voice_text)).getText().length() == 0 || dialog() != null);
		}
		idleUntil(() -> describe(record).contains("声音预留成功"));
		click(dialog(), "确定");
		AppStart.back();
		idleUntil(() -> backend.requests().stream().filter("ifExisted.action"::equals).count() == 2);
		tap(R.id.btn_voice);
		assertTrue(lock.getSharedPreferences("voice", Context.MODE_PRIVATE).getBoolean("openButton", false));
		tap(R.id.ll_voice_lock_check);
		Activity verify = next();
		speak(verify, R.id.rl_record_voice_speak, R.id.tv_verify_voice_say_number, false);
		idleUntil(() -> describe(verify).contains("声音验证不通过"));
		speak(verify, R.id.rl_record_voice_speak, R.id.tv_verify_voice_say_number, true);
		idleUntil(() -> describe(verify).contains("声音验证通过"));
	}
}

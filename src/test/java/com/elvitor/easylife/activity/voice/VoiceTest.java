package com.elvitor.easylife.activity.voice;

import static org.junit.Assert.assertEquals;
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
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.guesture.GestureTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceTest {

	/**
	 * The microphone, in real time (16 kHz, 16 bit): while a person speaks, 0.3 s of quiet, then 0.8 s of a vowel
	 * (200 Hz with 15 overtones), then quiet again, counted in the sound that the recorder has read (a recorder that
	 * starts late hears all of it); silence when they don't. A word is over when the recorder has read 1.2 s of it, however
	 * long the reading takes.
	 */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		volatile boolean voice;
		volatile long sample;

		boolean said() {
			return sample > 1200 * 16;
		}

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

	/**
	 * Once the words to read show and the app's recorder is idle (a voice screen records a moment as it opens; a press
	 * during that recording leaves it running beside the press's own), holds the screen's record button until the
	 * recorder has heard the word, spoken or silent.
	 */
	private void speak(Activity screen, int button, int text, boolean voice) throws Exception {
		idleUntil(() -> ((TextView) screen.findViewById(text)).getText().length() > 0 && AppStart.dialog() == null
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AudioRecorder Thread")));
		View view = screen.findViewById(button);
		microphone.voice = voice;
		microphone.sample = 0;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idleUntil(microphone::said);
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
		verify(verify, false);
		idleUntil(() -> describe(verify).contains("声音验证不通过"));
		verify(verify, true);
		idleUntil(() -> describe(verify).contains("声音验证通过"));
	}

	/** The gesture lock at the start: its 声纹验证 opens the app on a voice that passes. */
	@Test
	public void voicePassesTheGestureLockAtTheStart() throws Exception {
		AppStart.startLoggedIn("13800138012", "abc12345");
		backend.addVoiceprint("13800138012");
		GestureTest.setInSettings("12369");
		AppStart.restart();
		next();
		tap(R.id.btn_gesture_voice_verify);
		voiceOpensTheApp();
	}

	/** UnionLogin's 声纹登录 with the account typed in: a voice that passes logs in. */
	@Test
	public void voiceLogsInFromUnionLogin() throws Exception {
		AppStart.start();
		backend.addAccount("13800138011", "abc12345", "pay12345");
		backend.addVoiceprint("13800138011");
		// an account of the pay system alone: Main opens without the easy-life log-in
		backend.setSystems("13800138011", "ecpay");
		type(R.id.login_user_edit, "13800138011");
		click(null, "声纹登录");
		voiceOpensTheApp();
		// a log-in that passes leaves no failed try counted
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("voice", Context.MODE_PRIVATE).getInt("loginWrongTimes", 0));
	}

	/**
	 * 声纹登录 on a phone that has not let the app at the microphone: the screen asks for it and records once it is
	 * allowed; after the log-in the phone rings again.
	 */
	@Test
	public void voiceLogInAsksForTheMicrophoneFirstAndGivesTheRingerBack() throws Exception {
		AppStart.start();
		backend.addAccount("13800138013", "abc12345", "pay12345");
		backend.addVoiceprint("13800138013");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		type(R.id.login_user_edit, "13800138013");
		click(null, "声纹登录");
		Activity verify = next();
		ShadowActivity.PermissionsRequest request = shadowOf(verify).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AppStart.front().pause();
		verify.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		AppStart.front().resume();
		AudioManager audio = (AudioManager) verify.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		verify(verify, true);
		assertEquals(MainActivity.class, next().getClass());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	/** Speaks (or keeps silent) on VerifyVoiceActivity's button once its digits show. */
	private void verify(Activity verify, boolean voice) throws Exception {
		speak(verify, R.id.rl_record_voice_speak, R.id.tv_verify_voice_say_number, voice);
	}

	/** VerifyVoiceActivity opens, a voice that passes opens MainActivity. */
	private void voiceOpensTheApp() throws Exception {
		verify(next(), true);
		assertEquals(MainActivity.class, next().getClass());
	}
}

package com.elvitor.easylife.activity.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.tap;
import static standin.AppStart.type;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.elvitor.easylife.R;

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
public class ProfileTest {

	/** From the home screen's avatar to 账户与安全 (the account's details from the server), on a phone that lets the app use its storage. */
	private static Activity openMyInfo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStart.startLoggedIn("13800138001", "abc12345");
		tap(R.id.left_img);
		next();
		tap(R.id.ll_person_info);
		Activity info = next();
		Backend backend = Backend.get();
		idleUntil(() -> backend.requests().contains("ecm.service.account.FindService.html?find"));
		return info;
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
		assertFalse(Backend.get().requests().contains("ecm.service.account.DetailService.html?resetNickname"));
		assertFalse(nickname.isFinishing());
	}
}

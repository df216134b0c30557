package com.elvitor.easylife.activity.login;

import static org.junit.Assert.assertEquals;
import static standin.AppStart.click;
import static standin.AppStart.describe;
import static standin.AppStart.dialog;
import static standin.AppStart.idleUntil;
import static standin.AppStart.next;
import static standin.AppStart.type;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AppStart;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnionRegisterTest {

	@Test
	public void newAccountRegistersInThreeStepsThenLogsInThroughWhatsnewToMain() throws Exception {
		Backend backend = Backend.get();
		AppStart.start();
		click(null, "注册新用户");
		next();
		idleUntil(() -> backend.captcha() != null);
		type(R.id.username, "13800138000");
		type(R.id.loginpwd, "abc12345");
		type(R.id.imagecode, backend.captcha());
		click(null, "下一步");
		next();
		type(R.id.smgcode_edit, backend.sms("13800138000"));
		click(null, "下一步");
		Activity three = next();
		type(R.id.et_pay_pwd, "pay12345");
		type(R.id.et_sure_pay_pwd, "pay12345");
		click(null, "完成");
		idleUntil(() -> describe(three).contains("注册成功"));
		click(dialog(), "先跳过");
		next();
		AppStart.logIn("13800138000", "abc12345");
		Activity whatsnew = next();
		assertEquals(Whatsnew.class, whatsnew.getClass());
		((ViewPager) whatsnew.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		click(null, "立即体验");
		assertEquals(MainActivity.class, next().getClass());
	}
}

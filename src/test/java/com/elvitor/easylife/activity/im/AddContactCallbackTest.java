package com.elvitor.easylife.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.UnionLoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * A signed ECM reply read by the add-contact callback: the signature (SHA1withRSA over the reply's
 * JSONObject.toString() without "sign", Base64) checks against the public key stored in "pkinfo"; the same
 * reply with one character changed is refused with check_sign_fail.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContactCallbackTest {

	/** UnionLoginManager keeps the first context it is given; one from an earlier test reads other prefs. */
	@Before
	public void forgetLoginManager() throws Exception {
		// Clears the static "instance" so the manager is rebuilt with this test's context and
		// reads the "pkinfo" written below.
		Field instance = UnionLoginManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void signedReplyIsAcceptedAndAlteredReplyRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		DetailInfoActivity activity = Robolectric.buildActivity(DetailInfoActivity.class).get();
		activity.getSharedPreferences("pkinfo", 0).edit()
				.putString("publickey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT)).commit();

		JSONObject reply = new JSONObject().put("accId", "13800000000").put("accNick", "小明");
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keyPair.getPrivate());
		// The reply is signed before "sign" is put, so the signed bytes are those of the reply
		// without it.
		signature.update(reply.toString().getBytes("UTF-8"));
		String signed = reply.put("sign", Base64.encodeToString(signature.sign(), Base64.DEFAULT)).toString();

		// Changing the account ID alters the signed content but keeps the old signature. This runs
		// first because the accepted reply finishes the activity, which the refused one must not
		// do.
		new AddContactCallback(activity).callBack(signed.replace("13800000000", "13800000001"));
		assertEquals(activity.getString(R.string.check_sign_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		new AddContactCallback(activity).callBack(signed);
		assertEquals("添加联系人成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}

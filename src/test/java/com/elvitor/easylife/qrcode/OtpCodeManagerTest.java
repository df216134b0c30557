package com.elvitor.easylife.qrcode;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elvitor.easylife.service.session.AccountDatabase;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.service.session.SessionManager;
import com.elvitor.easylife.service.session.TimeCorrector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pay code over two time steps, set up as Input.refreshCode does. The seed is the RFC 6238 SHA1 key
 * "12345678901234567890" in Base32; the clock is moved through TimeCorrector to the middle of the 60 s steps
 * 37037036 and 37037037, whose RFC 6238 values are 07081804 and 14050471 (6 digits: 081804, 050471).
 */
@RunWith(RobolectricTestRunner.class)
public class OtpCodeManagerTest {

	private static final String SEED = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

	@After
	public void resetClock() {
		// The clock is shared through SessionManager, and a leftover correction would shift every
		// later code.
		SessionManager.getTotpClock().getTimeCorrector().setCorrectionSeconds(0);
	}

	/** Moves the corrected clock to the given time (seconds since the epoch). */
	private static void setTime(TimeCorrector corrector, long seconds) {
		// The correction is target minus now. For 2222222190 s, that is 2222222190 less the
		// current epoch seconds.
		corrector.setCorrectionSeconds(seconds - System.currentTimeMillis() / 1000);
	}

	@Test
	public void codeIsStableWithinAStepAndTakesTheNextStepsTotp() {
		Context context = RuntimeEnvironment.getApplication();
		SessionManager.init(context);
		SessionManager.setTotpClock(SessionManager.getTotpClock());
		AccountDatabase in = SessionManager.getAccountDb();
		OtpCodeManager otpcode = OtpCodeManager.getInstance(context);
		otpcode.setOtpManager(new AccountService(in, SessionManager.getTotpClock()));
		// A one-minute expiry matches the 60 s steps.
		otpcode.setExpireMinutes(1);
		in.update("13800000000", SEED, "13800000000", AccountDatabase.AccountType.TOTP, null, "31415926");
		TimeCorrector corrector = SessionManager.getTotpClock().getTimeCorrector();

		// "66" + index 0031415926 with digit j turned into (d*109 + otp[j%6]) % 10 + the TOTP
		setTime(corrector, 37037036L * 60 + 30);
		// 37037036 × 60 + 30 = 2222222190 s, the middle of that step.
		assertEquals("660887635992081804", otpcode.generateCode("13800000000"));
		// 2222222210 s is still before the step ends at 2222222220, so the code repeats.
		setTime(corrector, 37037036L * 60 + 50);
		assertEquals("660887635992081804", otpcode.generateCode("13800000000"));

		setTime(corrector, 37037037L * 60 + 30);
		// 2222222250 s lies in the next step. The whole code changes, since the index digits are
		// mixed with the new TOTP.
		assertEquals("660573305688050471", otpcode.generateCode("13800000000"));
	}
}

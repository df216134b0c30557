/*
 * Generates six-digit one-time PINs for accounts in AccountDatabase and keeps their inputs
 * current. initialize builds the shared objects through SessionManager and corrects the clock from
 * a signed server time, and refreshSession copies the cached login seed into the database.
 * generateOtp then turns the stored Base32 secret and a counter into a PIN through decodeBase32
 * and computePin. The counter is either the stored HOTP counter or the index of the current
 * TotpClock time step. A service built with null arguments reads SessionManager's objects, so
 * SessionManager.init must have run before generateOtp.
 */
package com.elvitor.easylife.service.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 动态密码服务（付款码中的6位动态密码）。
 * <p>
 * 种子由服务端下发（ecmRsaIndexUrl，返回 {seed, accountCode, sign}），是 Base32 (RFC 4648) 编码的密钥；
 * 动态密码按 RFC 6238 计算：HMAC-SHA1，时间步长为 TotpClock 的有效时长（默认 1 分钟），
 * 时间取 TimeCorrector 校正后的时间，结果取 6 位数字。时间校正值来自 ecmServerTimeUrl 返回的
 * {serverTime}（毫秒）。
 */
public class AccountService {

	/**
	 * PIN_LENGTH is used as an index into DIGITS_POWER, so it must stay within 0..6; with 6 the
	 * modulus is 1000000.
	 */
	private static final int PIN_LENGTH = 6;
	private static final int[] DIGITS_POWER = { 1, 10, 100, 1000, 10000, 100000, 1000000 };

	/**
	 * Either field may be null; generateOtp then falls back to the SessionManager object at call
	 * time.
	 */
	private final AccountDatabase accountDb;
	private final TotpClock totpClock;

	/**
	 * accountDb、totpClock 为 null 时使用 SessionManager 中的（需已 init）。
	 */
	public AccountService(AccountDatabase accountDb, TotpClock totpClock) {
		this.accountDb = accountDb;
		this.totpClock = totpClock;
	}

	/**
	 * 生成账户当前的动态密码（6位数字）
	 */
	public String generateOtp(String accountName) throws GeneralSecurityException {
		// Resolved on every call, so a service built with nulls picks up a clock later swapped in
		// by SessionManager.setTotpClock.
		AccountDatabase db = accountDb != null ? accountDb : SessionManager.getAccountDb();
		TotpClock clock = totpClock != null ? totpClock : SessionManager.getTotpClock();
		String secret = db.getSecret(accountName);
		// A missing or empty secret fails before any counter is read or incremented.
		if (secret == null || secret.equals("")) {
			throw new GeneralSecurityException("No seed for account " + accountName);
		}
		long counter;
		// For HOTP the stored counter is read before incrementCounter runs, so this PIN uses the
		// value before the increment; a missing counter counts as 0.
		if (db.getType(accountName) == AccountDatabase.AccountType.HOTP) {
			Integer value = db.getCounter(accountName);
			counter = value == null ? 0 : value;
			db.incrementCounter(accountName);
		} else {
			// The step length in milliseconds is the interval in minutes times MILLIS_PER_MINUTE,
			// and the step index of the corrected time is the counter, so every call within one
			// step gives the same PIN.
			TimeSteps timeSteps = new TimeSteps(clock.getIntervalMinutes() * TimeUnits.MILLIS_PER_MINUTE);
			counter = timeSteps.getStepIndex(clock.currentTimeMillis());
		}
		return computePin(decodeBase32(secret), counter);
	}

	/**
	 * 初始化动态密码的账户库和时钟，并按服务端时间校正本地时钟。
	 */
	public void initialize(final Context context) {
		SessionManager.init(context);
		final SharedPreferences prefs = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		new UnionHttpConnection(context).execute(ServerUrls.getInstance().ecmServerTimeUrl(), "",
				new UnionHttpConnection.CallbackListener() {
					@Override
					public void callBack(String result) {
						// A missing or non-JSON response leaves the existing correction unchanged.
						if (result == null || !result.startsWith("{")) {
							return;
						}
						try {
							JSONObject json = new JSONObject(result);
							// The correction is applied only when the response's sign field
							// verifies against the public key saved under "publickey" in pkinfo.
							if (!SignVerifier.verify(result, prefs.getString("publickey", ""), json.optString("sign"))) {
								return;
							}
							if (json.has("serverTime")) {
								long serverTime = Long.parseLong(json.getString("serverTime"));
								// The offset is rounded to whole seconds: a server ahead by 1600
								// ms gives 2, and one behind by 400 ms gives round(-0.4) = 0.
								long seconds = Math.round((serverTime - System.currentTimeMillis()) / 1000.0);
								// Writes to the SessionManager clock, not this.totpClock, so the
								// shared clock is corrected even when this service holds its own.
								SessionManager.getTotpClock().getTimeCorrector().setCorrectionSeconds(seconds);
							}
						} catch (JSONException e) {
							// Bad JSON or a non-numeric serverTime is only logged, and the
							// correction stays as it was.
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 把已登录账户（unionuserinfo 中的 name）缓存的种子和账户序号写入动态密码账户库。
	 */
	public void refreshSession(Activity activity) {
		SessionManager.init(activity);
		// A missing name gives "", which is handled as not logged in below.
		String accountId = activity.getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE).getString("name", "");
		LoginModel loginModel = (LoginModel) CacheManager.getInstance(activity).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		// Any missing piece leaves the account database unchanged.
		if (accountId.equals("") || loginModel == null || loginModel.seed == null || loginModel.seed.equals("")
				|| loginModel.accountCode == null || loginModel.accountCode.equals("")) {
			return;
		}
		// The account is stored as TOTP, so generateOtp will use time steps rather than a stored
		// counter for it.
		SessionManager.getAccountDb().update(accountId, loginModel.seed, accountId, AccountDatabase.AccountType.TOTP,
				null, loginModel.accountCode);
	}

	/**
	 * 向服务端取当前用户的种子，返回 {seed, accountCode, sign}
	 */
	public void fetchSeed(Context context, UnionHttpConnection.CallbackListener listener) {
		// The raw response goes straight to the listener; no signature check happens here.
		new UnionHttpConnection(context).execute(ServerUrls.getInstance().ecmRsaIndexUrl(), "", listener);
	}

	/**
	 * 同 fetchSeed：取当前用户的种子和账户序号
	 */
	public void getAccountInfo(Activity activity, UnionHttpConnection.CallbackListener listener) {
		fetchSeed(activity, listener);
	}

	/**
	 * HOTP (RFC 4226)：HMAC-SHA1(key, counter) 动态截取后取 6 位
	 */
	private static String computePin(byte[] key, long counter) throws GeneralSecurityException {
		// The counter is written big-endian into 8 bytes: counter 1 becomes seven zero bytes
		// followed by 0x01.
		byte[] value = new byte[8];
		long c = counter;
		for (int i = 7; i >= 0; i--) {
			value[i] = (byte) (c & 0xFF);
			c >>= 8;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(value);
		// Dynamic truncation: the low 4 bits of the last byte pick an offset 0..15, and offset+3
		// at most 18 stays inside the 20-byte SHA-1 output.
		int offset = hash[hash.length - 1] & 0x0F;
		// Masking the top byte with 0x7F keeps the 31-bit value non-negative.
		int truncated = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		// For example, 1284755224 % 1000000 = 755224; a result of 4321 is zero-padded to "004321".
		int pin = truncated % DIGITS_POWER[PIN_LENGTH];
		return String.format(Locale.US, "%0" + PIN_LENGTH + "d", pin);
	}

	/**
	 * Base32 (RFC 4648) 解码，忽略大小写、空格、'-' 和结尾的 '='
	 */
	private static byte[] decodeBase32(String encoded) throws GeneralSecurityException {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		// For example, " mzxw-6ytb== " becomes "MZXW6YTB" after trimming, dropping '-' and spaces,
		// upper-casing and stripping '='.
		String s = encoded.trim().replace(" ", "").replace("-", "").toUpperCase(Locale.US);
		while (s.endsWith("=")) {
			s = s.substring(0, s.length() - 1);
		}
		// The length rounds down: 8 characters give 40 bits = 5 bytes, while 7 characters give 35
		// bits = 4 bytes, and the last 3 bits are never emitted.
		byte[] result = new byte[s.length() * 5 / 8];
		int buffer = 0;
		int bitsLeft = 0;
		int index = 0;
		for (int i = 0; i < s.length(); i++) {
			int val = alphabet.indexOf(s.charAt(i));
			if (val < 0) {
				throw new GeneralSecurityException("Illegal character in seed: " + s.charAt(i));
			}
			// The buffer keeps growing, but only its low bitsLeft bits are pending; the byte cast
			// keeps the low 8 bits of the shifted value.
			buffer = (buffer << 5) | val;
			bitsLeft += 5;
			if (bitsLeft >= 8) {
				result[index++] = (byte) (buffer >> (bitsLeft - 8));
				bitsLeft -= 8;
			}
		}
		return result;
	}
}

// Stands in for the app's backend: the SSO server (log-in, registration, captcha and SMS codes), the ECM wallet
// server (public key, token log-in, DES key, OTP seed) and the JSON service host (start-page resource, token
// log-in), all on one 127.0.0.1 port that ServerUrls uses when -Deasylife.server is set (the SSO server under the
// host name localhost). Accounts, passwords,
// sessions and codes live in memory, so its answers follow from the requests it was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	private static Backend instance;

	/** 3x5 pixel digits for the captcha, row by row from the top bit */
	private static final int[] DIGITS = { 0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7292, 0x7bef, 0x7bcf };

	public final String url;
	private final KeyPair keys;
	final SecureRandom random = new SecureRandom();

	/** accountId -> {password, seal, seed, accountCode, systems: the systems bound to it; checkId, realName, accountIdCard once certified} */
	final Map<String, JSONObject> accounts = new HashMap<>();
	/** SSO sessionId -> accountId */
	final Map<String, String> ssoSessions = new HashMap<>();
	/** one-time token -> {accountId, systemId} */
	final Map<String, String[]> tokens = new HashMap<>();
	/** JSESSIONID -> what the cookie's session holds (captcha, SMS target and code, DES key, ECM account) */
	private final Map<String, Map<String, String>> cookies = new HashMap<>();
	/** phone -> the last SMS code "sent" to it */
	final Map<String, String> sms = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	String captcha;
	/** The other server areas, asked in turn for each call that the log-in part does not answer. */
	private final List<Area> areas = new ArrayList<>();
	/** The hospital window's servers. */
	public final Hospital hospital = new Hospital(this);
	/** The chat server (XMPP) of the talk host. */
	public final ChatServer chat;
	/** The chat's contact lists. */
	public final Contacts contacts;
	/** The wallet's balances, cards and deals. */
	final Wallet wallet;
	/** The pages, banners and parks of the JSON host. */
	public final Pages pages;

	/** One area of the servers: it answers the calls that are its own. */
	interface Area {
		/** Answers the call ("service?method" or the path's last part) and returns true, or returns false when it is not its own. */
		boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange) throws Exception;

		/** Forgets what it keeps. */
		void reset();
	}

	/**
	 * The one backend of this Robolectric sandbox; its address goes into -Deasylife.server before the app reads it (a
	 * test class of another configuration runs in a sandbox of its own, with a backend of its own).
	 */
	public static synchronized Backend get() throws Exception {
		if (instance == null) {
			instance = new Backend();
		}
		System.setProperty("easylife.server", instance.url);
		// the SSO server is this one too, reached under another host name, so the app keeps its session apart
		System.setProperty("easylife.ssohost", "localhost");
		System.setProperty("easylife.talkport", String.valueOf(instance.chat.port));
		return instance;
	}

	private Backend() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		areas.add(wallet = new Wallet(this));
		areas.add(new LifePay(this));
		areas.add(new ChildTickets());
		areas.add(new RedEnvelopes(this));
		areas.add(pages = new Pages(this));
		areas.add(new Security(this));
		areas.add(new Voiceprint(this));
		areas.add(new Transfers(this));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		areas.add(hospital);
		areas.add(new Upkeep(this));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		areas.add(chat = new ChatServer(this));
		areas.add(contacts = new Contacts(this));
		areas.add(new Profile(this));
	}

	/** Forgets everything it was told. */
	public synchronized void reset() {
		accounts.clear();
		ssoSessions.clear();
		tokens.clear();
		cookies.clear();
		sms.clear();
		requests.clear();
		captcha = null;
		for (Area area : areas) {
			area.reset();
		}
	}

	/** Opens an account (wallet and easylife) as a registration does, with its OTP seed and account code. */
	public synchronized void addAccount(String accountId, String password, String seal) throws JSONException {
		accounts.put(accountId, new JSONObject().put("password", password).put("seal", seal).put("seed", seed())
				.put("accountCode", String.format("%010d", random.nextInt(Integer.MAX_VALUE)))
				.put("systems", new JSONArray().put("ecpay").put("ysh")));
	}

	/** Leaves the account bound to these systems only ("ecpay" the wallet, "ysh" easylife), as one opened in one of them. */
	public synchronized void setSystems(String accountId, String... systemIds) throws JSONException {
		accounts.get(accountId).put("systems", new JSONArray(systemIds));
	}

	/** Ends every SSO session, as the server does when they time out. */
	public synchronized void endSessions() {
		ssoSessions.clear();
	}

	/** Ends every wallet and easylife session (the cookie sessions' accounts), as those servers do when they time out. */
	public synchronized void endWalletSessions() {
		for (Map<String, String> session : cookies.values()) {
			session.remove("account");
		}
	}

	/** Enrols the account's voice on the voiceprint server, as recording it in the voice lock does. */
	public synchronized void addVoiceprint(String accountId) {
		for (Area area : areas) {
			if (area instanceof Voiceprint) {
				((Voiceprint) area).voiceprints.add(accountId);
			}
		}
	}

	/** What the Backend keeps for the account (password, seal, checkId, realName...), or null. */
	public synchronized JSONObject account(String accountId) {
		return accounts.get(accountId);
	}

	synchronized boolean hasAccount(String accountId) {
		return accounts.containsKey(accountId);
	}

	/** The account that a one-time wallet token was given to (the token is used up), or null. */
	synchronized String chatLogin(String token) {
		String[] owner = tokens.remove(token);
		return owner != null && owner[1].equals("ecpay") ? owner[0] : null;
	}

	/** A one-time wallet token for the account, as the SSO log-in gives one. */
	synchronized String chatToken(String accountId) {
		String token = token();
		tokens.put(token, new String[] { accountId, "ecpay" });
		return token;
	}


	/** The calls seen since the last reset or clearing, as "service?method" or the path's last part. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized void clearRequests() {
		requests.clear();
	}

	/** The account of a one-time SSO token, which is used up; null when it gave no such token. */
	synchronized String takeToken(String token) {
		String[] owner = tokens.remove(token);
		return owner == null ? null : owner[0];
	}

	/** The text of the last captcha image it drew. */
	public synchronized String captcha() {
		return captcha;
	}

	/** The last SMS code it "sent" to the phone. */
	public synchronized String sms(String phone) {
		return sms.get(phone);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		exchange.setAttribute("body", body);
		p.putAll(type.startsWith("multipart/") ? parts(type, body) : form(new String(body, StandardCharsets.UTF_8)));
		String call = path.substring(path.lastIndexOf('/') + 1) + (p.containsKey("method") ? "?" + p.get("method") : "");
		requests.add(call);
		Map<String, String> session = session(exchange);
		String data = p.get("data");
		if (data != null && !data.startsWith("{")) {
			data = des(session.get("desKey"), data);
		}
		JSONObject in = p.containsKey("rsaData") ? new JSONObject(open(p.get("rsaKey"), p.get("rsaData")))
				: data == null ? new JSONObject() : new JSONObject(data);
		String id = in.optString("accountId");
		switch (call) {
		case "sso.service.verifycode.VerificationService.html?imageCode":
			captcha = String.format("%04d", random.nextInt(10000));
			session.put("captcha", captcha);
			send(exchange, "image/png", png(captcha));
			return;
		case "sso.service.SSOJsonSp1Agent.html?checkAccount":
			if (!in.optString("verifyImageCode").equals(session.get("captcha"))) {
				signed(exchange, ssoError("301", "图片验证码错误"));
			} else {
				signed(exchange, new JSONObject().put("sucessList", systems(id)));
			}
			return;
		case "sso.service.verifycode.VerificationService.html?sendCode":
			if (!p.getOrDefault("imageCode", "").equals(session.get("captcha"))) {
				signed(exchange, ssoError("301", "图片验证码错误"));
				return;
			}
			session.put("target", p.get("target"));
			// falls through: sends the first code
		case "sso.service.verifycode.VerificationService.html?resend":
			if (session.get("target") == null) {
				signed(exchange, ssoError("302", "请先获取验证码"));
				return;
			}
			session.put("code", String.format("%06d", random.nextInt(1000000)));
			sms.put(session.get("target"), session.get("code"));
			signed(exchange, new JSONObject().put("target", session.get("target")));
			return;
		case "sso.service.verifycode.VerificationService.html?validateCode":
			signed(exchange, p.getOrDefault("code", "").equals(session.get("code")) ? new JSONObject().put("result", "true")
					: ssoError("303", "短信验证码错误"));
			return;
		case "sso.service.SSOJsonSp1Agent.html?register":
			if (accounts.containsKey(id)) {
				signed(exchange, ssoError("304", "该账号已注册"));
			} else if (!id.equals(session.get("target")) || !in.optString("verifyCode").equals(session.get("code"))) {
				signed(exchange, ssoError("303", "短信验证码错误"));
			} else {
				addAccount(id, in.optString("password"), in.optString("seal"));
				signed(exchange, new JSONObject().put("sucessList", systems(id)));
			}
			return;
		case "sso.service.SSOJsonSp1Agent.html?login":
			String sessionId = in.optString("sessionId");
			if (in.has("password")) {
				if (!bound(id, in.optString("systemId"))) {
					signed(exchange, ssoError("101", "账号不存在"));
					return;
				}
				if (!accounts.get(id).getString("password").equals(in.getString("password"))) {
					signed(exchange, ssoError("102", "账号或密码错误"));
					return;
				}
				sessionId = token();
				ssoSessions.put(sessionId, id);
			} else if (!ssoSessions.containsKey(sessionId)) {
				signed(exchange, ssoError("201", "登录已失效，请重新登录"));
				return;
			} else if (!bound(ssoSessions.get(sessionId), in.optString("systemId"))) {
				signed(exchange, ssoError("206", "账号未绑定该系统"));
				return;
			}
			String token = token();
			tokens.put(token, new String[] { ssoSessions.get(sessionId), in.optString("systemId") });
			signed(exchange, new JSONObject().put("token", token).put("sessionId", sessionId));
			return;
		case "sso.service.SSOJsonSp1Agent.html?bindAccount":
			String holder = ssoSessions.get(in.optString("sessionId"));
			if (holder == null) {
				signed(exchange, ssoError("201", "登录已失效，请重新登录"));
			} else if (!accounts.containsKey(id) || !accounts.get(id).getString("password").equals(in.optString("password"))) {
				signed(exchange, ssoError("102", "账号或密码错误"));
			} else {
				if (!bound(holder, in.optString("systemId"))) {
					accounts.get(holder).getJSONArray("systems").put(in.optString("systemId"));
				}
				signed(exchange, new JSONObject().put("accounts", systems(holder)));
			}
			return;
		case "sso.service.SSOJsonSp1Agent.html?authenticate":
			signed(exchange, ssoSessions.containsKey(in.optString("sessionId")) ? new JSONObject().put("result", "true")
					: ssoError("201", "登录已失效，请重新登录"));
			return;
		case "sso.service.SSOJsonSp1Agent.html?getAccount":
			if (!ssoSessions.containsKey(in.optString("sessionId"))) {
				signed(exchange, ssoError("201", "登录已失效，请重新登录"));
			} else {
				signed(exchange, new JSONObject().put("accounts", systems(ssoSessions.get(in.optString("sessionId")))));
			}
			return;
		case "ecm.service.RsaKey.html?getRsaPub":
			signed(exchange, new JSONObject().put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
			return;
		case "ecm.service.RsaKey.html?loginByTokenSp2":
			String[] owner = tokens.remove(in.optString("token"));
			if (owner == null || !owner[1].equals("ecpay")) {
				signed(exchange, ecmError("Login001", "登录已失效，请重新登录"));
				return;
			}
			session.put("account", owner[0]);
			JSONObject account = accounts.get(owner[0]);
			signed(exchange, new JSONObject().put("accountId", owner[0]).put("accountName", account.optString("realName", ""))
					.put("accTel", owner[0]).put("accNick", owner[0]).put("accHead", Profile.avatarUrl(this, owner[0]))
					.put("accountAmount", wallet.balance(owner[0]).toPlainString()).put("transferMin", "0.01").put("transferMax", "50000")
					.put("seed", account.getString("seed")).put("accountCode", account.getString("accountCode"))
					.put("checkId", account.optString("checkId", "0")).put("realName", account.optString("realName", "-"))
					.put("accountIdCard", account.optString("accountIdCard", "-"))
					.put("briberyCount", account.optString("briberyCount", "100")).put("briberyAmount", account.optString("briberyAmount", "200")));

			return;
		case "ecm.service.RsaKey.html?getIndex":
			if (session.get("account") == null) {
				signed(exchange, ecmError("500", "会话超时"));
			} else {
				account = accounts.get(session.get("account"));
				signed(exchange, new JSONObject().put("seed", account.getString("seed")).put("accountCode", account.getString("accountCode")));
			}
			return;
		case "ecm.service.otp.OtpService.html?getServerTime":
			signed(exchange, new JSONObject().put("serverTime", String.valueOf(System.currentTimeMillis())));
			return;
		case "ecm.service.Key.html?exchangeDesKey":
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			session.put("desKey", new String(rsa.doFinal(Base64.getMimeDecoder().decode(p.get("key"))), StandardCharsets.UTF_8));
			signed(exchange, new JSONObject().put("accepted", "true"));
			return;
		case "getAPPRes.action":
			JSONObject res = new JSONObject().put("result", Integer.parseInt(p.getOrDefault("curVer", "0")) < 1);
			if (res.getBoolean("result")) {
				res.put("appStaticResResult", new JSONObject().put("resName", p.get("resName"))
						.put("resPath", url + "/res/start_page.png").put("resVersion", 1));
			}
			json(exchange, res.toString());
			return;
		case "loginByToken.action":
			owner = tokens.remove(in.optString("token"));
			if (owner == null || !owner[1].equals("ysh")) {
				json(exchange, new JSONObject().put("actionErrors", new JSONArray().put("token无效")).put("message", "token无效").toString());
			} else {
				session.put("account", owner[0]);
				json(exchange, "succ");
			}
			return;
		case "start_page.png":
			send(exchange, "image/png", png(""));
			return;
		default:
			for (Area area : areas) {
				if (area.handle(call, p, in, session, exchange)) {
					return;
				}
			}
			if (call.startsWith("ecm.") && session.get("account") == null) {
				// the wallet's own calls (balance, cards, red envelopes...) need its session
				signed(exchange, ecmError("500", "会话超时"));
				return;
			}
			exchange.sendResponseHeaders(404, -1);
		}
	}

	/** Parses "a=1&b=2" (a leading '&' too) into its decoded pairs. */
	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** The parts of a multipart body by name: a field's text, or a file's bytes as ISO-8859-1 characters (one a byte). */
	private static Map<String, String> parts(String type, byte[] body) {
		Map<String, String> map = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head > 0 && name > 0 && name < head) {
				String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				map.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(0, head).contains("filename=") ? value
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The cookie's session, or a new one whose JSESSIONID goes back in Set-Cookie. */
	private Map<String, String> session(HttpExchange exchange) {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String id = cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : "";
		if (!cookies.containsKey(id)) {
			id = token();
			cookies.put(id, new HashMap<>());
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		}
		return cookies.get(id);
	}

	/** The systems an account is bound to: one registration opens both the wallet and easylife. */
	private JSONArray systems(String accountId) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray systems = accounts.containsKey(accountId) ? accounts.get(accountId).getJSONArray("systems") : new JSONArray();
		for (int i = 0; i < systems.length(); i++) {
			list.put(new JSONObject().put("systemId", systems.getString(i)).put("accountId", accountId));
		}
		return list;
	}

	private boolean bound(String accountId, String systemId) throws JSONException {
		return accounts.containsKey(accountId) && accounts.get(accountId).getJSONArray("systems").toString().contains("\"" + systemId + "\"");
	}

	static JSONObject ssoError(String code, String message) throws JSONException {
		return new JSONObject().put("sso_error", "true").put("sso_code", code).put("sso_message", message);
	}

	static JSONObject ecmError(String code, String message) throws JSONException {
		return new JSONObject().put("error", "true").put("code", code).put("message", message);
	}

	/** An SSO or ECM reply, signed as SignVerifier checks it: SHA1withRSA over its JSON text without "sign". */
	void signed(HttpExchange exchange, JSONObject reply) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(reply.toString().getBytes(StandardCharsets.UTF_8));
		reply.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
		send(exchange, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON host reply: the app URL-decodes those bodies, so they go URL-encoded. */
	static void json(HttpExchange exchange, String body) throws IOException {
		send(exchange, "text/plain;charset=UTF-8", URLEncoder.encode(body, "UTF-8").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Opens an rsaKey/rsaData envelope: RSA/ECB/PKCS1 of a 16-char AES key, AES/ECB/PKCS5 of the JSON, Base64. */
	private String open(String rsaKey, String rsaData) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getMimeDecoder().decode(rsaKey)), "AES"));
		return new String(aes.doFinal(Base64.getMimeDecoder().decode(rsaData)), StandardCharsets.UTF_8);
	}

	/** Opens data sent DES/ECB/PKCS5 with the exchanged 8-digit key, Base64, as DataCipher does. */
	private static String des(String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** A Base32 OTP seed of 16 characters (10 random bytes). */
	private String seed() {
		StringBuilder seed = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			seed.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(random.nextInt(32)));
		}
		return seed.toString();
	}

	/** A PNG of the digits in pixels 8 wide (a plain 360x200 card when there are none). */
	static byte[] png(String digits) throws IOException {
		BufferedImage image = new BufferedImage(digits.isEmpty() ? 360 : 32 * digits.length() + 8, digits.isEmpty() ? 200 : 56,
				BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, 0xf0f4fa);
			}
		}
		for (int i = 0; i < digits.length(); i++) {
			for (int bit = 0; bit < 15; bit++) {
				if ((DIGITS[digits.charAt(i) - '0'] >> (14 - bit) & 1) != 0) {
					for (int x = 0; x < 64; x++) {
						image.setRGB(8 + 32 * i + bit % 3 * 8 + x % 8, 8 + bit / 3 * 8 + x / 8, 0x2a5caa);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Gives the account another OTP seed (an empty one: none issued yet); returns the one it had. */
	public synchronized String seed(String accountId, String seed) throws JSONException {
		String had = accounts.get(accountId).getString("seed");
		accounts.get(accountId).put("seed", seed);
		return had;
	}
}

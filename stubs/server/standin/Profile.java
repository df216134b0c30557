// Stands in for the ECM server's profile part: an account's details (FindService find, also before a log-in), its
// nickname and avatar (DetailService resetNickname, uploadAvatar, avatar: the app's plain default head until one is
// uploaded); the QR card's code is the Transfers area's. The nickname and the avatar image (Base64) live in the
// Backend's account; the calls act for the account logged in on the cookie's session.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

class Profile implements Backend.Area {

	/** The largest avatar image the server takes, in bytes. */
	static final int AVATAR_LIMIT = 100 * 1024;

	private final Backend backend;

	Profile(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		if (call.equals("ecm.service.account.DetailService.html?avatar")) {
			JSONObject owner = backend.accounts.get(p.get("accId"));
			if (owner == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (!owner.has("avatar")) {
				Backend.send(exchange, "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/default_head.png")));
			} else {
				Backend.send(exchange, "image/jpeg", Base64.getDecoder().decode(owner.getString("avatar")));
			}
			return true;
		}
		if (call.equals("ecm.service.account.FindService.html?find")) {
			// the account asked for (the password screens ask before a log-in), else the one logged in, as the log-in
			// model gives it: the screens that ask keep the reply as their model
			String asked = in.has("accId") ? in.optString("accId") : session.get("account");
			JSONObject found = backend.accounts.get(asked);
			backend.signed(exchange, found == null ? Backend.ecmError("Find001", "该账号不存在")
					: new JSONObject().put("accountId", asked).put("accountName", found.optString("realName", ""))
							.put("accTel", asked).put("accNick", found.optString("accNick", asked))
							.put("accHead", avatarUrl(backend, asked)).put("checkPhone", "1")
							.put("checkId", found.optString("checkId", "0")).put("realName", found.optString("realName", "-"))
							.put("accountIdCard", found.optString("accountIdCard", "-"))
							.put("accountAmount", backend.wallet.balance(asked).toPlainString())
							.put("transferMin", "0.01").put("transferMax", "50000").put("seed", found.getString("seed"))
							.put("accountCode", found.getString("accountCode")).put("briberyCount", found.optString("briberyCount", "100"))
							.put("briberyAmount", found.optString("briberyAmount", "200")));
			return true;
		}
		if (!call.startsWith("ecm.service.account.FindService.html?") && !call.startsWith("ecm.service.account.DetailService.html?")) {
			return false;
		}
		String id = session.get("account");
		if (id == null) {
			backend.signed(exchange, Backend.ecmError("500", "会话超时"));
			return true;
		}
		JSONObject account = backend.accounts.get(id);
		switch (call) {
		case "ecm.service.account.DetailService.html?resetNickname":
			if (in.optString("accNick").trim().isEmpty()) {
				backend.signed(exchange, Backend.ecmError("Nick001", "昵称不能为空"));
			} else {
				account.put("accNick", in.getString("accNick"));
				backend.signed(exchange, new JSONObject().put("success", "true"));
			}
			return true;
		case "ecm.service.account.DetailService.html?uploadAvatar":
			byte[] image = filePart(exchange);
			if (image == null || image.length > AVATAR_LIMIT) {
				backend.signed(exchange, Backend.ecmError("Head001", "头像文件过大"));
			} else {
				account.put("avatar", Base64.getEncoder().encodeToString(image)).put("avatarVersion", account.optInt("avatarVersion") + 1);
				backend.signed(exchange, new JSONObject().put("success", "true"));
			}
			return true;
		default:
			return false;
		}
	}

	/** The account's avatar address (a new one for each upload, so no cache shows the old image). */
	static String avatarUrl(Backend backend, String id) {
		return backend.url + "/ecm/ecm.service.account.DetailService.html?method=avatar&accId=" + id + "&size=100&v="
				+ backend.accounts.get(id).optInt("avatarVersion");
	}

	/** The bytes of the multipart body's part named "file", or null. */
	private static byte[] filePart(HttpExchange exchange) {
		byte[] body = (byte[]) exchange.getAttribute("body");
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (body == null || !type.contains("boundary=")) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
		return part < 0 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
	}

	@Override
	public void reset() {
	}
}

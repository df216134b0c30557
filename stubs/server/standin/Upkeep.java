// Stands in for the servers' upkeep calls: the ECM session test (account.FindService test) and the JSON host's
// keepSession.action that the app's KeepLoginService sends to keep its sessions alive, the ECM app version
// (security.EncryptService getVersion), the Pgyer update check (apiv2/app/check, where the Pgyer stand-in asks)
// and the APK download. It holds no newer version until a test calls holdNewerVersion.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Upkeep implements Backend.Area {

	private static Upkeep instance;
	private final Backend backend;
	/** The newer versionCode held, 0 when none. */
	private int newer;
	private boolean apkServed;
	/** Each keep seen: "call account n", n the times that session was kept. */
	private final List<String> kept = new ArrayList<>();

	Upkeep(Backend backend) {
		this.backend = backend;
		instance = this;
	}

	/** The upkeep area of the one Backend. */
	public static Upkeep get() throws Exception {
		Backend.get();
		return instance;
	}

	/** Holds a newer build of the app; its APK is served, or its download fails (404) when apkServed is false. */
	public synchronized void holdNewerVersion(int versionCode, boolean apkServed) {
		this.newer = versionCode;
		this.apkServed = apkServed;
	}

	/** The keeps seen, as "call account n" (account null for a session with no one logged in). */
	public synchronized List<String> kept() {
		return new ArrayList<>(kept);
	}

	@Override
	public synchronized boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		String account = session.get("account");
		switch (call) {
		case "ecm.service.account.FindService.html?test":
		case "keepSession.action":
			session.put("kept", String.valueOf(Integer.parseInt(session.getOrDefault("kept", "0")) + 1));
			kept.add(call + " " + account + " " + session.get("kept"));
			if (call.startsWith("ecm")) {
				backend.signed(exchange, account == null ? Backend.ecmError("500", "会话超时") : new JSONObject().put("accountId", account));
			} else {
				Backend.json(exchange, account == null ? new JSONObject().put("actionErrors", new JSONArray().put("用户session失效")).toString() : "succ");
			}
			return true;
		case "ecm.service.security.EncryptService.html?getVersion":
			backend.signed(exchange, new JSONObject().put("appVersion", String.valueOf(newer > 0 ? newer : 64)));
			return true;
		case "check":
			boolean found = newer > Integer.parseInt(p.getOrDefault("buildVersionNo", "0"));
			JSONObject data = new JSONObject().put("buildHaveNewVersion", found);
			if (found) {
				data.put("buildVersionNo", String.valueOf(newer)).put("downloadURL", backend.url + "/apk/easylife-" + newer + ".apk");
			}
			Backend.send(exchange, "application/json;charset=UTF-8", new JSONObject().put("code", 0).put("data", data).toString().getBytes("UTF-8"));
			return true;
		default:
			if (call.equals("easylife-" + newer + ".apk") && apkServed) {
				// the new build: the app's package as aapt made it (manifest and resources)
				Backend.send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("target", "easylife.ap_")));
				return true;
			}
			return false;
		}
	}

	@Override
	public synchronized void reset() {
		newer = 0;
		kept.clear();
	}
}

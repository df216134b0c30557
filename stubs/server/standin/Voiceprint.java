// Stands in for the voiceprint server on the JSON host (the secure*Url calls): it issues access tokens, hands out the
// digits to read with a session, enrols the waves uploaded for an account and creates its voiceprint, and verifies a
// wave: one that holds voice passes, one that holds silence is refused. The SSO log-in by voice (waveLogin) checks
// the wave the same way and opens an SSO session as a log-in by password does. A wave holds voice when its 16-bit samples'
// mean level is well above a quiet room's.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class Voiceprint implements Backend.Area {

	private final Backend backend;
	private final Set<String> accessTokens = new HashSet<>();
	/** text session id -> voiceprint id */
	private final Map<String, String> texts = new HashMap<>();
	/** voiceprint id -> waves uploaded for enrolment */
	private final Map<String, Integer> uploaded = new HashMap<>();
	/** voiceprint ids that are enrolled */
	final Set<String> voiceprints = new HashSet<>();

	Voiceprint(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		String id = p.getOrDefault("voiceprint_id", "");
		JSONObject reply = new JSONObject();
		switch (call) {
		case "accessToken.action":
			String token = backend.token();
			accessTokens.add(token);
			Backend.json(exchange, reply.put("access_token", token).put("interval", 7200).toString());
			return true;
		case "ifExisted.action":
		case "accessText.action":
		case "accessVerifyText.action":
		case "create.action":
			if (!accessTokens.contains(p.get("access_token"))) {
				reply.put("errcode", 40001).put("message", "access_token无效");
			} else if (call.equals("ifExisted.action")) {
				reply.put("existed", voiceprints.contains(id)).put("voiceprint_id", id);
			} else if (call.equals("create.action")) {
				if (uploaded.getOrDefault(id, 0) < 3) {
					reply.put("errcode", 20021).put("message", "录音条数不足");
				} else {
					voiceprints.add(id);
					uploaded.remove(id);
					reply.put("voiceprint_id", id);
				}
			} else if (call.equals("accessVerifyText.action") && !voiceprints.contains(id)) {
				reply.put("errcode", 20031).put("message", "声纹不存在");
			} else {
				String textSession = backend.token();
				texts.put(textSession, id);
				reply.put("text", String.format("%08d", backend.random.nextInt(100000000))).put("session_id", textSession).put("interval", 60);
			}
			Backend.json(exchange, reply.toString());
			return true;
		case "uploadWave.action":
		case "verifyWave.action":
			// the app reads upload replies as they come (not URL-decoded)
			if (!accessTokens.contains(p.get("access_token")) || !id.equals(texts.remove(p.get("session_id")))) {
				reply.put("errcode", 20012).put("message", "验证文本已过期");
			} else if (call.equals("verifyWave.action")) {
				boolean voiced = voiced(p.getOrDefault("file", ""));
				reply.put("passed", voiced).put("score", voiced ? 85.0 : 0.0).put("session_id", p.get("session_id"));
			} else if (!voiced(p.getOrDefault("file", ""))) {
				reply.put("errcode", 20008).put("message", "音量太小");
			} else {
				uploaded.merge(id, 1, Integer::sum);
				reply.put("session_id", "enrol-" + id).put("uploaded_count", uploaded.get(id));
			}
			Backend.send(exchange, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		case "sso.service.SSOJsonSp1Agent.html?waveLogin":
			// the SSO log-in by voice: the wave must pass the account's voiceprint, as a verification does
			id = p.getOrDefault("accountId", "");
			if (!accessTokens.contains(p.get("access_token")) || !id.equals(texts.remove(p.get("session_id")))) {
				backend.signed(exchange, Backend.ssoError("106", "验证文本已过期"));
			} else if (!voiced(p.getOrDefault("file", ""))) {
				backend.signed(exchange, Backend.ssoError("105", "声纹验证未通过"));
			} else {
				String sessionId = backend.token();
				backend.ssoSessions.put(sessionId, id);
				String loginToken = backend.token();
				backend.tokens.put(loginToken, new String[] { id, p.getOrDefault("systemId", "ecpay") });
				backend.signed(exchange, reply.put("token", loginToken).put("sessionId", sessionId));
			}
			return true;
		default:
			return false;
		}
	}

	/** Whether the 16-bit little-endian PCM (bytes as ISO-8859-1 characters) holds voice. */
	static boolean voiced(String wave) {
		long sum = 0;
		for (int i = 0; i + 1 < wave.length(); i += 2) {
			sum += Math.abs((short) (wave.charAt(i) | wave.charAt(i + 1) << 8));
		}
		return wave.length() > 1 && sum / (wave.length() / 2) > 300;
	}

	@Override
	public void reset() {
		accessTokens.clear();
		texts.clear();
		uploaded.clear();
		voiceprints.clear();
	}
}

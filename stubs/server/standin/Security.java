// Stands in for the ECM server's security calls: the captcha and SMS codes of the password screens (VerificationService),
// resetting the login or pay password by SMS code or by the old one (RsaKey), the real-name check
// with the two ID photos and its instruction page (authenticateService). Passwords, seals and the real name go into the
// Backend's accounts.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

class Security implements Backend.Area {

	private final Backend backend;

	Security(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		JSONObject account = backend.accounts.get(session.get("account"));
		switch (call) {
		case "ecm.service.security.VerificationService.html?imageCode":
			backend.captcha = String.format("%04d", backend.random.nextInt(10000));
			session.put("captcha", backend.captcha);
			Backend.send(exchange, "image/png", Backend.png(backend.captcha));
			return true;
		case "ecm.service.security.VerificationService.html?sendCode":
			if (!in.optString("imageCode").equals(session.get("captcha"))) {
				backend.signed(exchange, Backend.ecmError("Verify001", "图形验证码错误"));
				return true;
			}
			session.put("target", in.optString("target"));
			// falls through: sends the first code
		case "ecm.service.security.VerificationService.html?resend":
			if (session.get("target") == null) {
				backend.signed(exchange, Backend.ecmError("Verify003", "请先获取验证码"));
				return true;
			}
			session.put("code", String.format("%06d", backend.random.nextInt(1000000)));
			backend.sms.put(session.get("target"), session.get("code"));
			backend.signed(exchange, new JSONObject().put("target", session.get("target")));
			return true;
		case "ecm.service.security.VerificationService.html?validateCode":
			if (session.get("code") == null || !in.optString("code").equals(session.get("code"))) {
				backend.signed(exchange, Backend.ecmError("Verify002", "短信验证码错误"));
			} else {
				session.put("targetCode", backend.token());
				session.put("validated", "true");
				backend.signed(exchange, new JSONObject().put("targetCode", session.get("targetCode")));
			}
			return true;
		case "ecm.service.RsaKey.html?resetPasswordByCode":
			JSONObject target = backend.accounts.get(in.optString("accId"));
			if (target == null || !in.optString("accId").equals(session.get("target")) || !in.optString("code").equals(session.get("code"))
					|| !in.optString("targetCode").equals(session.get("targetCode"))) {
				backend.signed(exchange, Backend.ecmError("Verify004", "验证码已失效，请重新获取"));
			} else {
				target.put("seal".equals(in.optString("type")) ? "seal" : "password", in.optString("accPwd"));
				session.remove("code");
				backend.signed(exchange, new JSONObject().put("result", "true"));
			}
			return true;
		case "ecm.service.RsaKey.html?resetPassword":
			String field = "seal".equals(in.optString("type")) ? "seal" : "password";
			if (account == null) {
				backend.signed(exchange, Backend.ecmError("500", "会话超时"));
			} else if (!in.optString("targetCode").equals(session.get("targetCode"))) {
				backend.signed(exchange, Backend.ecmError("Verify004", "验证码已失效，请重新获取"));
			} else if (!account.getString(field).equals(in.optString("accPwd"))) {
				backend.signed(exchange, Backend.ecmError("Reset001", "原密码错误"));
			} else {
				account.put(field, in.optString("resetPwd"));
				session.remove("targetCode");
				backend.signed(exchange, new JSONObject().put("result", "true"));
			}
			return true;
		case "ecm.service.account.authenticateService.html?checkId":
			if (account == null) {
				backend.signed(exchange, Backend.ecmError("500", "会话超时"));
			} else if (!p.getOrDefault("realName_imgCode", "").equals(session.get("captcha"))) {
				backend.signed(exchange, Backend.ecmError("Verify001", "图形验证码错误"));
			} else if (p.getOrDefault("ident_fore", "").isEmpty() || p.getOrDefault("ident_back", "").isEmpty()) {
				backend.signed(exchange, Backend.ecmError("Check002", "请上传身份证正反面照片"));
			} else {
				account.put("checkId", "1").put("realName", p.get("realName_accName")).put("accountIdCard", p.get("realName_accID"));
				backend.signed(exchange, new JSONObject().put("result", "true"));
			}
			return true;
		case "ecm.service.account.authenticateService.html?getInstruction":
			backend.signed(exchange, new JSONObject().put("Instruction", backend.url + "/instruction.html"));
			return true;
		case "instruction.html":
			Backend.send(exchange, "text/html;charset=UTF-8",
					"<html><body><h3>实名认证说明</h3><p>请上传本人身份证正反面照片，填写真实姓名与身份证号。</p></body></html>"
							.getBytes(StandardCharsets.UTF_8));
			return true;
		default:
			return false;
		}
	}

	@Override
	public void reset() {
	}
}

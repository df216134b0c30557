// Stands in for the ECM server's contact calls of the chat (ContactsService list/add/findContact/remove, FindService
// findDetail) and the JSON host's chat upload (imUpload.action). Each account's contact list lives in memory, and so
// do the uploaded chat files, which it serves back by the name it gave them.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts implements Backend.Area {

	private final Backend backend;
	/** accountId -> the accountIds of its contacts */
	private final Map<String, Set<String>> contacts = new ConcurrentHashMap<>();
	/** name -> the bytes of a chat file uploaded under it */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	Contacts(Backend backend) {
		this.backend = backend;
	}

	@Override
	public void reset() {
		contacts.clear();
		files.clear();
	}

	/** The contacts of an account (a test may put some there as a person would have them). */
	public Set<String> of(String accountId) {
		return contacts.computeIfAbsent(accountId, id -> new LinkedHashSet<>());
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		if (call.equals("imUpload.action") || files.containsKey(call)) {
			return file(call, p, exchange);
		}
		if (!call.startsWith("ecm.service.account.ContactsService.html?") && !call.equals("ecm.service.account.FindService.html?findDetail")) {
			return false;
		}
		String me = session.get("account");
		if (me == null) {
			backend.signed(exchange, Backend.ecmError("500", "会话超时"));
			return true;
		}
		String other = in.optString(call.endsWith("findDetail") ? "userId" : "actId");
		switch (call.substring(call.indexOf('?') + 1)) {
		case "list":
			JSONArray list = new JSONArray();
			for (String id : of(me)) {
				list.put(new JSONObject().put("actId", id).put("accNick", nickname(id)).put("actName", maskedName(id))
						.put("accHead", Profile.avatarUrl(backend, id)));
			}
			backend.signed(exchange, new JSONObject().put("contactList", list));
			return true;
		case "findDetail":
			if (!backend.hasAccount(other)) {
				backend.signed(exchange, Backend.ecmError("Find001", "该用户不存在"));
			} else {
				backend.signed(exchange, new JSONObject().put("accNick", nickname(other)).put("accountName", maskedName(other))
						.put("checkedId", backend.account(other).optString("checkId", "0")));
			}
			return true;
		case "findContact":
			// the contact screen reads successA, the chat successB: both say whether the other is a contact
			backend.signed(exchange, new JSONObject().put("successA", of(me).contains(other)).put("successB", of(me).contains(other)));
			return true;
		case "add":
			if (!backend.hasAccount(other) || other.equals(me)) {
				backend.signed(exchange, Backend.ecmError("Contact001", "该用户不存在"));
			} else {
				of(me).add(other);
				backend.signed(exchange, new JSONObject().put("actId", other));
			}
			return true;
		case "remove":
			of(me).remove(other);
			backend.signed(exchange, new JSONObject().put("actId", other));
			return true;
		default:
			return false;
		}
	}

	private String nickname(String accountId) {
		return backend.accounts.containsKey(accountId) ? backend.accounts.get(accountId).optString("accNick") : "";
	}

	/** The certified real name as the server shows it to others, its first character masked ("*" when there is none). */
	private String maskedName(String accountId) {
		String name = backend.accounts.containsKey(accountId) ? backend.accounts.get(accountId).optString("realName") : "";
		return "*" + (name.isEmpty() ? "" : name.substring(1));
	}

	/**
	 * Keeps a chat upload (the part "theFile") under a new name that ends in its file name and answers its address as
	 * the app reads it ("upload$$" and the address), or serves a kept file back by that name.
	 */
	private boolean file(String call, Map<String, String> p, HttpExchange exchange) throws Exception {
		if (!call.equals("imUpload.action")) {
			Backend.send(exchange, "application/octet-stream", files.get(call));
			return true;
		}
		String body = new String((byte[]) exchange.getAttribute("body"), StandardCharsets.ISO_8859_1);
		int name = body.indexOf("filename=\"") + 10;
		String saved = backend.token() + "-" + body.substring(name, body.indexOf('"', name));
		files.put(saved, p.get("theFile").getBytes(StandardCharsets.ISO_8859_1));
		// the app reads upload replies as they come (not URL-decoded)
		Backend.send(exchange, "application/json;charset=UTF-8", new JSONObject()
				.put("uploadURLList", new JSONArray().put("upload$$" + backend.url + "/JSON/chat/" + saved)).toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}
}

// Stands in for the ECM server's contact calls of the chat (ContactsService list/add/findContact/remove, FindService
// findDetail) and the JSON host's chat upload (imUpload.action). Each account's contact list lives in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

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

	Contacts(Backend backend) {
		this.backend = backend;
	}

	@Override
	public void reset() {
		contacts.clear();
	}

	/** The contacts of an account (a test may put some there as a person would have them). */
	public Set<String> of(String accountId) {
		return contacts.computeIfAbsent(accountId, id -> new LinkedHashSet<>());
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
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
				list.put(new JSONObject().put("actId", id).put("accNick", nickname(id)).put("actName", "*").put("accHead", ""));
			}
			backend.signed(exchange, new JSONObject().put("contactList", list));
			return true;
		case "findDetail":
			if (!backend.hasAccount(other)) {
				backend.signed(exchange, Backend.ecmError("Find001", "该用户不存在"));
			} else {
				backend.signed(exchange, new JSONObject().put("accNick", nickname(other)).put("accountName", "*").put("checkedId", "0"));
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
		return backend.accounts.containsKey(accountId) ? backend.accounts.get(accountId).optString("nickname") : "";
	}
}

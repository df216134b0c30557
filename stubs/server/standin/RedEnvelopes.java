// Stands in for the ECM server's red-envelope part (BriberyMoneyService, and the contact list that a normal envelope
// is given to): each envelope keeps its sender, total, count, split, remark, password (a password envelope) or the
// accounts it was given to (a normal one), and who took which share. Sending is paid at the wallet's cashier
// (Wallet.cashier); a share taken goes into the taker's balance ("balance", as the wallet keeps it); what is left of
// an envelope given back returns to the sender's balance.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedEnvelopes implements Backend.Area {

	private static final String SERVICE = "ecm.service.finance.BriberyMoneyService.html?";
	private static final String PASSWORD_TYPE = "口令红包";
	private static final String NORMAL_TYPE = "普通红包";

	private static RedEnvelopes instance;
	private final Backend backend;
	/**
	 * dealId -> {sender, type, count, total, remark, password, time, state (未付款, 未发送, 已发送, 已退回), shares: the
	 * amounts not taken yet, given: the accounts it was given to that have not opened it, taken: one row a share taken}
	 */
	private final Map<String, JSONObject> envelopes = new LinkedHashMap<>();

	RedEnvelopes(Backend backend) {
		this.backend = backend;
		instance = this;
	}

	/** The red envelopes of the one Backend. */
	public static RedEnvelopes get() throws Exception {
		Backend.get();
		return instance;
	}

	@Override
	public void reset() {
		envelopes.clear();
	}

	/**
	 * A normal envelope of equal shares (no password, to be given to contacts) that the account sent and paid, as an
	 * older client sends it: this app's send screen makes password envelopes only. Returns its dealId.
	 */
	public String sendNormal(String accountId, String total, int count, String remark) throws Exception {
		synchronized (backend) {
			JSONObject envelope = envelope(accountId, NORMAL_TYPE, "0", count, new BigDecimal(total), remark);
			envelope.put("state", "未发送");
			credit(accountId, new BigDecimal(total).negate());
			return envelope.getString("id");
		}
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		String id = session.get("account");
		if (id == null || !backend.accounts.containsKey(id)) {
			return false;
		}
		if (call.equals("ecm.service.account.ContactsService.html?add") && in.has("dealId")) {
			give(id, envelopes.get(in.getString("dealId")), new JSONArray(in.optString("json", "[]")), exchange);
			return true;
		}
		if (!call.startsWith(SERVICE)) {
			return false;
		}
		JSONObject envelope = envelopes.get(in.optString("dealId"));
		switch (call.substring(SERVICE.length())) {
		case "BriberyMoney":
			send(id, p, exchange);
			return true;
		case "getBriberyKey":
			envelope = byPassword(in.optString("password"));
			if (envelope == null) {
				backend.signed(exchange, Backend.ecmError("BriberyKey001", "口令错误，请重新输入"));
			} else {
				take(id, envelope, exchange);
			}
			return true;
		case "getBribery":
			if (envelope == null || !(given(envelope, id) || share(envelope, id) != null)) {
				backend.signed(exchange, Backend.ecmError("Bribery001", "红包不存在"));
			} else {
				take(id, envelope, exchange);
			}
			return true;
		case "BriberyFind":
			envelope = byPassword(in.optString("password"));
			if (envelope == null) {
				backend.signed(exchange, Backend.ecmError("BriberyFind004", "红包不存在或已过期"));
			} else {
				String state = share(envelope, id) != null ? "1" : envelope.getJSONArray("shares").length() == 0 ? "0" : "2";
				backend.signed(exchange, new JSONObject().put("TBriberyState", state).put("dealId", envelope.getString("id")));
			}
			return true;
		case "BriberyInDetail":
			if (envelope == null || envelope.getString("state").equals("未付款")) {
				backend.signed(exchange, Backend.ecmError("Bribery001", "红包不存在"));
			} else {
				backend.signed(exchange, detail(id, envelope));
			}
			return true;
		case "briberyThank":
			JSONObject share = envelope == null ? null : share(envelope, id);
			if (share == null) {
				backend.signed(exchange, Backend.ecmError("Thank001", "您未领取该红包"));
			} else if (!share.getString("briberyRemark").isEmpty()) {
				backend.signed(exchange, Backend.ecmError("Thank002", "您已答谢过"));
			} else {
				share.put("briberyRemark", in.optString("remark"));
				backend.signed(exchange, new JSONObject().put("message", "答谢成功"));
			}
			return true;
		case "BriberyOutDetail":
			backend.signed(exchange, received(id));
			return true;
		case "BriberyInDeal":
			backend.signed(exchange, sent(id));
			return true;
		case "BriberyInBack":
			if (envelope == null || !envelope.getString("sender").equals(id) || !envelope.getString("state").equals("未发送")) {
				backend.signed(exchange, Backend.ecmError("Back001", "该红包不能撤销"));
			} else {
				envelope.put("state", "已退回");
				credit(id, left(envelope));
				envelope.put("shares", new JSONArray());
				backend.signed(exchange, new JSONObject().put("dealId", envelope.getString("id")));
			}
			return true;
		default:
			return false;
		}
	}

	/** A new envelope from the send screen's payInfo, waiting for its payment at the cashier. */
	private void send(String id, Map<String, String> p, HttpExchange exchange) throws Exception {
		int count = Integer.parseInt(p.getOrDefault("count", "0"));
		BigDecimal money = new BigDecimal(p.getOrDefault("money", "0"));
		BigDecimal total = "0".equals(p.get("distrybution")) ? money.multiply(new BigDecimal(count)) : money;
		JSONObject envelope = envelope(id, "1".equals(p.get("type")) ? PASSWORD_TYPE : NORMAL_TYPE, p.get("distrybution"), count, total,
				p.getOrDefault("remark", ""));
		String result = new JSONObject().put("type", "BriberyMoney").put("password", envelope.optString("password"))
				.put("BriberyId", envelope.getString("id")).put("count", count).toString();
		Wallet.get().cashier(exchange, p.get("sso_token"), id, "红包", total.toPlainString(), "红包", "红包", result, () -> {
			try {
				envelope.put("state", envelope.getString("type").equals(PASSWORD_TYPE) ? "已发送" : "未发送");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private JSONObject envelope(String sender, String type, String split, int count, BigDecimal total, String remark) throws JSONException {
		String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (100000 + backend.random.nextInt(900000));
		JSONObject envelope = new JSONObject().put("id", id).put("sender", sender).put("type", type).put("count", count)
				.put("total", total.setScale(2, RoundingMode.HALF_UP).toPlainString()).put("remark", remark).put("time", now())
				.put("state", "未付款").put("shares", new JSONArray(split(total, count, "0".equals(split)))).put("given", new JSONArray())
				.put("taken", new JSONArray());
		if (type.equals(PASSWORD_TYPE)) {
			envelope.put("password", String.format("%06d", 1 + backend.random.nextInt(999999)));
		}
		envelopes.put(id, envelope);
		return envelope;
	}

	/** The total in count shares: equal ones, or random ones of at least 0.01 each. */
	private List<String> split(BigDecimal total, int count, boolean equal) {
		List<String> shares = new ArrayList<>();
		long cents = total.movePointRight(2).longValue();
		long[] cuts = new long[count + 1];
		for (int i = 1; i < count; i++) {
			cuts[i] = equal ? (cents - count) * i / count : (long) (backend.random.nextDouble() * (cents - count));
		}
		cuts[count] = cents - count;
		Arrays.sort(cuts);
		for (int i = 0; i < count; i++) {
			shares.add(BigDecimal.valueOf(cuts[i + 1] - cuts[i] + 1, 2).toPlainString());
		}
		return shares;
	}

	/** The account takes the next share of the envelope, once; the share goes into its balance. */
	private void take(String id, JSONObject envelope, HttpExchange exchange) throws Exception {
		JSONArray shares = envelope.getJSONArray("shares");
		if (envelope.getString("state").equals("未付款")) {
			backend.signed(exchange, Backend.ecmError("Bribery001", "红包不存在"));
		} else if (share(envelope, id) != null) {
			backend.signed(exchange, Backend.ecmError("Bribery002", "您已领取过该红包"));
		} else if (shares.length() == 0) {
			backend.signed(exchange, Backend.ecmError("Bribery003", "手慢了，红包已抢完").put("dealId", envelope.getString("id")));
		} else {
			BigDecimal amount = new BigDecimal((String) shares.remove(0));
			JSONArray given = envelope.getJSONArray("given");
			for (int i = given.length() - 1; i >= 0; i--) {
				if (given.getString(i).equals(id)) {
					given.remove(i);
				}
			}
			envelope.getJSONArray("taken").put(new JSONObject().put("briberySeller", id).put("briberySellerName", nick(id))
					.put("briberyAmount", amount.toPlainString()).put("briberyTime", now()).put("briberyRemark", "").put("briberySellerHead", ""));
			credit(id, amount);
			backend.signed(exchange, new JSONObject().put("code", "1").put("dealId", envelope.getString("id")));
		}
	}

	/** Gives the sender's unsent normal envelope to the listed accounts, one share each. */
	private void give(String id, JSONObject envelope, JSONArray contacts, HttpExchange exchange) throws Exception {
		if (envelope == null || !envelope.getString("sender").equals(id) || !envelope.getString("state").equals("未发送")) {
			backend.signed(exchange, Backend.ecmError("Contact001", "该红包不能发送"));
			return;
		}
		List<String> accounts = new ArrayList<>();
		for (int i = 0; i < contacts.length(); i++) {
			String account = contacts.getJSONObject(i).optString("dealSeller").trim();
			if (account.isEmpty()) {
				continue;
			}
			if (!backend.accounts.containsKey(account)) {
				backend.signed(exchange, Backend.ecmError("Contact002", "账号" + account + "不存在"));
				return;
			}
			accounts.add(account);
		}
		if (accounts.size() > envelope.getJSONArray("shares").length()) {
			backend.signed(exchange, Backend.ecmError("Contact003", "联系人多于红包个数"));
			return;
		}
		envelope.put("given", new JSONArray(accounts)).put("state", "已发送");
		backend.signed(exchange, new JSONObject().put("result", "true"));
	}

	/** One envelope as the receiver's and the sender's detail screens show it. */
	private JSONObject detail(String id, JSONObject envelope) throws JSONException {
		JSONArray taken = envelope.getJSONArray("taken");
		JSONObject mine = share(envelope, id);
		String best = "";
		BigDecimal most = BigDecimal.ZERO;
		for (int i = 0; i < taken.length(); i++) {
			BigDecimal amount = new BigDecimal(taken.getJSONObject(i).getString("briberyAmount"));
			if (amount.compareTo(most) > 0) {
				most = amount;
				best = taken.getJSONObject(i).getString("briberySeller");
			}
		}
		int left = envelope.getJSONArray("shares").length();
		return new JSONObject().put("bInBuyerName", nick(envelope.getString("sender"))).put("bInBuyerHead", "")
				.put("bInRemark", envelope.getString("remark")).put("bInAmount", mine == null ? "" : mine.getString("briberyAmount"))
				.put("bInAmountAll", envelope.getString("total")).put("bInCount", String.valueOf(envelope.getInt("count")))
				.put("briberyfail", String.valueOf(left)).put("bInRefund", left(envelope).toPlainString())
				.put("bInTime", taken.length() == 0 ? envelope.getString("time") : taken.getJSONObject(taken.length() - 1).getString("briberyTime"))
				.put("bInDate", envelope.getString("time")).put("briberyThank", mine != null && mine.getString("briberyRemark").isEmpty() ? "1" : "0")
				.put("boutMax", left == 0 && taken.length() > 1 ? best : "").put("briberyOutDetail", taken);
	}

	/** The envelopes the account took a share of (opened) or was given and has not opened, newest first. */
	private JSONObject received(String id) throws JSONException {
		JSONArray list = new JSONArray();
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		for (JSONObject envelope : envelopes.values()) {
			JSONObject mine = share(envelope, id);
			if (mine == null && !given(envelope, id)) {
				continue;
			}
			JSONObject row = new JSONObject().put("briberyType", envelope.getString("type")).put("briberyState", mine == null ? "0" : "1")
					.put("briberyAmount", mine == null ? "" : mine.getString("briberyAmount")).put("briberyBuyerName", nick(envelope.getString("sender")))
					.put("briberyTime", mine == null ? envelope.getString("time") : mine.getString("briberyTime")).put("briberyInNo", envelope.getString("id"))
					.put("briberyBuyerHead", "");
			list = prepend(list, row);
			if (mine != null) {
				count++;
				sum = sum.add(new BigDecimal(mine.getString("briberyAmount")));
			}
		}
		return new JSONObject().put("bOutCount", String.valueOf(count)).put("bOutAmount", sum.setScale(2).toPlainString()).put("BriberyOutDtail", list);
	}

	/** The envelopes the account sent and paid, newest first, with how many shares were not taken. */
	private JSONObject sent(String id) throws JSONException {
		JSONArray list = new JSONArray();
		BigDecimal sum = BigDecimal.ZERO;
		for (JSONObject envelope : envelopes.values()) {
			if (!envelope.getString("sender").equals(id) || envelope.getString("state").equals("未付款")) {
				continue;
			}
			int taken = envelope.getJSONArray("taken").length();
			String state = envelope.getString("state").equals("已发送") && taken == envelope.getInt("count") ? "已抢完" : envelope.getString("state");
			list = prepend(list, new JSONObject().put("briberyType", envelope.getString("type")).put("briberyAmount", envelope.getString("total"))
					.put("briberyCount", String.valueOf(envelope.getInt("count"))).put("briberyFaile", String.valueOf(envelope.getInt("count") - taken))
					.put("briberyTime", envelope.getString("time")).put("briberyInNo", envelope.getString("id")).put("briberyState", state)
					.put("briberyPassword", envelope.optString("password", "000000")));
			sum = sum.add(new BigDecimal(envelope.getString("total")));
		}
		return new JSONObject().put("bInCount", String.valueOf(list.length())).put("bInAmount", sum.setScale(2).toPlainString())
				.put("TBriberyInDeal", list);
	}

	private JSONObject byPassword(String password) throws JSONException {
		for (JSONObject envelope : envelopes.values()) {
			if (password.equals(envelope.optString("password")) && !envelope.getString("state").equals("未付款")) {
				return envelope;
			}
		}
		return null;
	}

	/** The account's share of the envelope, or null. */
	private static JSONObject share(JSONObject envelope, String id) throws JSONException {
		JSONArray taken = envelope.getJSONArray("taken");
		for (int i = 0; i < taken.length(); i++) {
			if (taken.getJSONObject(i).getString("briberySeller").equals(id)) {
				return taken.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean given(JSONObject envelope, String id) throws JSONException {
		return envelope.getJSONArray("given").toString().contains("\"" + id + "\"");
	}

	private static BigDecimal left(JSONObject envelope) throws JSONException {
		BigDecimal left = BigDecimal.ZERO.setScale(2);
		JSONArray shares = envelope.getJSONArray("shares");
		for (int i = 0; i < shares.length(); i++) {
			left = left.add(new BigDecimal(shares.getString(i)));
		}
		return left;
	}

	private static JSONArray prepend(JSONArray list, JSONObject row) throws JSONException {
		JSONArray longer = new JSONArray().put(row);
		for (int i = 0; i < list.length(); i++) {
			longer.put(list.get(i));
		}
		return longer;
	}

	private String nick(String id) {
		return backend.accounts.containsKey(id) ? backend.accounts.get(id).optString("accNick", id) : id;
	}

	private void credit(String id, BigDecimal amount) throws JSONException {
		JSONObject account = backend.accounts.get(id);
		account.put("balance", new BigDecimal(account.optString("balance", "0.00")).add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

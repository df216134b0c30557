// Stands in for the ECM wallet server's money part: each account's balance, its bound bank cards (bank lookup by card
// number, card check, bind once Security checked the SMS code, remove), withdrawals, the deal list and closing a deal,
// the top-up page, and the cashier: a payment page served for an order, whose form is paid with the pay password ("seal" of the account)
// through this stand-in's own pay call, which records the deal and moves the money. Other areas serve their payment
// pages through cashier(...). State lives in the Backend's accounts (balance, cards) and here (deals, orders).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wallet implements Backend.Area {

	/** The banks it knows: name (bankId, as the app shows it), code (abkId) and the first six digits of their cards. */
	private static final String[][] BANKS = { { "中国工商银行", "ICBC", "622202" }, { "中国建设银行", "CCB", "621700" },
			{ "招商银行", "CMB", "622588" } };
	static final String PAY = "ecm.service.finance.CashierService.html?pay";
	private static final String MIN_WITHDRAW = "10";
	private static final int WITHDRAWALS_A_MONTH = 3;

	private static Wallet instance;
	private final Backend backend;
	/** every deal, newest last */
	final List<JSONObject> deals = new ArrayList<>();
	/** cashier orders not paid yet: orderId -> {account, deal, result, bank (paid from a bank card), paid} */
	private final Map<String, JSONObject> orders = new HashMap<>();

	Wallet(Backend backend) {
		this.backend = backend;
		instance = this;
	}

	/** The wallet of the one Backend. */
	public static Wallet get() throws Exception {
		Backend.get();
		return instance;
	}

	@Override
	public void reset() {
		deals.clear();
		orders.clear();
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		if (call.equals(PAY)) {
			pay(p.get("orderId"), p.getOrDefault("seal", ""), exchange);
			return true;
		}
		if (!call.startsWith("ecm.service.finance.") && !call.startsWith("ecm.service.account.BankService")
				&& !call.startsWith("ecm.service.account.authenticateService.html?") && !call.startsWith("ecm.service.security.")) {
			return false;
		}
		String id = session.get("account");
		JSONObject account = id == null ? null : backend.accounts.get(id);
		if (account == null) {
			return false;
		}
		JSONArray cards = account.optJSONArray("cards");
		if (cards == null) {
			account.put("cards", cards = new JSONArray());
		}
		switch (call) {
		case "ecm.service.finance.FindService.html?balance":
			backend.signed(exchange, new JSONObject().put("totalAmount", balance(id).toPlainString()));
			return true;
		case "ecm.service.finance.RechargeService.html?bankList":
		case "ecm.service.account.BankService.html?bundBankList":
			JSONArray banks = new JSONArray();
			for (String[] bank : BANKS) {
				banks.put(new JSONObject().put("bankId", bank[0]).put("bankName", bank[0]).put("abkId", bank[1]).put("img", ""));
			}
			backend.signed(exchange, new JSONObject().put("bankList", banks));
			return true;
		case "ecm.service.finance.RechargeService.html?recharge":
			String[] bank = bank(p.getOrDefault("bank", ""));
			if (bank == null || !positive(p.get("amount"))) {
				Backend.send(exchange, "text/html;charset=UTF-8", page("充值", "", "银行或金额有误").getBytes(StandardCharsets.UTF_8));
				return true;
			}
			// a top-up for a deal (orderNo) only funds the balance; the app pays the deal from it afterwards
			JSONObject deal = deal(bank[0], id, p.get("amount"), "充值", "充值", "银行卡").put("orderRemark", p.getOrDefault("orderNo", ""));
			JSONObject order = new JSONObject().put("account", id).put("deal", deal).put("result", "succ").put("bank", true);
			Backend.send(exchange, "text/html;charset=UTF-8", order(order).getBytes(StandardCharsets.UTF_8));
			return true;
		case "ecm.service.account.BankService.html?list":
			backend.signed(exchange, new JSONObject().put("bankList", cards));
			return true;
		case "ecm.service.account.BankService.html?findBank":
			bank = bank(in.optString("bankCard"));
			backend.signed(exchange, bank == null ? Backend.ecmError("Bank001", "不支持该银行卡") : new JSONObject().put("bankName", bank[1]));
			return true;
		case "ecm.service.account.authenticateService.html?checkBankCard":
			String card = in.optString("abkCard");
			if (bank(card) == null) {
				backend.signed(exchange, Backend.ecmError("Bank001", "不支持该银行卡"));
			} else if (!in.optString("accName").equals(account.optString("realName"))) {
				backend.signed(exchange, Backend.ecmError("Bank002", "持卡人与实名信息不符"));
			} else if (in.optString("abkType").isEmpty()) {
				backend.signed(exchange, Backend.ecmError("Bank003", "请选择卡类型"));
			} else if (card(cards, card) >= 0) {
				backend.signed(exchange, Backend.ecmError("Bank004", "该银行卡已绑定"));
			} else {
				session.put("card", card);
				backend.signed(exchange, new JSONObject().put("code", "1"));
			}
			return true;
		case "ecm.service.account.authenticateService.html?bindBankCard":
			card = in.optString("abkCard");
			if (!"true".equals(session.remove("validated")) || !card.equals(session.get("card"))
					|| !in.optString("mobileNo").equals(session.get("target"))) {
				backend.signed(exchange, Backend.ecmError("Bank005", "请先验证银行卡"));
				return true;
			}
			bind(id, card).put("abkName", in.optString("abkName")).put("abkType", in.optString("abkType"))
					.put("abkBranch", in.optString("abkBranch")).put("accName", in.optString("accName"));
			backend.signed(exchange, new JSONObject().put("result", "true"));
			return true;
		case "ecm.service.account.BankService.html?remove":
			int index = card(cards, in.optString("abkCard"));
			if (index < 0) {
				backend.signed(exchange, Backend.ecmError("Bank006", "未绑定该银行卡"));
			} else {
				cards.remove(index);
				backend.signed(exchange, new JSONObject().put("result", "true"));
			}
			return true;
		case "ecm.service.finance.WithdrawService.html?remainingNumber":
			backend.signed(exchange, new JSONObject().put("residueDegree", String.valueOf(withdrawalsLeft(id))).put("TakeMin", MIN_WITHDRAW));
			return true;
		case "ecm.service.finance.WithdrawService.html?withdraw":
			String amount = in.optString("a2bAmount");
			index = card(cards, in.optString("a2bCard"));
			if (index < 0) {
				backend.signed(exchange, Backend.ecmError("Withdraw001", "请选择已绑定的银行卡"));
			} else if (!positive(amount) || new BigDecimal(amount).compareTo(new BigDecimal(MIN_WITHDRAW)) < 0) {
				backend.signed(exchange, Backend.ecmError("Withdraw002", "最少转出" + MIN_WITHDRAW + "元"));
			} else if (withdrawalsLeft(id) <= 0) {
				backend.signed(exchange, Backend.ecmError("Withdraw003", "本月转出次数已用完"));
			} else if (balance(id).compareTo(new BigDecimal(amount)) < 0) {
				backend.signed(exchange, Backend.ecmError("Withdraw004", "账户余额不足"));
			} else {
				setBalance(id, balance(id).subtract(new BigDecimal(amount)));
				deal = deal(id, cards.getJSONObject(index).getString("bankName"), amount, "提现", "提现", "余额");
				deals.add(deal.put("orderState", "交易成功"));
				backend.signed(exchange, new JSONObject().put("dealId", deal.getString("orderId")));
			}
			return true;
		case "ecm.service.finance.FindService.html?dealList":
			JSONArray list = new JSONArray();
			String start = in.optString("dealDateCreateStart"), end = in.optString("dealDateCreateEnd");
			String type = in.optString("dealType", "all"), state = in.optString("dealState", "all");
			int offset = in.optInt("pageOffset"), limit = in.optInt("pageLimit", 10);
			int skipped = 0;
			for (int i = deals.size() - 1; i >= 0 && list.length() < limit - offset; i--) {
				deal = deals.get(i);
				String date = deal.getString("orderDate").substring(0, 10);
				if ((deal.getString("orderBuyer").equals(id) || deal.getString("orderSeller").equals(id))
						&& (start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0)
						&& (type.equals("all") || type.equals(deal.getString("orderType")))
						&& (state.equals("all") || state.equals(deal.getString("orderState"))) && skipped++ >= offset) {
					list.put(deal);
				}
			}
			backend.signed(exchange, new JSONObject().put("deallist", list));
			return true;
		case "ecm.service.finance.TransferService.html?closeDeal":
			deal = find(in.optString("dealId"));
			if (deal == null || !(deal.getString("orderBuyer").equals(id) || deal.getString("orderSeller").equals(id))) {
				backend.signed(exchange, Backend.ecmError("Deal001", "交易不存在"));
			} else if (!deal.getString("orderState").equals("等待付款")) {
				backend.signed(exchange, Backend.ecmError("Deal002", "交易已" + deal.getString("orderState")));
			} else {
				deal.put("orderState", "交易关闭");
				backend.signed(exchange, new JSONObject().put("dealId", deal.getString("orderId")));
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Serves the cashier page for a payment of the account to the seller (an account, or a merchant's name), posted with
	 * the SSO token of the account (else the page's script answers 登录超时): the deal is recorded as waiting for
	 * payment; when it is paid with the account's pay password the money moves from the account's balance, paid() runs
	 * (when given), and the page's script sends result to the app's testform object ($dealId in it is the deal's id).
	 */
	public void cashier(HttpExchange exchange, String ssoToken, String account, String seller, String fee, String name, String type,
			String result, Runnable paid) throws Exception {
		if (!account.equals(backend.takeToken(ssoToken))) {
			Backend.send(exchange, "text/html;charset=UTF-8", "<html><body><script>window.testform.send('登录超时');</script></body></html>"
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject deal = deal(account, seller, fee, name, type, "余额");
		deals.add(deal);
		Backend.send(exchange, "text/html;charset=UTF-8",
				order(new JSONObject().put("account", account).put("deal", deal).put("result", result).put("paid", paid)).getBytes(StandardCharsets.UTF_8));
	}

	/** Money the account is given from outside (its bank), recorded as a top-up deal. */
	public synchronized void deposit(String accountId, String amount) throws Exception {
		setBalance(accountId, balance(accountId).add(new BigDecimal(amount)));
		deals.add(deal("中国工商银行", accountId, amount, "充值", "充值", "银行卡").put("orderState", "交易成功"));
	}

	/** A collection that the seller asks of the buyer: a deal waiting for the buyer's payment. Returns its id. */
	public synchronized String collect(String seller, String buyer, String fee, String remark) throws Exception {
		JSONObject deal = deal(buyer, seller, fee, "收款", "收款", "余额").put("orderRemark", remark);
		deals.add(deal);
		return deal.getString("orderId");
	}

	/** Binds a card of a bank it knows to the account (as AddCard does, without its checks); returns the card. */
	public synchronized JSONObject bind(String accountId, String card) throws JSONException {
		JSONObject account = backend.accounts.get(accountId);
		if (!account.has("cards")) {
			account.put("cards", new JSONArray());
		}
		JSONObject bound = new JSONObject().put("accId", accountId).put("abkCard", card).put("bankName", bank(card)[0])
				.put("abkName", bank(card)[1]).put("abkType", "debit_card").put("abkDate", now()).put("abkState", "1").put("bankImg", "");
		account.getJSONArray("cards").put(bound);
		return bound;
	}

	public synchronized BigDecimal balance(String accountId) {
		return new BigDecimal(backend.accounts.get(accountId).optString("balance", "0.00"));
	}

	/** The account's bound cards' numbers. */
	public synchronized List<String> cards(String accountId) throws JSONException {
		List<String> numbers = new ArrayList<>();
		JSONArray cards = backend.accounts.get(accountId).optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			numbers.add(cards.getJSONObject(i).getString("abkCard"));
		}
		return numbers;
	}

	/** The deal's state (等待付款, 交易成功, 交易关闭), or null. */
	public synchronized String state(String dealId) throws JSONException {
		JSONObject deal = find(dealId);
		return deal == null ? null : deal.getString("orderState");
	}

	/** Pays an order through its cashier page's form: the pay password of the account is checked first. */
	private void pay(String orderId, String seal, HttpExchange exchange) throws Exception {
		JSONObject order = orders.get(orderId);
		String reply;
		if (order == null) {
			reply = page("支付", "", "订单不存在或已支付");
		} else {
			String id = order.getString("account");
			JSONObject deal = order.getJSONObject("deal");
			BigDecimal fee = new BigDecimal(deal.getString("orderFee"));
			if (!backend.accounts.get(id).getString("seal").equals(seal)) {
				reply = order(order).replace("</form>", "</form><p class=\"error\">支付密码错误</p>");
			} else if (!order.optBoolean("bank") && balance(id).compareTo(fee) < 0) {
				reply = order(order).replace("</form>", "</form><p class=\"error\">账户余额不足</p>");
			} else {
				orders.remove(orderId);
				if (order.optBoolean("bank")) {
					deals.add(deal);
				} else {
					setBalance(id, balance(id).subtract(fee));
				}
				credit(deal.getString("orderSeller"), fee);
				deal.put("orderState", "交易成功");
				if (order.opt("paid") instanceof Runnable) {
					((Runnable) order.get("paid")).run();
				}
				reply = "<html><body><p>支付成功</p><script>window.testform.send('" + order.getString("result").replace("$dealId", deal.getString("orderId")).replace("'", "\\'")
						+ "');</script></body></html>";
			}
		}
		Backend.send(exchange, "text/html;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** Keeps the order and gives its cashier page: what is paid, and a form for the pay password. */
	private String order(JSONObject order) throws JSONException {
		JSONObject deal = order.getJSONObject("deal");
		orders.put(deal.getString("orderId"), order);
		return page(deal.getString("orderName"), deal.getString("orderFee"),
				"<form method=\"post\" action=\"" + backend.url + "/ecm/" + PAY.replace("?", "?method=") + "\">"
						+ "<input type=\"hidden\" name=\"orderId\" value=\"" + deal.getString("orderId") + "\"/>"
						+ "支付密码 <input type=\"password\" name=\"seal\"/><input type=\"submit\" value=\"确认支付\"/></form>");
	}

	private static String page(String name, String fee, String body) {
		return "<html><head><meta charset=\"utf-8\"/><title>收银台</title></head><body><h3>" + name + "</h3><p>" + fee + "元</p>" + body
				+ "</body></html>";
	}

	void credit(String accountId, BigDecimal amount) {
		if (backend.accounts.containsKey(accountId)) {
			setBalance(accountId, balance(accountId).add(amount));
		}
	}

	void setBalance(String accountId, BigDecimal amount) {
		try {
			backend.accounts.get(accountId).put("balance", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new deal (not yet in the list) of the buyer paying the seller, waiting for payment. */
	JSONObject deal(String buyer, String seller, String fee, String name, String type, String way) throws JSONException {
		return new JSONObject().put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (100000 + backend.random.nextInt(900000)))
				.put("orderName", name).put("orderFee", new BigDecimal(fee).setScale(2, RoundingMode.HALF_UP).toPlainString()).put("orderDate", now())
				.put("orderState", "等待付款").put("orderType", type).put("orderBuyer", buyer).put("orderSeller", seller).put("orderRemark", "")
				.put("orderWay", way).put("orderVerify", "").put("img", "");
	}

	JSONObject find(String dealId) throws JSONException {
		for (JSONObject deal : deals) {
			if (deal.getString("orderId").equals(dealId)) {
				return deal;
			}
		}
		return null;
	}

	private int withdrawalsLeft(String id) throws JSONException {
		int left = WITHDRAWALS_A_MONTH;
		for (JSONObject deal : deals) {
			if (deal.getString("orderType").equals("提现") && deal.getString("orderBuyer").equals(id) && deal.getString("orderDate").startsWith(now().substring(0, 7))) {
				left--;
			}
		}
		return left;
	}

	/** The bank named (by name or code) or whose card number it is, or null. */
	private static String[] bank(String nameOrCard) {
		for (String[] bank : BANKS) {
			if (bank[0].equals(nameOrCard) || bank[1].equals(nameOrCard) || nameOrCard.matches(bank[2] + "\\d{10,13}")) {
				return bank;
			}
		}
		return null;
	}

	private static int card(JSONArray cards, String number) throws JSONException {
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("abkCard").equals(number)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean positive(String amount) {
		try {
			return new BigDecimal(amount).signum() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

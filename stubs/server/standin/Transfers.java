// Stands in for the ECM server's transfer part and its QR codes: a
// payment created to an account and paid from the balance with the pay password (RsaKey transfer), collections and
// AA collections (a deal waiting for each payer), a deal's detail, each account's personal QR code (收款码) and its
// lookup (and that of other texts a test registers), the merchants' codes, and the JSON host's merchant order (createA2m.action) paid at the wallet's cashier.
// The deals and balances are the Wallet's, the contacts the chat's (Contacts); merchants live here.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transfers implements Backend.Area {

	private static Transfers instance;
	private final Backend backend;
	/** merchant code (after ftp://pay) -> {merId, merName, merImg} */
	private final Map<String, JSONObject> merchants = new HashMap<>();
	/** the other texts that the code lookup knows -> its answer (an error code and message) */
	private final Map<String, JSONObject> codes = new HashMap<>();

	Transfers(Backend backend) {
		this.backend = backend;
		instance = this;
	}

	/** The transfer part of the one Backend. */
	public static Transfers get() throws Exception {
		Backend.get();
		return instance;
	}

	@Override
	public void reset() {
		merchants.clear();
		codes.clear();
	}

	/** The contacts of an account (a test puts some there as a person would have them). */
	public Set<String> contacts(String accountId) {
		return backend.contacts.of(accountId);
	}

	/** A merchant that the server knows; returns the text of its QR code. */
	public String merchant(String code, String merId, String name) throws Exception {
		merchants.put(code, new JSONObject().put("merId", merId).put("merName", name).put("merImg", ""));
		return "ftp://pay" + code;
	}

	/** A text that the code lookup knows as no account's or merchant's code, answered with the code ("web": a web address); returns it. */
	public String code(String text, String code, String message) throws Exception {
		codes.put(text, Backend.ecmError(code, message));
		return text;
	}

	/** The text of the account's personal QR code (its 收款码), as getQrCode gives it. */
	public String personalCode(String accountId) {
		return "ftp://ecm" + backend.accounts.get(accountId).optString("accountCode");
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		String id = session.get("account");
		Wallet wallet = Wallet.get();
		JSONObject deal;
		switch (call) {
		case "ecm.service.finance.TransferService.html?createPayment":
			String seller = in.optString("dealSeller"), fee = in.optString("fee");
			JSONObject error = check(id, seller, fee);
			if (error != null) {
				backend.signed(exchange, error);
				return true;
			}
			synchronized (wallet) {
				deal = wallet.deal(id, seller, fee, "转账", "转账", "余额").put("orderRemark", in.optString("remark"));
				wallet.deals.add(deal);
			}
			backend.signed(exchange, new JSONObject().put("dealId", deal.getString("orderId")));
			return true;
		case "ecm.service.RsaKey.html?transfer":
			synchronized (wallet) {
				deal = wallet.find(in.optString("dealId"));
				if (deal == null || !deal.getString("orderBuyer").equals(id)) {
					backend.signed(exchange, Backend.ecmError("Deal001", "交易不存在"));
				} else if (!deal.getString("orderState").equals("等待付款")) {
					backend.signed(exchange, Backend.ecmError("Deal002", "交易已" + deal.getString("orderState")));
				} else if (!backend.accounts.get(id).getString("seal").equals(in.optString("accSeal"))) {
					backend.signed(exchange, Backend.ecmError("Transfer001", "支付密码错误"));
				} else if (wallet.balance(id).compareTo(new BigDecimal(deal.getString("orderFee"))) < 0) {
					backend.signed(exchange, Backend.ecmError("Transfer002", "账户余额不足"));
				} else {
					pay(deal);
					backend.signed(exchange, new JSONObject().put("dealId", deal.getString("orderId")));
				}
			}
			return true;
		case "ecm.service.finance.TransferService.html?createCollection":
			error = check(id, in.optString("dealBuyer"), in.optString("fee"));
			backend.signed(exchange, error != null ? error : new JSONObject().put("success", "收款创建成功")
					.put("dealId", wallet.collect(id, in.optString("dealBuyer"), in.optString("fee"), in.optString("remark"))));
			return true;
		case "ecm.service.finance.TransferService.html?createAACollection":
			JSONArray payers = new JSONArray(in.optString("json", "[]"));
			for (int i = 0; i < payers.length(); i++) {
				error = check(id, payers.getJSONObject(i).optString("dealBuyer"), payers.getJSONObject(i).optString("dealFee"));
				if (error != null) {
					backend.signed(exchange, error);
					return true;
				}
			}
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < payers.length(); i++) {
				JSONObject payer = payers.getJSONObject(i);
				ids.append(i > 0 ? "," : "").append(wallet.collect(id, payer.getString("dealBuyer"), payer.getString("dealFee"), payer.optString("dealRemark")));
			}
			backend.signed(exchange, new JSONObject().put("dealId", ids).put("messge", "AA收款已发起"));
			return true;
		case "ecm.service.finance.FindService.html?dealDetail":
			synchronized (wallet) {
				deal = wallet.find(in.optString("dealId"));
				if (deal == null || !(deal.getString("orderBuyer").equals(id) || deal.getString("orderSeller").equals(id))) {
					backend.signed(exchange, Backend.ecmError("Deal001", "交易不存在"));
				} else {
					backend.signed(exchange, new JSONObject().put("deal", new JSONObject().put("dealId", deal.getString("orderId"))
							.put("dealState", deal.getString("orderState")).put("dealFee", deal.getString("orderFee"))
							.put("dealName", deal.getString("orderName")).put("dealDateCreate", deal.getString("orderDate"))
							.put("dealWay", deal.getString("orderWay"))));
				}
			}
			return true;
		case "ecm.service.account.FindService.html?getQrCode":
			backend.signed(exchange, new JSONObject().put("QrCode", personalCode(id)));
			return true;
		case "ecm.service.account.FindService.html?findQrCode":
			String code = in.optString("QrCode");
			String owner = null;
			for (String account : backend.accounts.keySet()) {
				if (personalCode(account).equals("ftp://ecm" + code) || personalCode(account).equals(code)) {
					owner = account;
				}
			}
			if (owner != null) {
				// asked with the code after ftp://ecm (Capture) it names the account, asked with the whole text the one to pay
				backend.signed(exchange, code.startsWith("ftp://ecm") ? new JSONObject().put("accId", owner) : new JSONObject().put("QrCode", owner));
			} else if (codes.containsKey(code)) {
				backend.signed(exchange, new JSONObject(codes.get(code).toString()));
			} else {
				backend.signed(exchange, Backend.ecmError("Otp002", "无法识别的二维码"));
			}
			return true;
		case "ecm.service.finance.MerTransferService.html?findMerCode":
			JSONObject merchant = merchants.get(in.optString("merCode"));
			backend.signed(exchange, merchant != null ? new JSONObject(merchant.toString()) : Backend.ecmError("Mer001", "商户不存在"));
			return true;
		case "createA2m.action":
			merchant = null;
			for (JSONObject known : merchants.values()) {
				if (known.getString("merId").equals(p.get("merId"))) {
					merchant = known;
				}
			}
			if (merchant == null || !positive(p.get("dealFee"))) {
				Backend.send(exchange, "text/html;charset=UTF-8", "<html><body><script>window.testform.send('商户或金额有误');</script></body></html>"
						.getBytes("UTF-8"));
			} else {
				wallet.cashier(exchange, p.get("sso_token"), id, merchant.getString("merName"), p.get("dealFee"), merchant.getString("merName"), "消费",
						new JSONObject().put("type", "CodePayment").put("dealId", "$dealId").toString(), null);
			}
			return true;
		default:
			return false;
		}
	}

	/** A transfer that the buyer makes from elsewhere (another phone): it is paid at once and shows in both deal lists. */
	public void transfer(String buyer, String seller, String fee) throws Exception {
		Wallet wallet = Wallet.get();
		synchronized (wallet) {
			JSONObject deal = wallet.deal(buyer, seller, fee, "转账", "转账", "余额");
			wallet.deals.add(deal);
			pay(deal);
		}
	}

	/** Moves the deal's fee from its buyer's balance to its seller's. */
	private void pay(JSONObject deal) throws Exception {
		Wallet wallet = Wallet.get();
		BigDecimal amount = new BigDecimal(deal.getString("orderFee"));
		wallet.setBalance(deal.getString("orderBuyer"), wallet.balance(deal.getString("orderBuyer")).subtract(amount));
		wallet.credit(deal.getString("orderSeller"), amount);
		deal.put("orderState", "交易成功");
	}

	/** The server's refusal of a deal between the account and another for the fee, or null when it may be made. */
	private JSONObject check(String id, String other, String fee) throws Exception {
		if (id == null) {
			return Backend.ecmError("500", "会话超时");
		} else if (!backend.accounts.containsKey(other)) {
			return Backend.ecmError("Transfer003", "对方账户不存在");
		} else if (other.equals(id)) {
			return Backend.ecmError("Transfer004", "不能与自己交易");
		} else if (!positive(fee)) {
			return Backend.ecmError("Transfer005", "金额有误");
		}
		return null;
	}

	private static boolean positive(String amount) {
		try {
			return new BigDecimal(amount).signum() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}
}

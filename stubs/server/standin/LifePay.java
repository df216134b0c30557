// Stands in for the JSON host's life-pay part: the bills that each pay number owes (water, gas, heat, power, cable
// TV), each account's family numbers (added by a bill query that names a family, edited, deleted) and the numbers it
// paid for, the phone-credit products for a number, the video VIP products and the records of what was bought, and
// the confirm-pay calls of bills, phone credit and VIP, which serve the cashier page (Wallet) for the amount that the
// server itself holds; a paid bill is owed no more. Phone credit names the carrier by the number's prefix; the award
// page after a heat bill is the easylife session's.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.net.URLEncoder;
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

public class LifePay implements Backend.Area {

	/** paySort -> { log-in call (numbers paid), query call, confirm-pay call, the number's parameter, payee, bill name } */
	private static final String[][] SORTS = { { "water", "waterLogin.action", "queryWater.action", "confirm_pay_water.action", "gsh", "济南水务集团有限公司", "水费" },
			{ "gas", "gasLogin.action", "queryGas.action", "confirm_pay_gas.action", "userNo", "济南港华燃气有限公司", "燃气费" },
			{ "hot", "heatLogin.action", "queryHeating.action", "confirm_pay_heat.action", "userCard", "济南热力集团有限公司", "暖气费" },
			{ "power", "powerLogin.action", "queryPower.action", "confirm_pay_power.action", "customerNum", "山东省电力集团公司", "电费" },
			{ "gd", "", "queryGd.action", "confirm_pay_gd.action", "userNo", "济南有线电视", "有线电视费" } };
	/** video VIP products by type (0 Youku, 1 iQiyi: paid for a phone number; 2 Tencent video: for a QQ number): code, name, price, sale price */
	private static final String[][][] VIP = { { { "YK01", "优酷会员月卡", "20.00", "19.00" }, { "YK03", "优酷会员季卡", "58.00", "55.00" } },
			{ { "IQY01", "爱奇艺黄金会员月卡", "19.80", "19.50" } }, { { "TX01", "腾讯视频VIP月卡", "20.00", "19.80" } } };
	/** phone credit: face value -> sale price */
	private static final String[][] CREDIT = { { "30", "29.90" }, { "50", "49.80" }, { "100", "99.50" } };
	/** the carriers by the number's first three digits: China Mobile, China Unicom, China Telecom */
	private static final String[][] CARRIERS = { { "移动", "13[4-9]|147|15[0-27-9]|172|178|18[2-478]|19[578]" },
			{ "联通", "13[0-2]|14[56]|15[56]|16[67]|17[156]|18[56]|196" }, { "电信", "133|149|153|17[37]|18[019]|19[0139]" } };

	private static LifePay instance;
	private final Backend backend;
	/** paySort -> number -> {hm (the holder), zje (owed)} */
	private final Map<String, Map<String, JSONObject>> bills = new HashMap<>();
	/** accountId -> family numbers {idNo, familyName, payNo, payName, city, paySort, payType, payUnit, userId} */
	private final Map<String, List<JSONObject>> families = new HashMap<>();
	/** accountId -> what it bought: {paySort, number, name, amount, time} */
	private final Map<String, List<JSONObject>> bought = new HashMap<>();
	private int lastId;

	LifePay(Backend backend) {
		this.backend = backend;
		instance = this;
	}

	/** The life-pay part of the one Backend. */
	public static LifePay get() throws Exception {
		Backend.get();
		return instance;
	}

	@Override
	public void reset() {
		bills.clear();
		families.clear();
		bought.clear();
	}

	/** The number (of the paySort: water, gas, hot, power, gd) owes the amount; its holder is named. */
	public synchronized void owe(String paySort, String number, String holder, String amount) throws JSONException {
		bills.computeIfAbsent(paySort, sort -> new HashMap<>()).put(number, new JSONObject().put("hm", holder).put("zje", amount));
	}

	/** What the number owes now, or null when the server does not know it. */
	public synchronized String owed(String paySort, String number) {
		JSONObject bill = bills.getOrDefault(paySort, new HashMap<>()).get(number);
		return bill == null ? null : bill.optString("zje");
	}

	/** The account's family numbers of the paySort, as "familyName payNo city". */
	public synchronized List<String> families(String accountId, String paySort) {
		List<String> list = new ArrayList<>();
		for (JSONObject family : families.getOrDefault(accountId, new ArrayList<>())) {
			if (family.optString("paySort").equals(paySort)) {
				list.add(family.optString("familyName") + " " + family.optString("payNo") + " " + family.optString("city"));
			}
		}
		return list;
	}

	/** What the account bought, as "name number amount". */
	public synchronized List<String> bought(String accountId) {
		List<String> list = new ArrayList<>();
		for (JSONObject record : bought.getOrDefault(accountId, new ArrayList<>())) {
			list.add(record.optString("name") + " " + record.optString("number") + " " + record.optString("amount"));
		}
		return list;
	}

	@Override
	public synchronized boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		String account = session.get("account");
		for (String[] sort : SORTS) {
			if (call.equals(sort[1])) {
				JSONArray numbers = new JSONArray();
				for (JSONObject record : bought.getOrDefault(account, new ArrayList<>())) {
					if (record.optString("paySort").equals(sort[0]) && !numbers.toString().contains("\"" + record.optString("number") + "\"")) {
						numbers.put(new JSONObject().put("number", record.optString("number")));
					}
				}
				Backend.json(exchange, new JSONObject().put("numList", numbers).toString());
				return true;
			}
			if (call.equals(sort[2])) {
				query(sort, p, account, exchange);
				return true;
			}
			if (call.equals(sort[3])) {
				payBill(sort, p, account, exchange);
				return true;
			}
		}
		switch (call) {
		case "queryFamilyNum.action":
			JSONArray list = new JSONArray();
			for (JSONObject family : families.getOrDefault(account, new ArrayList<>())) {
				if (family.optString("paySort").equals(p.get("paySort"))) {
					list.put(family);
				}
			}
			Backend.json(exchange, new JSONObject().put("fList", list).toString());
			return true;
		case "updateFamilyNum.action":
			JSONObject family = family(account, p.get("idNo"));
			if (family == null) {
				Backend.json(exchange, error("该家庭账户不存在"));
				return true;
			}
			for (String key : new String[] { "familyName", "city", "payType", "payNo", "payUnit" }) {
				if (p.containsKey(key)) {
					family.put(key, p.get(key));
				}
			}
			Backend.json(exchange, new JSONObject().put("idNo", family.getString("idNo")).toString());
			return true;
		case "deleteFamilyNum.action":
			family = family(account, p.get("idNo"));
			if (family == null) {
				Backend.json(exchange, error("该家庭账户不存在"));
				return true;
			}
			families.get(account).remove(family);
			Backend.json(exchange, new JSONObject().put("idNo", family.getString("idNo")).toString());
			return true;
		case "power_company_name_phone.action":
			// the power supply units of the city, as "code:name" with the name URL-encoded (once more than the body)
			String city = p.getOrDefault("accoutingUnit", "");
			JSONArray units = new JSONArray();
			for (String unit : new String[] { "01:国网" + city + "供电公司", "02:国网" + city + "城区供电中心" }) {
				units.put(unit.substring(0, 3) + URLEncoder.encode(unit.substring(3), "UTF-8"));
			}
			Backend.json(exchange, new JSONObject().put("unitList", units).toString());
			return true;
		case "awardLogin.action":
			// the heat bills' award page for the account of the easylife session: a draw for each heat bill it paid
			int draws = 0;
			for (JSONObject record : bought.getOrDefault(account, new ArrayList<>())) {
				draws += record.optString("paySort").equals("hot") ? 1 : 0;
			}
			String page = account == null ? "登录超时，请重新登录" : account + " 缴费抽奖：您有" + draws + "次抽奖机会";
			Backend.send(exchange, "text/html;charset=UTF-8", ("<html><body><p>" + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			return true;
		case "xjOpen.action":
			Backend.json(exchange, new JSONObject().put("IfOpen", "true").toString());
			return true;
		case "getByPhoneNumWx.action":
			String carrier = carrier(p.getOrDefault("userNo", ""));
			if (carrier == null) {
				Backend.json(exchange, new JSONObject().put("result", "F").put("info", new JSONObject().put("errorCode", "号码有误")).toString());
				return true;
			}
			JSONArray products = new JSONArray();
			for (String[] credit : CREDIT) {
				products.put(new JSONObject().put("id", credit[0]).put("productCode", "HF" + credit[0]).put("productName", credit[0] + "元话费")
						.put("price", credit[0]).put("favorprice", credit[1]).put("costprice", credit[1]).put("productType", "0")
						.put("priceVersion", "1").put("openFlag", "1").put("province", "山东").put("unit", "元"));
			}
			Backend.json(exchange, new JSONObject().put("result", "T").put("info", new JSONObject().put("city", "山东济南").put("catName", carrier))
					.put("productList", products).toString());
			return true;
		case "confirm_pay_wx.action":
			for (String[] credit : CREDIT) {
				if (("HF" + credit[0]).equals(p.get("productCode"))) {
					buy(p, account, "phone", p.get("userNo"), credit[0] + "元话费", credit[1], "中国" + carrier(p.getOrDefault("userNo", "")), exchange);
					return true;
				}
			}
			Backend.json(exchange, error("产品不存在"));
			return true;
		case "getListProductByType.action":
			products = new JSONArray();
			int type = Integer.parseInt(p.getOrDefault("productType", "0"));
			for (String[] product : type < VIP.length ? VIP[type] : new String[0][]) {
				products.put(new JSONObject().put("productCode", product[0]).put("productName", product[1]).put("price", product[2])
						.put("favorprice", product[3]).put("costprice", product[3]).put("productType", String.valueOf(type)).put("openFlag", "1"));
			}
			Backend.json(exchange, products.toString());
			return true;
		case "confirm_pay_sp.action":
			for (String[][] kind : VIP) {
				for (String[] product : kind) {
					if (product[0].equals(p.get("productCode"))) {
						buy(p, account, "vip", p.get("userNo"), product[1], product[3], "视频会员", exchange);
						return true;
					}
				}
			}
			Backend.json(exchange, error("产品不存在"));
			return true;
		case "getListRecordByUserId.action":
			list = new JSONArray();
			for (JSONObject record : bought.getOrDefault(account, new ArrayList<>())) {
				if (record.optString("paySort").equals("vip")) {
					list.put(new JSONObject().put("YPayTime", record.getString("time").replace(' ', 'T')).put("mobile", record.getString("number"))
							.put("productName", record.getString("name")).put("saleprice", record.getString("amount")));
				}
			}
			Backend.json(exchange, new JSONObject().put("listRecordBean", list).toString());
			return true;
		default:
			return false;
		}
	}

	/** A bill query: what the number owes, or the error for a number it does not know; a named family keeps the number. */
	private void query(String[] sort, Map<String, String> p, String account, HttpExchange exchange) throws Exception {
		String number = p.getOrDefault(sort[4], "");
		JSONObject bill = bills.getOrDefault(sort[0], new HashMap<>()).get(number);
		if (bill == null) {
			Backend.json(exchange, error("户号不存在，请核对后重新输入"));
			return;
		}
		// heat: the company's code picks the bill's prefix (HE the heating group, TE the thermo-electric one)
		boolean heatingGroup = "370101".equals(p.get("payCompany"));
		if (p.containsKey("familyName") && family(account, sort[0], number) == null) {
			families.computeIfAbsent(account, id -> new ArrayList<>()).add(new JSONObject().put("idNo", String.valueOf(++lastId))
					.put("familyName", p.get("familyName")).put("payNo", number).put("payName", bill.getString("hm"))
					.put("city", p.getOrDefault("city", "")).put("paySort", sort[0]).put("payType", "hot".equals(sort[0]) ? (heatingGroup ? "jnheat" : "jnthermo") : sort[0])
					.put("payUnit", p.getOrDefault("payCompany", p.getOrDefault("accoutingUnit", sort[5]))).put("userId", account));
		}
		String owed = bill.getString("zje");
		String billNo = ("hot".equals(sort[0]) ? (heatingGroup ? "HE" : "TE") : sort[0].substring(0, 2).toUpperCase()) + number;
		JSONObject reply = new JSONObject().put("zje", owed).put("zjeF2Y", owed).put("arrearage", owed).put("payAmount", owed)
				.put("chargefeeF2Y", owed).put("balanceF2Y", "0.00").put("hm", bill.getString("hm")).put("userName", bill.getString("hm"))
				.put("billNo", billNo).put("paymentTerm", new SimpleDateFormat("yyyyMM").format(new Date())).put("verify", backend.token());
		for (String key : new String[] { "gsh", "userNo", "userCard", "customerNum" }) {
			reply.put(key, number);
		}
		for (String key : new String[] { "suo", "WSuo", "finallyNum", "discount", "lateFee", "lastAdjust", "thisAdjust", "detailSerialNos",
				"detailLastAdjusts", "detailThisAmounts", "detailLateFees", "detailThisAdjusts" }) {
			reply.put(key, "");
		}
		reply.put("gasRecordOrder", billNo).put("HERecordOrder", billNo).put("PRecordOrder", billNo).put("year", reply.getString("paymentTerm"))
				.put("perPrice", owed).put("paymentCount", "1").put("numbers", "1").put("accoutingUnit", p.getOrDefault("accoutingUnit", ""));
		Backend.json(exchange, reply.toString());
	}

	/** Pays what the number owes (or the more that the person chose to pay) through the cashier; once paid it owes nothing. */
	private void payBill(String[] sort, Map<String, String> p, String account, HttpExchange exchange) throws Exception {
		String number = p.getOrDefault(sort[4], "");
		JSONObject bill = bills.getOrDefault(sort[0], new HashMap<>()).get(number);
		if (bill == null || new BigDecimal(bill.getString("zje")).signum() <= 0) {
			Backend.send(exchange, "text/html;charset=UTF-8",
					"<html><body><script>window.testform.send('该户号没有欠费');</script></body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BigDecimal amount = new BigDecimal(bill.getString("zje"));
		String chosen = p.getOrDefault("chargefeeF2Y", p.getOrDefault("arrearage", ""));
		if (chosen.matches("\\d+(\\.\\d+)?") && new BigDecimal(chosen).compareTo(amount) > 0) {
			amount = new BigDecimal(chosen);
		}
		String paid = amount.toPlainString();
		Wallet.get().cashier(exchange, p.get("sso_token"), account, sort[5], paid, sort[6], "缴费", "succ", () -> {
			synchronized (this) {
				try {
					record(account, sort[0], number, sort[6], paid);
					bill.put("zje", "0.00");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** Sells the product to the account through the cashier; once paid it is in the account's records. */
	private void buy(Map<String, String> p, String account, String kind, String number, String name, String amount, String seller,
			HttpExchange exchange) throws Exception {
		Wallet.get().cashier(exchange, p.get("sso_token"), account, seller, amount, name, "缴费", "succ", () -> {
			synchronized (this) {
				try {
					record(account, kind, number, name, amount);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private void record(String account, String kind, String number, String name, String amount) throws JSONException {
		bought.computeIfAbsent(account, id -> new ArrayList<>()).add(new JSONObject().put("paySort", kind).put("number", number).put("name", name)
				.put("amount", amount).put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	private JSONObject family(String account, String idNo) {
		for (JSONObject family : families.getOrDefault(account, new ArrayList<>())) {
			if (family.optString("idNo").equals(idNo)) {
				return family;
			}
		}
		return null;
	}

	private JSONObject family(String account, String paySort, String number) {
		for (JSONObject family : families.getOrDefault(account, new ArrayList<>())) {
			if (family.optString("paySort").equals(paySort) && family.optString("payNo").equals(number)) {
				return family;
			}
		}
		return null;
	}

	/** The carrier of a well-formed phone number by its prefix, or null when no carrier has the prefix. */
	private static String carrier(String phone) {
		for (String[] carrier : CARRIERS) {
			if (phone.matches("(" + carrier[1] + ")\\d{8}")) {
				return carrier[0];
			}
		}
		return null;
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("actionErrors", message).put("message", message).toString();
	}
}

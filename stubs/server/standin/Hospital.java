// Stands in for the hospital window's servers: the JSON host's hospital-card calls (each account's bound cards, the
// default one, the top-up through the wallet's cashier and its records) and the hospital's own interface (patient check, balance, departments, doctors'
// days and numbers, appointments and their cancelling, lab reports). It keeps the hospital's patients, their
// balances, appointments and reports in memory, so its answers follow from what it was told.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hospital implements Backend.Area {

	/** The hospital's departments: code and name. */
	private static final String[][] DEPARTMENTS = { { "0101", "内科" }, { "0201", "外科" }, { "0301", "儿科" } };
	/** Its doctors: code, name, department. */
	private static final String[][] DOCTORS = { { "1001", "王医生", "0101" }, { "1002", "李医生", "0101" }, { "2001", "赵医生", "0201" },
			{ "3001", "孙医生", "0301" } };
	/** The numbers a doctor gives a day: number and starting time. */
	private static final String[][] NUMBERS = { { "1", "08:00" }, { "2", "08:30" }, { "3", "09:00" } };

	private final Backend backend;
	/** card number -> {name, mzhm (outpatient number), zhye (balance), ljfy (all charged)} */
	private final Map<String, JSONObject> patients = new HashMap<>();
	/** account -> its bound cards {cardId, cardNo, mzhm, cardOwner, phone, isDefault, hospitalId} */
	private final Map<String, List<JSONObject>> cards = new HashMap<>();
	/** jlxh (a doctor's number on a day, "doctor_date_number") -> the mzhm that took it */
	private final Map<String, String> taken = new HashMap<>();
	/** mzhm -> appointments {yyxh_id, deptname, docname, yyrq, btime, etime, state} */
	private final Map<String, List<JSONObject>> appointments = new HashMap<>();
	/** mzhm -> lab reports {sqdh, xmmc, czlx, sqks, sqys, jcrq, items} */
	private final Map<String, List<JSONObject>> reports = new HashMap<>();
	/** account -> its top-ups of hospital cards {time, cost, cardNo, cardName, payState, writeoffState}, the last first */
	private final Map<String, List<JSONObject>> charges = new HashMap<>();
	private int next = 1;

	Hospital(Backend backend) {
		this.backend = backend;
	}

	@Override
	public void reset() {
		patients.clear();
		cards.clear();
		taken.clear();
		appointments.clear();
		reports.clear();
		charges.clear();
	}

	/** The hospital's record of a patient with a card, and the outpatient number it gives. */
	public String addPatient(String cardNo, String name) throws JSONException {
		String mzhm = String.format("%08d", next++);
		patients.put(cardNo, new JSONObject().put("name", name).put("mzhm", mzhm).put("zhye", "0.00").put("ljfy", "0.00"));
		return mzhm;
	}

	/** A lab report of the patient, as the hospital's laboratory files it: its items are name, value, range, unit. */
	public void addReport(String mzhm, String name, String date, String[]... items) throws JSONException {
		JSONArray data = new JSONArray();
		for (String[] item : items) {
			data.put(new JSONObject().put("xmmc", item[0]).put("xmqz", item[1]).put("ckfw", item[2]).put("xmdw", item[3]));
		}
		reports.computeIfAbsent(mzhm, k -> new ArrayList<>()).add(new JSONObject().put("sqdh", "L" + next++).put("xmmc", name).put("czlx", "检验")
				.put("sqks", "内科").put("sqys", "王医生").put("jcrq", date).put("items", data));
	}

	/** The patient's balance at the hospital. */
	public String balance(String cardNo) {
		return patients.get(cardNo).optString("zhye");
	}

	/** The appointments of the patient. */
	public List<JSONObject> appointments(String mzhm) {
		return appointments.getOrDefault(mzhm, new ArrayList<>());
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange) throws Exception {
		List<JSONObject> mine = cards.computeIfAbsent(String.valueOf(session.get("account")), k -> new ArrayList<>());
		switch (call) {
		case "getUserBindedHospitalCards.action":
			Backend.json(exchange, new JSONObject().put("bindedCards", new JSONArray(mine)).toString());
			return true;
		case "getDefaultBindedHospitalCard.action":
			JSONObject reply = new JSONObject();
			for (JSONObject card : mine) {
				if ("1".equals(card.getString("isDefault"))) {
					reply.put("defaultHospitalcard", card);
				}
			}
			Backend.json(exchange, reply.toString());
			return true;
		case "bindHospitalCard.action":
			JSONObject patient = patients.get(p.get("cardNo"));
			if (patient == null || !patient.getString("name").equals(p.get("cardOwner"))) {
				Backend.json(exchange, new JSONObject().put("error", "true").put("message", "一卡通信息有误").toString());
				return true;
			}
			mine.add(new JSONObject().put("cardId", "C" + next++).put("cardNo", p.get("cardNo")).put("mzhm", patient.getString("mzhm"))
					.put("cardOwner", p.get("cardOwner")).put("phone", p.get("phone")).put("isDefault", "1".equals(p.get("isdefault")) ? "1" : "0")
					.put("hospitalId", p.get("hospitalId")));
			Backend.json(exchange, new JSONObject().put("result", "success").toString());
			return true;
		case "setDefaultUserBindedHospitalCard.action":
		case "deBindHospitalCard.action":
			JSONObject chosen = null;
			for (JSONObject card : mine) {
				if (card.getString("cardId").equals(p.get("cardId"))) {
					chosen = card;
				}
			}
			if (chosen == null) {
				Backend.json(exchange, new JSONObject().put("result", "fail").toString());
				return true;
			}
			if (call.startsWith("de")) {
				mine.remove(chosen);
			} else {
				for (JSONObject card : mine) {
					card.put("isDefault", card == chosen ? "1" : "0");
				}
			}
			Backend.json(exchange, new JSONObject().put("result", "success").toString());
			return true;
		case "goToWalletcoGateway.action":
			JSONObject charged = null;
			for (JSONObject card : mine) {
				if (card.getString("cardId").equals(p.get("cardId"))) {
					charged = card;
				}
			}
			if (charged == null || !p.getOrDefault("cost", "").matches("\\d+(\\.\\d{1,2})?")) {
				Backend.send(exchange, "text/html;charset=UTF-8", "<html><body><p>充值信息有误</p></body></html>".getBytes("UTF-8"));
				return true;
			}
			JSONObject card = charged;
			JSONObject holder = patients.get(card.getString("cardNo"));
			BigDecimal cost = new BigDecimal(p.get("cost"));
			Wallet.get().cashier(exchange, p.get("sso_token"), session.get("account"), "山东大学第二医院", p.get("cost"), "一卡通充值", "消费", "succ",
					() -> {
						try {
							holder.put("zhye", new BigDecimal(holder.getString("zhye")).add(cost).toString());
							charges.computeIfAbsent(session.get("account"), k -> new ArrayList<>()).add(0, new JSONObject()
									.put("time", LocalDate.now().toString()).put("cost", cost.toString()).put("cardNo", card.getString("cardNo"))
									.put("cardName", card.getString("cardOwner")).put("payState", "支付成功").put("writeoffState", "充值成功"));
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					});
			return true;
		case "getHospitalChargeRecords.action":
			List<JSONObject> all = charges.getOrDefault(session.get("account"), new ArrayList<>());
			int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
			int from = Math.min(all.size(), (Integer.parseInt(p.getOrDefault("pageIndex", "1")) - 1) * size);
			Backend.json(exchange, new JSONObject().put("chargeRecords", new JSONArray(all.subList(from, Math.min(all.size(), from + size)))).toString());
			return true;
		case "CheckUserInfo.php":
			patient = patients.get(p.get("brkh"));
			JSONArray found = new JSONArray();
			if (patient != null && patient.getString("name").equals(p.get("brxm"))) {
				found.put(new JSONObject().put("mzhm", patient.getString("mzhm")).put("brxm", p.get("brxm")));
			}
			Backend.json(exchange, new JSONObject().put("data", found).toString());
			return true;
		case "gh_MoneyLeft.php":
			patient = patients.get(p.get("idcard"));
			Backend.json(exchange, new JSONArray().put(patient == null ? new JSONObject().put("code", "-1").put("message", "无此卡信息")
					: new JSONObject().put("code", "0").put("data", new JSONArray().put(new JSONObject().put("brkh", p.get("idcard"))
							.put("zhye", patient.getString("zhye")).put("ljfy", patient.getString("ljfy"))))).toString());
			return true;
		case "GetYyksListJson.php":
			JSONArray list = new JSONArray();
			for (String[] department : DEPARTMENTS) {
				list.put(new JSONObject().put("ghks", department[0]).put("ksmc", department[1]));
			}
			raw(exchange, new JSONObject().put("data", list));
			return true;
		case "GetYshyqknewJson.php":
			list = new JSONArray();
			for (String[] doctor : DOCTORS) {
				if (doctor[2].equals(p.get("ls_ghks"))) {
					list.put(new JSONObject().put("ysdm", doctor[0]).put("ysxm", doctor[1]).put("gzrq", p.get("ldt_begin")).put("zblb", "1"));
				}
			}
			raw(exchange, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("ysnewlist", list))));
			return true;
		case "GetYshymxJson.php":
			list = new JSONArray();
			for (String[] doctor : DOCTORS) {
				for (String[] number : doctor[0].equals(p.get("ls_ysdm")) ? NUMBERS : new String[0][]) {
					String jlxh = doctor[0] + "_" + p.get("ldt_gzrq") + "_" + number[0];
					list.put(new JSONObject().put("jlxh", jlxh).put("ysdm", doctor[0]).put("ysxm", doctor[1]).put("zblb", "1")
							.put("gzrq", p.get("ldt_gzrq")).put("sxh", number[0]).put("qssj", p.get("ldt_gzrq") + " " + number[1])
							.put("brxm", taken.containsKey(jlxh) ? "已约" : ""));
				}
			}
			raw(exchange, new JSONObject().put("data", list));
			return true;
		case "getYyghJson.php":
			String jlxh = p.getOrDefault("ll_hyxh", "");
			String[] parts = jlxh.split("_");
			String[] doctor = doctor(parts[0]);
			if (doctor == null || parts.length < 3) {
				raw(exchange, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("returninfo", "0")))
						.put("header", new JSONObject().put("errreason", "号源不存在")));
			} else if (taken.containsKey(jlxh)) {
				raw(exchange, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("returninfo", "0")))
						.put("header", new JSONObject().put("errreason", "该号源已约满")));
			} else {
				taken.put(jlxh, p.get("ls_mzhm"));
				String time = NUMBERS[Integer.parseInt(parts[2]) - 1][1];
				appointments.computeIfAbsent(p.get("ls_mzhm"), k -> new ArrayList<>()).add(new JSONObject().put("yyxh_id", jlxh)
						.put("deptname", department(doctor[2])).put("docname", doctor[1]).put("yyrq", LocalDate.parse(parts[1]).format(DateTimeFormatter.ofPattern("yyyy/M/d")) + " " + time + ":00").put("btime", time)
						.put("etime", time).put("state", ""));
				raw(exchange, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("returninfo", jlxh))).put("header", new JSONObject()));
			}
			return true;
		case "gh_OrderList.php":
			raw(exchange, new JSONObject().put("code", "0").put("data", new JSONArray(appointments(p.get("id")))).put("header", new JSONObject()));
			return true;
		case "cancelYyghJson.php":
			for (JSONObject appointment : appointments(p.get("ls_mzhm"))) {
				if (appointment.getString("yyxh_id").equals(p.get("ll_yyxh")) && appointment.getString("state").isEmpty()) {
					appointment.put("state", "已取消");
					taken.remove(p.get("ll_yyxh"));
					// as the booking's detail reads it: code -4 a cancel done, returninfo the title, errreason the message
					raw(exchange, new JSONObject().put("code", "-4").put("description", "取消预约成功")
							.put("data", new JSONArray().put(new JSONObject().put("returninfo", "取消成功"))).put("header", new JSONObject().put("errreason", "取消预约成功")));
					return true;
				}
			}
			raw(exchange, new JSONObject().put("code", "0").put("description", "预约不存在或已取消")
					.put("data", new JSONArray().put(new JSONObject().put("returninfo", "取消失败"))).put("header", new JSONObject().put("errreason", "预约不存在或已取消")));
			return true;
		case "GetLisList.php":
			list = new JSONArray();
			for (JSONObject report : reports.getOrDefault(p.get("mzhm"), new ArrayList<>())) {
				list.put(new JSONObject(report.toString()).put("items", (Object) null));
			}
			Backend.json(exchange, new JSONObject().put("code", "0").put("data", list).put("header", new JSONObject()).toString());
			return true;
		case "GetLisDetail.php":
			for (List<JSONObject> filed : reports.values()) {
				for (JSONObject report : filed) {
					if (report.getString("sqdh").equals(p.get("sqdh"))) {
						Backend.json(exchange, new JSONObject().put("code", "0").put("data", report.getJSONArray("items")).put("header", new JSONObject()).toString());
						return true;
					}
				}
			}
			Backend.json(exchange, new JSONObject().put("code", "-1").put("data", new JSONArray()).put("header", new JSONObject()).toString());
			return true;
		default:
			if (call.matches("news_[1-5]\\.html")) {
				Backend.send(exchange, "text/html;charset=UTF-8", ("<html><body>" + call + "</body></html>").getBytes("UTF-8"));
				return true;
			}
			return false;
		}
	}

	private static String[] doctor(String code) {
		for (String[] doctor : DOCTORS) {
			if (doctor[0].equals(code)) {
				return doctor;
			}
		}
		return null;
	}

	private static String department(String code) {
		for (String[] department : DEPARTMENTS) {
			if (department[0].equals(code)) {
				return department[1];
			}
		}
		return "";
	}

	/** A reply of the hospital's interface as xUtils reads it, plain JSON. */
	private static void raw(HttpExchange exchange, JSONObject reply) throws Exception {
		Backend.send(exchange, "application/json;charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}

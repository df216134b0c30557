// Stands in for the JSON host's family annual ticket order (confirm_pay_qz.action): the order that ChildTicketActivity
// posts through the cashier (WebEcpay) is checked (218 yuan a ticket) and served as the wallet's cashier page; once it
// is paid, the money is the ticket seller's.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

class ChildTickets implements Backend.Area {

	private static final int PRICE = 218;

	@Override
	public void reset() {
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange)
			throws Exception {
		if (!call.equals("confirm_pay_qz.action") || session.get("account") == null) {
			return false;
		}
		int count = Integer.parseInt(p.getOrDefault("num", "0"));
		if (count < 1 || !p.getOrDefault("arrearage", "").equals(String.valueOf(PRICE * count)) || p.getOrDefault("userName", "").isEmpty()
				|| p.getOrDefault("mobile", "").isEmpty() || ("1".equals(p.get("QType")) && p.getOrDefault("address", "").isEmpty())) {
			Backend.send(exchange, "text/html;charset=UTF-8", "<html><body><p>订单信息有误</p></body></html>".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		Wallet.get().cashier(exchange, p.get("sso_token"), session.get("account"), "亲子年票", p.get("arrearage"), "亲子年票" + count + "张", "消费", "succ", null);
		return true;
	}
}

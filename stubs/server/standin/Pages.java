// Stands in for the outside web pages and the lists that point at them: the ECM information list (ecmInformationListUrl)
// and banner list (ecmScrollImageUrl), the car-service entries of the JSON host (h5PageUrl: the signed address of
// each car page), the parking search (parkingUrl), and a plain page for each address the app loads into its
// WebViews (service centre, fee pages, tax, social insurance, car pages, the payment agreement). Parking lots are kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pages implements Backend.Area {

	/** The car pages by the entry's action: wzcx violations, fddj tickets, njcs inspection, gjmc car sale, jzkf points, jyk oil card. */
	private static final String[] CAR_PAGES = { "wzcxH5.action", "fddjH5.action", "njcsH5.action", "gjmcH5.action", "jzkfH5.action", "jykH5.action" };

	/** The pages the WebViews load by address: service centre, fee pages, tax, social insurance, the bills' payment agreement. */
	private static final List<String> PAGES = Arrays.asList("serviceCenter.html", "reg.exam.ExamFind.cmd", "h5.application.H5ApplicationCmd.cmd",
			"h5.InsuredInfoQuery.cmd", "h5.LHJYInsuredInfoQuery.cmd", "payProtocol.html");

	private final Backend backend;
	/** parkId -> {co "lat,lng", parkName, price, spare, time, total} */
	final Map<String, JSONObject> parks = new LinkedHashMap<>();
	/** The ids of the banners the home page slides. */
	public final List<String> banners = new ArrayList<>();

	Pages(Backend backend) {
		this.backend = backend;
		reset();
	}

	@Override
	public boolean handle(String call, Map<String, String> p, JSONObject in, Map<String, String> session, HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		switch (call) {
		case "ecm.service.broadcast.InformationService.html?list":
			backend.signed(exchange, new JSONObject().put("infolist", new JSONArray()
					.put(new JSONObject().put("id", "1").put("ClickUrl", backend.url + "/page/anniversary.html"))
					.put(new JSONObject().put("id", "2").put("ClickUrl", backend.url + "/page/culture.html"))));
			return true;
		case "ecm.service.broadcast.AdvertiseService.html?scrollImage":
			JSONArray banners = new JSONArray();
			for (String id : this.banners) {
				banners.put(new JSONObject().put("id", id).put("Imgurl", backend.url + "/res/start_page.png")
						.put("ClickUrl", backend.url + "/page/banner" + id + ".html"));
			}
			backend.signed(exchange, new JSONObject().put("infolist", banners));
			return true;
		case "queryPark.action":
			String[] co = p.getOrDefault("co", "0,0").split(",");
			JSONObject found = new JSONObject();
			for (String id : parks.keySet()) {
				JSONObject park = new JSONObject(parks.get(id).toString());
				String[] at = park.getString("co").split(",");
				double meters = 111000 * Math.hypot(Double.parseDouble(at[0]) - Double.parseDouble(co[0]),
						Double.parseDouble(at[1]) - Double.parseDouble(co[1]));
				if (meters < 5000) {
					found.put(id, park.put("parkId", id).put("distance", Math.round(meters) + "米"));
				}
			}
			Backend.json(exchange, found.toString());
			return true;
		}
		for (String page : CAR_PAGES) {
			if (call.equals(page)) {
				String account = session.get("account");
				if (account == null) {
					Backend.json(exchange, "sessiontimeout");
					return true;
				}
				String time = String.valueOf(System.currentTimeMillis());
				Backend.json(exchange, new JSONObject().put("wzh5Url", backend.url + "/h5/" + page.replace(".action", ".html") + "?channel=elife")
						.put("user", account).put("userid", backend.accounts.get(account).getString("accountCode")).put("timesp", time)
						.put("sign", sign(account + time)).toString());
				return true;
			}
		}
		if (path.startsWith("/page/") || path.startsWith("/h5/") || PAGES.contains(path.substring(path.lastIndexOf('/') + 1))) {
			String text = "<html><body><p>" + path + "</p></body></html>";
			Backend.send(exchange, "text/html;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		return false;
	}

	/** The car pages' sign: SHA-1 hex of the user and the time. */
	static String sign(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Override
	public void reset() {
		banners.clear();
		banners.addAll(Arrays.asList("1", "3", "6", "9"));
		parks.clear();
		try {
			parks.put("P001", new JSONObject().put("co", "39.915,116.404").put("parkName", "中心广场停车场").put("price", 5).put("spare", 12)
					.put("time", "00:00-24:00").put("total", 200));
			parks.put("P002", new JSONObject().put("co", "39.925,116.414").put("parkName", "东门停车场").put("price", 3).put("spare", 0)
					.put("time", "07:00-22:00").put("total", 80));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

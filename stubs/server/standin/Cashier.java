// Does the part of a payment page that its script does in a browser (Robolectric's WebView loads and runs nothing):
// takes the page the screen's WebView shows (loaded as data, or fetched from its address with the WebView's cookie),
// submits its form with the pay password to the stand-in, shows the page that comes back, and hands what that page's
// script sends to the JavaScript object "testform" that the screen registered. Every payment of the app goes this way.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

public final class Cashier {

	private static final Pattern FORM = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">");
	private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"/>");
	private static final Pattern SEND = Pattern.compile("window\\.testform\\.send\\('((?:[^'\\\\]|\\\\.)*)'\\)");

	private Cashier() {
	}

	/** Pays the page that the screen's WebView shows with the pay password; returns the page that came back. */
	public static String pay(Activity screen, String seal) throws Exception {
		WebView web = webView(screen.getWindow().getDecorView());
		AppStart.idleUntil(() -> page(web) != null);
		String page = page(web);
		if (page.startsWith("http")) {
			page = send(page, CookieManager.getInstance().getCookie(page), null);
		}
		Matcher form = FORM.matcher(page);
		if (!form.find()) {
			throw new AssertionError("no payment form in " + page);
		}
		StringBuilder fields = new StringBuilder("seal=" + URLEncoder.encode(seal, "UTF-8"));
		for (Matcher hidden = HIDDEN.matcher(page); hidden.find();) {
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		// Unlike a browser, this does not resolve a relative action against the page, and it sends
		// only hidden inputs that match HIDDEN.
		String reply = send(form.group(1), null, fields.toString());
		web.loadDataWithBaseURL(null, reply, "text/html", "utf-8", null);
		Matcher script = SEND.matcher(reply);
		if (script.find()) {
			Object bridge = shadowOf(web).getJavascriptInterface("testform");
			Method send = bridge.getClass().getMethod("send", String.class);
			send.setAccessible(true);
			// Only the first send is passed on and only \' is unescaped, where a browser decodes
			// every escape.
			send.invoke(bridge, script.group(1).replace("\\'", "'"));
		}
		return reply;
	}

	/** The page the WebView was last given as data, else the address it last loaded, or null. */
	private static String page(WebView web) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		return data != null ? data.data : shadowOf(web).getLastLoadedUrl();
	}

	/** GETs the address (with the cookie) or POSTs the form fields to it, and returns the page. */
	private static String send(String url, String cookie, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

package com.elvitor.easylife.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.util.Log;

import com.elvitor.easylife.crypto.ssl.TlsSocketFactory;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class KeepLoginService extends Service {

	/**
	 * Set by openPostConnection and read by requestUnionSession or requestEasySession right after,
	 * so an open call must always precede the read.
	 */
	private HttpURLConnection connection;
	/**
	 * Same hand-off as connection, filled by openHttpsUnionConnection or openHttpsEasyConnection.
	 */
	private HttpsURLConnection httpsConnection;
	private Thread keepAliveThread;
	/**
	 * Cleared by onDestroy. The loop checks it only at the top of each cycle, so the thread ends
	 * after its current request and sleep finish.
	 */
	private boolean running = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Guards against starting a second loop thread for the same service instance.
		if (keepAliveThread == null) {
			keepAliveThread = new Thread() {

				@Override
				public void run() {
					Log.e("keep", "该服务已启动");
					while (running) {

						if (ServerUrls.getInstance().ecmAccountTestUrl().contains("https://")) {
							requestHttpsUnionSession(ServerUrls.getInstance().ecmAccountTestUrl());
						} else {
							requestUnionSession(ServerUrls.getInstance().ecmAccountTestUrl());
						}
						if (ServerUrls.getInstance().jsonKeepSessionUrl().contains("https://")) {
							requestHttpsEasySession(ServerUrls.getInstance().jsonKeepSessionUrl());
						} else {
							requestEasySession(ServerUrls.getInstance().jsonKeepSessionUrl());
						}

						try {
							// 3 × 60 × 1000 = 180000 ms, so one cycle every three minutes plus
							// request time. An interrupt is only logged, and the loop goes on to
							// re-check running.
							Thread.sleep(3 * 60 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			keepAliveThread.start();
		}
	}

	/**
	 * POSTs to path with the stored union_session cookie and, on a 200 reply, saves the JSESSIONID
	 * from Set-Cookie back as union_session. Errors are logged, not thrown, so the loop keeps
	 * running.
	 */
	private void requestUnionSession(String path) {

		try {
			openPostConnection(path, "union");
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			// getResponseCode sends the request and waits for the reply, bounded by the 10 s
			// connect and 5 s read timeouts set when opening.
			if (connection.getResponseCode() == 200) {

				String strCookie = connection.getHeaderField("Set-Cookie");

				// Skips a missing header, the literal text "null", an empty header and any cookie
				// without JSESSIONID, so an old stored session is replaced only by a real new one.
				if (strCookie != null && !strCookie.equals("null") && !strCookie.equals("")
						&& strCookie.contains("JSESSIONID=")) {

					// Extracts the JSESSIONID value. For "JSESSIONID=abc;Path=/", index is 0,
					// index1 is 14, and substring(11, 14) gives "abc". A cookie with no ';' after
					// the value is read to the end of the string.
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					if (index1 < 0) {
						index1 = strCookie.length();
					}
					String jsessionid = strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo",
							Context.MODE_PRIVATE);
					Editor editor = sharepreferences.edit();
					editor.putString("union_session", jsessionid);
					// commit writes synchronously, so the value is in place before the next
					// request reads it.
					editor.commit();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		connection.disconnect();

	}

	/**
	 * HTTPS twin of requestUnionSession. It uses the host-checked connection from
	 * openHttpsUnionConnection and also stores the result as union_session.
	 */
	private void requestHttpsUnionSession(String path) {

		try {
			openHttpsUnionConnection(path);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (httpsConnection.getResponseCode() == 200) {

				String strCookie = httpsConnection.getHeaderField("Set-Cookie");

				if (strCookie != null && !strCookie.equals("null") && !strCookie.equals("")
						&& strCookie.contains("JSESSIONID=")) {

					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					if (index1 < 0) {
						index1 = strCookie.length();
					}
					String jsessionid = strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo",
							Context.MODE_PRIVATE);
					Editor editor = sharepreferences.edit();
					editor.putString("union_session", jsessionid);
					editor.commit();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpsConnection.disconnect();

	}

	/**
	 * Same as requestUnionSession but for the second server. The "elife" flag makes
	 * openPostConnection send easy_session, and the new value is saved under easy_session.
	 */
	private void requestEasySession(String path) {

		try {
			openPostConnection(path, "elife");
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (connection.getResponseCode() == 200) {

				String strCookie = connection.getHeaderField("Set-Cookie");

				if (strCookie != null && !strCookie.equals("null") && !strCookie.equals("")
						&& strCookie.contains("JSESSIONID=")) {

					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					if (index1 < 0) {
						index1 = strCookie.length();
					}
					String jsessionid = strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo",
							Context.MODE_PRIVATE);
					Editor editor = sharepreferences.edit();
					editor.putString("easy_session", jsessionid);
					editor.commit();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		connection.disconnect();
	}

	/**
	 * HTTPS twin of requestEasySession. It uses openHttpsEasyConnection and saves the new
	 * JSESSIONID as easy_session.
	 */
	private void requestHttpsEasySession(String path) {

		try {
			openHttpsEasyConnection(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (httpsConnection.getResponseCode() == 200) {

				String strCookie = httpsConnection.getHeaderField("Set-Cookie");

				if (strCookie != null && !strCookie.equals("null") && !strCookie.equals("")
						&& strCookie.contains("JSESSIONID=")) {

					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					if (index1 < 0) {
						index1 = strCookie.length();
					}
					String jsessionid = strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo",
							Context.MODE_PRIVATE);
					Editor editor = sharepreferences.edit();
					editor.putString("easy_session", jsessionid);
					editor.commit();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpsConnection.disconnect();
	}

	/**
	 * Builds a form-encoded POST connection with caching off and stores it in the connection field
	 * as well as returning it. The connect timeout is 10000 ms and the read timeout 5000 ms.
	 */
	private HttpURLConnection openPostConnection(String url, String flag) throws Exception {

		URL postUrl = new URL(url);
		connection = (HttpURLConnection) postUrl.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		String jsessionid;

		// Only the exact value "union" selects union_session; any other flag, such as "elife",
		// selects easy_session.
		if (flag.equals("union")) {
			jsessionid = sharepreferences.getString("union_session", "");
		} else {
			jsessionid = sharepreferences.getString("easy_session", "");
		}

		// With no stored session the Cookie header is left off, so the server can start a new
		// session and return it in Set-Cookie.
		if (jsessionid != null && !jsessionid.equals("")) {
			connection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}

		connection.setConnectTimeout(10000);
		connection.setReadTimeout(5000);

		return connection;
	}

	private HttpsURLConnection openHttpsUnionConnection(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		boolean allowAllSSL = false;
		TlsSocketFactory socketFactory = new TlsSocketFactory(rootTrustStore, currTrustStore, allowAllSSL);
		URL postUrl = new URL(url);
		httpsConnection = (HttpsURLConnection) postUrl.openConnection();
		// The verifier accepts a host only when it equals the configured ECM host and the
		// platform's default verifier also accepts the session. Failing either check rejects the
		// connection.
		httpsConnection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				if(ServerUrls.getInstance().getEcmHost().equals(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)){
					return true;
				}else {
					return false;
				}
			}
		});
		httpsConnection.setDoOutput(true);
		httpsConnection.setDoInput(true);
		httpsConnection.setRequestMethod("POST");
		httpsConnection.setUseCaches(false);
		httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		// Unlike openPostConnection, this method always sends union_session.
		String jsessionid = sharepreferences.getString("union_session", "");

		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConnection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}

		httpsConnection.setConnectTimeout(10000);
		httpsConnection.setReadTimeout(5000);

		return httpsConnection;
	}

	/**
	 * Same setup as openHttpsUnionConnection, but the hostname must equal the JSON host and the
	 * cookie sent is easy_session.
	 */
	private HttpsURLConnection openHttpsEasyConnection(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		boolean allowAllSSL = false;
		TlsSocketFactory socketFactory = new TlsSocketFactory(rootTrustStore, currTrustStore, allowAllSSL);
		URL postUrl = new URL(url);
		httpsConnection = (HttpsURLConnection) postUrl.openConnection();
		httpsConnection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				if(ServerUrls.getInstance().getJsonHost().equals(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)){
					return true;
				}else {
					return false;
				}
			}
		});
		httpsConnection.setDoOutput(true);
		httpsConnection.setDoInput(true);
		httpsConnection.setRequestMethod("POST");
		httpsConnection.setUseCaches(false);
		httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		String jsessionid = sharepreferences.getString("easy_session", "");

		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConnection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}

		httpsConnection.setConnectTimeout(10000);
		httpsConnection.setReadTimeout(5000);

		return httpsConnection;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	/**
	 * Implements callBack as a no-op that discards the result string.
	 */
	private class EmptyCallbackListener implements UnionHttpConnection.CallbackListener {
		@Override
		public void callBack(String result) {
		}
	}

	/**
	 * No-op result callback that ignores the returned string.
	 */
	private class EmptyResultCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
		}
	}
}

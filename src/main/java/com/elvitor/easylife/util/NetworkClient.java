/*
 * Sends POST requests over HTTP or HTTPS and returns the response as text, decodes image responses
 * into bitmaps, and uploads files as multipart form data. Each public entry point picks a private
 * http or https variant from the URL scheme. That variant opens and configures a connection
 * through an open* helper, writes the body, and reads the whole response on HTTP 200. It then
 * saves any JSESSIONID from Set-Cookie into the "pkinfo" SharedPreferences and maps certain JSON
 * error bodies to fixed token strings. The open* helpers read that saved session back and send it
 * as a Cookie header, so a session captured by one call is replayed by the next call to the same
 * host group; several helpers leave the live connection in an instance field that the caller reads
 * afterwards, so one instance serves one request at a time.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elvitor.easylife.R;
import com.elvitor.easylife.crypto.ssl.TlsSocketFactory;
import com.elvitor.easylife.model.ServerUrls;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络连接，获取文本和图片，上传文件
 * 
 */
public class NetworkClient {
	// 连接成功后，服务端传回的头像
	private Bitmap avatarBitmap;

	/**
	 * Set by postForImage only when the URL contains "method=avatar"; it is null before such a
	 * call, and becomes null when the returned bytes cannot be decoded as an image.
	 */
	public Bitmap getAvatarBitmap() {
		return avatarBitmap;
	}

	// 连接超时
	private final int connectTimeout = 15000;
	// 读取超时
	private final int readTimeout = 15000;
	// 字符集
	private final String charset = "utf-8";
	@SuppressWarnings("unused")
	private final String appKey = "YOUR_APP_KEY";
	/**
	 * Every multipart part starts with boundaryPrefix + boundary + lineEnd, and the body ends with
	 * boundaryPrefix + boundary + boundaryPrefix. The Content-Type header set in openHttpMultipart
	 * and openHttpsMultipart carries this same boundary value, so editing it here changes the
	 * header and the body delimiters together.
	 */
	private String boundary = "--------httppost123", boundaryPrefix = "--",
			lineEnd = "\r\n";// 上传文件的分隔带
	/**
	 * Used to open the "pkinfo" SharedPreferences that hold session ids and the public key, and to
	 * load the network_error string resource.
	 */
	private Context context;
	// 最后一次获取的图片
	public static Bitmap lastBitmap;
	/**
	 * Written by openHttpPost and openHttpMultipart and read afterwards by postHttp,
	 * uploadFilesHttp and uploadFileHttp. Starting a second request on the same instance before
	 * the first finishes replaces the connection the first one is still using.
	 */
	private HttpURLConnection httpConnection;
	/**
	 * Plays the same role as httpConnection for the HTTPS helpers openHttpsPost and
	 * openHttpsMultipart, and is read by postHttps, uploadFilesHttps and uploadFileHttps.
	 */
	private HttpsURLConnection httpsConnection;
	/**
	 * Holds the stream of the file currently being copied by the multi-file upload loops; each
	 * iteration opens a new stream and closes it once the read reaches end of file.
	 */
	private FileInputStream fileStream;

	/**
	 * The context is kept for the client's lifetime and is used on every response that carries a
	 * cookie or a handled error code.
	 */
	public NetworkClient(Context context) {
		this.context = context;
	}

	/**
	 * HTTP POST,获取文本
	 * 
	 * @param path
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return String 服务器返回的错误在JSON中
	 */
	@SuppressWarnings("resource")
	private String postHttp(String path, String params) {
		// 返回 “none”代表因网络原因没有取得数据
		String content = "none";
		// Called before openHttpPost, so whatever it changes is already in place when the URL
		// connection is created.
		AppUtil.clearProxySettings();
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		try {
			// openHttpPost stores the connection in httpConnection, and that field, not the return
			// value, is used below. It also adds the saved JSESSIONID cookie for the URL's host
			// group.
			openHttpPost(path);
			// 产生一个数据流对象，用来向服务端传送数据
			DataOutputStream dos = new DataOutputStream(
					httpConnection.getOutputStream());
			// writeBytes sends only the low eight bits of each char, so params must already be
			// form-encoded ASCII, for example "name=a%20b&id=3"; any character above 0xFF would
			// reach the server altered.
			dos.writeBytes(params);
			dos.flush();
			// Closing the output stream ends the request body before the response is read below.
			dos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// Only a 200 status is read. Any other status, or an exception, leaves content as
			// "none", so the return value does not distinguish a 404 from a dropped connection.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpConnection.getInputStream();
				// all collects the body. Each pass allocates an array red bytes longer, copies the
				// earlier bytes from tempAll, and appends the new chunk at the end; tempAll is
				// then refreshed. Example: reads of 1024 and then 300 bytes give all lengths of
				// 1024 and then 1324, with the 300 bytes placed at offset 1024.
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				// Decoded as UTF-8 regardless of any charset the server declares.
				content = new String(all, "UTF-8");
				// When the server sends several Set-Cookie headers, getHeaderField returns the
				// last one, and only that header is searched for JSESSIONID.
				String strCookie = httpConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					// Takes the text between "JSESSIONID=" and the next ';' or the end of the header. The 11 is the length
					// of "JSESSIONID=". For example, "JSESSIONID=ab12; Path=/" stores "ab12".
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					// Written to the same "pkinfo" file that the open* helpers read when they
					// build the Cookie header of the next request.
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// The host test is a substring search over the whole URL. URLs containing the
					// SSO host store into "sso_cookie" and every other URL stores into
					// "union_session", which mirrors the choice made in openHttpPost.
					if (path
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					// commit writes to storage synchronously before returning, so the new session
					// is persisted before this method continues.
					editor.commit();
				}
				// A body that is not a JSON object throws JSONException here, which is ignored, so
				// plain-text responses come back unchanged in content.
				try {
					JSONObject jsonObject = new JSONObject(content);
					// optString turns a JSON boolean or number into text, so "error":true and
					// "error":"true" both match, as do "code":500 and "code":"500". A missing key
					// yields "", so {"error":"true"} with no code matches no branch and the body
					// is returned as read.
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							// Stores the value of "key" ("" when it is absent) as "publickey". It
							// then overwrites "message" with the localized network_error text and
							// returns the re-serialised JSON instead of a token.
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							content = jsonObject.toString();
						}
					}
					// Checked only after the "error" block. A body that matches "500" or "Key003"
					// returns that token first, while a body with code "222" and sso_code "176"
					// stores the public key and then still returns "ssodeskeynoset".
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			} else {
				// Non-200 statuses are only logged under the tag "neterror"; content stays "none".
				int netError = httpConnection.getResponseCode();
				Log.d("neterror", "neterror" + netError);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the connection held in httpConnection once the response has been read or has
		// failed.
		httpConnection.disconnect();
		return content;
	}

	/**
	 * HTTPS POST,获取文本
	 * 
	 * @param path
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return String 服务器返回的错误在JSON中
	 */
	@SuppressWarnings("resource")
	private String postHttps(String path, String params) {
		// 返回 “none”代表因网络原因没有取得数据
		String content = "none";
		// Runs before openHttpsPost creates the connection, matching the order used in postHttp.
		AppUtil.clearProxySettings();
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		try {
			// openHttpsPost stores the connection in httpsConnection and installs a hostname
			// verifier that accepts only the SSO and ECM hosts before any byte is written.
			openHttpsPost(path);
			// 产生一个数据流对象，用来向服务端传送数据
			DataOutputStream dos = new DataOutputStream(
					httpsConnection.getOutputStream());
			// As in postHttp, params must already be ASCII form data, because writeBytes keeps
			// only the low byte of each char.
			dos.writeBytes(params);
			dos.flush();
			dos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// Unlike postHttp, a non-200 status is not logged; content simply stays "none".
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpsConnection.getInputStream();
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				// Same growing-array accumulation as postHttp: each chunk of red bytes is appended
				// after the bytes already saved in tempAll.
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				content = new String(all, "UTF-8");
				// Example: a header of "JSESSIONID=x9" with no attributes has no ';' after the
				// name, so index1 is -1 and the id runs to the end, giving "x9".
				String strCookie = httpsConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// The choice between "sso_cookie" and "union_session" is made by searching the
					// request URL for the SSO host, the same test the open* helpers use when
					// sending the cookie.
					if (path
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					// Parse failures are swallowed, so only a JSON-object body can be turned into
					// a token.
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.has("error")) {
						// Checked in this order: code "500" returns "sessiontimeout", "Key003"
						// returns "uniondeskeynoset", and "222" stores the public key and rewrites
						// the message.
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							content = jsonObject.toString();
						}
					}
					// Either "176" or "174" under sso_code, together with sso_error "true",
					// returns the same "ssodeskeynoset" token.
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases httpsConnection after the response has been read or the read has failed.
		httpsConnection.disconnect();
		return content;
	}

	/**
	 * POST 获取图片(HTTP)
	 * 
	 * @param urlPath
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return 成功返回ok，否则返回none
	 * 
	 */
	@SuppressWarnings("resource")
	private String postHttpBitmap(String urlPath, String params) {
		// Stays "none" unless the server answers 200. On success it becomes "ok", and the image is
		// placed in a field rather than returned.
		String content = "none";
		AppUtil.clearProxySettings();
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		HttpURLConnection urlConnection = null;
		try {
			// openHttpPostConnection returns a new local connection and leaves the httpConnection
			// field untouched, so this path does not share that field with the text and upload
			// methods.
			urlConnection = openHttpPostConnection(urlPath);
			// 产生一个数据流对象，用来向服务端传送数据
			DataOutputStream dos = new DataOutputStream(
					urlConnection.getOutputStream());
			dos.writeBytes(params);
			dos.flush();
			dos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// urlConnection is local here, set by openHttpPostConnection above.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = urlConnection.getInputStream();
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				byte[] all = {};
				int red = 0;
				// Collects the raw image bytes with the same append-by-copy loop used for text
				// responses.
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				// A URL containing "method=avatar" anywhere, for example in its query string,
				// fills the per-instance avatarBitmap. Every other image URL overwrites the static
				// lastBitmap. decodeByteArray returns null for bytes it cannot decode, and that
				// null replaces the earlier bitmap.
				if (urlPath.contains("method=avatar")) {
					avatarBitmap = BitmapFactory.decodeByteArray(all, 0,
							all.length);
				} else {
					lastBitmap = BitmapFactory.decodeByteArray(all, 0,
							all.length);
				}
				// Set before the cookie is examined, so a successful image read reports "ok" to
				// postForImage callers.
				content = "ok";
				// Image responses can also carry a new session id, stored by the same rule as the
				// text requests.
				String strCookie = urlConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// URLs containing the SSO host store into "sso_cookie", and all others store
					// into "union_session".
					if (urlPath
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							content = jsonObject.toString();
						}
					}
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the local connection once the image and its headers have been processed.
		urlConnection.disconnect();
		return content;
	}

	/**
	 * POST 获取图片(HTTPS)
	 * 
	 * @param urlPath
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return 成功返回ok，否则返回none
	 * 
	 */
	@SuppressWarnings("resource")
	private String postHttpsBitmap(String urlPath, String params) {
		// Stays "none" unless a 200 response is read, mirroring postHttpBitmap.
		String content = "none";
		AppUtil.clearProxySettings();
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		HttpsURLConnection urlConnection = null;
		try {
			// openHttpsPostConnection returns a new local HTTPS connection whose hostname verifier
			// only accepts the SSO and ECM hosts; the httpsConnection field is not touched.
			urlConnection = openHttpsPostConnection(urlPath);
			// 产生一个数据流对象，用来向服务端传送数据
			DataOutputStream dos = new DataOutputStream(
					urlConnection.getOutputStream());
			dos.writeBytes(params);
			dos.flush();
			dos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// Only a 200 status leads to decoding and cookie capture.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = urlConnection.getInputStream();
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				byte[] all = {};
				int red = 0;
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				// Same routing as the HTTP variant: "method=avatar" in the URL selects
				// avatarBitmap, and any other URL overwrites the static lastBitmap.
				if (urlPath.contains("method=avatar")) {
					avatarBitmap = BitmapFactory.decodeByteArray(all, 0,
							all.length);
				} else {
					lastBitmap = BitmapFactory.decodeByteArray(all, 0,
							all.length);
				}
				content = new String(all, "UTF-8");
				// The success value is "ok", matching postHttpBitmap.
				content = "ok";
				// A session id in this response replaces the one stored for the URL's host group.
				String strCookie = urlConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// URLs containing the SSO host store into "sso_cookie", and all others store
					// into "union_session".
					if (urlPath
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							content = jsonObject.toString();
						}
					}
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the local HTTPS connection.
		urlConnection.disconnect();
		return content;
	}

	/**
	 * 文件上传(HTTP),可上传多个文件
	 * 
	 * @param file
	 * @param RequestURL
	 * @param params
	 * @return
	 */
	@SuppressWarnings("resource")
	private String uploadFilesHttp(File[] file, String RequestURL, Map params,
			String[] uploadFieldName) {
		// Returned unchanged when the type check below rejects a file, when the status is not 200,
		// or when any exception is caught.
		String result = "none";
		AppUtil.clearProxySettings();

		// 只上传图片、音频或崩溃日志文件
		for (int i = 0; i < file.length; i++) {
			// The whole batch is rejected, before any connection is opened, if any non-null file
			// is not an image, audio or crash file according to FileUtil; null entries pass this
			// check. file itself is dereferenced for its length, so it must not be null.
			if (file[i] != null && !FileUtil.isImageFile(file[i].getPath())
					&& !FileUtil.isAudioFile(file[i].getPath())
					&& !FileUtil.isCrashFile(file[i].getPath())) {
				return result;
			}
		}

		try {
			// openHttpMultipart stores the connection in httpConnection and sets the multipart
			// Content-Type with the same boundary used in the body below.
			openHttpMultipart(RequestURL);
			// 获取输出流
			DataOutputStream dos = new DataOutputStream(
					httpConnection.getOutputStream());
			// 上传文字字段
			StringBuffer sb = new StringBuffer();
			// Text fields are written first, each as its own part, before any file part.
			sb.append(buildFormParams(params));
			// getBytes uses the platform default charset, which is UTF-8 on Android, so the text
			// fields are sent as UTF-8.
			dos.write(sb.toString().getBytes());
			// 发送文件数据
			if (file != null) {
				// uploadFieldName[i] names the part for file[i], so uploadFieldName needs at least
				// as many entries as file.
				for (int i = 0; i < file.length; i++) {
					// 字段起始头信息
					sb = new StringBuffer();
					sb.append(boundaryPrefix);
					sb.append(boundary);
					sb.append(lineEnd);
					// Example: field "img" and file "a.jpg" give a boundary line, then
					// Content-Disposition: form-data; name="img"; filename="a.jpg", then the
					// Content-Type line, then a blank line before the bytes.
					sb.append("Content-Disposition: form-data; name=\""
							+ uploadFieldName[i] + "\"; filename=\""
							+ file[i].getName() + "\"" + lineEnd);
					sb.append("Content-Type: application/octet-stream; charset=utf-8"
							+ lineEnd);
					sb.append(lineEnd);
					dos.write(sb.toString().getBytes());
					// The file is copied in 8192-byte chunks, so it never has to fit in memory all
					// at once.
					fileStream = new FileInputStream(file[i]);
					byte[] bytes = new byte[8192];
					int len = 0;
					while ((len = fileStream.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					fileStream.close();
					// This CRLF ends the file part, so the next boundary line or the closing
					// delimiter starts on a new line.
					dos.write(lineEnd.getBytes());
				}
			}
			// 请求结束标志
			byte[] end_data = (lineEnd + boundaryPrefix + boundary
					+ boundaryPrefix + lineEnd).getBytes();
			// The closing delimiter, ending with boundaryPrefix, tells the server no further parts
			// follow; it begins with its own lineEnd.
			dos.write(end_data);
			dos.flush();
			dos.close();
			// 得到响应码
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = httpConnection.getInputStream();
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				while ((red = input.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				input.close();
				result = new String(all, "utf-8"); // 返回的是字符串类型，根据需要转换为JSON对象
				// The response can replace the stored session id for the URL's host group, exactly
				// as in postHttp.
				String strCookie = httpConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// The SSO host test on RequestURL chooses between "sso_cookie" and
					// "union_session".
					if (RequestURL
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					// Non-JSON bodies throw JSONException here and are returned as raw text.
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							result = jsonObject.toString();
						}
					}
					// These nested ifs accept the same cases as the single combined test in
					// postHttp: sso_error "true" with sso_code "176" or "174".
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")) {
							if (jsonObject.optString("sso_code").equals("176")
									|| jsonObject.optString("sso_code").equals(
											"174")) {
								return "ssodeskeynoset";
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (IOException e) {
			// I/O failures during writing or reading are logged, and result keeps its last value,
			// which is "none" unless the body was already read.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This method does not call disconnect on httpConnection.
		return result;
	}

	/**
	 * 文件上传(HTTPS),可上传多个文件
	 * 
	 * @param file
	 * @param RequestURL
	 * @param params
	 * @return
	 */
	@SuppressWarnings("resource")
	private String uploadFilesHttps(File[] file, String RequestURL, Map params,
			String[] uploadFieldName) {
		// Returned as "none" for a rejected file type, a non-200 status, or a caught exception.
		String result = "none";
		AppUtil.clearProxySettings();

		// 只上传图片、音频或崩溃日志文件
		for (int i = 0; i < file.length; i++) {
			// Same type gate as uploadFilesHttp: a single non-image, non-audio, non-crash file
			// cancels the whole upload before any connection is made.
			if (file[i] != null && !FileUtil.isImageFile(file[i].getPath())
					&& !FileUtil.isAudioFile(file[i].getPath())
					&& !FileUtil.isCrashFile(file[i].getPath())) {
				return result;
			}
		}

		try {
			// openHttpsMultipart stores the connection in httpsConnection, installs the SSO/ECM
			// hostname verifier, and sets the multipart Content-Type with this class's boundary.
			openHttpsMultipart(RequestURL);
			// 获取输出流
			DataOutputStream dos = new DataOutputStream(
					httpsConnection.getOutputStream());
			// 上传文字字段
			StringBuffer sb = new StringBuffer();
			// Text fields are written before any file part, as in the HTTP variant.
			sb.append(buildFormParams(params));
			dos.write(sb.toString().getBytes());
			// 发送文件数据
			if (file != null) {
				// file[i] and uploadFieldName[i] are paired by index.
				for (int i = 0; i < file.length; i++) {
					// 字段起始头信息
					sb = new StringBuffer();
					sb.append(boundaryPrefix);
					sb.append(boundary);
					sb.append(lineEnd);
					// The part header carries the caller's field name and the file's name only,
					// not its directory.
					sb.append("Content-Disposition: form-data; name=\""
							+ uploadFieldName[i] + "\"; filename=\""
							+ file[i].getName() + "\"" + lineEnd);
					sb.append("Content-Type: application/octet-stream; charset=utf-8"
							+ lineEnd);
					sb.append(lineEnd);
					dos.write(sb.toString().getBytes());
					// Each file is copied in 8192-byte chunks, and its stream is closed before the
					// next part starts.
					fileStream = new FileInputStream(file[i]);
					byte[] bytes = new byte[8192];
					int len = 0;
					while ((len = fileStream.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					fileStream.close();
					dos.write(lineEnd.getBytes());
				}
			}
			// 请求结束标志
			byte[] end_data = (lineEnd + boundaryPrefix + boundary
					+ boundaryPrefix + lineEnd).getBytes();
			// Writes the closing delimiter, which begins with lineEnd and ends with
			// boundaryPrefix.
			dos.write(end_data);
			dos.flush();
			dos.close();
			// 得到响应码
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = httpsConnection.getInputStream();
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				while ((red = input.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				input.close();
				result = new String(all, "utf-8"); // 返回的是字符串类型，根据需要转换为JSON对象
				// A JSESSIONID in this response is stored under "sso_cookie" or "union_session",
				// depending on whether RequestURL contains the SSO host.
				String strCookie = httpsConnection
						.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// The SSO host test on RequestURL chooses between "sso_cookie" and
					// "union_session".
					if (RequestURL
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							result = jsonObject.toString();
						}
					}
					// sso_error is only examined when no "error" branch has already returned.
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")) {
							if (jsonObject.optString("sso_code").equals("176")
									|| jsonObject.optString("sso_code").equals(
											"174")) {
								return "ssodeskeynoset";
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the response text, a token, the rewritten JSON for code "222", or "none".
		return result;
	}

	/**
	 * 填充form参数
	 * 
	 * @param params
	 * @return
	 */
	private StringBuffer buildFormParams(Map<String, String> params) {
		// Example: {"uid":"7"} produces boundaryPrefix + boundary, CRLF, Content-Disposition:
		// form-data; name="uid", CRLF, a blank line, 7, CRLF. An empty map yields an empty buffer,
		// and the upload body then starts with the first file part.
		StringBuffer stringBuffer = new StringBuffer();
		try {
			Map.Entry<String, String> entry;
			// Parts appear in the Map's own iteration order, which for a HashMap is unspecified.
			for (Iterator<Map.Entry<String, String>> iterator = params
					.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				// 字段起始头信息
				stringBuffer.append(boundaryPrefix);
				stringBuffer.append(boundary);
				stringBuffer.append(lineEnd);

				stringBuffer.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + lineEnd);
				stringBuffer.append(lineEnd);
				// Values are appended as given, with no encoding or escaping.
				stringBuffer.append(entry.getValue());
				stringBuffer.append(lineEnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuffer;
	}

	/**
	 * 文件上传(HTTP)
	 * 
	 * @param pathToOurFile
	 * @param path
	 * @return
	 */
	@SuppressWarnings("resource")
	private String uploadFileHttp(String pathToOurFile, String path) {
		// Stays "none" for a non-image path, a non-200 status, or a caught exception.
		String ret = "none";
		AppUtil.clearProxySettings();

		// 只上传图片文件
		if (!FileUtil.isImageFile(pathToOurFile)) {
			return ret;
		}
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		try {
			// openHttpMultipart stores the connection in httpConnection and sends the saved
			// session cookie for the URL's host group.
			openHttpMultipart(path);
			// 准备上传图片
			DataOutputStream out = new DataOutputStream(
					httpConnection.getOutputStream());
			// 获得要上传的文件
			File file = new File(pathToOurFile);
			// 第一个字段为文件信息
			StringBuffer sb = new StringBuffer();
			// The single part is opened with boundaryPrefix + boundary; no text fields are sent by
			// this method.
			sb.append(boundaryPrefix);
			sb.append(boundary);
			sb.append(lineEnd);
			// The form field name is always "file", and filename is the last path segment of
			// pathToOurFile.
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + lineEnd);
			sb.append("Content-Type: application/octet-stream; charset=UTF-8"
					+ lineEnd);
			sb.append(lineEnd);
			out.write(sb.toString().getBytes());
			// This local fileStream hides the field of the same name, so the multi-file uploads
			// and this method do not share a stream.
			FileInputStream fileStream = new FileInputStream(file);
			byte[] tem = new byte[1024]; // //每次读入1024bytes
			int red = 0;
			while ((red = fileStream.read(tem)) != -1) {
				out.write(tem, 0, red);
			}
			fileStream.close();
			// This CRLF ends the file bytes and also supplies the line break before the closing
			// delimiter below.
			out.write(lineEnd.getBytes());
			// 请求结束标志
			byte[] end_data = (boundaryPrefix + boundary
					+ boundaryPrefix + lineEnd).getBytes();
			// Unlike uploadFiles, this closing delimiter has no leading lineEnd, because one was
			// already written right after the file bytes.
			out.write(end_data);
			out.flush();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// Only a 200 response is read and can produce a token or a stored cookie.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpConnection.getInputStream();
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				// The body is decoded as UTF-8, whatever charset the server declares.
				ret = new String(all, "UTF-8");
				String strCookie = httpConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// URLs containing the SSO host store into "sso_cookie", and all others store
					// into "union_session".
					if (path
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					JSONObject jsonObject = new JSONObject(ret);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							ret = jsonObject.toString();
						}
					}
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases httpConnection once the response has been read or the read has failed.
		httpConnection.disconnect();
		return ret;
	}

	/**
	 * 文件上传(HTTPS)
	 * 
	 * @param pathToOurFile
	 * @param path
	 * @return
	 */
	@SuppressWarnings("resource")
	private String uploadFileHttps(String pathToOurFile, String path) {
		// Stays "none" for a non-image path, a non-200 status, or a caught exception.
		String ret = "none";
		AppUtil.clearProxySettings();

		// 只上传图片文件
		if (!FileUtil.isImageFile(pathToOurFile)) {
			return ret;
		}
		// ////////连接服务器和发送post请求///////////////////////////////////////////////////////////
		try {
			// openHttpsMultipart stores the connection in httpsConnection with the SSO/ECM
			// hostname verifier already installed.
			openHttpsMultipart(path);
			// 准备上传图片
			DataOutputStream out = new DataOutputStream(
					httpsConnection.getOutputStream());
			// 获得要上传的文件
			File file = new File(pathToOurFile);
			// 第一个字段为文件信息
			StringBuffer sb = new StringBuffer();
			sb.append(boundaryPrefix);
			sb.append(boundary);
			sb.append(lineEnd);
			// The field name is fixed at "file", as in the HTTP variant.
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + lineEnd);
			sb.append("Content-Type: application/octet-stream; charset=UTF-8"
					+ lineEnd);
			sb.append(lineEnd);
			out.write(sb.toString().getBytes());
			FileInputStream fileStream = new FileInputStream(file);
			byte[] tem = new byte[1024]; // //每次读入1024bytes
			int red = 0;
			while ((red = fileStream.read(tem)) != -1) {
				out.write(tem, 0, red);
			}
			fileStream.close();
			out.write(lineEnd.getBytes());
			// 请求结束标志
			byte[] end_data = (boundaryPrefix + boundary
					+ boundaryPrefix + lineEnd).getBytes();
			// The closing delimiter has no leading lineEnd because one was written after the file
			// bytes.
			out.write(end_data);
			out.flush();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ///////读取服务器返回的数据///////////////////////////////////////////////////////////
		try {
			// The status is read after the body stream has been closed.
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpsConnection.getInputStream();
				byte[] all = {};
				byte[] temp = new byte[1024];
				byte[] tempAll = new byte[] {};
				int red = 0;
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					all = new byte[all.length + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, all.length - red, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}
				inStream.close();
				// The upload response is decoded as UTF-8 before the cookie and JSON checks.
				ret = new String(all, "UTF-8");
				String strCookie = httpsConnection.getHeaderField("Set-Cookie");
				if (strCookie != null && !strCookie.equals("null")
						&& !strCookie.equals("") && strCookie.indexOf("JSESSIONID=") != -1) {
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					SharedPreferences sharepreferences = context
							.getSharedPreferences("pkinfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharepreferences.edit();
					// The SSO host test on the request URL chooses which preference key receives
					// the session id.
					if (path
							.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					} else {
						editor.putString("union_session", jsessionid);
					}
					editor.commit();
				}
				try {
					JSONObject jsonObject = new JSONObject(ret);
					if (jsonObject.has("error")) {
						if (jsonObject.optString("error").equals("true")
								&& jsonObject.optString("code").equals("500")) {
							return "sessiontimeout";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("Key003")) {
							return "uniondeskeynoset";
						} else if (jsonObject.optString("error")
								.equals("true")
								&& jsonObject.optString("code").equals("222")) {
							// 保存服务端返回的公钥
							SharedPreferences sharepreferences = context
									.getSharedPreferences("pkinfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharepreferences
									.edit();
							editor.putString("publickey",
									jsonObject.optString("key"));
							editor.commit();
							jsonObject.put("message",
									context.getString(R.string.network_error));
							ret = jsonObject.toString();
						}
					}
					if (jsonObject.has("sso_error")) {
						if (jsonObject.optString("sso_error").equals("true")
								&& (jsonObject.optString("sso_code")
										.equals("176") || jsonObject
										.optString("sso_code").equals("174"))) {
							return "ssodeskeynoset";
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases httpsConnection after the response has been handled.
		httpsConnection.disconnect();
		return ret;
	}

	/**
	 * Creates a form-encoded POST connection and stores it in httpConnection, which postHttp reads
	 * after this returns, so this call must come before any use of that field. The method fails
	 * with an exception for a malformed URL or a non-HTTP scheme, and its caller catches and logs
	 * it.
	 */
	private HttpURLConnection openHttpPost(String url) throws Exception {
		URL postUrl = new URL(url);
		httpConnection = (HttpURLConnection) postUrl.openConnection();
		// setDoOutput(true) is required before getOutputStream can be used to send the body.
		httpConnection.setDoOutput(true); // 可输出
		httpConnection.setDoInput(true); // 可读取
		httpConnection.setRequestMethod("POST"); // METHOD
		httpConnection.setUseCaches(false); // Post方式不能使用缓存
		httpConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		// The SSO host is matched as a substring anywhere in the URL, the same rule the response
		// code uses when storing the cookie.
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		// The preference default is "", so a first request, before any session has been saved,
		// carries no Cookie header.
		if (jsessionid != null && !jsessionid.equals("")) {
			httpConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		// Timeouts are set on every new connection, because HttpURLConnection does not inherit
		// them from earlier connections.
		httpConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpConnection.setReadTimeout(readTimeout); // 读取超时
		return httpConnection;
	}

	/**
	 * Builds the same form-encoded POST as openHttpPost but returns it without storing it in
	 * httpConnection, so postHttpBitmap keeps its own local connection.
	 */
	private HttpURLConnection openHttpPostConnection(String url)
			throws Exception {
		URL postUrl = new URL(url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) postUrl
				.openConnection();
		httpURLConnection.setDoOutput(true); // 可输出
		httpURLConnection.setDoInput(true); // 可读取
		httpURLConnection.setRequestMethod("POST"); // METHOD
		httpURLConnection.setUseCaches(false); // Post方式不能使用缓存
		httpURLConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		// The session chosen follows the same SSO-host substring test as everywhere else in the
		// class.
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		if (jsessionid != null && !jsessionid.equals("")) {
			httpURLConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		httpURLConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpURLConnection.setReadTimeout(readTimeout); // 读取超时
		return httpURLConnection;
	}

	/**
	 * Returns a new HTTPS POST connection without storing it in httpsConnection; postHttpsBitmap
	 * is its caller.
	 */
	private HttpsURLConnection openHttpsPostConnection(String url)
			throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);

		URL postUrl = new URL(url);
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) postUrl
				.openConnection();
		
		// 只接受SSO和ECM服务器的主机名
		httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {

			// Accepts a host only when it equals the SSO or ECM host exactly (case-sensitive
			// String.equals) and the platform's default verifier also accepts it for the session;
			// any other hostname, including a subdomain of either, returns false and the TLS
			// handshake is refused.
			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (ServerUrls.getInstance().getSsoHost().equals(hostname) || 
						ServerUrls.getInstance().getEcmHost().equals(hostname)) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				} else {
					return false;
				}
			}
		});

		// The POST settings and the form Content-Type are the same as in the HTTP helpers.
		httpsURLConnection.setDoOutput(true); // 可输出
		httpsURLConnection.setDoInput(true); // 可读取
		httpsURLConnection.setRequestMethod("POST"); // METHOD
		httpsURLConnection.setUseCaches(false); // Post方式不能使用缓存
		httpsURLConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		// The stored session is selected by the SSO-host substring test and attached below only
		// when it is non-empty.
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsURLConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		// Both 15-second limits apply to this connection.
		httpsURLConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpsURLConnection.setReadTimeout(readTimeout); // 读取超时
		return httpsURLConnection;
	}

	/**
	 * Creates a multipart POST connection and stores it in httpConnection for uploadFilesHttp and
	 * uploadFileHttp to write into.
	 */
	private HttpURLConnection openHttpMultipart(String url) throws Exception {
		URL postUrl = new URL(url);
		httpConnection = (HttpURLConnection) postUrl.openConnection();
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);
		httpConnection.setRequestMethod("POST"); // Post方式
		httpConnection.setUseCaches(false); // Post方式不能使用缓存
		// 设置请求头信息
		httpConnection.setRequestProperty("Charset", "UTF-8");
		httpConnection.setRequestProperty("connection", "keep-alive");
		// The boundary in this header must equal the one written into the body, and both come from
		// the boundary field.
		httpConnection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		// The same SSO-host test picks between the two stored session ids.
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		if (jsessionid != null && !jsessionid.equals("")) {
			httpConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		httpConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpConnection.setReadTimeout(readTimeout); // 读取超时
		return httpConnection;
	}

	/**
	 * Creates a multipart HTTPS connection and stores it in httpsConnection. The declared return
	 * type is HttpURLConnection, but callers use the field, not the return value.
	 */
	private HttpURLConnection openHttpsMultipart(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);

		URL postUrl = new URL(url);
		httpsConnection = (HttpsURLConnection) postUrl.openConnection();
		// 只接受SSO和ECM服务器的主机名
		httpsConnection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				// Only an exact match with the SSO or ECM host that the default verifier also
				// accepts passes the check.
				if (ServerUrls.getInstance().getSsoHost().equals(hostname) || 
						ServerUrls.getInstance().getEcmHost().equals(hostname)) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				} else {
					return false;
				}
			}
		});
		httpsConnection.setDoOutput(true);
		httpsConnection.setDoInput(true);
		httpsConnection.setRequestMethod("POST"); // Post方式
		httpsConnection.setUseCaches(false); // Post方式不能使用缓存
		// 设置请求头信息
		httpsConnection.setRequestProperty("Charset", "UTF-8");
		httpsConnection.setRequestProperty("connection", "keep-alive");
		// Uses the same boundary field that buildFormParams and the upload loops write into the
		// body.
		httpsConnection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		// An empty stored id means no Cookie header is sent.
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		httpsConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpsConnection.setReadTimeout(readTimeout); // 读取超时
		return httpsConnection;
	}

	/**
	 * Creates a form-encoded HTTPS POST, stores it in httpsConnection for postHttps to use, and
	 * restricts hostnames to the SSO and ECM hosts.
	 */
	private HttpsURLConnection openHttpsPost(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);

		URL postUrl = new URL(url);
		httpsConnection = (HttpsURLConnection) postUrl.openConnection();
		// 只接受SSO和ECM服务器的主机名
		httpsConnection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				// Accepts only the two configured hosts, and each must also pass the default
				// verifier.
				if (ServerUrls.getInstance().getSsoHost().equals(hostname) || 
						ServerUrls.getInstance().getEcmHost().equals(hostname)) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				} else {
					return false;
				}
			}
		});
		httpsConnection.setDoOutput(true); // 可输出
		httpsConnection.setDoInput(true); // 可读取
		httpsConnection.setRequestMethod("POST"); // METHOD
		httpsConnection.setUseCaches(false); // Post方式不能使用缓存
		httpsConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		SharedPreferences sharepreferences = context.getSharedPreferences(
				"pkinfo", Context.MODE_PRIVATE);
		String jsessionid;
		// The SSO-host substring test selects "sso_cookie"; every other URL uses "union_session".
		if (url.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
			jsessionid = sharepreferences.getString("sso_cookie", "");
		} else {
			jsessionid = sharepreferences.getString("union_session", "");
		}
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ jsessionid);
		}
		// Both 15-second limits are applied before the caller opens the output stream.
		httpsConnection.setConnectTimeout(connectTimeout); // 连接超时
		httpsConnection.setReadTimeout(readTimeout); // 读取超时
		return httpsConnection;
	}

	/**
	 * 
	 * @param path
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return 读取的数据在返回字符串中
	 */
	public String postForText(String path, String params) {
		if (path.startsWith("https://")) {
			return postHttps(path, params);
		} else {
			return postHttp(path, params);
		}
	}

	/**
	 * POST 获取图片(HTTP和HTTPS)
	 * 
	 * @param path
	 *            POST请求地址
	 * @param params
	 *            请求参数
	 * @return 读取的数据在数据对象中
	 * 
	 */
	public String postForImage(String path, String params) {
		// Returns "ok", "none", or a token; the bitmap itself is read afterwards through
		// getAvatarBitmap or the static lastBitmap.
		if (path.startsWith("https://")) {
			return postHttpsBitmap(path, params);
		} else {
			return postHttpBitmap(path, params);
		}
	}

	/**
	 * 文件上传(支持多文件),根据URL使用不同的协议 (HTTP和HTTPS)
	 * 
	 * @param file
	 * @param RequestURL
	 * @param params
	 *            文本数据
	 * @return
	 */
	public String uploadFiles(File[] file, String RequestURL, Map params,
			String[] uploadFieldName) {
		if (RequestURL.startsWith("https://")) {
			return uploadFilesHttps(file, RequestURL, params, uploadFieldName);
		} else {
			return uploadFilesHttp(file, RequestURL, params, uploadFieldName);
		}
	}

	/**
	 * 文件上传(单文件)
	 * 
	 * @param pathToOurFile
	 * @param path
	 * @return
	 */
	public String uploadFile(String pathToOurFile, String path) {
		if (path.startsWith("https://")) {
			return uploadFileHttps(pathToOurFile, path);
		} else {
			return uploadFileHttp(pathToOurFile, path);
		}
	}
}

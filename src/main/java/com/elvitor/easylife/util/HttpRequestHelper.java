/*
 * Sends form POSTs, single- and multi-file multipart uploads and file downloads over http or
 * https, picking the transport from the URL prefix in the public post, uploadFile, uploadFiles and
 * download methods. Each transfer clears proxy settings through AppUtil, then calls an open helper
 * that builds a connection, stores it in the shared httpConn or httpsConn field and adds the
 * stored JSESSIONID cookie from the "pkinfo" preferences. The caller then writes the body and
 * reads the reply through that same field. A 200 reply is read whole into memory, and a JSESSIONID
 * from Set-Cookie is saved back to preferences. Known JSON error markers become short status
 * strings, and failures leave the sentinel "none".
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvitor.easylife.crypto.ssl.TlsSocketFactory;
import com.elvitor.easylife.model.ServerUrls;

/**
 * Keeps per-request state in fields: the open connection and, during multi-file uploads, the
 * current file stream. Each public call replaces what an earlier call left there, so calls on one
 * instance must not overlap.
 */
public class HttpRequestHelper {
	/**
	 * Connect and read timeouts are each 15 * 1000 = 15,000 ms. Every open helper applies both of
	 * them to its connection.
	 */
	private final int connectTimeout = 15 * 1000;
	private final int readTimeout = 15 * 1000;
	private final String charset = "utf-8";
	private final String secretKey = "YOUR_SECRET_KEY";
	private HttpURLConnection httpConn;
	private HttpsURLConnection httpsConn;
	/**
	 * The Content-Type header set by the multipart open helpers and every part written to the body
	 * must use this same separator. A part starts with hyphens + boundary + lineEnd, and the body
	 * ends with hyphens + boundary + hyphens + lineEnd.
	 */
	private String boundary = "---------------------------8319248739882223";
	private String hyphens = "--";
	/**
	 * Multipart framing needs CRLF line breaks, not a bare newline.
	 */
	private String lineEnd = "\r\n";
	/**
	 * Only uploadFilesHttp and uploadFilesHttps use this field, and they reassign it for each file
	 * they stream.
	 */
	private FileInputStream fileStream;
	/**
	 * Source of the "pkinfo" SharedPreferences, which hold the session ids read by the open
	 * helpers and written after each successful reply.
	 */
	private Context context;
	
	public HttpRequestHelper(Context context) {
		this.context = context;
	}

	// POST form params via http
	private String sendHttpPost(String path, String params) {
		String ret = "none";

		AppUtil.clearProxySettings();

		try {
			// Send request
			openHttpConnection(path);

			// DataOutputStream.writeBytes keeps only the low byte of each char. Non-ASCII
			// characters in params must therefore be percent-encoded first, as form encoding does.
			DataOutputStream out = new DataOutputStream(httpConn
					.getOutputStream());
			out.writeBytes(params);
			out.flush();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reading the status code completes the request if it is still pending. An IOException
		// here is printed and leaves ret as "none".
		try {
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Get return value
				InputStream inStream = httpConn.getInputStream();

				byte[] temp = new byte[1024];
				int red;
				byte[] tempAll = new byte[0];
				byte[] all = new byte[0];
				int tempAllLength = 0;

				// Each read of up to 1024 bytes reallocates all to hold the earlier bytes plus the
				// red new ones, then copies the result into tempAll for the next round. Example:
				// reads of 1024 and then 300 bytes grow all from 0 to 1024 and then to 1324.
				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					tempAllLength = all.length;
					all = new byte[tempAllLength + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, tempAllLength, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}

				inStream.close();

				// The bytes become a String in the platform default charset and are then
				// URL-decoded as UTF-8. So "+" turns into a space and %XX escapes are expanded
				// before the text is parsed as JSON below.
				ret = URLDecoder.decode(new String(all), "UTF-8");

				// get jsessionid and store it
				String strCookie = (String) httpConn
						.getHeaderField("Set-Cookie");
				SharedPreferences sharepreferences;
				SharedPreferences.Editor editor;

				// A Set-Cookie header without "JSESSIONID=" is ignored; without a following ";" the
				// id runs to the end of the header. Example: "JSESSIONID=ABC; Path=/" yields "ABC"
				// (index 0, start 11, end 14).
				if (strCookie != null && (!strCookie.equals("null"))
						&& (!strCookie.equals("")))
				{
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					if (index1 == -1) {
						index1 = strCookie.length();
					}
					if (index != -1) {
						// 11 is the length of "JSESSIONID=", so the substring starts right after the
						// equals sign and stops before the first ";" after it, or at the end.
						String jsessionid = strCookie.substring(index + 11, index1);
						// The id is stored under "easy_session", the key every open helper reads
						// back to send "Cookie: JSESSIONID=<id>" on the next request.
						sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						editor = sharepreferences.edit();
						editor.putString("easy_session", jsessionid);
						// commit writes synchronously, so the new id is already on disk before
						// this method returns.
						editor.commit();
					}
				}
				
				// check if session expired
				try {
					// A body that is not a JSON object throws JSONException. It is ignored, and
					// the decoded text is returned unchanged.
					JSONObject jsonObject = new JSONObject(ret); 
					// optString gives "" when actionErrors is absent, so indexOf is -1 and no
					// timeout is reported.
					if (jsonObject.optString("actionErrors").indexOf("用户session失效") != -1)
					{
						return "sessiontimeout";
					}
				}
				catch (JSONException e) {
					
				}
			}
			else {
				// For any status other than 200 the body is not read, and ret stays "none".
				httpConn.getResponseCode();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Releases the connection held in the shared field once the reply has been handled.
		httpConn.disconnect();

		return ret;
	}

	// POST form params via https
	private String sendHttpsPost(String path, String params) {
		String ret = "none";

		AppUtil.clearProxySettings();

		try {
			// Send request
			openHttpsConnection(path);

			DataOutputStream out = new DataOutputStream(httpsConn
					.getOutputStream());
			out.writeBytes(params);
			out.flush();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Get return value
				InputStream inStream = httpsConn.getInputStream();

				byte[] temp = new byte[1024];
				int red;
				byte[] tempAll = new byte[0];
				byte[] all = new byte[0];
				int tempAllLength = 0;

				while ((red = inStream.read(temp, 0, 1024)) != -1) {
					tempAllLength = all.length;
					all = new byte[tempAllLength + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, tempAllLength, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}

				inStream.close();

				ret = URLDecoder.decode(new String(all), "UTF-8");

				// get jsessionid and store it
				String strCookie = (String) httpsConn
						.getHeaderField("Set-Cookie");
				SharedPreferences sharepreferences;
				SharedPreferences.Editor editor;

				// Here the JSESSIONID test is part of the condition, and a missing ";" makes the
				// id run to the end of the header. Example: "JSESSIONID=XYZ" alone gives index 0
				// and substring(11), which is "XYZ".
				if (strCookie != null && (!strCookie.equals("null"))
						&& (!strCookie.equals("")) && strCookie.indexOf("JSESSIONID=") != -1)
				{
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					editor = sharepreferences.edit();
					editor.putString("easy_session", jsessionid);
					editor.commit();
				}
				
				// check if session expired
				try {
					JSONObject jsonObject = new JSONObject(ret); 
					if (jsonObject.optString("actionErrors").indexOf("用户session失效") != -1)
					{
						return "sessiontimeout";
					}
				}
				catch (JSONException e) {
					
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpsConn.disconnect();

		return ret;
	}

	/**
	 * Saves the body of a GET reply to a local file. It returns "success" after the full body is
	 * written, or "none" on a non-200 status or a caught exception. params only names the
	 * destination file and is never sent to the server.
	 */
	private String downloadHttp(String path, String params) {
		String ret = "none";
		String filePath = "";

		AppUtil.clearProxySettings();

		try {
			openHttpDownloadConnection(path);
			
			// params is URL-decoded, and everything after its last "=" becomes the file path.
			// Example: "file=%2Fdata%2Fa.jpg" decodes to "file=/data/a.jpg" and gives
			// "/data/a.jpg". With no "=" in it, lastIndexOf is -1 and the whole decoded string is
			// used.
			String s = URLDecoder.decode(params, "UTF-8");
			int index = s.lastIndexOf("=");
			filePath = s.substring(index + 1);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Get return value
				InputStream inStream = httpConn.getInputStream();
				File file = new File(filePath);
				// Missing parent directories are created before the file is opened for writing.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				if (!file.exists()) {
					file.createNewFile();
				}

				// FileOutputStream opened without append truncates an existing file, so an earlier
				// download at the same path is overwritten.
				FileOutputStream outputStream = new FileOutputStream(file);
			    byte[] temp = new byte[1024];
			    int red;

				// The body is copied to disk in chunks of up to 1024 bytes and is never held whole
				// in memory.
				while ((red = inStream.read(temp)) != -1) {
					outputStream.write(temp, 0, red);
				}

				outputStream.flush();
				outputStream.close();
				inStream.close();

				ret = "success";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpConn.disconnect();

		return ret;
	}
	
	/**
	 * Https version of downloadHttp with the same path rule and results. Its connection comes from
	 * open_https_download_connection, which also sends a GET without a body.
	 */
	private String downloadHttps(String path, String params) {
		String ret = "none";
		String filePath = "";

		AppUtil.clearProxySettings();

		try {
			open_https_download_connection(path);
			
			String s = URLDecoder.decode(params, "UTF-8");
			int index = s.lastIndexOf("=");
			filePath = s.substring(index + 1);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Get return value
				InputStream inStream = httpsConn.getInputStream();
				File file = new File(filePath);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream outputStream = new FileOutputStream(file);
			    byte[] temp = new byte[1024];
			    int red;

				while ((red = inStream.read(temp)) != -1) {
					outputStream.write(temp, 0, red);
				}

				outputStream.flush();
				outputStream.close();
				inStream.close();

				ret = "success";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpsConn.disconnect();

		return ret;
	}
	
	private String uploadFileHttp(String pathToOurFile, String path) {
		String ret = "none";

		AppUtil.clearProxySettings();

		if (pathToOurFile.startsWith("http://")) {
			// The path becomes the only entry of uploadURLList, prefixed with "upload$$", with no
			// network call.
			String str = "{\"uploadURLList\":[\"upload$$" + pathToOurFile + "\"]}";
			return str;
		}
		else {
			// Only paths that FileUtil.isImageFile accepts, or that end in ".mp3"
			// (case-sensitive), go on. Any other path, or a file that does not exist, returns
			// "none" before a connection is opened.
			if ((!FileUtil.isImageFile(pathToOurFile))
					&& (!pathToOurFile.endsWith(".mp3"))) {
				return ret;
			}

			try {
				File file = new File(pathToOurFile);

				if (!file.exists()) {
					return ret;
				}

				// Opening boundary and part headers, ending with the blank line that separates the
				// headers from the file bytes. getBytes uses the platform default charset for the
				// file name.
				byte[] startByte = (hyphens
						+ boundary + lineEnd + "Content-Disposition: form-data; name=\"theFile\"; filename=\""
						+ file.getName() + "\"" + lineEnd
						+ "Content-Type: image/png" + lineEnd + lineEnd)
						.getBytes();
				byte[] endByte = (lineEnd + hyphens + boundary + hyphens + lineEnd)
						.getBytes();
				byte[] temp = new byte[1024];
				int red;
				int allLength = 0;

				FileInputStream fileStream = new FileInputStream(file);

				// The file is read once only to count its bytes, so Content-Length can be set
				// before the body is written. It is then reopened to stream the content.
				while ((red = fileStream.read(temp, 0, 1024)) != -1) {
					allLength += red;
				}

				fileStream.close();

				allLength += startByte.length;
				allLength += endByte.length;
				// The declared length must equal the bytes written next: startByte, then the file,
				// then endByte. Example: a 5,000-byte file with a 150-byte header and a 51-byte
				// trailer gives "5201". If the file changes size between the two reads, the count
				// no longer matches.
				openHttpMultipartConnection(path, String.valueOf(allLength));

				DataOutputStream out = new DataOutputStream(httpConn
						.getOutputStream());
				out.write(startByte);

				fileStream = new FileInputStream(file);
				temp = new byte[1024];
				while ((red = fileStream.read(temp, 0, 1024)) != -1) {
					out.write(temp, 0, red);
				}

				out.write(endByte);
				out.flush();
				out.close();
				fileStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Get return value
					InputStream inStream = httpConn.getInputStream();

					byte[] temp = new byte[1024];
					int red;
					byte[] tempAll = new byte[0];
					byte[] all = new byte[0];
					int tempAllLength = 0;

					while ((red = inStream.read(temp, 0, 1024)) != -1) {
						tempAllLength = all.length;
						all = new byte[tempAllLength + red];
						System.arraycopy(tempAll, 0, all, 0, tempAll.length);
						System.arraycopy(temp, 0, all, tempAllLength, red);
						tempAll = new byte[all.length];
						System.arraycopy(all, 0, tempAll, 0, all.length);
					}

					inStream.close();
					// Unlike post, the upload reply is not URL-decoded, so "+" and %XX sequences
					// reach the caller unchanged.
					ret = new String(all, "UTF-8");
					
					// get jsessionid and store it
					String strCookie = (String) httpConn
							.getHeaderField("Set-Cookie");
					SharedPreferences sharepreferences;
					SharedPreferences.Editor editor;

					if (strCookie != null && (!strCookie.equals("null"))
							&& (!strCookie.equals("")) && strCookie.indexOf("JSESSIONID=") != -1)
					{
						int index = strCookie.indexOf("JSESSIONID=");
						int index1 = strCookie.indexOf(";", index);
						String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
								: strCookie.substring(index + 11, index1);
						sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						editor = sharepreferences.edit();
						editor.putString("easy_session", jsessionid);
						editor.commit();
					
					}
					
					// check if session expired
					try {
						JSONObject jsonObject = new JSONObject(ret); 
						if (jsonObject.optString("actionErrors").indexOf("用户session失效") != -1)
						{
							return "sessiontimeout";
						}
					}
					catch (JSONException e) {
						
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			httpConn.disconnect();

			return ret;
		}
	}

	/**
	 * Https version of uploadFileHttp with the same file checks, length counting, cookie handling
	 * and results. It opens through openHttpsMultipartConnection.
	 */
	private String uploadFileHttps(String pathToOurFile, String path) {
		String ret = "none";

		AppUtil.clearProxySettings();

		if (pathToOurFile.startsWith("http://")) {
			String str = "{\"uploadURLList\":[\"upload$$" + pathToOurFile + "\"]}";
			return str;
		}
		else {
			if ((!FileUtil.isImageFile(pathToOurFile))
					&& (!pathToOurFile.endsWith(".mp3"))) {
				return ret;
			}

			try {
				File file = new File(pathToOurFile);

				if (!file.exists()) {
					return ret;
				}

				byte[] startByte = (hyphens
						+ boundary + lineEnd + "Content-Disposition: form-data; name=\"theFile\"; filename=\""
						+ file.getName() + "\"" + lineEnd
						+ "Content-Type: image/png" + lineEnd + lineEnd)
						.getBytes();
				byte[] endByte = (lineEnd + hyphens + boundary + hyphens + lineEnd)
						.getBytes();
				byte[] temp = new byte[1024];
				int red;
				int allLength = 0;

				FileInputStream fileStream = new FileInputStream(file);

				while ((red = fileStream.read(temp, 0, 1024)) != -1) {
					allLength += red;
				}

				fileStream.close();

				allLength += startByte.length;
				allLength += endByte.length;
				openHttpsMultipartConnection(path, String.valueOf(allLength));

				DataOutputStream out = new DataOutputStream(httpsConn
						.getOutputStream());
				out.write(startByte);

				fileStream = new FileInputStream(file);
				temp = new byte[1024];
				while ((red = fileStream.read(temp, 0, 1024)) != -1) {
					out.write(temp, 0, red);
				}

				out.write(endByte);
				out.flush();
				out.close();
				fileStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Get return value
					InputStream inStream = httpsConn.getInputStream();

					byte[] temp = new byte[1024];
					int red;
					byte[] tempAll = new byte[0];
					byte[] all = new byte[0];
					int tempAllLength = 0;

					while ((red = inStream.read(temp, 0, 1024)) != -1) {
						tempAllLength = all.length;
						all = new byte[tempAllLength + red];
						System.arraycopy(tempAll, 0, all, 0, tempAll.length);
						System.arraycopy(temp, 0, all, tempAllLength, red);
						tempAll = new byte[all.length];
						System.arraycopy(all, 0, tempAll, 0, all.length);
					}

					inStream.close();
					ret = new String(all, "UTF-8");
					
					// get jsessionid and store it
					String strCookie = (String) httpsConn
							.getHeaderField("Set-Cookie");
					SharedPreferences sharepreferences;
					SharedPreferences.Editor editor;

					if (strCookie != null && (!strCookie.equals("null"))
							&& (!strCookie.equals("")) && strCookie.indexOf("JSESSIONID=") != -1)
					{
						int index = strCookie.indexOf("JSESSIONID=");
						int index1 = strCookie.indexOf(";", index);
						String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
								: strCookie.substring(index + 11, index1);
						sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						editor = sharepreferences.edit();
						editor.putString("easy_session", jsessionid);
						editor.commit();
					}
					
					// check if session expired
					try {
						JSONObject jsonObject = new JSONObject(ret); 
						if (jsonObject.optString("actionErrors").indexOf("用户session失效") != -1)
						{
							return "sessiontimeout";
						}
					}
					catch (JSONException e) {
						
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			httpsConn.disconnect();

			return ret;
		}
	}
	
	/**
	 * Sends several files and the text fields from params in one multipart request. Text parts
	 * come first. Then each file becomes a part named by uploadFieldName at the same index, so the
	 * two arrays must line up. Results are the raw UTF-8 reply, "sessiontimeout",
	 * "uniondeskeynoset", "ssodeskeynoset", or "none".
	 */
	private String uploadFilesHttp(File[] file, String RequestURL, Map params, String[] uploadFieldName) {
		String result = "none";
		AppUtil.clearProxySettings();
		// A single non-null file that FileUtil treats as neither image nor audio aborts the whole
		// upload before anything is sent.
		for (int index = 0; index < file.length; index++) {
			if (file[index] != null) {
				if ((!FileUtil.isImageFile(file[index].getPath()))
						&& (!FileUtil.isAudioFile(file[index].getPath()))) {
					return result;
				}
			}
		}

		try {
			// Content-Length is passed as an empty string because this method does not count the
			// body size first.
			openHttpMultipartConnection(RequestURL, "");

			DataOutputStream dos = new DataOutputStream(
					httpConn.getOutputStream());
			StringBuffer sb = new StringBuffer();
			// The form fields from buildMultipartParams are written before any file part, encoded
			// with the platform default charset.
			sb.append(this.buildMultipartParams(params));
			dos.write(sb.toString().getBytes());

			if (file == null) {
				;
			} else {
				for (int index = 0; index < file.length; index++) {
					sb = new StringBuffer();
					sb.append(this.hyphens);
					sb.append(boundary);
					sb.append(this.lineEnd);
					// Each file part header pairs the form field name from uploadFieldName with
					// the file's own name. The content is declared as application/octet-stream.
					sb.append("Content-Disposition: form-data; name=\""
							+ uploadFieldName[index] + "\"; filename=\""
							+ file[index].getName() + "\"" + this.lineEnd);
					sb.append("Content-Type: application/octet-stream; charset=UTF-8"
							+ this.lineEnd);
					sb.append(this.lineEnd);
					dos.write(sb.toString().getBytes());
					int bytes = 0;
					fileStream = new FileInputStream(file[index]);
					byte[] bufferOut = new byte[8192];

					// The file is streamed in 8192-byte chunks through the shared fileStream
					// field, which is closed before the next file is opened.
					while ((bytes = this.fileStream.read(bufferOut)) != -1) {
						dos.write(bufferOut, 0, bytes);
					}

					this.fileStream.close();
					// This CRLF ends the part's content before the next boundary line.
					dos.write(lineEnd.getBytes());
				}
			}

			// After the CRLF that ends each part, one more CRLF is written. The body then closes
			// with "--" + boundary + "--" + CRLF.
			dos.write(lineEnd.getBytes());
			byte[] end_data = (hyphens + boundary + hyphens + lineEnd)
					.getBytes();
			dos.write(end_data);
			dos.flush();
			dos.close();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = httpConn.getInputStream();
				byte[] temp = new byte[1024];
				int red;
				byte[] tempAll = new byte[0];
				byte[] all = new byte[0];
				int tempAllLength = 0;

				while ((red = input.read(temp, 0, 1024)) != -1) {
					tempAllLength = all.length;
					all = new byte[tempAllLength + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, tempAllLength, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}

				input.close();
				result = new String(all, "utf-8");

				// get jsessionid and store it
				String strCookie = (String) httpConn
						.getHeaderField("Set-Cookie");
				SharedPreferences sharepreferences;
				SharedPreferences.Editor editor;

				// Unlike the other methods, this one stores the id under "sso_cookie" when
				// RequestURL contains ServerUrls' SSO host, and under "union_session" otherwise.
				// "easy_session", the value the open helpers send, is left unchanged.
				if (strCookie != null && (!strCookie.equals("null"))
						&& (!strCookie.equals("")) && strCookie.indexOf("JSESSIONID=") != -1)
				{
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					editor = sharepreferences.edit();
					if (RequestURL.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					}
					else {
						editor.putString("union_session", jsessionid);					}
					editor.commit();
				}
				
				// check error code
				try {
					// Error markers are checked in a fixed order. First, error "true" with code
					// "500" gives "sessiontimeout", and with code "Key003" gives
					// "uniondeskeynoset". Then sso_error "true" with sso_code "176" or "174" gives
					// "ssodeskeynoset". Any other body, including one that is not JSON, is
					// returned unchanged.
					JSONObject jsonObject = new JSONObject(result); 
					if (jsonObject.has("error"))
					{
						// optString turns a JSON boolean into text. So both
						// {"error":true,"code":"500"} and {"error":"true","code":"500"} produce
						// "sessiontimeout".
						if (jsonObject.optString("error").equals("true") && jsonObject.optString("code").equals("500"))
						{
							return "sessiontimeout";
						}
						else if (jsonObject.optString("error").equals("true") && jsonObject.optString("code").equals("Key003"))
						{
							return "uniondeskeynoset";
						}
					}
					
					// This runs when "error" is absent or carries another code, so one reply can
					// still be mapped by its sso fields.
					if (jsonObject.has("sso_error"))
					{
						if (jsonObject.optString("sso_error").equals("true") && (jsonObject.optString("sso_code").equals("176") || jsonObject.optString("sso_code").equals("174")))
						{
							return "ssodeskeynoset";
						}
					}
				}
				catch (JSONException e) {
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Https version of uploadFilesHttp with the same file checks, body layout, cookie keys and
	 * error mapping. It opens through openHttpsMultipartConnection.
	 */
	private String uploadFilesHttps(File[] file, String RequestURL, Map params, String[] uploadFieldName) {
		String result = "none";
		AppUtil.clearProxySettings();
		for (int index = 0; index < file.length; index++) {
			if (file[index] != null) {
				if ((!FileUtil.isImageFile(file[index].getPath()))
						&& (!FileUtil.isAudioFile(file[index].getPath()))) {
					return result;
				}
			}
		}

		try {
			openHttpsMultipartConnection(RequestURL, "");

			DataOutputStream dos = new DataOutputStream(
					httpsConn.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append(this.buildMultipartParams(params));
			dos.write(sb.toString().getBytes());

			if (file == null) {
				;
			} else {
				for (int index = 0; index < file.length; index++) {
					sb = new StringBuffer();
					sb.append(this.hyphens);
					sb.append(boundary);
					sb.append(this.lineEnd);
					sb.append("Content-Disposition: form-data; name=\""
							+ uploadFieldName[index] + "\"; filename=\""
							+ file[index].getName() + "\"" + this.lineEnd);
					sb.append("Content-Type: application/octet-stream; charset=UTF-8"
							+ this.lineEnd);
					sb.append(this.lineEnd);
					dos.write(sb.toString().getBytes());
					int bytes = 0;
					fileStream = new FileInputStream(file[index]);
					byte[] bufferOut = new byte[8192];

					while ((bytes = this.fileStream.read(bufferOut)) != -1) {
						dos.write(bufferOut, 0, bytes);
					}

					this.fileStream.close();
					dos.write(lineEnd.getBytes());
				}
			}

			dos.write(lineEnd.getBytes());
			byte[] end_data = (hyphens + boundary + hyphens + lineEnd)
					.getBytes();
			dos.write(end_data);
			dos.flush();
			dos.close();

			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = httpsConn.getInputStream();
				byte[] temp = new byte[1024];
				int red;
				byte[] tempAll = new byte[0];
				byte[] all = new byte[0];
				int tempAllLength = 0;

				while ((red = input.read(temp, 0, 1024)) != -1) {
					tempAllLength = all.length;
					all = new byte[tempAllLength + red];
					System.arraycopy(tempAll, 0, all, 0, tempAll.length);
					System.arraycopy(temp, 0, all, tempAllLength, red);
					tempAll = new byte[all.length];
					System.arraycopy(all, 0, tempAll, 0, all.length);
				}

				input.close();
				result = new String(all, "utf-8");

				// get jsessionid and store it
				String strCookie = (String) httpsConn
						.getHeaderField("Set-Cookie");
				SharedPreferences sharepreferences;
				SharedPreferences.Editor editor;

				if (strCookie != null && (!strCookie.equals("null"))
						&& (!strCookie.equals("")) && strCookie.indexOf("JSESSIONID=") != -1)
				{
					int index = strCookie.indexOf("JSESSIONID=");
					int index1 = strCookie.indexOf(";", index);
					String jsessionid = index1 == -1 ? strCookie.substring(index + 11)
							: strCookie.substring(index + 11, index1);
					sharepreferences = this.context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					editor = sharepreferences.edit();
					if (RequestURL.indexOf(ServerUrls.getInstance().getSsoHost()) != -1) {
						editor.putString("sso_cookie", jsessionid);
					}
					else {
						editor.putString("union_session", jsessionid);					}
					editor.commit();
				}
				
				// check error code
				try {
					JSONObject jsonObject = new JSONObject(result); 
					if (jsonObject.has("error"))
					{
						if (jsonObject.optString("error").equals("true") && jsonObject.optString("code").equals("500"))
						{
							return "sessiontimeout";
						}
						else if (jsonObject.optString("error").equals("true") && jsonObject.optString("code").equals("Key003"))
						{
							return "uniondeskeynoset";
						}
					}
					
					if (jsonObject.has("sso_error"))
					{
						if (jsonObject.optString("sso_error").equals("true") && (jsonObject.optString("sso_code").equals("176") || jsonObject.optString("sso_code").equals("174")))
						{
							return "ssodeskeynoset";
						}
					}
				}
				catch (JSONException e) {
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds a form-POST connection, stores it in httpConn for the caller to write and read, and
	 * returns it. openConnection does not connect yet, so all headers and timeouts here take
	 * effect when the caller first opens the output stream.
	 */
	private HttpURLConnection openHttpConnection(String url) throws Exception {
		URL postUrl = new URL(url);

		httpConn = (HttpURLConnection) postUrl.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setUseCaches(false);
		httpConn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		// getString returns "" for a missing key, so without a saved session no Cookie header is
		// sent.
		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpConn.setConnectTimeout(connectTimeout);
		httpConn.setReadTimeout(readTimeout);
		return httpConn;
	}

	/**
	 * Same setup as openHttpConnection, but on an HttpsURLConnection stored in httpsConn and with
	 * a hostname verifier added.
	 */
	private HttpsURLConnection openHttpsConnection(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);
		URL postUrl = new URL(url);

		httpsConn = (HttpsURLConnection) postUrl.openConnection();
		// A host is accepted only if it equals ServerUrls' JSON host exactly (case-sensitive) and
		// the platform's default verifier also accepts the session for it. Any other host fails
		// the handshake.
		httpsConn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (ServerUrls.getInstance().getJsonHost().equals(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)){
					return true;
				}
				else
					return false;
			}
		});
		httpsConn.setDoOutput(true);
		httpsConn.setDoInput(true);
		httpsConn.setRequestMethod("POST");
		httpsConn.setUseCaches(false);
		httpsConn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpsConn.setConnectTimeout(connectTimeout);
		httpsConn.setReadTimeout(readTimeout);
		return httpsConn;
	}
	
	/**
	 * No request method and no output are set, so the connection sends a default GET without a
	 * body. Only the cookie and the timeouts are added.
	 */
	private HttpURLConnection openHttpDownloadConnection(String url)
			throws Exception {
		URL postUrl = new URL(url);

		httpConn = (HttpURLConnection) postUrl.openConnection();
		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpConn.setConnectTimeout(connectTimeout);
		httpConn.setReadTimeout(readTimeout);
		return httpConn;
	}

	/**
	 * Https version of openHttpDownloadConnection with the same JSON-host-only hostname verifier
	 * as openHttpsConnection.
	 */
	private HttpsURLConnection open_https_download_connection(String url) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);
		URL postUrl = new URL(url);

		httpsConn = (HttpsURLConnection) postUrl.openConnection();
		httpsConn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (ServerUrls.getInstance().getJsonHost().equals(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)){
					return true;
				}
				else
					return false;
			}
		});

		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpsConn.setConnectTimeout(connectTimeout);
		httpsConn.setReadTimeout(readTimeout);
		return httpsConn;
	}
	
	/**
	 * fileLength is the decimal byte count the caller will write, or an empty string. The
	 * Content-Type carries the shared boundary so the server can split the parts the caller
	 * writes.
	 */
	private HttpURLConnection openHttpMultipartConnection(String url,
			String fileLength) throws Exception {
		URL postUrl = new URL(url);

		httpConn = (HttpURLConnection) postUrl.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setUseCaches(false);
		httpConn.setRequestProperty("Charset", "UTF-8");
		httpConn.setRequestProperty("connection", "keep-alive");
		httpConn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + this.boundary);
		httpConn.setRequestProperty("Content-Length", fileLength);
		
		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpConn.setConnectTimeout(connectTimeout);
		httpConn.setReadTimeout(readTimeout);
		return httpConn;
	}

	/**
	 * Https version of openHttpMultipartConnection with the same headers and the same
	 * JSON-host-only hostname verifier.
	 */
	private HttpsURLConnection openHttpsMultipartConnection(String url,
			String fileLength) throws Exception {
		KeyStore rootTrustStore = KeyStore.getInstance("BKS");
		KeyStore currTrustStore = KeyStore.getInstance("BKS");
		new TlsSocketFactory(rootTrustStore, currTrustStore, false);

		URL postUrl = new URL(url);

		httpsConn = (HttpsURLConnection) postUrl.openConnection();
		httpsConn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (ServerUrls.getInstance().getJsonHost().equals(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
					return true;
				else
					return false;
			}
		});
		httpsConn.setDoOutput(true);
		httpsConn.setDoInput(true);
		httpsConn.setRequestMethod("POST");
		httpsConn.setUseCaches(false);
		httpsConn.setRequestProperty("Charset", "UTF-8");
		httpsConn.setRequestProperty("connection", "keep-alive");
		httpsConn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + this.boundary);
		httpsConn.setRequestProperty("Content-Length", fileLength);
		
		String jsessionid = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("easy_session", "");
		if (jsessionid != null && !jsessionid.equals("")) {
			httpsConn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		}
		
		httpsConn.setConnectTimeout(connectTimeout);
		httpsConn.setReadTimeout(readTimeout);
		return httpsConn;
	}

	public String post(String path, String params) {
		if (path.startsWith("https://")) {
			return sendHttpsPost(path, params);
		} else {
			return sendHttpPost(path, params);
		}
	}

	public String uploadFile(String pathToOurFile, String path) {
		
		if (path.startsWith("https://")) {
			return uploadFileHttps(pathToOurFile, path);
		}
		else {
			return uploadFileHttp(pathToOurFile, path);
		}
	}
	
	public String uploadFiles(File[] file, String RequestURL, Map params, String[] uploadFieldName) {
		if (RequestURL.startsWith("https://")) {
			return uploadFilesHttps(file, RequestURL, params, uploadFieldName);
		}
		else {
			return uploadFilesHttp(file, RequestURL, params, uploadFieldName);
		}
	}

	public String download(String path, String params) {
		if (path.startsWith("https://")) {
			return downloadHttps(path, params);
		}
		else {
			return downloadHttp(path, params);
		}
	}

	// build multipart params
	private StringBuffer buildMultipartParams(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();

		try {
			// Parts follow the map's iteration order, and a null value is appended as the text
			// "null". A null map throws inside the try, is caught, and yields an empty buffer, so
			// no text parts are sent.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(hyphens);
				sb.append(boundary);
				sb.append(lineEnd);
				sb.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + lineEnd);
				sb.append(lineEnd);
				sb.append(entry.getValue());
				sb.append(lineEnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb;
	}
}

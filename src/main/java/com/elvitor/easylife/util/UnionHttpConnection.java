/*
 * Queues HTTP requests on a shared TaskQueue and reports each result to a listener through a
 * Handler. The branch taken depends on text in the URL: avatar upload, multipart uploads for
 * checkId, waveLogin and uploadErrorLog, or a form-encoded post for text or images. execute checks
 * the network and calls enqueue; TaskQueue then calls run, which pops one saved request, performs
 * it, dispatches the result and calls onTaskFinished. Results that signal an expired session or a
 * missing key are kept in pendingRequests, and the Handler starts a login or a key request whose
 * RetryCallback replays the saved requests or fails them.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvitor.easylife.crypto.DataCipher;
import com.elvitor.easylife.model.UnionLoginManager;

public class UnionHttpConnection implements Runnable {

	/**
	 * run does any work only when this is MODE_FORM; enqueue sets it before each request is
	 * queued.
	 */
	private int mode;
	private static final int MODE_SIMPLE = 0x0000;
	private static final int MODE_FORM = 0x0001;

	private String url = "";
	private String strParams;
	private String fileParams;
	private String filePath;
	private List<String> parsedParams = new ArrayList<String>();
	/**
	 * Guarded by its own lock because enqueue adds entries while run removes them.
	 */
	private final List<Object[]> queuedRuns = new ArrayList<Object[]>();
	/**
	 * Each entry holds "url", "listener" and the parameter string under "filepath", "fileparams"
	 * or "strParams", depending on which branch saved it.
	 */
	private List<Map<String, Object>> pendingRequests = new ArrayList<Map<String, Object>>();
	private CallbackListener listener;
	private NetworkClient httpClient = null;
	public static final int STATE_FAIL = 0x1;
	public static final int STATE_POST = 0x2;
	public static final int STATE_UPLOAD = 0x3;
	public static final int STATE_OTHER = 0x4;
	public static final int STATE_RETRY = 0x5;
	private Context context;

	public static final int STATE_IDLE = 0x0;

	private Map<String, Object> params;

	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread creating this
	 * object, so listener callbacks arrive on that thread rather than the worker thread running
	 * run.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// No request here renews the SSO key, so its absence reaches the caller as a failure.
			case STATE_OTHER:
			case STATE_FAIL:
				// msg.obj carries the listener that was current when dispatchResult ran.
				CallbackListener listener = (CallbackListener) msg.obj;
				if (listener != null) {
					listener.callBack("wrong");
				}
				break;

			case STATE_POST:
				CallbackListener listenerPost = (CallbackListener) msg.obj;
				Object objPost = msg.getData();
				if (listenerPost != null && objPost != null) {
					Bundle bundleGet = (Bundle) objPost;
					String strPost = bundleGet.getString("callbackkey");
					listenerPost.callBack(strPost);
				}
				break;

			// STATE_UPLOAD is posted for "sessiontimeout": a fresh login runs, and
			// RetryCallback(2) replays the pending requests once it succeeds.
			case STATE_UPLOAD:
				try {
					UnionLoginManager.getInstance(context).loginBySysId(
							"ecpay",
							new RetryCallback(2));
				} catch (Exception e) {

					e.printStackTrace();
					// This posts "fail" for whatever listener the listener field holds at that
					// moment.
					dispatchResult("fail");
				}
				break;

			// STATE_RETRY is posted for "uniondeskeynoset": a new key is requested, and
			// RetryCallback(10) re-encrypts and replays the pending requests.
			case STATE_RETRY:

				try {
					UnionLoginManager.getInstance(context).requestDesKey(
							new RetryCallback(10));
				} catch (Exception e) {

					e.printStackTrace();
					dispatchResult("fail");
				}
				break;
			}
		}
	};

	/**
	 * Interface for call back listener.
	 * 
	 */
	public interface CallbackListener {
		public void callBack(String value);
	}

	public UnionHttpConnection(Context context) {
		this.context = context;
	}

	/**
	 * enqueue.
	 * 
	 * @param hostUrl
	 *            Base Url
	 * @param strParams
	 *            key#,#value#,#key#,#value...
	 */
	public void enqueue(String hostUrl, String strParams,
			CallbackListener listener) {

		mode = MODE_FORM;
		String filePath = null;
		String fileParams = null;

		// For avatar uploads the params string is the image file path itself.
		if (hostUrl.contains("uploadAvatar")) {
			filePath = strParams;
		}

		// These three methods take their "#,#"-separated parameter list through fileParams; for
		// any other URL both values stay null.
		if (hostUrl.contains("method=checkId")
				|| hostUrl.contains("method=waveLogin")
				|| hostUrl.contains("method=uploadErrorLog")) {
			fileParams = strParams;
		}

		// The request runs later on the task queue; its url, params and listener are saved with
		// it and set on the fields when it runs, one run of this instance at a time.
		synchronized (queuedRuns) {
			// The array order url, params, fileParams, filePath, listener is the one run reads
			// back by index.
			queuedRuns.add(new Object[] { hostUrl, strParams,
					fileParams, filePath, listener });
		}
		// Each enqueue adds one saved request and schedules one run, and each run removes one
		// request.
		TaskQueue.getInstance().execute(this);
	}

	/**
	 * execute.
	 * 
	 * @param hostUrl
	 *            Base Url
	 * @param strParams
	 *            key#,#value#,#key#,#value...
	 * @param listener
	 *            call back function
	 */
	public void execute(String hostUrl, String strParams,
			CallbackListener listener) {

		boolean isNetworkAvailable = SignVerifier.isNetworkAvailable(context);
		if (isNetworkAvailable) {

			enqueue(hostUrl, strParams, listener);
		} else {
			// Without a network the listener is called at once on the calling thread with
			// "noNetwork", and nothing is queued.
			listener.callBack("noNetwork");
		}
	}

	@Override
	public synchronized void run() {
		synchronized (queuedRuns) {
			if (!queuedRuns.isEmpty()) {
				Object[] request = queuedRuns.remove(0);
				url = (String) request[0];
				strParams = (String) request[1];
				fileParams = (String) request[2];
				filePath = (String) request[3];
				listener = (CallbackListener) request[4];
			}
		}
		try {
			String result = null;
			if (mode == MODE_FORM) {
				// A new client is made for each run; getHttpClient returns the one from the latest
				// run.
				httpClient = new NetworkClient(context);
				parsedParams.clear();
				if (url.contains("uploadAvatar")) {

					// upload image
					result = httpClient.uploadFile(filePath, url);
					// A timed-out upload is saved with its file path so it can be executed again
					// after login, and the result is still dispatched, which selects STATE_UPLOAD.
					if ("sessiontimeout".equals(result)) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("url", url);
						map.put("filepath", filePath);
						map.put("listener", listener);
						pendingRequests.add(map);
					}
					dispatchResult(result);
				} else if (url.contains("method=checkId")) {

					String[] paramArray = new String[] {};
					// parsedParams is cleared at the start of each run, so the fixed indexes below
					// read this request's entries.
					if (fileParams.length() > -1 && !fileParams.equals("")) {
						// checkId needs at least five entries: name, ID, image code, then the
						// front and back image paths, for example
						// "n#,#id#,#code#,#/f.jpg#,#/b.jpg". Fewer entries throw on get and end as
						// "fail".
						paramArray = fileParams.split("#,#");
					}
					for (int i = 0; i < paramArray.length; i++) {
						parsedParams.add(paramArray[i]);
					}

					params = new HashMap<String, Object>();
					params.put("realName_accName", parsedParams.get(0));
					params.put("realName_accID", parsedParams.get(1));
					params.put("realName_imgCode", parsedParams.get(2));

					File file1 = new File(parsedParams.get(3));
					File file2 = new File(parsedParams.get(4));
					File[] files = new File[] { file1, file2 };
					String[] filename = new String[] { "ident_fore",
							"ident_back" };
					result = httpClient.uploadFiles(files, url, params,
							filename);

					if ("sessiontimeout".equals(result)) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("url", url);
						map.put("fileparams", fileParams);
						map.put("listener", listener);
						pendingRequests.add(map);
					}
					dispatchResult(result);
				} else if (url.contains("method=waveLogin")) {

					String[] paramArray = new String[] {};
					if (fileParams.length() > -1 && !fileParams.equals("")) {
						paramArray = fileParams.split("#,#");
					}
					for (int i = 0; i < paramArray.length; i++) {
						parsedParams.add(paramArray[i]);
					}
					params = new HashMap<String, Object>();
					// Entries 0 to 11 are six key/value pairs and entry 17 is the file path, so at
					// least 18 entries are needed; entries 12 to 16 are not read.
					params.put(parsedParams.get(0), parsedParams.get(1));
					params.put(parsedParams.get(2), parsedParams.get(3));
					params.put(parsedParams.get(4), parsedParams.get(5));
					params.put(parsedParams.get(6), parsedParams.get(7));
					params.put(parsedParams.get(8), parsedParams.get(9));
					params.put(parsedParams.get(10), parsedParams.get(11));
					File file = new File(parsedParams.get(17));
					File[] files = new File[] { file };
					String[] filename = new String[] { "file" };
					result = httpClient.uploadFiles(files, url, params,
							filename);

					if ("sessiontimeout".equals(result)) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("url", url);
						map.put("fileparams", fileParams);
						map.put("listener", listener);
						pendingRequests.add(map);
					}
					dispatchResult(result);
				} else if (url.contains("method=uploadErrorLog")) {
					String[] paramArray = new String[] {};
					if (fileParams.length() > -1 && !fileParams.equals("")) {
						paramArray = fileParams.split("#,#");
					}
					for (int i = 0; i < paramArray.length; i++) {
						parsedParams.add(paramArray[i]);
					}
					params = new HashMap<String, Object>();
					// Entry 0 is the fileResource value and entry 1 is the path of the log file.
					params.put("fileResource", parsedParams.get(0));
					File file = new File(parsedParams.get(1));
					File[] files = new File[] { file };
					String[] filename = new String[] { "file" };
					result = httpClient.uploadFiles(files, url, params,
							filename);
					if ("sessiontimeout".equals(result)) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("url", url);
						map.put("fileparams", fileParams);
						map.put("listener", listener);
						pendingRequests.add(map);
					}
					dispatchResult(result);
				} else {

					StringBuilder paramsBuilder = new StringBuilder();
					// Pairs "k#,#v" become "&k=v", with only the values URL-encoded as UTF-8;
					// "a#,#x y" gives "&a=x+y", and an unpaired last key is dropped.
					String[] params = strParams.split("#,#");
					for (int index = 0; index < params.length; index++) {

						if (index % 2 == 1) {

							paramsBuilder.append("&" + params[index - 1] + "="
									+ URLEncoder.encode(params[index], "UTF-8"));
						}
					}

					try {

						if (url.contains("method=imageCode")
								|| url.contains("method=avatar")) {

							result = httpClient.postForImage(url,
									paramsBuilder.toString());
						} else {

							result = httpClient.postForText(url,
									paramsBuilder.toString());

						}
						// These three results save the raw strParams so RetryCallback can replay
						// or re-encrypt the request.
						if ("sessiontimeout".equals(result)
								|| "ssodeskeynoset".equals(result)
								|| "uniondeskeynoset".equals(result)) {

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("url", url);
							map.put("strParams", strParams);
							map.put("listener", listener);
							pendingRequests.add(map);
						}
					} catch (Exception e) {

						// A failure here sets the result to "fail", which is dispatched once below.
						result = "fail";
						e.printStackTrace();
					}
					dispatchResult(result);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			dispatchResult("fail");
		}

		// Reached after success and after any caught exception, so TaskQueue is told the task has
		// ended either way.
		TaskQueue.getInstance().onTaskFinished(this);
	}

	/**
	 * Maps the result to a state: "fail" to FAIL, "sessiontimeout" to UPLOAD, "ssodeskeynoset" to
	 * OTHER, "uniondeskeynoset" to RETRY, and anything else, including null, to POST.
	 */
	private void dispatchResult(String result) {

		int state = STATE_POST;
		if ("fail".equals(result)) {
			state = STATE_FAIL;
		}

		if ("sessiontimeout".equals(result)) {
			state = STATE_UPLOAD;
		}

		if ("ssodeskeynoset".equals(result)) {

			state = STATE_OTHER;
		}

		if ("uniondeskeynoset".equals(result)) {

			state = STATE_RETRY;
		}

		// The message targets the handler, carries the current listener as obj and puts the result
		// in the Bundle under "callbackkey".
		Message msg = Message.obtain(handler, state, listener);
		Bundle mBundle = new Bundle();
		mBundle.putString("callbackkey", result);
		msg.setData(mBundle);
		handler.sendMessage(msg);

	}

	/**
	 * get the http client.
	 */
	public NetworkClient getHttpClient() {

		return this.httpClient;
	}

	/**
	 * Retries the pending requests. Call id 2 follows a login, call ids 9 and
	 * 10 follow a des key request.
	 */
	private class RetryCallback implements CallbackListener {

		private int callId = -1;

		public RetryCallback(int callId) {

			this.callId = callId;
		}

		@Override
		public void callBack(String val) {

			// Id 2 follows a login; ids 9 and 10 follow a key request and pick which old and new
			// keys are used.
			switch (callId) {

			case 2:

				if ("login_sucess".equals(val)) {

					if (pendingRequests != null && pendingRequests.size() > 0) {

						// Each saved request is executed again with the parameter string stored
						// for its kind; execute only queues it, so the new results arrive later
						// through the handler.
						for (int index = 0; index < pendingRequests.size(); index++) {

							Map<String, Object> params = pendingRequests
									.get(index);
							if (params.get("url").toString()
									.contains("uploadAvatar")) {

								execute((String) params.get("url"),
										(String) params.get("filepath"),
										(CallbackListener) params
												.get("listener"));
							} else if (params.get("url").toString()
									.contains("method=checkId")
									|| params.get("url").toString()
											.contains("method=waveLogin")) {
								execute((String) params.get("url"),
										(String) params.get("fileparams"),
										(CallbackListener) params
												.get("listener"));

							} else {

								execute((String) params.get("url"),
										(String) params.get("strParams"),
										(CallbackListener) params
												.get("listener"));
							}
						}
						pendingRequests.clear();
					}
				} else {

					// After this loop the variable holds only the last pending listener; it alone
					// receives "wrong", while every saved request is discarded.
					CallbackListener listener = null;
					if (pendingRequests != null && pendingRequests.size() > 0) {

						for (int index = 0; index < pendingRequests.size(); index++) {

							Map<String, Object> params = pendingRequests
									.get(index);
							listener = (CallbackListener) params.get("listener");
						}
						pendingRequests.clear();
					}

					if (listener != null) {

						listener.callBack("wrong");
					}
				}
				break;
			case 9:
			case 10:

				// Replays happen only when the reply is a JSON object whose "accepted" value is
				// "true".
				if (val != null && val.startsWith("{")) {

					try {

						JSONObject json = new JSONObject(val);
						if (json.has("accepted")
								&& json.optString("accepted").equals("true")) {

							if (pendingRequests != null
									&& pendingRequests.size() > 0) {

								// re execute request
								for (int index = 0; index < pendingRequests
										.size(); index++) {

									Map<String, Object> params = pendingRequests
											.get(index);

									// re-encrypt the data parameter with the new key
									String[] tempParams = ((String) params
											.get("strParams")).split("#,#");
									String temp = "";
									for (int indexTem = 0; indexTem < tempParams.length; indexTem++) {

										if (indexTem % 2 == 1) {

											if (tempParams[indexTem - 1]
													.equals("data")) {

												if (callId == 9) {

													temp = DataCipher
															.encryptWithOldKey(
																	tempParams[indexTem],
																	UnionLoginManager
																			.getInstance(
																					context)
																			.getOldSsoDeskey());
												} else if (callId == 10) {

													temp = DataCipher
															.encryptWithOldKey(
																	tempParams[indexTem],
																	UnionLoginManager
																			.getInstance(
																					context)
																			.getOldUnionDeskey());
												}
											}
										}
									}
									StringBuilder params_enc = new StringBuilder();
									if (callId == 9) {

										temp = DataCipher.encryptWithKey(temp,
												UnionLoginManager.getInstance(
														context).getSsoDeskey());
									} else if (callId == 10) {

										temp = DataCipher
												.encryptWithKey(
														temp,
														UnionLoginManager
																.getInstance(
																		context)
																.getUnionDeskey());
									}
									// The replayed request carries only "data#,#" plus the new
									// value; any other keys in the saved string are not sent.
									params_enc.append("data#,#").append(temp);

									execute((String) params.get("url"),
											params_enc.toString(),
											(CallbackListener) params
													.get("listener"));
								}
								pendingRequests.clear();
							}
							// Returning here skips the failure report below; an exception thrown
							// during the replay falls through to it instead.
							return;
						}
					} catch (JSONException e) {

						e.printStackTrace();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				// not accepted: report the failure to the last pending request
				CallbackListener listener = null;
				// On rejection or a parse failure, only the most recently saved request's listener
				// gets "wrong", and the whole list is cleared.
				if (pendingRequests != null && pendingRequests.size() > 0) {

					listener = (CallbackListener) pendingRequests.get(
							pendingRequests.size() - 1).get("listener");
					pendingRequests.clear();
				}
				if (listener != null) {

					listener.callBack("wrong");
				}
				break;
			}
		}
	}
}

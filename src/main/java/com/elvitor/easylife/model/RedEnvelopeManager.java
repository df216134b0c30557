/*
 * Builds and sends red-envelope requests: bill list, send history, order details, receiving a
 * normal or password envelope, giving one up, thanking the sender and adding contacts. It can also
 * open the envelope payment web page. Seven methods follow one path: put fields into a JSON
 * object, encrypt it with a fresh 16-character AES key, encrypt that key with the RSA public key
 * held by UnionLoginManager, and post both through a new UnionHttpConnection. The caller's
 * CallbackListener gets the answer. Those seven carry UnionPublicKey with errorLayoutCode -1 and a
 * hint type of toast or errorLayout. One shared instance is kept, created with the first Context
 * passed in.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedEnvelopeManager {
	
	/**
	 * Created once by getInstance, so the Context of a later getInstance call is not used.
	 */
	private static RedEnvelopeManager instance;
	private Context context;
	/**
	 * The constructor is public, so callers can also build separate instances outside the shared
	 * one.
	 */
	public RedEnvelopeManager(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}

	public static RedEnvelopeManager getInstance(Context context) {
		if(instance==null){
			instance = new RedEnvelopeManager(context);
		}
		return instance;
	}

	/*
	 * 红包账单列表查询
	 */
	public void fetchRedenvList(CallbackListener listener){
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		// This request is the exception: it sends an empty data string with no encryption step,
		// and only the URL comes from ServerUrls.
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyOutDetailUrl(),"", listener);
	}
	
	/*
	 * 历史发红包列表
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void getSendRedenvHistory(CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		// type is sent as an empty string, not omitted, so the key is always present in the
		// payload.
		json.put("type", "");
		
		// A new random key is made for every call, so no two requests share an AES key.
		String aesKey = SecurityUtil.randomString(16);
		// Only the RSA-encrypted form of the AES key is sent; the receiver needs the matching
		// private key to recover it and read the payload.
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		// android.util.Base64.DEFAULT wraps long output, so the encoded payload may contain line
		// breaks.
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		// #,# ends each value so the body can be split into alternating name and value tokens.
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		// The body is laid out as rsaKey#,#<key>#,#rsaData#,#<data>#,#. For example, key K and
		// data D give rsaKey#,#K#,#rsaData#,#D#,#.
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyInDealUrl(),data,listener);
	}
	
	/*
	 * 红包订单详情查询
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="errorLayout")
	public void getRedenvDeal(String inNom,CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		// The order id from inNom is sent under the name dealId, the same name the receive,
		// give-up and thanks requests use.
		json.put("dealId", inNom);
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyInDetailUrl(),data,listener);
	}
	
	/*
	 * 接收-普通红包
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void getReveiveNorRedenv(String inNom,CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		json.put("dealId", inNom);
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyGetUrl(),data,listener);
	}
	
	/*
	 * 接收-口令红包
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void getReveiveCommandRedenv(String command,CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		// The envelope password travels only inside the AES-encrypted payload, never as plain text
		// in the body.
		json.put("password", command);
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyKeyUrl(),data,listener);
	}
	
	/*
	 * 放弃接收
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void renounceRedenv(String dealId,CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		// Same payload as receiving a normal envelope, but sent to the give-up URL.
		json.put("dealId", dealId);
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyInBackUrl(),data,listener);
	}
	
	/*
	 * 打开红包支付页面
	 */
	public void openWebEcpay(Bundle payInfo,String from_module){
		// Makes no network call here: the WebEcpay page gets the payment bundle, the money URL as
		// action, flag redEnv and the caller's module name.
		Intent intent = new Intent();
		intent.setClass(context, WebEcpay.class);
		intent.putExtra("payInfo", payInfo);
		intent.putExtra("action", ServerUrls.getInstance().ecmBriberyMoneyUrl());
		intent.putExtra("flag","redEnv");
		intent.putExtra("from_module",from_module);
		context.startActivity(intent);
	}
	
	/*
	 * 感谢发送者
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void thanksRedenvSender(String inNum,String thankInfo,CallbackListener listener) throws Exception{
		JSONObject json = new JSONObject();
		json.put("dealId", inNum);
		// remark carries the thank-you text next to the deal id in the one encrypted payload.
		json.put("remark", thankInfo);
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		String data = "rsaKey#,#"+encryAesKey+"rsaData#,#"+encryAesData;
		unionHttpConnection.execute(ServerUrls.getInstance().ecmBriberyThankUrl(),data,listener);
	}
	
	/*
	 * 添加红包联系人
	 */
	@UnionPublicKey(errorLayoutCode="-1",hintType="toast")
	public void addRedenvContact(String inNum, ArrayList<String> accountList,CallbackListener listener) throws Exception {
		// The body is built in a StringBuilder here instead of by concatenation, but the result
		// has the same rsaKey and rsaData layout.
		StringBuilder sb = new StringBuilder();
		JSONObject json = new JSONObject();
		json.put("dealId", inNum);
		JSONArray array = new JSONArray();
		// Each account becomes one object. For example, [a, b] gives
		// [{"dealSeller":"a"},{"dealSeller":"b"}], and an empty list sends [].
		for (int i = 0; i < accountList.size(); i++) {
			JSONObject obj = new JSONObject();
			obj.put("dealSeller", accountList.get(i));
			array.put(obj);
		}
		// The array goes in as a string, so the payload holds JSON text nested inside JSON rather
		// than a real array.
		json.put("json", array.toString());
		
		String aesKey = SecurityUtil.randomString(16);
		String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), aesKey);
		byte[] encryData = AesUtil.encrypt(json.toString(), aesKey);
		String encryAesData = Base64.encodeToString(encryData, Base64.DEFAULT);
		encryAesKey+="#,#";
		encryAesData+="#,#";
		
		sb.append("rsaKey#,#").append(encryAesKey);
		sb.append("rsaData#,#").append(encryAesData);
		
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		unionHttpConnection.execute(ServerUrls.getInstance().ecmAddContactUrl(),sb.toString(),listener);
	}
	
	/**
	 * Names for an intent action and its extra keys; KEY_FROM_MODULE has the same text as the
	 * from_module extra set in openWebEcpay.
	 */
	public static final String ACTION_REDENVELOPE_SEND_SUCC = "action_redenvelope_send_succ";
	public static final String KEY_SENDED_REDENV = "sended_redenv";
	public static final String KEY_FROM_MODULE = "from_module";
	public static final String KEY_REDENV_STATE = "redenv_state";
	public static final String KEY_CONTACT_NUM = "contact_num";
	public static final String KEY_REDENV_IN_NUM = "redenv_in_num";
	public static final String KEY_REDENV_REMARK = "redenv_remark";
	public static final String KEY_REDENV_PASSWORD = "redenv_password";
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_3 = 3;
	public static final int STATUS_4 = 4;
	
}

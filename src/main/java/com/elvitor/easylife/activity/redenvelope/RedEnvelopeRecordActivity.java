/*
 * Shows the user's red envelope history in one ListView, switching between received and sent
 * records. onCreate wires the views and the item click handler, then requests received history;
 * the two tab views in onClick request either list through RedEnvelopeManager. Every request
 * carries a ResultCallback whose call id chooses how the JSON reply is verified and parsed. Parsed
 * entries replace the shared redEnvelopes list, and setListState rebuilds the adapter with
 * listState 0 for received or 1 for sent. Both the adapter and the click handler read listState to
 * choose rendering and actions. Item clicks can open a normal envelope (call id 2) or renounce an
 * unsent one (call id 4), and those replies navigate or refresh the list.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.RedEnvelopeInfo;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RedEnvelopeRecordActivity extends BaseActivity{
	/**
	 * Backing data for the adapter; it is cleared and refilled on each successful history reply
	 * and holds received or sent entries according to listState.
	 */
	private List<RedEnvelopeInfo> redEnvelopes=new ArrayList<RedEnvelopeInfo>();
	private TextView numberText,moneyText,reciveText,sendedText,allStateText;
	private ImageView avatarImage;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Reset to zero before each received-history parse, then incremented for every entry whose
	 * state is "0".
	 */
	private int unopenedCount=0;
	/**
	 * In-number of the last clicked item; the RECIVE_RED_ENV reply reads it to open the detail
	 * screen, so it must be set before that request is sent.
	 */
	private String selectedNum="";
	/**
	 * 0 means the received list and 1 the sent list; it is assigned only through setListState.
	 */
	private int listState;
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redenveloperecord);
		avatarImage=(ImageView) findViewById(R.id.img_user_avatar);
		allStateText=(TextView) findViewById(R.id.tv_all_state);
		reciveText=(TextView) findViewById(R.id.tv_recive);
		sendedText=(TextView) findViewById(R.id.tv_sended);
		numberText=(TextView) findViewById(R.id.tv_redenvelope_num);
		moneyText=(TextView) findViewById(R.id.tv_redenvelope_money);
		listView=(ListView) findViewById(R.id.listv_recive_redenv);
		
		AvatarLoader.loadAvatar(this,bitmapUtils, avatarImage, loginModel.accHead);
		bitmapUtils.clearMemoryCache();
		bitmapUtils.clearCache();
		bitmapUtils.clearDiskCache();
		showBackButton();
		setTitle(R.string.redenvelope_record);
		RelativeLayout lv=(RelativeLayout) findViewById(R.id.title_lv);
		lv.setBackgroundColor(getResources().getColor(R.color.red_envelope_theme_red));
		// Installs an empty adapter in received mode, so the list and the click handler have a
		// defined state while the first fetch is pending.
		setListState(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Final copy of the position for the dialog listeners, which run after onItemClick
				// has returned.
				final int temPosition=position;
				selectedNum=redEnvelopes.get(position).getInNom();
				if(listState==0){
					// In received mode, state "0" is an unopened envelope: the normal type is
					// opened here through a request with call id 2, the password (口令) type sends
					// the user to RedEnvelopeMainActivity and closes this screen, and any other
					// type does nothing.
					if(redEnvelopes.get(position).getState().equals("0")){
						if(redEnvelopes.get(position).getType().equals("普通红包")){
							showLoadingDialog();
							try {
								RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this)
								.getReveiveNorRedenv(redEnvelopes.get(position).getInNom(), new ResultCallback(2));
							} catch (Exception e) {
								e.printStackTrace();
								// The loading dialog normally stays up until
								// ResultCallback.callBack dismisses it; it is closed here only
								// when the manager throws before a reply can arrive.
								dismissLoadingDialog();
							}
						}else if(redEnvelopes.get(position).getType().equals("口令红包")){
							showToast("输入口令,领取红包！");
							Intent intent=new Intent(RedEnvelopeRecordActivity.this,RedEnvelopeMainActivity.class);
							// CLEAR_TOP, together with finish(), leaves RedEnvelopeMainActivity on
							// top instead of stacking another copy above this screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}else{
						// Opened or expired received envelopes go straight to the detail screen,
						// keyed by the in-number.
						Intent intent=new Intent(RedEnvelopeRecordActivity.this,MyReciveRedEnvelopeActivity.class);
						intent.putExtra("redenv_in_num", redEnvelopes.get(position).getInNom());
						startActivity(intent);
					}
				}else{
					// In sent mode, an entry marked "未发送" (not sent) asks whether to send it: the
					// positive button continues to contact selection, and the negative button
					// renounces it with call id 4.
					if(redEnvelopes.get(position).getStateAction().equals("未发送")){
						showConfirmDialog("发送红包", "红包未发送，是否发送！",
								"发送", "放弃", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent=new Intent(RedEnvelopeRecordActivity.this,RedenvAddContactActivity.class);
										intent.putExtra("redenv_in_num", redEnvelopes.get(temPosition).getInNom());
										// The count must be a decimal integer string here, because
										// Integer.parseInt throws NumberFormatException on
										// anything else.
										intent.putExtra("contact_num", Integer.parseInt(redEnvelopes.get(temPosition).getCount()));
										startActivity(intent);
										dialog.dismiss();
									}
								}, 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showLoadingDialog();
										try {
											RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this)
											.renounceRedenv(redEnvelopes.get(temPosition).getInNom(), new ResultCallback(4));
										} catch (Exception e) {
											e.printStackTrace();
											dismissLoadingDialog();
										}
										dialog.dismiss();
									}
								});
					}else{
						// Any other sent state opens the sent detail screen; the password passed
						// is empty when the server sent "000000".
						Intent intent=new Intent(RedEnvelopeRecordActivity.this,MySendedRedEnvelopeActivity.class);
						intent.putExtra("redenv_password", redEnvelopes.get(position).getPassword());
						intent.putExtra("redenv_in_num", redEnvelopes.get(position).getInNom());
						intent.putExtra("redenv_state", redEnvelopes.get(position).getStateAction());
						startActivity(intent);
					}
				}
					
			}
		});
		showLoadingDialog();
		// Initial load of received history; its reply fills the list and calls setListState(0)
		// again.
		RedEnvelopeManager.getInstance(this).fetchRedenvList(new ResultCallback(ResultCallback.CALL_RECIVE_HISTORY));
	}
	
	
	//设置红包列表的显示状态
	private void setListState( final int state){
		listState=state;
		adapter=new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RedEnvelopeInfo redEnvelope=redEnvelopes.get(position);
				// Row views are recycled, so each branch below sets the icon, state text and
				// sender text again for the current entry.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_redenvelope_record,null);
				}
				ImageView avatarImg=(ImageView) convertView.findViewById(R.id.img_user_avatar);
				TextView typeText=(TextView) convertView.findViewById(R.id.tv_type);
				TextView fromText=(TextView) convertView.findViewById(R.id.tv_from);
				TextView stateText=(TextView) convertView.findViewById(R.id.tv_state);
				TextView dateTimeText=(TextView) convertView.findViewById(R.id.tv_date_time);
				if(listState==0){
					// Unopened received entries show a type icon; opened or expired ones load the
					// sender's avatar from the URL held in the entry.
					if(redEnvelope.getState().equals("0")){
						if(redEnvelope.getType().equals("普通红包")){
							avatarImg.setImageResource(R.drawable.icon_normal_redenvelope);
						}else if(redEnvelope.getType().equals("口令红包")){
							avatarImg.setImageResource(R.drawable.icon_command_redenvelope);
						}
						
					}else{
						bitmapUtils.display(avatarImg, redEnvelope.getAvatar());
					}
					// State "1" shows the amount in yuan in light gray, "0" shows a
					// waiting-to-open label and "2" an expired label, both in blue.
					if(redEnvelope.getState().equals("1")){
						stateText.setTextColor(getResources().getColor(R.color.red_envelope_light_gray));
						stateText.setText(redEnvelope.getAmount()+"元");
					}else if(redEnvelope.getState().equals("0")){
						stateText.setTextColor(getResources().getColor(R.color.theme_blue));
						stateText.setText("等待拆开");
					}else if(redEnvelope.getState().equals("2")){
						stateText.setTextColor(getResources().getColor(R.color.theme_blue));
						stateText.setText("已过期");
					}
					fromText.setText(redEnvelope.getBuyerName());
				}else{
					if(redEnvelope.getType().equals("普通红包")){
						avatarImg.setBackgroundResource(R.drawable.icon_normal_redenvelope);
					}else if(redEnvelope.getType().equals("口令红包")){
						avatarImg.setBackgroundResource(R.drawable.icon_command_redenvelope);
					}
					stateText.setTextColor(getResources().getColor(R.color.red_envelope_light_gray));
					stateText.setText(redEnvelope.getAmount()+"元");
					// Shows delivered over total; for example, a count of "5" with "2" failed
					// gives "3/5个". Both values must parse as integers.
					fromText.setText(Integer.parseInt(redEnvelope.getCount())-Integer.parseInt(redEnvelope.getFaileCount())+"/"+redEnvelope.getCount()+"个");
				}
				typeText.setText(redEnvelope.getType());
				dateTimeText.setText(redEnvelope.getDateTime());
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				
				// The row position doubles as the item id, because entries have no numeric key.
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				
				return redEnvelopes.get(position);
			}
			
			@Override
			public int getCount() {
				
				return redEnvelopes.size();
			}
		};
		listView.setAdapter(adapter);
	}
	
	/**
	 * Tab handler: clears the bitmap caches, requests the chosen history, then moves the highlight
	 * and caption to the chosen tab.
	 */
	public void onClick(View v) {
		bitmapUtils.clearMemoryCache();
		bitmapUtils.clearCache();
		bitmapUtils.clearDiskCache();
		switch (v.getId()) {
		case R.id.tv_recive:
			showLoadingDialog();
			RedEnvelopeManager.getInstance(this).fetchRedenvList(new ResultCallback(ResultCallback.CALL_RECIVE_HISTORY));
			reciveText.setTextColor(getResources().getColor(R.color.theme_blue));
			reciveText.setBackgroundResource(R.drawable.redline_more);
			sendedText.setTextColor(getResources().getColor(R.color.red_envelope_dark_gray));
			sendedText.setBackgroundResource(R.color.transparent);
			allStateText.setText(R.string.all_recive_redenvelope);
			break;
		case R.id.tv_sended:
			showLoadingDialog();
			// If the sent-history request throws, the method returns before restyling, so the
			// highlight stays on the previous tab.
			try {
				RedEnvelopeManager.getInstance(this).getSendRedenvHistory(new ResultCallback(ResultCallback.CALL_SEND_HISTORY));
			} catch (Exception e) {
				e.printStackTrace();
				dismissLoadingDialog();
				return;
			}
			sendedText.setTextColor(getResources().getColor(R.color.theme_blue));
			sendedText.setBackgroundResource(R.drawable.redline_more);
			reciveText.setTextColor(getResources().getColor(R.color.red_envelope_dark_gray));
			reciveText.setBackgroundResource(R.color.transparent);
			allStateText.setText(R.string.all_send_redenvelope);
			break;

		default:
			break;
		}
		
	}
	/**
	 * 获取红包返回结果回调
	 *
	 */
	private class ResultCallback implements UnionHttpConnection.CallbackListener{
		/**
		 * Call ids that tell callBack which reply it is handling; the same ids are passed when
		 * each request is created.
		 */
		public final static int CALL_RECIVE_HISTORY = 0;
		public final static int CALL_SEND_HISTORY = 1;
		public final static int RECIVE_RED_ENV = 2;
		public final static int RECALL_RED_ENV=4;	//通知后台撤销红包
		/**
		 * Replaced by the constructor argument; an id with no matching case only dismisses the
		 * loading dialog.
		 */
		private int callId = -1;
		
		public ResultCallback(int callid) {	
			callId = callid;
		}
		@Override
		public void callBack(String result) {
			// Dismissed first, so every reply ends the loading state, whichever branch runs
			// afterwards.
			dismissLoadingDialog();
			// A null reply, or any text not starting with "{", counts as bad data; the retry
			// button always re-requests received history.
			if (result == null || !result.startsWith("{")) {
				showError(-1, "数据错误，请重试！",new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoadingDialog();
						RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this).fetchRedenvList(new ResultCallback(ResultCallback.CALL_RECIVE_HISTORY));
					}
				});
				return;
			}
			switch (callId) {
			case CALL_RECIVE_HISTORY:		//获取收到红包的记录返回
				// Clears an earlier error view before the new reply is parsed.
				hideError();
				try {
					JSONObject json = new JSONObject(result);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
					String publickey = sharepreferences.getString("publickey", "");
					// Every branch checks the whole reply text against its "sign" field with the
					// key stored under "publickey" in the "pkinfo" preferences; on failure the
					// list branches offer a retry and the action branches show a toast, and none
					// of them parse further.
					if (!SignVerifier.verify(result, publickey, json.optString("sign"))) {
						showError(-1, getString(R.string.check_sign_fail),new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showLoadingDialog();
								RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this).fetchRedenvList(new ResultCallback(ResultCallback.CALL_RECIVE_HISTORY));
							}
						});
						return;
					}
					// Summary figures are written before the array check, so they update even when
					// the entry array is missing.
					numberText.setText(json.optString("bOutCount"));
					moneyText.setText("¥ "+json.optString("bOutAmount"));
					JSONArray jsonArray=json.optJSONArray("BriberyOutDtail");
					// Without the detail array, the old list and adapter stay as they were.
					if(jsonArray==null) return;
					redEnvelopes.clear();
					unopenedCount=0;
					for(int i=0;i<jsonArray.length();i++){
						RedEnvelopeInfo redenv=new RedEnvelopeInfo();
						JSONObject obj=jsonArray.optJSONObject(i);
						// optString returns an empty string for missing keys, so the later equals
						// checks on type and state get a non-null value.
						redenv.setType(obj.optString("briberyType"));
						redenv.setState(obj.optString("briberyState"));
						redenv.setAmount(obj.optString("briberyAmount"));
						redenv.setBuyerName(obj.optString("briberyBuyerName"));
						redenv.setDateTime(obj.optString("briberyTime"));
						redenv.setInNom(obj.optString("briberyInNo"));
						redenv.setAvatar(obj.optString("briberyBuyerHead"));
						redEnvelopes.add(redenv);
						if(redenv.getState().equals("0")) unopenedCount++;
					}
					// Rebuilds the adapter in received mode, so the click handler and rows use the
					// new entries.
					setListState(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case CALL_SEND_HISTORY:		//获取发送红包的记录返回
				try {
					JSONObject json = new JSONObject(result);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
					String publickey = sharepreferences.getString("publickey", "");
					if (!SignVerifier.verify(result, publickey, json.optString("sign"))) {
						showError(-1, getString(R.string.check_sign_fail),new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showLoadingDialog();
								try {
									RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this).getSendRedenvHistory(new ResultCallback(ResultCallback.CALL_SEND_HISTORY));
								} catch (Exception e) {
									e.printStackTrace();
									dismissLoadingDialog();
								}
							}
						});
						return;
					}
					// Sent history uses the bIn* summary keys and the TBriberyInDeal array, unlike
					// the received reply.
					numberText.setText(json.optString("bInCount"));
					moneyText.setText("¥ "+json.optString("bInAmount"));
					JSONArray jsonArray=json.optJSONArray("TBriberyInDeal");
					if(jsonArray==null) return;
					redEnvelopes.clear();
					for(int i=0;i<jsonArray.length();i++){
						RedEnvelopeInfo redenv=new RedEnvelopeInfo();
						JSONObject obj=jsonArray.optJSONObject(i);
						redenv.setType(obj.optString("briberyType"));
						redenv.setAmount(obj.optString("briberyAmount"));
						redenv.setCount(obj.optString("briberyCount"));
						redenv.setFaileCount(obj.optString("briberyFaile"));
						redenv.setDateTime(obj.optString("briberyTime"));
						redenv.setInNom(obj.optString("briberyInNo"));
						redenv.setStateAction(obj.optString("briberyState"));
						// A briberyPassword of "000000" is stored as an empty password; any other
						// value is kept as it is.
						if(obj.optString("briberyPassword").equals("000000")){
							redenv.setPassword("");
						}else{
							redenv.setPassword(obj.optString("briberyPassword"));
						}
						redEnvelopes.add(redenv);
					}
					// Rebuilds the adapter in sent mode, which switches the rows to the count
					// display and the click handler to the send or detail actions.
					setListState(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case RECIVE_RED_ENV:	//领取普通红包返回
				try {
					JSONObject json = new JSONObject(result);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
					String publickey = sharepreferences.getString("publickey", "");
					if (!SignVerifier.verify(result, publickey, json.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// An error or exception is shown as a toast and stops here, unless its message
					// contains "红包已过期" (envelope expired); that case falls through and opens the
					// detail screen like a success.
					if((json.has("error") || json.has("exception")) && json.optString("message").indexOf("红包已过期")==-1){
						showToast(json.optString("message"));
						return;
					}
					Intent intent=new Intent(RedEnvelopeRecordActivity.this,MyReciveRedEnvelopeActivity.class);
					intent.putExtra("redenv_in_num", selectedNum);
					startActivity(intent);
					// Refreshes received history so the opened entry's new state appears on
					// return; no loading dialog is shown for this request.
					RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this).fetchRedenvList(new ResultCallback(ResultCallback.CALL_RECIVE_HISTORY));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case RECALL_RED_ENV:	//撤销红包返回
				try {
					JSONObject json = new JSONObject(result);
					SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
					String publickey = sharepreferences.getString("publickey", "");
					if (!SignVerifier.verify(result, publickey, json.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// On failure only the server message is shown; on success a toast is shown and
					// sent history is reloaded so the renounced entry's new state appears.
					if(json.has("error") || json.has("exception")){
						showToast(json.optString("message"));
					}else{
						showToast("撤销红包成功，红包中的钱将退回至余额");
						showLoadingDialog();
						RedEnvelopeManager.getInstance(RedEnvelopeRecordActivity.this).getSendRedenvHistory(new ResultCallback(ResultCallback.CALL_SEND_HISTORY));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
					showToast("获取状态失败，请手动刷新");
				}
				break;
			}
		}
		
	}
}

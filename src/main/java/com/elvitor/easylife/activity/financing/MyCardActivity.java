/*
 * Lists the user's bank cards fetched from the server, lets the user add a card or open one for
 * deletion, and reloads the list when either screen returns RESULT_OK. onCreate sets up the views
 * and starts the query. QueryCardCallback checks the response's signature and error flag, parses
 * the cards into the shared cards list and notifies CardAdapter, which renders that list. Adding
 * and deleting both go through startActivityForResult with the two request codes, and
 * onActivityResult treats both codes the same way.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardActivity extends BaseActivity {
	/**
	 * Request codes that tell the add and delete screens apart in onActivityResult; both lead to
	 * the same refresh.
	 */
	public static final int REQUEST_ADD_CARD = 1001;
	public static final int REQUEST_DELETE_CARD = 1002;
	
	@ViewInject(R.id.card_lv)
	private ListView cardListView;
	
	CardAdapter adapter;
	/**
	 * Backing list read by CardAdapter and, by position, by the click handlers that open
	 * DeleteCardActivity.
	 */
	ArrayList<MyCardBean> cards = new ArrayList<MyCardBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_layout);
		ViewUtils.inject(this);
		
		setupViews();
		showLoading();
		// The loading view stays up until QueryCardCallback.callBack runs; the request body is an
		// empty string.
		new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBankListUrl(), "", new QueryCardCallback());
	}
	
	private void setupViews(){
		setTitleText("我的银行卡");
		showBackButton();
		setRightText("添加");
		setMoreClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap that AppUtil.isFastClick flags is dropped, so it opens no AddCardActivity.
				if(AppUtil.isFastClick()){
					return;
				}
				Intent it = new Intent(MyCardActivity.this,AddCardActivity.class);
				startActivityForResult(it, REQUEST_ADD_CARD);
			}
		});
		adapter = new CardAdapter();
		cardListView.setAdapter(adapter);
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent it = new Intent(MyCardActivity.this,DeleteCardActivity.class);
				Bundle bundle = new Bundle();
				// The selected MyCardBean is passed whole, as a Serializable under "cardInfo".
				bundle.putSerializable("cardInfo", cards.get(position));
				it.putExtras(bundle);
				startActivityForResult(it, REQUEST_DELETE_CARD);
			}
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return refreshes the list; cancelling either screen leaves the list as
		// it is.
		if(requestCode == REQUEST_ADD_CARD||requestCode == REQUEST_DELETE_CARD){
			if(resultCode == RESULT_OK){
				// 刷新银行卡列表
				new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBankListUrl(), "", new QueryCardCallback());
				// The old cards are cleared and the list is redrawn empty while the new query
				// runs; the callback refills it.
				cards.clear();
				adapter.notifyDataSetChanged();
				showLoading();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	
	
	class QueryCardCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// Hides the loading view before any branch runs, so every outcome below leaves it
			// hidden.
			hideLoading();
			// A null result, or one that does not start with "{", is treated as no data and shows
			// the error view with a retry.
			if (result != null && result.startsWith("{")) {
				hideError();
				try {
					JSONObject jo = new JSONObject(result);
					SharedPreferences pk_keyPreferences = getSharedPreferences("pkinfo", 0);
					String publickey = pk_keyPreferences.getString("publickey", "");
					// Checks the whole response text against its "sign" field, using the public
					// key saved under "publickey" in the "pkinfo" preferences. If the check fails,
					// nothing is parsed.
					boolean checksign = SignVerifier.verify(result, publickey,jo.optString("sign"));
					if (!checksign) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// The server marks a failure with an "error" field whose string value is
					// "true"; its "message" is shown as it is.
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						showToast(jo.optString("message"));
						return;
					}
					
					ArrayList<MyCardBean> result1 = ResponseParser
							.parseCardList(result);
					// Only a non-empty result replaces the list. A null or empty result leaves the
					// current cards in place and prompts the user to add one.
					if (result1 != null && result1.size() > 0) {
						cards.clear();
						cards.addAll(result1);
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(MyCardActivity.this, "您还有没绑定银行卡，点击添加去绑定吧！", 1000).show();
					}
					
					return;
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				

			} else {
				showError(- 1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Retry hides the error, shows the loading view and repeats the
								// same query with a new callback.
								hideError();
								showLoading();
								cards.clear();
								new UnionHttpConnection(MyCardActivity.this)
										.execute(
												ServerUrls.getInstance()
														.ecmBankListUrl(), "",
												new QueryCardCallback());
							}
						});
			}
		}

	}
	class CardAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyCardBean card = cards.get(position);
			CardItemViewHolder viewHolder ;
			if(convertView == null){
				convertView = LayoutInflater.from(MyCardActivity.this).inflate(R.layout.my_card_item, null);
				viewHolder = new CardItemViewHolder();
				viewHolder.bankImage = (ImageView)convertView.findViewById(R.id.bank_imv);
				viewHolder.bankNameView = (TextView)convertView.findViewById(R.id.bank_tv);
				viewHolder.cardNumberView = (TextView)convertView.findViewById(R.id.bank_card_tv);
				viewHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.card_item_linear);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (CardItemViewHolder)convertView.getTag();
			}
			
			// Shows only the last four characters of the card number: "1234567890" gives 尾号(7890).
			// A number of four or fewer characters is shown whole.
			String entCard = card.abkCard;
			if(entCard.length()>4) {
				viewHolder.cardNumberView.setText("尾号("+entCard.substring(entCard.length()-4,entCard.length())+")");
			} else {
				viewHolder.cardNumberView.setText("尾号("+entCard+")");
			}
			
			
			viewHolder.bankNameView.setText(card.bankName);
			// bitmapUtils is inherited from BaseActivity and puts the image at card.bankImg into
			// the row's ImageView.
			bitmapUtils.display(viewHolder.bankImage, card.bankImg);
			
			// The listener is set on every bind, not only when the row is inflated, so a recycled
			// row opens the card at its current position.
			viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(MyCardActivity.this,DeleteCardActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("cardInfo", cards.get(position));
					it.putExtras(bundle);
					startActivityForResult(it, REQUEST_DELETE_CARD);
				}
				
			});
			
			return convertView;
		}
		
		class CardItemViewHolder{
			ImageView bankImage;
			TextView bankNameView;
			TextView cardNumberView;
			LinearLayout itemLayout;
		}
	}
}

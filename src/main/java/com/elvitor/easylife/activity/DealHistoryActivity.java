/*
 * Shows the user's transaction history as a list that supports pull-to-refresh and load-more,
 * backed by a paged, encrypted server query. Each request builds a JSON filter and encrypts it
 * with a fresh random AES key; that key is itself RSA-encrypted with the stored public key, and
 * both are posted through UnionHttpConnection. DealHistoryCallback verifies the reply's signature,
 * maps each entry of deallist to a DealInfo, and either replaces or extends dealList depending on
 * loadMode and firstLoad. DealListAdapter renders dealList directly, so every change to the list
 * is followed by notifyDataSetChanged. Returning from a deal's detail screen with RESULT_OK clears
 * the list and reloads the first page.
 */
package com.elvitor.easylife.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.DealInfo;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealHistoryActivity extends BaseActivity implements XListView.OnLoadListener {

	private XListView listView;
	private static final int MODE_REFRESH = 0;
	private static final int MODE_LOAD_MORE = 1;
	/**
	 * Set by onRefresh and onLoadMore before each request, and read later by the callback to
	 * choose between replacing and appending the returned page; the initial load leaves it at
	 * MODE_REFRESH.
	 */
	private int loadMode = MODE_REFRESH;
	private DealListAdapter adapter;
	private int pageSize = 10;
	/**
	 * Only read in this class, so the initial load, the retry action and the reload after the
	 * detail screen all start at offset 0.
	 */
	private int pageOffset = 0;
	/**
	 * Shared by the adapter and the callback; the first non-empty page replaces it with a new list
	 * instance, so no code should keep an older reference.
	 */
	private List<DealInfo> dealList = new ArrayList<DealInfo>();
	/**
	 * True until the first non-empty page arrives; that page is installed by swapping in the
	 * parsed list rather than copying into dealList.
	 */
	private boolean firstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_history);
		
		listView = (XListView)findViewById(R.id.query_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new DealListAdapter();
		listView.setAdapter(adapter);
		

		setTitleText("历史交易");
		showBackButton();
		
		// The initial load shows the loading dialog; any exception falls back to the error layout
		// with its retry action.
		try {
			getDealHistoryList(pageOffset, pageSize, true);
		} catch (Exception e) {
			onRequestError("-1", "");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Ends both the pull-down and pull-up indicators, whichever one started the request, and
	 * stamps the current time as the last refresh time.
	 */
	private void finishRefresh(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils
				.formatNow("yyyy-MM-dd HH:mm:ss"));
	}

	@Override
	public void onRefresh() {
		// loadMode must be set before the request, because the callback that reads it runs later.
		loadMode = MODE_REFRESH;
		listView.setPullLoadEnable(true);
		try {
			// MODE_REFRESH is 0, so it doubles as the offset here and a refresh always requests
			// the first page of pageSize items.
			getDealHistoryList(MODE_REFRESH, pageSize, false);
		} catch (Exception e) {
			onRequestError("-1", "");
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadMore() {
		loadMode = MODE_LOAD_MORE;
		listView.setPullLoadEnable(true);
		try {
			// The offset is the number of items already shown, and the limit is pageSize plus that
			// count; for example, with 10 items loaded this sends offset 10 and limit 20.
			getDealHistoryList(dealList.size(), pageSize + dealList.size(), false);
		} catch (Exception e) {
			onRequestError("-1", "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and sends one page request; the pageOffset parameter shadows the field of the same
	 * name. The body alternates names and values separated by '#,#': rsaKey, then the
	 * RSA-encrypted AES key, then rsaData, then the Base64 AES ciphertext of the JSON filter.
	 * Empty date bounds with type and state set to all ask for every deal. On success the method
	 * returns right after queuing the request; any exception while building falls through to
	 * onRequestError.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "errorLayout")
	void getDealHistoryList(int pageOffset, int pageLimit,
			boolean isShowLoadingDialog) throws Exception {
		try {
			JSONObject mRootObj = new JSONObject();
			mRootObj.put("dealDateCreateStart", "");
			mRootObj.put("dealDateCreateEnd", "");
			mRootObj.put("pageOffset", pageOffset);
			mRootObj.put("pageLimit", pageLimit);
			mRootObj.put("dealType", "all");
			mRootObj.put("dealState", "all");

			StringBuilder mParam = new StringBuilder();
			String publickey = UnionLoginManager.getInstance(this)
					.getStoredPublicKey();

			// 生成的随机AES密钥进行本地加密
			String result_aes_key = SecurityUtil.randomString(16);
			// 利用公钥将随机生成的密钥进行加密
			String rsaKey = RsaUtil.encrypt(publickey, result_aes_key);
			// 使用随机产生的密钥对请求信息进行加密
			byte[] encryptData = AesUtil.encrypt(mRootObj.toString(), result_aes_key);

			String rsaData = Base64.encodeToString(encryptData, Base64.DEFAULT);
			mParam.append("rsaKey#,#");
			mParam.append(rsaKey + "#,#");
			mParam.append("rsaData#,#");
			mParam.append(rsaData + "#,#");

			// Only the initial load and retries show the dialog; pull gestures rely on the list's
			// own indicators.
			if (isShowLoadingDialog)
				showLoadingDialog();

			UnionHttpConnection mRequest = new UnionHttpConnection(this);
			mRequest.execute(ServerUrls.getInstance().ecmDealListUrl(),
					mParam.toString(), new DealHistoryCallback());
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		onRequestError("-1", "");
	}
	
	/**
	 * Handles the reply for every page request; it dismisses the dialog and stops the list
	 * indicators before anything else, so they also end on the error paths.
	 */
	@SuppressWarnings("unchecked")
	class DealHistoryCallback implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			finishRefresh();
			if (result == null
					|| !result.startsWith("{")) {
				onRequestError("-1", "");
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// The signature is checked against the key stored in the pkinfo preferences,
					// which is read separately from the key used to encrypt the request.
					SharedPreferences pkinfo = getSharedPreferences(
							"pkinfo", MODE_PRIVATE);
					String publickey = pkinfo.getString(
							"publickey", "");
					if (!SignVerifier.verify(result, publickey,
							jo.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// An error flag equal to the string true shows the server message and leaves
					// the current list untouched.
					if (jo.has("error")) {
						if ("true".equals(jo.getString("error"))) {
							showToast(jo.getString("message"));
							return;
						}
					}		
					hideError();
					JSONArray jsonArray = jo.getJSONArray("deallist");
					ArrayList<DealInfo> infolist = new ArrayList<DealInfo>();
					// An empty page shows the no-data view only when nothing is displayed yet; if
					// rows are already shown, it produces the no-more toast below instead.
					if (jsonArray.length() ==0 && dealList.size() == 0) {
						showNoData("您还没有交易记录", null);
						return;
					}
					if(jsonArray.length() > 0){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
							
							DealInfo bi = new DealInfo();
							// getString throws if any of these fields is missing. The catch below
							// then drops the whole page.
							bi.imageUrl = jsonObject2.getString("img");
							bi.payer = jsonObject2.getString("orderBuyer");
							bi.createTime= jsonObject2.getString("orderDate");
							bi.amount = jsonObject2.getString("orderFee");
							bi.dealId = jsonObject2.getString("orderId");
							bi.dealName = jsonObject2.getString("orderName");
							bi.summary = jsonObject2.getString("orderRemark");
							bi.payee = jsonObject2.getString("orderSeller");
							bi.state = jsonObject2.getString("orderState");
							bi.dealType = jsonObject2.getString("orderType");
							bi.verify = jsonObject2.getString("orderVerify");
							bi.way = jsonObject2.getString("orderWay");
							
							((ArrayList) infolist).add(bi);
						}						
					}else {
						showToast("已经没有更多:(");
					}

					// A non-empty page updates the list in one of three ways: the first page
					// replaces the list object, later refreshes clear and refill it, and load-more
					// appends to the end.
					if (infolist.size() > 0) {
						if (firstLoad) {
							dealList = (List<DealInfo>) (List) infolist;
							adapter.notifyDataSetChanged();
							firstLoad = false;
						} else {
							if (loadMode == MODE_REFRESH) {
								dealList.clear();
								dealList.addAll((List) infolist);
								adapter.notifyDataSetChanged();
							} else {
								dealList.addAll((List) infolist);
								adapter.notifyDataSetChanged();
							}
						}
					} 
					finishRefresh();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Adapts dealList to rows; each position is an index into dealList and also serves as the item
	 * id.
	 */
	class DealListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dealList.size();
		}

		@Override
		public Object getItem(int position) {
			return dealList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView dealType;
			TextView dealFee;
			TextView dealDate;
			TextView dealState;
			ImageView dealImage;
			LinearLayout itemLayout;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflated rows are tagged with their holder so recycled rows reuse it, but the view
			// lookups below still run on every call.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.deal_list_item, null);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.dealType = (TextView)convertView.findViewById(R.id.dealtype);
			viewHolder.dealFee = (TextView)convertView.findViewById(R.id.dealfee);
			viewHolder.dealDate = (TextView)convertView.findViewById(R.id.dealdate);
			viewHolder.dealState = (TextView)convertView.findViewById(R.id.dealstate);
			viewHolder.dealImage = (ImageView)convertView.findViewById(R.id.deal_img);
			viewHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.deal_item_linear);
			
			DealInfo di = dealList.get(position);
			viewHolder.dealType.setText(di.dealName);
			// Sign of the amount: an entry whose name contains the marker text checked here is
			// shown as plus; otherwise the row shows minus when the payer equals
			// AppConstant.cardNo, and plus for anything else.
			if (di.dealName.contains("收到红包"))
				viewHolder.dealFee.setText("+ "+di.amount);
			else {
				if (di.payer.equals(AppConstant.cardNo))
					viewHolder.dealFee.setText("- "+di.amount);
				else
					viewHolder.dealFee.setText("+ "+di.amount);
			}
			// Keeps the first ten characters of the creation time, which is the date part of a
			// value shaped like yyyy-MM-dd HH:mm:ss; a shorter string makes substring throw.
			viewHolder.dealDate.setText(di.createTime.substring(0, 10));
			viewHolder.dealState.setText(di.state);

			
			// Falls back to the default_head drawable when loading fails or completes without a
			// bitmap.
			bitmapUtils.display(viewHolder.dealImage, di.imageUrl,
					new BitmapLoadCallBack<View>() {
						
						@Override
						public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
							((ImageView)arg0).setImageResource(R.drawable.default_head);
						}
						
						@Override
						public void onLoadCompleted(View arg0, String arg1, Bitmap arg2,
								BitmapDisplayConfig arg3, BitmapLoadFrom arg4) {
							if (arg2 != null)
								((ImageView)arg0).setImageBitmap(arg2);
							else
								((ImageView)arg0).setImageResource(R.drawable.default_head);
						}
					});
			// The listener captures the position from this bind and reads the item from dealList
			// at click time. It opens the detail screen with request code 1001 so that
			// onActivityResult can recognise the return.
			viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DealInfo basicInfo = dealList.get(position);						
					Intent intent = new Intent(DealHistoryActivity.this, DealDetailActivity.class);
					intent.putExtra("info", basicInfo);
					startActivityForResult(intent, 1001);
				}
			});
			return convertView;
		}

	}

	@Override
	public void onRequestError(String errorCode, String errorMsg) {
		// Shows the error layout with a retry action that reloads the first page with the loading
		// dialog.
		showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					getDealHistoryList(pageOffset, pageSize, true);
				} catch (Exception e) {
					onRequestError("-1", "");
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from the detail screen triggers a reload. The list is emptied
		// first, so the reloaded first page fills an empty list whichever branch the callback
		// takes.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			if (dealList.size() > 0) {
				dealList.clear();
				adapter.notifyDataSetChanged();
			}
			try {
				getDealHistoryList(pageOffset, pageSize, true);
			} catch (Exception e) {
				onRequestError("-1", "");
				e.printStackTrace();
			}
		}
	}

}

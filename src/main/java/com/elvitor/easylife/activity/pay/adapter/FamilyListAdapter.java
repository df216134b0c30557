/*
 * Lists saved household bill accounts of one payment type and lets the user toggle an edit mode,
 * open an edit screen for a row, or delete a row. Edit mode lives in the "lifepay" shared
 * preferences under "isedit" and "isVisible", which the edit screens also write. Each row's isShow
 * flag decides whether it shows the more-bills link or the edit and delete controls. getView binds
 * a row, re-reads the edit flag and rebinds the shared edit button's listener. Deleting sends a
 * request through deleteFamily and drops the row from the list at once, while DeleteCallback only
 * reports errors as toasts.
 */
package com.elvitor.easylife.activity.pay.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.pay.familypay.CableTVFixActivity;
import com.elvitor.easylife.activity.pay.familypay.ElecFixActivity;
import com.elvitor.easylife.activity.pay.familypay.GasFixActivity;
import com.elvitor.easylife.activity.pay.familypay.HeatFixActivity;
import com.elvitor.easylife.activity.pay.familypay.WaterFixActivity;
import com.elvitor.easylife.bean.lifepay.FamilyInfoBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyListAdapter extends BaseAdapter {
	private List<FamilyInfoBean> families;
	private LayoutInflater inflater;
	private Context context;
	private LinearLayout emptyLayout;
	private TextView editButton;
	/**
	 * Selects which edit screen the fix button opens; the values it recognises are "elec",
	 * "water", "gas", "heat" and "gd".
	 */
	private String payType;
	/**
	 * Mirrors the "isedit" preference: it is reloaded on every getView, and the edit button's
	 * listener reads it when clicked.
	 */
	private boolean editMode = false;
	/**
	 * The editor is created once here and reused for every commit this adapter makes.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public FamilyListAdapter (Context context, List<FamilyInfoBean> data,
							  LinearLayout ll,TextView tv,String tag) {
		this.context = context;
		this.families = data;
		this.inflater = LayoutInflater.from(context);
		this.emptyLayout = ll;
		this.editButton = tv;
		this.payType = tag;
		this.prefs = context.getSharedPreferences("lifepay", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
	}
	@Override
	public int getCount() {
		return families.size();
	}

	@Override
	public Object getItem(int position) {
		return families.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when an earlier row is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A row is inflated and its views cached in a ViewHolder only when no recycled view is
		// offered; recycled rows reuse the holder stored as the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mylistview_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.familyName = (TextView) convertView.findViewById(R.id.lv_item_family_name);
			viewHolder.payNumber = (TextView) convertView.findViewById(R.id.lv_item_num);
			viewHolder.payName = (TextView) convertView.findViewById(R.id.lv_item_pay_name);
			viewHolder.fixButton = (TextView) convertView.findViewById(R.id.lv_item_fix);
			viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.lv_item_delete);
			viewHolder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_edit);
			viewHolder.moreButton = (TextView) convertView.findViewById(R.id.tv_item_more);
			viewHolder.divider = convertView.findViewById(R.id.view_center);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 当数据被删除完后 不可见
		if (families.size() != 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}

		viewHolder.familyName.setText(families.get(position).getFamilyName().toString());
		viewHolder.payNumber.setText(families.get(position).getPayNo().toString());

		String payName = families.get(position).getPayName().toString();
		// A pay name that is empty or reads as the text "null" hides both the name and its
		// divider.
		if ("null".equals(payName) || "".equals(payName)) {
			viewHolder.divider.setVisibility(View.GONE);
			viewHolder.payName.setVisibility(View.GONE);
			viewHolder.payName.setText(payName);
		} else {
			viewHolder.divider.setVisibility(View.VISIBLE);
			viewHolder.payName.setVisibility(View.VISIBLE);
			viewHolder.payName.setText(payName);
		}
		// 控制两个部分的显示
		if(!families.get(position).isShow()){
			viewHolder.moreButton.setVisibility(View.GONE);
			viewHolder.editLayout.setVisibility(View.VISIBLE);
		}else {
			viewHolder.moreButton.setVisibility(View.VISIBLE);
			viewHolder.editLayout.setVisibility(View.GONE);
		}

		// Reloaded here because the edit screens and the fix button write "isedit" straight to
		// preferences.
		editMode = prefs.getBoolean("isedit", false);

		// The single edit button gets a new listener on each row bind; only the last one set
		// stays, and it acts on editMode as it stands at click time.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!editMode) {
					editButton.setText("取消编辑");
					editButton.setTextColor(context.getResources().getColor(R.color.tvfontnormal));
					prefsEditor.putBoolean("isedit", true);
					prefsEditor.putBoolean("isVisible", false);
					prefsEditor.commit();

					// Every row is updated. Entering edit mode clears isShow so the edit controls
					// appear.
					for (int i=0; i<families.size(); i++) {
						families.get(i).setShow(prefs.getBoolean("isVisible", false));
					}
					notifyDataSetChanged();
				} else {
					editButton.setText("编辑");
					editButton.setTextColor(context.getResources().getColor(R.color.tvfontnormal));
					// Leaving edit mode stores isVisible true, so the loop below puts every row
					// back to the more-bills view.
					prefsEditor.putBoolean("isVisible", true);
					prefsEditor.putBoolean("isedit", false);
					prefsEditor.commit();

					for (int i=0; i<families.size(); i++) {
						families.get(i).setShow(prefs.getBoolean("isVisible", false));
					}
					notifyDataSetChanged();
				}
			}
		});
		
		viewHolder.fixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Example: payType "gd" opens CableTVFixActivity; the extras below carry this
				// row's values under the keys that screen reads in initView.
				if ("elec".equals(payType)) {
					intent = new Intent(context, ElecFixActivity.class);
				} else if ("water".equals(payType)){
					intent = new Intent(context, WaterFixActivity.class);
				} else if ("gas".equals(payType)){
					intent = new Intent(context, GasFixActivity.class);
				} else if ("heat".equals(payType)){
					intent = new Intent(context, HeatFixActivity.class);
				} else if ("gd".equals(payType)) {
					intent = new Intent(context,CableTVFixActivity.class);
				}
				intent.putExtra("paycity",families.get(position).getCity());
				intent.putExtra("payunit",families.get(position).getPayUnit());
				intent.putExtra("paynum",families.get(position).getPayNo());
				intent.putExtra("payfamily",families.get(position).getFamilyName());
				intent.putExtra("idnum", families.get(position).getIdNo());
				context.startActivity(intent);
				// Written after the screen starts, so when the list is bound again it still comes
				// up in edit mode.
				prefsEditor.putBoolean("isedit", true);
				prefsEditor.commit();
			}
		});
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The delete request goes out first with the row's id; the row is then removed
				// from the list without waiting for the reply, and notifyDataSetChanged redraws
				// the shorter list.
				deleteFamily(families.get(position).getIdNo().toString());

				families.remove(families.get(position));
				
				// 当数据被删除完后 不可见
				if (families.size() != 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}

				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Holds a row's views, found once at inflation, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView familyName;		//户名
		TextView payName;			//缴费项目名
		TextView payNumber;			//户号
		LinearLayout editLayout;	//修改布局
		TextView fixButton;			//修改
		TextView deleteButton;		//删除
		TextView moreButton;		//查询更多账单
		View divider;
	}

	/**
	 * Example: idNo "12" yields the parameter string "idNo#,#12#,#", a key and a value each
	 * followed by the "#,#" separator.
	 */
	public void deleteFamily(String idNo){
		String familyinfo = idNo+"#,#";
		String url = ServerUrls.getInstance().jsonDeleteFamilyNumUrl();
		new AsyncHttpRequest(context).get2(url, "idNo#,#"+familyinfo, new DeleteCallback());
	}

	class DeleteCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// A "none" result shows a failure toast; there is no return, but "none" cannot pass
			// the JSON check below, so nothing more happens.
			if ("none".equals(result)) {
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
			}
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// An "actionErrors" key means the server refused the delete; its "message" is
					// shown, and a missing "message" throws JSONException, which is only printed.
					if (jsonObject.has("actionErrors")) {
						Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

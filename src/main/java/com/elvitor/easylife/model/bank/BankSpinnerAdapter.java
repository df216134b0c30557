/*
 * Feeds a list of BankItem objects to a list or spinner view. Each item becomes a
 * bank_spinner_item row showing its name, a divider, and a check image that appears only for
 * checked items. Rows are recycled through convertView, which carries its ViewHolder as a tag.
 */
package com.elvitor.easylife.model.bank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;

import java.util.ArrayList;

public class BankSpinnerAdapter extends BaseAdapter {

	Context context ; 
	
	ArrayList<BankItem> beans ;
		
	public BankSpinnerAdapter(Context context,ArrayList<BankItem> beans){
		
		this.context = context ;
		// The caller's list is kept rather than copied, so later changes to it are what getCount
		// and getView see.
		this.beans = beans ;
		
	}
	
	@Override
	public int getCount() {
		
		return beans.size();
		
	}

	@Override
	public Object getItem(int position) {
		
		return beans.get(position);
		
	}

	@Override
	public long getItemId(int position) {
		
		return position ;
		
	}
	
	class ViewHolder {
		
		TextView label ;
		
		ImageView checkedImage ;
		
		View divider ;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder ;
		
		BankItem bean = beans.get(position);
		
		if(convertView == null){
			
			convertView = LayoutInflater.from(context).inflate(R.layout.bank_spinner_item, null) ;
			
			holder = new ViewHolder();
			
			convertView.setTag(holder);
			
		}else{
			
			holder = (ViewHolder)convertView.getTag();
			
		}
		
		// The views are looked up again on every call, recycled or not, so the holder always
		// refers to this row's own views.
		holder.label = (TextView)convertView.findViewById(R.id.spinner_item_label);
		
		holder.checkedImage = (ImageView)convertView.findViewById(R.id.spinner_item_checked_image);
		
		holder.divider = convertView.findViewById(R.id.divider);
		
		holder.divider.setVisibility(View.VISIBLE);
		
		holder.label.setText(bean.name);
		
		if(bean.checked){
			
			holder.checkedImage.setVisibility(View.VISIBLE);
			
		}else{
			
			// GONE rather than INVISIBLE, so unchecked rows reserve no space for the image.
			holder.checkedImage.setVisibility(View.GONE);
			
		}
		
		return convertView;
	}

}

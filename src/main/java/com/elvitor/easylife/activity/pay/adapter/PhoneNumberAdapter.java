/*
 * Binds a list of phone info entries to list rows, showing each entry's number and contact name
 * and reusing row views through a holder kept in each view's tag.
 */
package com.elvitor.easylife.activity.pay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.pay.PhoneRechargeActivity;
import com.elvitor.easylife.bean.appstart.PhoneInfo;

import java.util.List;

/**
 * 最近充值号码列表：每行显示号码和联系人姓名
 */
public class PhoneNumberAdapter extends BaseAdapter {

    private List<PhoneInfo> phones;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list itself, so changes to it show after notifyDataSetChanged.
     */
    public PhoneNumberAdapter(PhoneRechargeActivity activity, List<PhoneInfo> phones) {
        this.phones = phones;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view draws no rows instead of failing.
        return phones == null ? 0 : phones.size();
    }

    @Override
    public Object getItem(int position) {
        return phones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id stays tied to an entry only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its two text views are looked up once; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_phone_number, parent, false);
            holder = new ViewHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.tv_phone_number_item);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_phone_name_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PhoneInfo phoneInfo = phones.get(position);
        // Both texts are set on every bind because a recycled row still shows the previous entry's
        // values.
        holder.numberText.setText(phoneInfo.getPhoneNum());
        holder.nameText.setText(phoneInfo.getPhonePeopleName());
        return convertView;
    }

    /**
     * Caches a row's text views so binding skips repeated findViewById lookups.
     */
    class ViewHolder {
        TextView numberText;
        TextView nameText;
    }
}

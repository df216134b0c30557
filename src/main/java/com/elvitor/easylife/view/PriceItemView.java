/*
 * Inflates a price-item layout into itself and lets callers change the background of its inner
 * layout.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elvitor.easylife.R;

/**
 * 充值面额格子：上面一行显示面额（R.id.textViewAbove），下面一行显示实付金额（R.id.textViewBelow）
 */
public class PriceItemView extends LinearLayout {

    private LinearLayout itemLayout;

    public PriceItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_price_item, this, true);
        itemLayout = (LinearLayout) findViewById(R.id.ll_price_item);
    }

    /**
     * 设置格子的背景，例如面额不可选时的灰色背景
     */
    public void setBackground(int resId) {
        // Applies to the inner layout, not to this view; this overload takes a resource id, unlike
        // View.setBackground.
        itemLayout.setBackgroundResource(resId);
    }
}

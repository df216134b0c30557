/*
 * A minus / amount / plus counter whose amount stays between 1 and the stock limit set through
 * setGoods_storage. Each change made by a click or by lowering the limit is reported to the
 * registered AmountChangeListener, and updateViews then shows the amount and turns each button on
 * or off at its limit.
 */
package com.elvitor.easylife.activity.childticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;

/**
 * 数量选择控件：减号、数量、加号。数量最小为1，最大为库存量（setGoods_storage）。
 */
public class CountView extends LinearLayout implements View.OnClickListener {

    // 当前数量
    private int amount = 1;
    // 库存（可选的最大数量）
    private int goods_storage = 1;

    /**
     * Child views from R.layout.view_count, looked up by id after inflation.
     */
    private TextView decreaseView;
    private TextView amountView;
    private TextView increaseView;
    private AmountChangeListener amountChangeListener;

    /**
     * Delegates to the two-argument constructor, so both paths inflate the layout and wire the
     * buttons.
     */
    public CountView(Context context) {
        this(context, null);
    }

    public CountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this makes the inflated children part of this LinearLayout, so findViewById
        // below finds them.
        LayoutInflater.from(context).inflate(R.layout.view_count, this, true);
        decreaseView = (TextView) findViewById(R.id.tv_count_decrease);
        amountView = (TextView) findViewById(R.id.tv_count_amount);
        increaseView = (TextView) findViewById(R.id.tv_count_increase);
        decreaseView.setOnClickListener(this);
        increaseView.setOnClickListener(this);
        // With the default amount 1 and stock 1, both buttons start disabled.
        updateViews();
    }

    /**
     * Sets the largest amount that can be chosen. A current amount above it is lowered to it.
     */
    public void setGoods_storage(int goods_storage) {
        this.goods_storage = goods_storage;
        // A limit below 1 leaves the amount unchanged; the plus button is then disabled because
        // the amount is already at least the limit. Example: amount 5 with a new limit 3 gives
        // amount 3 and one listener call.
        if (amount > goods_storage && goods_storage >= 1) {
            amount = goods_storage;
            notifyAmountChange();
        }
        updateViews();
    }

    public void setOnAmountChangeListener(AmountChangeListener listener) {
        this.amountChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_count_decrease) {
            // The bounds are checked again here even though updateViews disables the buttons, so
            // the amount never leaves 1..goods_storage through clicks; no listener call is made at
            // a bound.
            if (amount > 1) {
                amount--;
                notifyAmountChange();
            }
        } else if (id == R.id.tv_count_increase) {
            if (amount < goods_storage) {
                amount++;
                notifyAmountChange();
            }
        }
        updateViews();
    }

    /**
     * The listener is optional; with none set, changes are only shown on screen.
     */
    private void notifyAmountChange() {
        if (amountChangeListener != null) {
            amountChangeListener.onAmountChange(this, amount);
        }
    }

    private void updateViews() {
        amountView.setText(String.valueOf(amount));
        decreaseView.setEnabled(amount > 1);
        increaseView.setEnabled(amount < goods_storage);
    }

    /**
     * Gets the view and the new amount after each change.
     */
    public interface AmountChangeListener {
        void onAmountChange(View view, int amount);
    }
}

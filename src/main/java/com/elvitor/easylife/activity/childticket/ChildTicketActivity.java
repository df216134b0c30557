/*
 * Order form for tickets. The user picks electronic or paper delivery, a count and contact
 * details, and submitOrder validates them and hands a payInfo bundle to WebEcpay. The payment
 * result comes back as a com.syncomni.elifechargefinish broadcast, which purchaseReceiver turns
 * into a dialog. ButterKnife.bind in onCreate fills the view fields, so every view access must
 * come after it. The receiver is registered in initView and unregistered in onDestroy.
 */
package com.elvitor.easylife.activity.childticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.PhoneUtil;

public class ChildTicketActivity extends BaseActivity {

    @BindView(R.id.main_back)
    TextView mMainBack;
    @BindView(R.id.title_txt)
    TextView mTitleTxt;
    @BindView(R.id.eticket_id)
    TextView mEticketId;
    @BindView(R.id.pticket_id)
    TextView mPticketId;
    @BindView(R.id.countview_id)
    CountView mCountviewId;
    @BindView(R.id.name_id)
    EditText mNameId;
    @BindView(R.id.phone_id)
    EditText mPhoneId;
    @BindView(R.id.address_id)
    EditText mAddressId;
    @BindView(R.id.checkbox_id)
    CheckBox mCheckboxId;
    @BindView(R.id.submit_id)
    TextView mSubmitId;

    //0是电子；1是纸质
    private int ticketType = 0;
    /**
     * Only the CountView listener updates this, so it stays 1 if the user never changes the
     * amount.
     */
    private int ticketCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_ticket);
        // Must come before initView, which dereferences the bound views.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        mTitleTxt.setText("亲子年票");
        mMainBack.setVisibility(View.VISIBLE);
        mCountviewId.setGoods_storage(1000);
        // The listener fires on each change, and the latest amount becomes ticketCount.
        mCountviewId.setOnAmountChangeListener(new CountView.AmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                ticketCount = amount;
            }
        });

        // Paired with the unregister in onDestroy, so payment results reach this screen only while
        // it exists.
        IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
        registerAppReceiver(purchaseReceiver,filter);
    }

    @OnClick({R.id.main_back, R.id.eticket_id, R.id.pticket_id, R.id.submit_id})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_back:
                finish();
                break;
            case R.id.eticket_id:
                selectTicketType(0);
                break;
            case R.id.pticket_id:
                selectTicketType(1);
                break;
            case R.id.submit_id:
                submitOrder();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so it does not outlive the activity.
        if(purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }
        super.onDestroy();
    }

    /**
     * Checks run in order and stop at the first failure with a toast: name, phone present, phone
     * format, address for paper tickets, then the agreement checkbox.
     */
    private void submitOrder() {
        String userName = mNameId.getText().toString().trim();
        String mobile = mPhoneId.getText().toString().trim();
        String address = mAddressId.getText().toString().trim();
        // Computed from the current count before validation; for example, ticketCount 3 gives 218
        // × 3 = 654, which is sent as the string "654".
        int arrearage = 218 *ticketCount;
        if (userName.length() == 0) {
            showToast("请输入您的姓名");
            return;
        }
        if (mobile.length() == 0) {
            showToast("请输入您的手机号");
            return;
        }
        if (!PhoneUtil.isMobileNumber(mobile)) {
            showToast("手机号格式不正确");
            return;
        }
        // Address is optional for electronic tickets and required only when ticketType is 1.
        if (ticketType == 1 && address.length() == 0) {
            showToast("请填写您的详细地址");
            return;
        }
        if (!mCheckboxId.isChecked()) {
            showToast("请勾选亲自年票说明");
            return;
        }

        // Every value is stored as a String, and the ""+ prefix converts the ints, so QType is "0"
        // or "1" and num is the count in decimal.
        Bundle bundle = new Bundle();
        bundle.putString("productName", "");
        bundle.putString("QType",""+ticketType);
        bundle.putString("userName", ""+userName);
        bundle.putString("mobile", ""+mobile);
        bundle.putString("num", ""+ticketCount);
        bundle.putString("arrearage", ""+arrearage);
        bundle.putString("address",""+address);

        Intent intent = new Intent();
        intent.setClass(this, WebEcpay.class);
        intent.putExtra("payInfo", bundle);
        // WebEcpay receives the bundle under payInfo, the "ticket" flag, and the action URL from
        // ecuConfirmPayQzUrl.
        intent.putExtra("flag","ticket");
        intent.putExtra("action", ServerUrls.getInstance().ecuConfirmPayQzUrl());
        startActivity(intent);
    }

    /**
     * Highlights the chosen button, greys out the other, updates the address hint and records
     * ticketType. Values other than 0 and 1 change nothing.
     */
    private void selectTicketType(int type) {
        switch (type) {
            case 0:
                mEticketId.setBackground(ContextCompat.getDrawable(this,R.drawable.ticket_item_bg));
                mEticketId.setTextColor(ContextCompat.getColor(this,R.color.white));
                mPticketId.setBackground(ContextCompat.getDrawable(this,R.drawable.ticket_item_bg_false));
                mPticketId.setTextColor(ContextCompat.getColor(this,R.color.black_ticket));
                mAddressId.setHint("请输入您的详细地址");
                ticketType = 0;
                break;
            case 1:
                mEticketId.setBackground(ContextCompat.getDrawable(this,R.drawable.ticket_item_bg_false));
                mEticketId.setTextColor(ContextCompat.getColor(this,R.color.black_ticket));
                mPticketId.setBackground(ContextCompat.getDrawable(this,R.drawable.ticket_item_bg));
                mPticketId.setTextColor(ContextCompat.getColor(this,R.color.white));
                mAddressId.setHint("请输入您的详细地址（必填）");
                ticketType = 1;
                break;
        }
    }

    /**
     * Handles the payment-finished broadcast. The succ extra chooses the success or failure
     * message, but both dialogs behave the same way: the first listener dismisses the dialog and
     * finishes the activity, and the second only dismisses it so another order can be placed.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syncomni.elifechargefinish")) {

                String code = intent.getExtras().getString("msg");
                boolean su = intent.getExtras().getBoolean("succ");
                if (su) {
                    showConfirmDialog("", "购买成功", "完成","继续购买", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    showConfirmDialog("", "购买失败", "完成","继续购买", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    };
}

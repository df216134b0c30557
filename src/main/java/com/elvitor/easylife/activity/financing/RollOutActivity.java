/*
 * Lets the user redeem an amount from the product whose id arrives in the launching intent. A
 * valid amount is packed with that id and passed to WebEcpay along with the redeem address, and
 * the outcome comes back later as a broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy. On success it sends two change broadcasts, sets result 1 and
 * finishes; on failure it keeps the screen open behind a dialog.
 */
package com.elvitor.easylife.activity.financing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;

/**
 * 活期产品转出（赎回）。传入 productId；输入金额后经 WebEcpay 提交到赎回接口，
 * 结果由 com.syncomni.elifechargefinish 广播返回，成功时以结果码1关闭本页（收益页随之关闭）。
 */
public class RollOutActivity extends BaseActivity {

    private EditText amountEdit;
    private String productId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roll_out);
        setTitleText("转出");
        showBackButton();

        // A missing extra becomes an empty string, so the id put into payInfo is never null.
        productId = getIntent().getStringExtra("productId");
        if (productId == null) {
            productId = "";
        }
        amountEdit = (EditText) findViewById(R.id.edit_roll_out_amount);
        TextView confirmButton = (TextView) findViewById(R.id.tv_roll_out_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that AppUtil reports as too fast are dropped, so a quick burst does not
                // open several payment screens.
                if (AppUtil.isFastClick()) {
                    return;
                }
                submitRollOut();
            }
        });

        IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
        registerAppReceiver(resultReceiver, filter);
    }

    private void submitRollOut() {
        String amountText = amountEdit.getText().toString().trim();
        double amount;
        try {
            // Text that does not parse, such as "abc" or an empty field, falls back to 0. It then
            // gets the same prompt as "0" or "-5", so only a positive number gets through.
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            showToast("请输入转出金额");
            return;
        }
        Bundle payInfo = new Bundle();
        payInfo.putString("productId", productId);
        // The trimmed text is sent rather than the parsed double, so "12.50" reaches the server as
        // typed and not as 12.5.
        payInfo.putString("amount", amountText);
        Intent intent = new Intent(this, WebEcpay.class);
        intent.putExtra("payInfo", payInfo);
        intent.putExtra("action", ServerUrls.getInstance().ecuRedeemWalletUrl());
        startActivity(intent);
    }

    // 转出结果广播
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no extras counts as a failure and shows the dialog.
            if (intent.getExtras() != null && intent.getExtras().getBoolean("succ")) {
                showToast("转出成功");
                sendBroadcast(new Intent("com.elvitor.easylife.mmoney"));
                sendBroadcast(new Intent("com.elvitor.amount.change"));
                RollOutActivity.this.setResult(1);
                finish();
            } else {
                showSimpleDialog("提示", "转出失败！", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver does not outlive the screen.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}

/*
 * Offers two rows for the payment password that both open ForgetPsdFirst, differing only in the
 * "flag" extra they send.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.ForgetPsdFirst;

public class ResetPayPwdActivity extends BaseActivity {
    RelativeLayout forgetPwdLayout;
    RelativeLayout changePwdLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_pay_pwd);
        // The two layouts are still looked up by hand with findViewById in bindClickListeners,
        // after injection.
        ViewUtils.inject(this);
        bindClickListeners();
    }

    private void bindClickListeners() {
        forgetPwdLayout=(RelativeLayout)findViewById(R.id.rl_forget_pwd);
        forgetPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tochangepwd1 = new Intent(ResetPayPwdActivity.this,
                        ForgetPsdFirst.class);
                // The two rows are told apart only by this value, "4" here and "3" for the change
                // row below, so the two must stay distinct.
                tochangepwd1.putExtra("flag", "4");
                startActivity(tochangepwd1);
            }
        });
        changePwdLayout=(RelativeLayout)findViewById(R.id.rl_change_pwd);
        changePwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tochangepwd1 = new Intent(ResetPayPwdActivity.this,
                        ForgetPsdFirst.class);
                tochangepwd1.putExtra("flag","3");
                startActivity(tochangepwd1);
            }
        });
        // The title and back button are set here, inside the same setup call that binds the
        // listeners.
        setTitleText("重置支付密码");
        showBackButton();
    }
}

/*
 * Shows the account balance and starts transfers. onCreate requests the balance, and
 * BalanceCallback fills balanceText from the verified reply. onClick opens CreateTransActivity
 * directly, or opens QueryContactsActivity with flag "trans", which in turn opens
 * CreateTransActivity for the chosen contact.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 转账
 */
public class TransferActivity extends BaseActivity{
    TextView balanceText;
    TextView accountText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer);

        balanceText = (TextView) findViewById(R.id.balance);
        accountText = (TextView) findViewById(R.id.myaccount);

        setTitleText("转账");
        showBackButton();

        UnionHttpConnection uhc = new UnionHttpConnection(this);
        uhc.execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new TransferActivity.BalanceCallback());

    }

    /**
     * Returns at once when AppUtil.isFastClick reports a rapid repeat, so a double tap does not
     * open two screens.
     */
    public void onClick(View view) {
        if(AppUtil.isFastClick()){
            return;
        }
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.create:
                intent.setClass(this, CreateTransActivity.class);
                startActivity(intent);
                break;
            case R.id.querycontacts:
                intent.setClass(this, QueryContactsActivity.class);
                intent.putExtra("flag", "trans");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 获取余额
     */
    class BalanceCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // A null or non-JSON reply is ignored, and the balance text keeps whatever the layout
            // gave it.
            if (result == null || !result.startsWith("{")) {
                return;
            }
            JSONTokener jsonParser = null;
            JSONObject jo = null;
            try {
                jsonParser = new JSONTokener(result);
                jo = (JSONObject) jsonParser.nextValue();
                SharedPreferences prefs = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                String publickey = prefs.getString("publickey", "");
                // The signature covers the raw outer reply text and is checked with the
                // "publickey" stored in "pkinfo".
                if (!SignVerifier.verifySign(result, publickey, jo
                        .optString("sign"))) {
                    showToastResource(R.string.check_sign_fail);
                    return;
                }
                // The payload is JSON text nested twice. The outer "response" holds an object with
                // "error" and its own "response" string, which in turn holds "totalAmount". The
                // amount is shown only when "error" is the string "false".
                String re = jo.getString("response");
                jsonParser = new JSONTokener(re);
                jo = (JSONObject) jsonParser.nextValue();
                String rettt = jo.getString("error");
                if("false".equals(rettt)){
                    String ret2 = jo.getString("response");
                    JSONObject ret = new JSONObject(ret2);
                    // The amount is read and shown in balanceText.
                    String result_sb = ret.getString("totalAmount");
                    balanceText.setText(result_sb);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e){

            }

        }
    }

}

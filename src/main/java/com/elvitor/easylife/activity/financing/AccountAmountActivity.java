/*
 * Shows the account balance and lets the user move money in or out. On create it asks the server
 * for the balance when online; offline it shows the amount held in loginModel. A balance response
 * that looks like JSON starts a card-list request, so cardList fills only after that response
 * arrives. Both responses are checked against a signature and a stored public key before use. The
 * out button needs a non-empty cardList, and every return through onActivityResult sends an
 * amount-change broadcast.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindUnionActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAmountActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes tell onActivityResult which child screen returned; the charge-in and
     * charge-out codes trigger a balance refresh.
     */
    private static int REQUEST_CODE_CHARGE_IN = 1001;
    private static int REQUEST_CODE_CHARGE_OUT = 1002;
    private static int REQUEST_CODE_BIND_CARD = 1003;

    @ViewInject(R.id.into_btn)
    private Button intoButton;

    @ViewInject(R.id.out_btn)
    private Button outButton;

    @ViewInject(R.id.tv_balance)
    TextView balanceText;

    /**
     * Filled only by CardListCallback and handed to ChargeOutActivity as a Serializable extra. A
     * card response with no cards leaves the previous contents in place.
     */
    ArrayList<MyCardBean> cardList = new ArrayList<MyCardBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_amount);
		ViewUtils.inject(this);
		initViews();

        // Loading is shown before the network check, so the offline branch must hide it itself.
        // Offline, cardList stays empty and the out button leads to the bind-card dialog.
        showLoading();
        if(AppUtil.isNetworkConnected(this)){
            new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
        }else{
            hideLoading();
            if(loginModel!=null){
                balanceText.setText(loginModel.accountAmount);
            }
        }
	}

	public void initViews() {
		showBackButton();
		setTitleText("账户余额");
		
		intoButton.setOnClickListener(this);
		outButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.into_btn:
            // A click that comes too soon after the last one is dropped whole through the break.
            if(AppUtil.isFastClick()) {
                break;
            }
            boolean isUnion = false;
            // A missing IS_UNION_LOGIN entry counts as false; otherwise the cached object is cast
            // to Boolean and unboxed.
            if(CacheManager.getInstance(this).getObject("IS_UNION_LOGIN") == null){
                isUnion = false;
            }else{
                isUnion = (Boolean) CacheManager.getInstance(this).getObject("IS_UNION_LOGIN");
            }
            if(isUnion) {
                Intent intent1 = new Intent(this, ChargeIntoActivity.class);
                startActivityForResult(intent1, REQUEST_CODE_CHARGE_IN);
            }else{
                // Without union login the bind screen is started without a request code, so
                // returning from it does not refresh the balance.
                Intent intent = new Intent(this, BindUnionActivity.class);
                intent.putExtra("tip",getString(R.string.tip_for_ysh));
                startActivity(intent);
            }
			break;
		case R.id.out_btn:
            if(AppUtil.isFastClick()) {
                break;
            }
            // With an empty list the confirm dialog appears. Its positive button opens
            // AddCardActivity under the charge-out code, so returning from it refreshes the
            // balance, and that in turn reloads the card list.
            if(cardList!=null && cardList.size()>0) {
                Intent intent2 = new Intent(this, ChargeOutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("cardList", cardList);
                intent2.putExtras(bundle);
                startActivityForResult(intent2, REQUEST_CODE_CHARGE_OUT);
            }else{
                showConfirmDialog("", "您还没有绑定银行卡", "现在去绑定", "暂不绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AccountAmountActivity.this,AddCardActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CHARGE_OUT);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
			break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //返回后刷新页面
        if (requestCode == REQUEST_CODE_CHARGE_IN || requestCode == REQUEST_CODE_CHARGE_OUT) {
            new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
        }
        // The 1003 code refreshes only when the child returned RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1003:
                new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
                break;
            default:
                break;
            }
        }
        // Sent on every return, whatever the request or result code.
        Intent intent = new Intent();
        intent.setAction("com.elvitor.amount.change");
        this.sendBroadcast(intent);
    }

    /**
     * Handles the bank-list response by replacing cardList when the signed response holds at least
     * one card.
     */
    class CardListCallback implements UnionHttpConnection.CallbackListener{

        @Override
        public void callBack(final String result) {
            hideLoading();
            // Only text starting with "{" is parsed. Anything else, including null, shows an error
            // view whose retry repeats the bank-list request.
            if(result!=null && result.startsWith("{")){
                hideError();
                try {
                    JSONObject jo = new JSONObject(result);
                    SharedPreferences sharedPreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                    String publickey = sharedPreferences.getString("publickey", "");
                    // The public key comes from the "pkinfo" preferences and the signature from
                    // the response's "sign" field. On failure a toast is shown and the data is
                    // ignored.
                    boolean correct = SignVerifier.verify(result, publickey, jo.optString("sign"));
                    if(correct) {
                        // The error flag is compared as the string "true", and the server's
                        // message is shown instead of parsing cards.
                        if (jo.has("error") && "true".equals(jo.getString("error"))) {
                            showToast(jo.getString("message"));
                        } else {
                            ArrayList<MyCardBean> list = ResponseParser.parseCardList(result);
                            if(list!=null && list.size()>0){
                                // Clearing before adding keeps the list free of duplicates across
                                // repeated refreshes.
                                cardList.clear();
                                cardList.addAll(list);
                            }
                        }
                    }else{
                        showToastResource(R.string.check_sign_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                showError(-1,getString(R.string.no_return_data_error),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideError();
                        showLoading();
                        new UnionHttpConnection(AccountAmountActivity.this).execute(ServerUrls.getInstance().ecmBankListUrl(), "", new CardListCallback());
                    }
                });
            }
        }
    }

    /**
     * Handles the balance response, chaining the card-list request and updating both the screen
     * and the cached login model.
     */
    class BalanceCallback implements UnionHttpConnection.CallbackListener{

        @Override
        public void callBack(final String result) {
            hideLoading();
            if(result!=null && result.startsWith("{")){
                hideError();
                // The card list is requested as soon as the response looks like JSON, before the
                // signature or error flag is checked.
                new UnionHttpConnection(AccountAmountActivity.this).execute(ServerUrls.getInstance().ecmBankListUrl(), "", new CardListCallback());
                try {
                    JSONObject jo = new JSONObject(result);
                    SharedPreferences sharedPreferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                    String publickey = sharedPreferences.getString("publickey", "");
                    boolean correct = SignVerifier.verify(result, publickey, jo.optString("sign"));
                    if(correct) {
                        if (jo.has("error") && "true".equals(jo.getString("error"))) {
                            showToast(jo.getString("message"));
                        } else {
                            // optString yields an empty string when totalAmount is absent, so the
                            // label can end up blank.
                            String balancestr = jo.optString("totalAmount");
                            loginModel.accountAmount = balancestr;
                            // Persisting the updated loginModel under the login-model key makes
                            // the offline path show this latest amount next time.
                            CacheManager.getInstance(AccountAmountActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                            balanceText.setText(balancestr);
                        }
                    }else{
                        showToastResource(R.string.check_sign_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry repeats the balance request; if that response looks like JSON,
                        // it starts the card-list request again.
                        showLoading();
                        hideError();
                        new UnionHttpConnection(AccountAmountActivity.this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
                    }
                });
            }
        }
    }

}

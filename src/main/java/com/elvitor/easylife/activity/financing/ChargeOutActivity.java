/*
 * Withdrawal screen that sends an amount to a bank card chosen from the cards passed in by the
 * launching intent. On creation the "cardList" extra fills the card list and the first card is
 * preselected. A request then fetches the remaining count and the minimum amount. Tapping the card
 * row hands chooseCardList to ChooseCardActivity, and onActivityResult takes back the updated list
 * and re-derives selectedCard. Submitting checks the amount, encrypts card and amount with a
 * random AES key wrapped by RSA, and posts them. Each response must pass a signature check before
 * it is used; on success the screen broadcasts, sets RESULT_OK and finishes.
 */
package com.elvitor.easylife.activity.financing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.bean.myaccount.ChooseCardBean;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both the card row and the submit button. The selection state lives in
 * cardList, chooseCardList and selectedCard, which refreshCardSelection keeps in step.
 */
public class ChargeOutActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.bank_choice)
    private LinearLayout layoutBankChoice;
    @ViewInject(R.id.iv_bank)
    private ImageView ivBank;
    @ViewInject(R.id.bank_name)
    private TextView tvBankName;
    @ViewInject(R.id.card_number)
    private TextView tvCardNumber;
    @ViewInject(R.id.change_out_amont)
    private EditText etAmount;
    @ViewInject(R.id.change_out_ok)
    private TextView btnChangeOut;
    @ViewInject(R.id.counts_tv)
    private TextView tvCounts;
    /**
     * Matches the chooser's reply in onActivityResult.
     */
    private static int REQUEST_CODE_CHOOSE_CARD = 1001;

    /**
     * Cards from the intent, in their passed order; refreshCardSelection reads this list by the
     * same index as chooseCardList.
     */
    ArrayList<MyCardBean> cardList = new ArrayList<MyCardBean>();
    /**
     * One wrapper per card with an isChoose flag. It stays empty until the first refresh and is
     * what gets sent to and received back from the chooser.
     */
    ArrayList<ChooseCardBean> chooseCardList = new ArrayList<ChooseCardBean>();
    /**
     * Set to the flagged card on every refresh; if no cards were passed in, it stays this freshly
     * built bean.
     */
    MyCardBean selectedCard = new MyCardBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_out_layout);
        ViewUtils.inject(this);

        // Cards are loaded before initView, so the card row is filled before the network request
        // starts.
        loadCardsFromIntent();
        initView();
    }

    /**
     * 从 Intent 中加载银行卡列表
     */
    private void loadCardsFromIntent() {
        ArrayList<MyCardBean> cards = new ArrayList<MyCardBean>();
        Bundle extras = getIntent().getExtras();

        if (extras != null &&
                extras.containsKey("cardList")) {
            Object cardListObj = extras.getSerializable("cardList");
            if(cardListObj != null) {
                cards = (ArrayList<MyCardBean>) cardListObj;
            }
        }

        // With no cards, chooseCardList stays empty, so tapping the card row shows a toast instead
        // of opening the chooser.
        if (cards != null && cards.size() > 0) {
            this.cardList.addAll(cards);
            refreshCardSelection();
        }
    }

    private void initView() {
        setTitleText("转出到银行卡");
        setRightText("转出说明");

        this.showBackButton();

        btnChangeOut.setOnClickListener(this);
        layoutBankChoice.setOnClickListener(this);
        this.showLoading();
        UnionHttpConnection htc = new UnionHttpConnection(this);
        // The body is empty; loading is shown just before the call and hidden in
        // BankListCallbackHolder.
        htc.execute(ServerUrls.getInstance().ecmRemainingNumberUrl(),"", new BankListCallbackHolder());

    }

    /**
     * Handles the remaining-count reply and offers a retry that repeats the same request when the
     * reply is not JSON.
     */
    class BankListCallbackHolder implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {
            hideLoading();

            // Only text starting with "{" is parsed; null or anything else shows the error view
            // with a retry handler.
            if (null != result && result.startsWith("{")) {
                hideError();

                try {
                    JSONObject jo = new JSONObject(result);

                    // The whole response text is verified against the "sign" field using the key
                    // stored in "pkinfo"; the key is an empty string if none was saved.
                    String publickey = getSharedPreferences("pkinfo", MODE_PRIVATE).getString("publickey", "");
                    String v = jo.optString("sign");
                    boolean b = SignVerifier.verify(result, publickey, v);
                    if (!b) {
                        showToastResource(R.string.check_sign_fail);
                        return;
                    }

                    // The error flag is the string "true", not a boolean. In the other branch,
                    // getString throws if residueDegree or TakeMin is missing. The exception is
                    // caught below, so a missing TakeMin still leaves the count already set.
                    if (jo.has("error") && "true".equals(jo.getString("error"))) {
                        showToast(jo.getString("message"));
                    } else {
                        String counts=jo.getString("residueDegree");
                        tvCounts.setText(counts);
                        String minAmounts=jo.getString("TakeMin");

                        etAmount.setHint("最少转出"+minAmounts+"元");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // The retry clears the error view and issues the identical request with a new
                // callback.
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideError();
                        showLoading();

                        UnionHttpConnection htc = new UnionHttpConnection(ChargeOutActivity.this);
                        htc.execute(ServerUrls.getInstance().ecmRemainingNumberUrl(), "",new BankListCallbackHolder());
                    }
                });
            }
        }
    }


    /**
     * Works in two modes. On the first call (chooseCardList empty) it preselects index 0 and
     * builds a wrapper for every card, so cardList must hold at least one card. On later calls it
     * shows whichever wrapper is flagged.
     */
    public void refreshCardSelection() {
        if (chooseCardList.size() == 0) {
            tvBankName.setText(cardList.get(0).bankName);
            bitmapUtils.display(ivBank, cardList.get(0).bankImg);
            String endCard = cardList.get(0).abkCard;
            // Shows only the last four digits, e.g. "6222001234" gives "尾号1234"; four or fewer
            // characters are shown whole.
            if (endCard.length() > 4) {
                tvCardNumber.setText("尾号" + endCard.substring(endCard.length() - 4, endCard.length()));
            } else {
                tvCardNumber.setText("尾号" + endCard);
            }

            ChooseCardBean chooseBean = new ChooseCardBean();
            chooseBean.isChoose = true;
            chooseBean.cardBean = cardList.get(0);
            chooseCardList.add(chooseBean);
            //保存选中的银行卡
            selectedCard = cardList.get(0);
            // Starts at 1 because index 0 was already added as the chosen card.
            for (int i = 1; i < cardList.size(); i++) {
                ChooseCardBean chooseBean2 = new ChooseCardBean();
                chooseBean2.isChoose = false;
                chooseBean2.cardBean = cardList.get(i);
                chooseCardList.add(chooseBean2);
            }
        }else{
            // The loop does not stop at a match, so if several wrappers are flagged, the last one
            // wins. Card number and image come from cardList by index while the name comes from
            // the wrapper, which relies on both lists keeping the same order.
            for (int i = 0; i < chooseCardList.size(); i++) {
                if (chooseCardList.get(i).isChoose) {
                    String endCard = cardList.get(i).abkCard;
                    if (endCard.length() > 4) {
                        tvCardNumber.setText("尾号" + endCard.substring(endCard.length() - 4, endCard.length()));
                    } else {
                        tvCardNumber.setText("尾号" + endCard);
                    }
                    tvBankName.setText(chooseCardList.get(i).cardBean.bankName);
                    bitmapUtils.display(ivBank, cardList.get(i).bankImg);
                    selectedCard=chooseCardList.get(i).cardBean;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bank_choice:
                // Ignores rapid repeat taps as judged by AppUtil.isFastClick.
                if (AppUtil.isFastClick()) {
                    return;
                }

                if (chooseCardList.size() == 0) {
                    Toast.makeText(ChargeOutActivity.this, "您还有没绑定银行卡，点击添加去绑定吧！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ChargeOutActivity.this, ChooseCardActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("chooseInfo", chooseCardList);//把choose的list传过去
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE_CHOOSE_CARD);
                }
                break;

            case R.id.change_out_ok:
                if (AppUtil.isFastClick()) {
                    return;
                }
                String amountStr = etAmount.getText().toString();
                // The toast says recharge amount, but this is the withdrawal amount field.
                if (amountStr == null || amountStr.trim().equals("")) {
                    showToast("充值金额不能为空");
                    return;
                }
                //单位是元
                double amount = 0;

                try {
                    // The number is parsed only for checks; the server receives the text as typed,
                    // so "10.50" is sent as "10.50".
                    amount = Double.parseDouble(amountStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(ChargeOutActivity.this, "数据格式错误！", Toast.LENGTH_SHORT).show();
                    etAmount.requestFocus();
                    return;
                }
                // The limit of 10 is fixed here and does not follow the TakeMin value shown in the
                // hint; "9.99" is rejected and "10" passes.
                if (amount >= 10) {
                    chargeOut(amountStr);
                } else {
                    showToast( "转出金额必须10元以上");
                }
                break;

            default:
                break;
        }
    }

    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void chargeOut(final String amountStr) {
        showLoadingDialogWithMessage("正在处理……");

        try {
            JSONObject data = new JSONObject();
            data.put("a2bCard", selectedCard.abkCard);
            data.put("a2bAmount", amountStr);

            // A fresh 16-character key is made for each request; only its RSA-wrapped form travels
            // with the data.
            String key = SecurityUtil.randomString(16);

            // Wraps the key with the public key held by UnionLoginManager; the JSON payload is
            // AES-encrypted with the raw key and Base64-encoded.
            String s1 = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), key);
            // 用自己生成的密钥加密要发送到服务端的数据
            String s2 = Base64.encodeToString(AesUtil.encrypt(data.toString(), key), Base64.DEFAULT);

            // The body is flat name/value pairs joined by "#,#", e.g.
            // "rsaKey#,#s1#,#rsaData#,#s2#,#".
            StringBuilder sb = new StringBuilder();
            sb.append("rsaKey#,#").append(s1).append("#,#");
            sb.append("rsaData#,#").append(s2).append("#,#");

            UnionHttpConnection htc = new UnionHttpConnection(ChargeOutActivity.this);
            htc.execute(ServerUrls.getInstance().ecmWithdrawUrl(), sb.toString(), new ChargeOutCallback());

            // Skips the failure path; ChargeOutCallback dismisses the dialog once the reply
            // arrives.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building or encrypting the request threw.
        dismissLoadingDialog();
        showToastResource(R.string.operation_fail);
    }


    /**
     * 转出操作的回调
     */
    class ChargeOutCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {

            // The dialog is dismissed before any checks, so every reply path, including the
            // signature failure, clears it.
            dismissLoadingDialog();
            if (null != result && result.startsWith("{")) {
                hideError();

                try {
                    JSONObject jo = new JSONObject(result);

                    String publickey = getSharedPreferences("pkinfo", MODE_PRIVATE).getString("publickey", "");
                    String v = jo.optString("sign");
                    boolean b = SignVerifier.verify(result, publickey, v);
                    if (!b) {
                        showToastResource(R.string.check_sign_fail);
                        return;
                    }


                    // Treats the reply as a failure when the error flag is "true" or an
                    // "exception" key is present at all. Code "1000" asks for real-name
                    // certification instead of showing the message.
                    if ((jo.has("error") && "true".equals(jo.getString("error"))) || jo.has("exception")) {
                        if (jo.optString("code").equals("1000")) {
                            //需要验证实名
                            showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
                                    getResources().getString(R.string.certification_msg), "确定", "取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(ChargeOutActivity.this, CertificationActivity.class));
                                            dialog.dismiss();

                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            return;
                        }

                        // A missing message throws JSONException, which is caught below and shows
                        // nothing.
                        showToast(jo.getString("message"));
                    } else {
                        showToast("转出成功");
                        //发送转出成功广播,并关闭
                        Intent intent = new Intent("com.elvitor.amount.change");
                        sendBroadcast(intent);

                        //数据更新后提交 RESULT_OK 标记
                        setResult(RESULT_OK);
                        ChargeOutActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Unlike the remaining-count request, there is no retry here; the user must submit
                // again.
                showError(-1, getString(R.string.no_return_data_error), null);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the current selection untouched. On RESULT_OK the whole list
        // is replaced by the returned one before refreshing, so the flags decide the new
        // selectedCard.
        if (requestCode == REQUEST_CODE_CHOOSE_CARD && resultCode == RESULT_OK) {
            chooseCardList.clear();
            ArrayList<ChooseCardBean> l = (ArrayList<ChooseCardBean>) data.getExtras().getSerializable("chooseInfo");
            chooseCardList.addAll(l);
            refreshCardSelection();
        }
    }
}

/*
 * Adds a card after checking that the card number, holder name and phone are filled in. Name and
 * card are first verified with the server. Only when that check returns a non-empty mzhm does the
 * binding request go out. VerifyCardCallback keeps the verified card in checkedCard and calls
 * submitCardInfo. BindCardCallback reports the outcome, caches the card as the default when none
 * is cached, and closes with RESULT_OK.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description：添加一卡通
 */

public class AddHosCardActivity extends BaseActivity {



    /**
     * These fields are filled by ViewUtils.inject in onCreate, which has to run after
     * setContentView so the views exist.
     */
    @ViewInject(R.id.card_ed)
    private EditText cardEdit;

    @ViewInject(R.id.edit_phone)
    private EditText phoneEdit;

    @ViewInject(R.id.name_tv)
    private EditText nameEdit;

    @ViewInject(R.id.ok_next_tv)
    private TextView submitView;

    /**
     * Card verified by VerifyCardCallback and read by BindCardCallback when caching the default;
     * null until a check succeeds.
     */
    private HosCardBean checkedCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_hoscard_layout);
        ViewUtils.inject(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        setTitleText("添加一卡通");
        showBackButton();

    }


    /**
     * Fast repeated taps are ignored, and each field must be non-empty before verification starts;
     * fields are not trimmed, so a lone space passes.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_next_tv:
                if (AppUtil.isFastClick()) {
                    return;
                }
                if (cardEdit.getText().toString().equals("") || cardEdit.getText().toString() == null) {
                    showToast("卡号不能为空");
                    return;
                }

                if (nameEdit.getText().toString().equals("") || nameEdit.getText().toString() == null) {
                    showToast("持卡人姓名不能为空");
                    return;
                }

                if (phoneEdit.getText().toString().equals("") || phoneEdit.getText().toString() == null) {
                    showToast("联系电话不能为空");
                    return;
                }

                bindCard();//校验一卡通信息，校验通过后再提交

                break;

        }
    }

    /**
     * Sends name and card number to the check URL; the dialog is dismissed in VerifyCardCallback,
     * or here if building the URL fails on encoding.
     */
    public void bindCard() {
        showLoadingDialog();
        AsyncHttpRequest mHttpRequest = new AsyncHttpRequest(this);
        try {
            mHttpRequest.get2(ServerUrls.getInstance().checkUserInfoUrl(nameEdit.getText().toString(), cardEdit.getText().toString()), "", new VerifyCardCallback());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Builds one parameter string in which keys and values alternate, separated by #,#. Example:
     * card 123, phone 555, name X gives
     * cardNo#,#123#,#phone#,#555#,#cardOwner#,#X#,#hospitalId#,#<fixed id>#,#isdefault#,#0, and
     * the last value has no trailing separator.
     */
    public  void submitCardInfo() throws UnsupportedEncodingException {
        showLoadingDialog();

        String card= cardEdit.getText().toString()+"#,#";
        String phone=phoneEdit.getText().toString()+"#,#";
        String name=nameEdit.getText().toString()+"#,#";

        String id = "589fcfc0-c80e-460f-8d34-de3e3b1fc0c8"+"#,#";
        String isdefault="0";


        AsyncHttpRequest mHttpRequest = new AsyncHttpRequest(this );
        mHttpRequest.get2(ServerUrls.getInstance().bindHospitalCardUrl(),
                "cardNo"+"#,#"+card+"phone"+"#,#"+phone+"cardOwner"+"#,#"+name+"hospitalId"+"#,#"+id+"isdefault"+"#,#"+isdefault, new BindCardCallback());


    }

    /**
     * Passes only when data is a non-empty array whose first item has a non-empty mzhm; otherwise
     * a dialog asks for correct card details and nothing is bound.
     */
    class VerifyCardCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            // The dialog is closed first and submitCardInfo shows it again for the binding
            // request; a JSON error leaves the screen with no message.
            dismissLoadingDialog();
            if (result != null) {
                hideError();
                try {
                    JSONObject jo = new JSONObject(result);
                    boolean isCheckSuccess = false;
                    if (jo.optJSONArray("data") != null && jo.optJSONArray("data").length() > 0 && !jo.optJSONArray("data").optJSONObject(0).optString("mzhm").equals("")){//mzhm为门诊号码，若无则说明信息输入错误，若多为说明出错
                        isCheckSuccess = true;
                        HosCardBean bean = new HosCardBean();
                        bean.mzhm = jo.optJSONArray("data").optJSONObject(0).optString("mzhm");
                        bean.cardNo = cardEdit.getText().toString();
                        // The checked card is kept until the binding result is known.
                        checkedCard = bean;
                    }
                    if (!isCheckSuccess) {
                        showSimpleDialog("", "卡校验失败，请填写正确卡信息", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                        return;
                    }

                    submitCardInfo();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                showError(-1, getString(R.string.no_return_data_error), null);
            }
        }
    }

    /**
     * An error flag of "true" shows the server message; otherwise only a result of success counts,
     * and a missing result key throws a JSONException that is only logged.
     */
    class BindCardCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if (result != null && result.startsWith("{")) {
                hideError();
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.has("error")
                            && "true".equals(jo.getString("error"))) {
                        showToast(jo.getString("message"));
                        return;
                    }
                    if ("success".equals(jo.getString("result"))) {
                        showToast("一卡通绑定成功");
                        // The bound card is cached as the default only when no default card is
                        // cached yet.
                        if (CacheManager.getInstance(AddHosCardActivity.this).getSerializable(AppConstant.DEFAULT_CARD) == null) {
                            CacheManager.getInstance(AddHosCardActivity.this).putSerializable(AppConstant.DEFAULT_CARD, checkedCard);
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showToast("一卡通绑定失败");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showError(-1, getString(R.string.no_return_data_error), null);

            }
        }
    }

}

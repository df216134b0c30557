/*
 * Confirms an appointment for a chosen time slot and submits it. The slot's time, doctor, office,
 * code and jlxh arrive as intent extras, and the patient card comes from the default card cached
 * under AppConstant.DEFAULT_CARD. When no usable card is cached, the user is offered
 * HosCardActivity to bind one, and a RESULT_OK return reloads the cache. Pressing the OK view
 * sends the register request with the card's mzhm, the entered phone and the jlxh, then shows
 * success, the server's error reason or a generic failure.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认预约信息
 */
public class HosOrderActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Set only at submit time, from the displayed card number.
     */
    private String patientCardNo = "";
    private String dateTime = "";
    private String doctorName = "";
    private String officeName = "";
    private String code = "";
    /**
     * recordNo holds the jlxh extra and identifies the slot in the register request; the other
     * slot strings are only displayed.
     */
    private String recordNo = "";

    @ViewInject(R.id.patientcard_et) private TextView cardNoView;
    @ViewInject(R.id.patientname_et) private TextView nameView;
    @ViewInject(R.id.patientphone_et) private EditText phoneEdit;
    @ViewInject(R.id.order_time_tv) private TextView timeView;
    @ViewInject(R.id.order_doctor_tv) private TextView doctorView;
    @ViewInject(R.id.order_department_tv) private TextView departmentView;
    @ViewInject(R.id.order_num_tv) private TextView numView;
    @ViewInject(R.id.order_ok_tv) private TextView okButton;



    /**
     * Copied from the cached default card by refreshCardInfo; of these, only the phone prefills an
     * input.
     */
    String cardId = "";
    String cardNo = "";
    String cardOwner = "";
    String phone = "";

    /**
     * Holds the card's mzhm, sent as the first register parameter.
     */
    String outpatientNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_order_layout);
        ViewUtils.inject(this);
        okButton.setOnClickListener(this);

        // Extras are read first because refreshCardInfo displays them together with the card.
        readIntentExtras();
        refreshCardInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; a RESULT_OK from the card screen re-reads the cache so a
        // newly bound card fills the form.
        if (resultCode==RESULT_OK)
        {
            refreshCardInfo();
        }
    }

    private void readIntentExtras()
    {
        dateTime = getIntent().getStringExtra("dateTime");
        doctorName = getIntent().getStringExtra("doctor_name");
        officeName = getIntent().getStringExtra("office_name");
        code = getIntent().getStringExtra("code");
        recordNo = getIntent().getStringExtra("jlxh");
    }

    private void refreshCardInfo()
    {
        // Title and back button are set here, so they are applied again on every refresh.
        setTitleText("确认预约");
        showBackButton();

        HosCardBean bean = (HosCardBean) CacheManager.getInstance(this).getSerializable(AppConstant.DEFAULT_CARD);
        // A card needs a non-empty id, number and owner; otherwise the slot fields are not filled
        // and only the card fields are cleared.
        if (bean != null && !"".equals(bean.cardId) && !"".equals(bean.cardNo) && !"".equals(bean.cardOwner))
        {
            cardId = bean.cardId;
            cardNo = bean.cardNo;
            cardOwner = bean.cardOwner;
            phone = bean.phone;
            outpatientNo = bean.mzhm;
            numView.setText(code);
            departmentView.setText(officeName);
            doctorView.setText(doctorName);
            timeView.setText(dateTime);
            cardNoView.setText(cardNo);
            nameView.setText(cardOwner);
            phoneEdit.setText(phone);
        } else {
            // Clearing the card number makes submitOrder return without sending until a card is
            // bound.
            cardNoView.setText("");
            nameView.setText("");

            showConfirmDialog("", getResources().getText(R.string.unbind_hoscard).toString(), "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(HosOrderActivity.this, HosCardActivity.class);
                            intent.putExtra("fromFlag", "1");
                            // Request code 1001 is not checked on return; only the result code
                            // matters.
                            startActivityForResult(intent, 1001);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.order_ok_tv: {
                submitOrder();
                break;
            }
        }
    }

    private void submitOrder()
    {
        patientCardNo = cardNoView.getText().toString();
        // An empty card number means no bound card, so the tap is ignored without a message.
        if (patientCardNo == null || "".equals(patientCardNo)) return;
        if (null == phoneEdit.getText().toString() || phoneEdit.getText().toString().equals(""))
        {
            showToast("患者电话不可为空");
            return;
        }
        // The phone is read from the edit box, so a user's change overrides the cached phone; the
        // last argument is a fixed "3".
        String url = ServerUrls.getInstance().appointmentRegisterUrl(outpatientNo, phoneEdit.getText().toString(), recordNo, "3");
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                super.onStart();
                showLoadingDialog();
                hideError();
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                showError(-1, "请求出错", null);
                // Unlike the schedule screen, this error view has no retry listener.
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                hideError();
                dismissLoadingDialog();

                if (responseInfo.result != null && !"".equals(responseInfo.result))
                {
                    try
                    {
                        JSONObject jo = new JSONObject(responseInfo.result);
                        if (jo.optJSONArray("data") != null) {
                            // Success depends on the first data element's returninfo. Any value
                            // other than "0", for example "1", counts as booked, and an absent
                            // field reads as the empty string and also counts as booked.
                            if (jo.optJSONArray("data").length() > 0 && !jo.optJSONArray("data").optJSONObject(0).optString("returninfo").equals("0")) {

                                // 预约成功
                                showSimpleDialog("", "预约成功", "确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                        Intent intent = new Intent(HosOrderActivity.this, SecondHospitalActivity.class);
                                        // CLEAR_TOP returns to an existing SecondHospitalActivity
                                        // and removes the screens above it, and this screen then
                                        // finishes.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                return;
                            } else if (jo.optJSONArray("data").length() > 0 && jo.optJSONArray("data").optJSONObject(0).optString("returninfo").equals("0")) {
                                // For a returninfo of "0", the message shown is the header
                                // object's errreason.
                                showSimpleDialog("", jo.optJSONObject("header").optString("errreason"), "确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                return;
                            }
                        }
                        // Reached only when data is missing or empty, since both branches above
                        // return.
                        showSimpleDialog("", "预约失败", "确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });

                    } catch (JSONException e) {
                        // A malformed reply only logs the stack trace; no dialog appears, and the
                        // loading dialog has already been dismissed.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}

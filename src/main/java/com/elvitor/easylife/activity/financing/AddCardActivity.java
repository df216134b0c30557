/*
 * Runs the add-bank-card screen, from loading the bank list to binding the card. onCreate fetches
 * the bank list, and BankListCallback turns it into parallel name and code arrays whose index 0 is
 * a placeholder entry. Typing a card number of 16, 18 or 19 characters asks the server which bank
 * it belongs to. The confirm button leads through a fixed chain of ResultCallback ids: check card,
 * request an SMS code, verify the code, then bind. Every request body is JSON encrypted with a
 * fresh random AES key, and that key is RSA-encrypted with the stored public key.
 */
package com.elvitor.easylife.activity.financing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.BankCardItem;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.NetworkClient;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加银行卡界面
 * Activity
 *
 */
public class AddCardActivity extends BaseActivity {
    /**
     * Display names for the bank dialog, built by BankListCallback; index 0 is the "请选择"
     * placeholder and entry i matches bankCodes[i].
     */
    private String[] bankNames;
    /**
     * Per-bank abkId values in the same order as bankNames; bindBankCard sends the selected one,
     * and the card-number lookup searches it for a match.
     */
    private String[] bankCodes;
    /**
     * Null until the bank list arrives, so tapping the bank or type field before then would fail
     * on a null builder.
     */
    private AlertDialog.Builder bankNameDialogBuilder;
    private AlertDialog.Builder bankTypeDialogBuilder;
    /**
     * Set to null after a code is submitted, so the next showSmsCodeDialog builds a new dialog
     * from a freshly inflated view.
     */
    private AlertDialog smsDialog;
    private TextView sureText;
    private EditText smsCodeEdit;
    /**
     * Stored as a field so the bank lookup response can call notifyDataSetChanged and move the
     * check mark to the matched bank.
     */
    BaseAdapter bankNameAdapter;
    BaseAdapter bankTypeAdapter;
    /**
     * Index into bankNames and bankCodes; it is changed by the dialog, by setupBankDialogs and by
     * a successful card-number lookup.
     */
    private int selectedBankIndex = 0;
    /**
     * Labels for the card type dialog; position i matches bankTypeCodes[i].
     */
    private String[] bankTypes = {"请选择", "借记卡", "信用卡"};
    /**
     * Type codes sent as abkType; index 0 pairs the placeholder label with an empty code.
     */
    private String[] bankTypeCodes = {"", "debit_card", "credit_card"};
    private int selectedBankTypeIndex = 0;
    /**
     * Request ids that ResultCallback switches on; as constant final ints they can be used as case
     * labels. Check card leads to the SMS dialog, the SMS code is verified, and then the card is
     * bound.
     */
    private final int callIdOpenSmsDialog = 1;
    private final int callIdLookupBank = 2;
    private final int callIdRefreshImage = 3;
    private final int callIdBindCard = 4;
    private final int callIdSendSmsCode = 5;
    private final int callIdVerifySmsCode = 6;
    // 持卡人姓名
    @ViewInject(R.id.name_tv)
    private TextView nameText;
    // 银行名称
    @ViewInject(R.id.tv_bank_name)
    private TextView bankNameText;
    // 卡类型
    @ViewInject(R.id.tv_bank_type)
    private TextView bankTypeText;
    // 银行卡号
    @ViewInject(R.id.card_ed)
    private EditText cardEdit;
    // 支行名称
    @ViewInject(R.id.branch_ed)
    private EditText branchEdit;
    // 手机号
    @ViewInject(R.id.edit_phone)
    private EditText phoneEdit;
    // 确定按钮
    @ViewInject(R.id.ok_next_tv)
    private TextView okNextText;
    // 图片验证码
    @ViewInject(R.id.imagecode)
    private EditText imageCodeEdit;
    /**
     * Shows the image code; its background is replaced with the most recent bitmap on every
     * callIdRefreshImage response.
     */
    @ViewInject(R.id.imgcode)
    private ImageView imageCodeView;
    /**
     * Tapping this image asks for a new image code.
     */
    @ViewInject(R.id.imgright)
    private ImageView rightImageView;

    /**
     * Views must be injected before setupViews touches them, and the loading view stays up until
     * BankListCallback hides it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card_layout);
        ViewUtils.inject(this);
        setupViews();
        showLoading();

        // 取银行列表
        new UnionHttpConnection(this).execute(
                ServerUrls.getInstance().ecmBundBankListUrl(), "", new BankListCallback());
    }

    /**
     * A new image code is requested on every resume, including the first one after onCreate and
     * each return from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 取验证码
        new UnionHttpConnection(this).execute(
                ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "",
                new ResultCallback(callIdRefreshImage));

        // A real name of "-" is not displayed, which leaves the name view as it was.
        if (!loginModel.realName.equals("-")) {
            nameText.setText(loginModel.realName);
        }
    }

    private void setupViews() {
        cardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so typing a 19-digit number sends three lookups, at lengths
                // 16, 18 and 19; deleting back to 18 sends another.
                if (s.length() == 16 || s.length() == 18 || s.length() == 19) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("bankCard", cardEdit.getText().toString().trim());
                        // Each request gets its own 16-character AES key: the JSON is
                        // AES-encrypted and Base64-encoded, and the key itself is RSA-encrypted
                        // with the stored public key.
                        String aeskey = SecurityUtil.randomString(16);
                        String key = RsaUtil
                                .encrypt(UnionLoginManager.getInstance(AddCardActivity.this)
                                        .getStoredPublicKey(), aeskey);
                        String ency = Base64.encodeToString(
                                AesUtil.encrypt(jo.toString(), aeskey) ,
                                Base64.DEFAULT);
                        // The body alternates names and values with "#,#" after each one; with key
                        // K and data D it reads "rsaKey#,#K#,#rsaData#,#D#,#".
                        key = key + "#,#";
                        ency = ency + "#,#";
                        // The literal 2 equals callIdLookupBank, so the reply is handled by that
                        // branch of ResultCallback.
                        new UnionHttpConnection(AddCardActivity.this).execute(
                                ServerUrls.getInstance().ecmFindBankUrl(), "rsaKey#,#" + key + "rsaData#,#" + ency, new ResultCallback(2));

                    } catch (JSONException e) {
                        // A failed lookup only logs the exception; the user can still pick the
                        // bank by hand.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rightImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeated fast taps are ignored so that image code requests do not pile up.
                if (AppUtil.isFastClick()) {
                    return;
                }
                new UnionHttpConnection(AddCardActivity.this).execute(
                        ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "",
                        new ResultCallback(callIdRefreshImage));
            }
        });
        // The name is also set in onResume, so it appears at creation and again on each resume.
        setTitleText("添加银行卡");
        if (!loginModel.realName.equals("-")) {
            nameText.setText(loginModel.realName);
        }
        showBackButton();
    }

    /**
     * Replaces the screen with an error view whose button retries loading the bank list.
     */
    @Override
    public void onRequestError(String layoutCode, String errorDes) {
        showError(-1, errorDes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden and loading is shown again before the retry, matching
                // the state used in onCreate.
                hideError();
                showLoading();
                // 发网络请求
                // 取银行列表
                new UnionHttpConnection(AddCardActivity.this).execute(
                        ServerUrls.getInstance().ecmRechargeBankListUrl(), "", new BankListCallback());
            }
        });
    }

    /**
     * 设置银行卡适配器
     *
     * @param index 当前所选银行卡索引
     */
    public void setupBankDialogs(int index) {
        // Both adapters read from the arrays each time they draw, so the lists reflect the current
        // bank and type arrays and selection indexes.
        bankNameAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bankNames.length;
            }

            @Override
            public Object getItem(int position) {
                return bankNames[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycles convertView when one is given and inflates a new row only when it is
                // null.
                if (convertView == null) {
                    convertView = LayoutInflater.from(AddCardActivity.this).inflate(R.layout.bank_spinner_item, null);
                }
                TextView bankName = (TextView) convertView.findViewById(R.id.spinner_item_label);
                ImageView checkedImg = (ImageView) convertView.findViewById(R.id.spinner_item_checked_image);
                bankName.setText(bankNames[position]);
                // Only the selected row shows the check image; every other row hides it with GONE
                // so it takes no space.
                if (selectedBankIndex == position) {
                    checkedImg.setVisibility(View.VISIBLE);
                } else {
                    checkedImg.setVisibility(View.GONE);
                }
                return convertView;
            }
        };

        // A new builder is made on every call, so each tap on the bank field shows a dialog built
        // from this adapter.
        bankNameDialogBuilder = new AlertDialog.Builder(this);
        bankNameDialogBuilder.setAdapter(bankNameAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the choice so bindBankCard sends bankCodes[which] and the next dialog
                // marks this row.
                selectedBankIndex = which;
                bankNameText.setText(bankNames[selectedBankIndex]);
            }
        });
        // With index 0, as BankListCallback passes, the placeholder entry is selected and shown.
        selectedBankIndex = index;
        bankNameText.setText(bankNames[index]);

        bankTypeAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bankTypes.length;
            }

            @Override
            public Object getItem(int position) {
                return bankTypes[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(AddCardActivity.this).inflate(R.layout.bank_spinner_item, null);
                }
                TextView bankName = (TextView) convertView.findViewById(R.id.spinner_item_label);
                ImageView checkedImg = (ImageView) convertView.findViewById(R.id.spinner_item_checked_image);
                bankName.setText(bankTypes[position]);
                if (selectedBankTypeIndex == position) {
                    checkedImg.setVisibility(View.VISIBLE);
                } else {
                    checkedImg.setVisibility(View.GONE);
                }
                return convertView;
            }
        };

        bankTypeDialogBuilder = new AlertDialog.Builder(this);
        bankTypeDialogBuilder.setAdapter(bankTypeAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedBankTypeIndex = which;
                bankTypeText.setText(bankTypes[selectedBankTypeIndex]);
            }
        });
        // The same index also selects the card type, so index 0 shows the type placeholder and an
        // empty type code.
        selectedBankTypeIndex = index;
        bankTypeText.setText(bankTypes[index]);
    }

    /**
     * Handles taps by view id; the bank and type dialogs exist only after the bank list has
     * loaded.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bank_name:
                bankNameDialogBuilder.show();
                break;
            case R.id.tv_bank_type:
                bankTypeDialogBuilder.show();
                break;
            case R.id.ok_next_tv:
                // Stops double taps from starting two check-card requests.
                if (AppUtil.isFastClick()) {
                    return;
                }
                // 检查是否实名认证
                if ("0".equals(loginModel.checkId)) {
                    // A checkId of "0" blocks submission, and the dialog offers to open
                    // CertificationActivity instead.
                    showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
                            getResources().getString(R.string.certification_msg),
                            "确定", "取消", goCertificationListener, cancelListener);
                    return;
                }
                // Spaces are removed before each check, so a field holding only spaces counts as
                // empty; the first empty field shows its toast and stops the submit.
                if ((nameText.getText() == null) | nameText.getText().toString().replace(" ", "")
                        .equals("")) {
                    showToast("持卡人不能为空");
                    return;
                }
                if (cardEdit.getText() == null || cardEdit.getText().toString().replace(" ", "")
                        .equals("")) {
                    showToast("请输入银行卡卡号");
                    return;
                }
                if (branchEdit.getText() == null || branchEdit.getText().toString().replace(" ", "")
                        .equals("")) {
                    showToast("请输入支行名称");
                    return;
                }
                if (phoneEdit.getText() == null || phoneEdit.getText().toString().replace(" ", "")
                        .equals("")) {
                    showToast("请输入预留手机号");
                    return;
                }

                if (imageCodeEdit.getText() == null || imageCodeEdit.getText().toString()
                        .replace(" ", "").equals("")) {
                    showToast("请输入图片验证码");
                    return;
                }
                // Starts the chain: check card, then request the SMS code and show the dialog,
                // then verify the code, then bind.
                checkBankCard();

                break;
            default:
                break;
        }
    }

    /**
     * Opens the certification screen and closes the prompt that offered it.
     */
    private DialogInterface.OnClickListener goCertificationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 跳转到认证界面
            startActivity(new Intent(context, CertificationActivity.class));
            dialog.cancel();

        }
    };

    /**
     * 取消监听器
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        // Closes the prompt without any further action.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * 显示短信验证码对话框
     */
    private void showSmsCodeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.messagedialog, null);
        // An existing dialog is reused as it is. smsCodeEdit and sureText are looked up in the
        // dialog that is shown.
        if (smsDialog == null) {
            smsDialog = new AlertDialog.Builder(this).setView(view).create();
        }
        // Tapping outside does not close the dialog; it is closed only through the confirm button,
        // which runs submitSmsCode.
        smsDialog.setCanceledOnTouchOutside(false);
        smsDialog.show();
        // The lookups run after show(), so the views are searched in the dialog that is on screen.
        smsCodeEdit = (EditText) smsDialog.findViewById(R.id.message_text);
        sureText = (TextView) smsDialog.findViewById(R.id.tv_dialog_view_sure);
        sureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSmsCode();
            }
        });
    }

    /**
     * 校验银行卡信息
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void checkBankCard() {
        // The loading view is normally hidden by ResultCallback; the lines after the catch blocks
        // hide it when the request could not be built.
        showLoading();
        try {
            JSONObject jo = new JSONObject();
            // 持卡人姓名
            jo.put("accName", loginModel.realName);

            // 银行卡号
            jo.put("abkCard", cardEdit.getText().toString());

            // 卡类型
            jo.put("abkType", bankTypeCodes[selectedBankTypeIndex]);

            // 手机号
            jo.put("mobileNo", phoneEdit.getText().toString());
            // Encrypts holder name, card number, type code and phone the same way as the card
            // lookup.
            String aeskey = SecurityUtil.randomString(16);
            String key = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(),
                    aeskey);
            String ency = Base64.encodeToString(AesUtil.encrypt(jo.toString(), aeskey),
                    Base64.DEFAULT);
            // 发送网络请求
            key = key + "#,#";
            ency = ency + "#,#";
            new UnionHttpConnection(this).execute(ServerUrls.getInstance()
                    .ecmCheckBankCardUrl(), "rsaKey#,#" + key + "rsaData#,#" + ency, new ResultCallback(
                    callIdOpenSmsDialog));
            // Returning here skips the failure handling below, which runs only after an exception.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building or encrypting the request threw, so the user sees a failure
        // toast instead of an endless wait.
        dismissLoadingDialog();
        showToastResource(R.string.operation_fail);
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode() {
        // Sends the image code and the phone number together; the reply goes to callIdSendSmsCode.
        try {
            JSONObject jo = new JSONObject();
            // 图片验证码
            jo.put("imageCode", imageCodeEdit.getText().toString());
            // 手机号
            jo.put("target", phoneEdit.getText().toString());
            String aeskey = SecurityUtil.randomString(16);
            String key = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aeskey);
            String ency = Base64.encodeToString(AesUtil.encrypt(jo.toString(), aeskey),
                    Base64.DEFAULT);
            key = key + "#,#";
            ency = ency + "#,#";
            new UnionHttpConnection(this).execute(
                    ServerUrls.getInstance().ecmSecuritySendCodeUrl(), "rsaKey#,#" + key + "rsaData#,#" + ency, new ResultCallback(
                            callIdSendSmsCode));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the loading dialog is dismissed even though this method does not show one
        // itself.
        dismissLoadingDialog();
        showToast("请求出错");
    }

    /**
     * 提交短信验证码
     */
    private void submitSmsCode() {
        // The code is trimmed, so a code of only spaces gets the empty toast and keeps focus in
        // the field.
        String msgCode = smsCodeEdit.getText().toString().trim();
        if (msgCode.length() == 0) {
            Toast.makeText(this, "短信验证码不能为空，请输入！", Toast.LENGTH_SHORT).show();
            smsCodeEdit.requestFocus();
            return;
        }
        // The field and the dialog are cleared before the request, so a failed verification needs
        // a fresh dialog and code.
        smsCodeEdit.setText("");
        // 关闭对话框
        smsDialog.dismiss();
        // Dropping the reference makes the next showSmsCodeDialog build a new dialog.
        smsDialog = null;
        showLoading();

        try {
            JSONObject jo = new JSONObject();
            jo.put("code", msgCode);

            // Only the code is sent; the reply goes to callIdVerifySmsCode, which calls
            // bindBankCard if no error is present.
            String aeskey = SecurityUtil.randomString(16);
            String key = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aeskey);
            String ency = Base64.encodeToString(AesUtil.encrypt(jo.toString(), aeskey),
                    Base64.DEFAULT);
            key = key + "#,#";
            ency = ency + "#,#";
            new UnionHttpConnection(this).execute(
                    ServerUrls.getInstance().ecmSecurityValidateCodeUrl(), "rsaKey#,#" + key + "rsaData#,#" + ency, new ResultCallback(
                            callIdVerifySmsCode));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
        showToast("请求出错");
    }

    /**
     * 绑定银行卡
     */
    private void bindBankCard() {
        // Sends all card fields, including the abkId picked from bankCodes and the branch text,
        // encrypted like the other requests.
        showLoading();
        try {
            JSONObject jo = new JSONObject();
            // 持卡人姓名
            jo.put("accName", loginModel.realName);
            // 银行卡号
            jo.put("abkCard", cardEdit.getText().toString());
            // 银行名称
            jo.put("abkName", bankCodes[selectedBankIndex]);
            // 卡类型
            jo.put("abkType", bankTypeCodes[selectedBankTypeIndex]);
            // 支行名称
            jo.put("abkBranch", branchEdit.getText().toString());
            // 手机号
            jo.put("mobileNo", phoneEdit.getText().toString());

            String aeskey = SecurityUtil.randomString(16);
            String key = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aeskey);
            String ency = Base64.encodeToString(AesUtil.encrypt(jo.toString(), aeskey),
                    Base64.DEFAULT);
            // 发送网络请求
            key = key + "#,#";
            ency = ency + "#,#";
            new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBindBankCardUrl(), "rsaKey#,#" + key + "rsaData#,#" + ency, new ResultCallback(
                    callIdBindCard));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a request that could not be built lands here; server failures are reported in the
        // callIdBindCard branch.
        dismissLoadingDialog();
        showToastResource(R.string.operation_fail);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen without a result being set, and the key is still passed to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取银行列表返回值
     */
    class BankListCallback implements UnionHttpConnection.CallbackListener {
        /**
         * Every path hides loading first; a reply that is null or does not start with "{" is
         * treated as no data.
         */
        @Override
        public void callBack(String result) {
            hideLoading();

            if (result == null || !result.startsWith("{")) {
                onRequestError("-1", getString(R.string.no_return_data_error));
                return;
            }
            hideError();
            try {
                // The reply must pass SignVerifier against the public key saved in the "pkinfo"
                // preferences before any of its content is used.
                JSONObject jo = new JSONObject(result);
                SharedPreferences sharepreferences = getSharedPreferences(
                        "pkinfo", MODE_PRIVATE);
                String publickey = sharepreferences.getString("publickey", "");
                boolean ss = SignVerifier.verify(result,
                        publickey, jo.optString("sign"));
                if (!ss) {
                    onRequestError("-1", getResources().getString(R.string.check_sign_fail));
                    return;
                }
                // An "error" field of "true" shows the server message through the retry error
                // view.
                if (jo.has("error") && "true".equals(jo.getString("error"))) {
                    onRequestError("-1", jo.getString("message"));
                    return;
                }

                JSONArray jsonArray = jo.getJSONArray("bankList");
                List<BankCardItem> bilist = new ArrayList<BankCardItem>();
                // 添加请选择项
                BankCardItem bankInfo = new BankCardItem();
                // The placeholder is added first, so a list of two banks gives arrays of length
                // three with "请选择" at index 0.
                bankInfo.setBankId("");
                bankInfo.setAbkId("");
                bankInfo.setBankName("请选择");
                bilist.add(bankInfo);

                // A missing field or an element that is not an object throws, is caught below, and
                // ends in the no-data error view.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    BankCardItem bi = new BankCardItem();
                    bi.setBankId(jsonObject.getString("bankId"));
                    bi.setBankName(jsonObject.getString("bankName"));
                    bi.setAbkId(jsonObject.getString("abkId"));
                    bilist.add(bi);
                }

                // The list holds at least the placeholder, so this branch runs whenever parsing
                // completes.
                if (bilist.size() != 0) {
                    bankNames = new String[bilist.size()];
                    bankCodes = new String[bilist.size()];
                    for (int i = 0; i < bilist.size(); i++) {
                        bankNames[i] = bilist.get(i).getBankName();
                        bankCodes[i] = bilist.get(i).getAbkId();
                    }
                    // Builds the dialogs with both selections on their placeholders; this also
                    // makes the bank and type fields usable.
                    setupBankDialogs(0);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, so any parse failure shows the retry error view.
            onRequestError("-1", getString(R.string.no_return_data_error));
        }
    }

    /**
     * Handles each reply according to the callId fixed at construction; a new instance is made for
     * every request.
     */
    class ResultCallback implements UnionHttpConnection.CallbackListener {
        private int callId = -1;

        public ResultCallback(int callid) {
            callId = callid;
        }

        @Override
        public void callBack(String result) {
            // Loading is hidden for every id, even for replies that are ignored below.
            hideLoading();
            switch (callId) {
                case callIdOpenSmsDialog:
                    // 打开短信验证码对话框
                    if (result != null && result.startsWith("{")) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // Only a code of "1" goes on; the SMS code request is sent and the
                            // dialog is opened right away, and any other code shows the server
                            // message.
                            if ("1".equals(jo.getString("code"))) {
                                requestSmsCode();
                                showSmsCodeDialog();
                            } else {
                                showToast("" + jo.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case callIdLookupBank:
                    // Lookup replies fail quietly: a bad signature, an "error" field, or bank
                    // arrays that are still null or empty all leave the selection unchanged.
                    if (result != null && result.startsWith("{")) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            final SharedPreferences sharepreferences = getSharedPreferences("pkinfo",
                                    MODE_PRIVATE);
                            String publickey = sharepreferences.getString("publickey", "");
                            boolean ss = SignVerifier.verify(result, publickey, jo.optString("sign"));
                            if (!ss) {
                                return;
                            }

                            if (jo.has("error")) {
                                return;
                            }

                            // The bankName field of the reply is compared with the trimmed
                            // bankCodes entries, and the first match becomes the selected bank.
                            String bankName = jo.optString("bankName").trim();
                            if (bankCodes == null || bankCodes.length == 0) {
                                return;
                            }
                            for (int i = 0; i < bankCodes.length; i++) {
                                if (bankName.equals(bankCodes[i].trim())) {
                                    selectedBankIndex = i;
                                    bankNameText.setText(bankNames[i]);
                                    bankNameAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case callIdRefreshImage:
                    // setBackground exists only from API 16; older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The reply text is not used; the image is the last bitmap held in
                        // NetworkClient.lastBitmap.
                        imageCodeView.setBackground(new BitmapDrawable(NetworkClient.lastBitmap));
                    } else {
                        imageCodeView.setBackgroundDrawable(new BitmapDrawable(NetworkClient.lastBitmap));
                    }
                    break;
                case callIdBindCard:
                    // A reply that is not JSON shows a toast and leaves the form open so the user
                    // can retry.
                    if (result == null || !result.startsWith("{")) {
                        showToastResource(R.string.no_return_data_error);
                        break;
                    }
                    hideError();
                    try {
                        JSONObject jo = new JSONObject(result);
                        SharedPreferences sharepreferences = getSharedPreferences(
                                "pkinfo", MODE_PRIVATE);
                        String publickey = sharepreferences.getString("publickey", "");
                        boolean ss = SignVerifier.verify(result,
                                publickey, jo.optString("sign"));
                        // A failed signature shows a toast and keeps the screen open.
                        if (!ss) {
                            showToastResource(R.string.check_sign_fail);
                            return;
                        }
                        if (jo.has("error") && "true".equals(jo.getString("error"))) {
                            // Error code "1000" offers the certification screen; any other error
                            // shows the server message.
                            if (jo.optString("code").equals("1000")) {
                                showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
                                        getResources().getString(R.string.certification_msg),
                                        "确定", "取消",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 跳转到认证界面
                                                startActivity(new Intent(context,
                                                        CertificationActivity.class));
                                                dialog.dismiss();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                showToast(jo.getString("message"));
                            }
                            break;
                        }

                        // Success returns RESULT_OK to the caller and closes this screen.
                        showToast("银行卡绑定成功");
                        setResult(RESULT_OK);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Any reply that looks like JSON shows "验证码已发送"; its content is not checked.
                case callIdSendSmsCode:
                    if (result != null && result.startsWith("{")) {
                        showToast("验证码已发送");
                    }
                    break;
                case callIdVerifySmsCode:
                    if (result != null && result.startsWith("{")) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(result);
                            // The JSONTokener cast assumes an object, which the leading "{" makes
                            // likely.
                            JSONObject jo = (JSONObject) jsonParser.nextValue();
                            // The mere presence of an "error" field counts as failure here: the
                            // message is shown and the image code is cleared and refreshed,
                            // because a new SMS attempt needs a new image code.
                            if (jo.has("error")) {
                                showToast(jo.optString("message").toString());
                                imageCodeEdit.setText("");
                                // 刷新验证码
                                new UnionHttpConnection(AddCardActivity.this).execute(
                                        ServerUrls.getInstance()
                                                .ecmSecurityImageCodeUrl(), "",
                                        new ResultCallback(callIdRefreshImage));
                                // Leaves the switch so bindBankCard is not called after a failed
                                // verification.
                                break;
                            }
                            // 调用绑卡请求
                            bindBankCard();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Shows the details of one red envelope, named by an intent extra, and lets the current user send
 * a thanks message back. onCreate reads the intent extras into fields and sets up touch and back
 * handling that closes the thanks input before doing anything else. It then asks
 * RedEnvelopeManager for the details, passing a ResultCallback tagged with detailCallId. That
 * callback checks the reply's signature, fills the header views and rebuilds records, and
 * refreshAdapter then binds records to the ListView. The thanks button posts the typed text with a
 * thanksCallId callback, which writes the text into the current user's record and closes the
 * input.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.RedEnvelopeInfo;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bitmapUtils, the loading dialog, the error view, the toasts and the title helpers are inherited
 * from BaseActivity, since none of them is declared here.
 */
public class MyReciveRedEnvelopeActivity extends BaseActivity {

    private ImageView avatarImage;
    private TextView fromUserText;
    private TextView wishText;
    private TextView moneyText;
    private TextView stateText;
    private TextView thanksText;
    private ListView recordList;
    private LinearLayout thanksLayout;
    private EditText thanksEdit;
    private LinearLayout aboveLayout;
    private LinearLayout userLayout;
    private BaseAdapter recordAdapter;
    private RelativeLayout moneyLayout;

    /**
     * These are compile-time constants, so they can be case labels in ResultCallback's switch.
     * Each request passes one of them so the shared callback class knows which reply it is
     * handling.
     */
    private final int detailCallId = 0;
    private final int thanksCallId = 1;
    /**
     * Holds the rows shown by the list. Each detail reply rebuilds it, and the thanks reply
     * changes one entry in place.
     */
    private List<RedEnvelopeInfo> records = new ArrayList<RedEnvelopeInfo>();
    /**
     * Holds the envelope number from the intent. The detail request, its retry in onRequestError
     * and the thanks request all use it.
     */
    private String redenvNum = "";

    /**
     * These start as empty strings so the equals checks in the callback and the adapter have a
     * value when the matching extras are absent.
     */
    private String redenvState = "";
    private String fromModule = "";
    private String receiveAccId = "";
    private String receiveNick = "";
    private String briberyState = "";
    /**
     * Set from the detail reply's boutMax field. Each record's seller is compared with it to
     * decide whether that row shows the lucky flag.
     */
    private String boutMax = "";
    /**
     * Becomes true when the sended_redenv extra is present. The header then reads as sent to
     * receiveNick instead of naming the sender from the reply.
     */
    private boolean sentByMe = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reciveredenvelope);

        avatarImage = (ImageView) findViewById(R.id.img_user_avatar);
        fromUserText = (TextView) findViewById(R.id.tv_from_user);
        wishText = (TextView) findViewById(R.id.tv_wish);
        moneyText = (TextView) findViewById(R.id.tv_redenv_money);
        stateText = (TextView) findViewById(R.id.tv_redenvelope_state);
        thanksText = (TextView) findViewById(R.id.tv_thanks);
        recordList = (ListView) findViewById(R.id.listv_user_redenv_info);
        thanksLayout = (LinearLayout) findViewById(R.id.ll_thanks);
        thanksEdit = (EditText) findViewById(R.id.edit_thanksinfo);
        aboveLayout = (LinearLayout) findViewById(R.id.ll_above);
        userLayout = (LinearLayout) findViewById(R.id.ll_user);
        moneyLayout = (RelativeLayout) findViewById(R.id.relative_redenv_money);

        redenvNum = getIntent().getStringExtra("redenv_in_num");

        // A non-empty redenv_state later collapses the money area and hides the thanks link.
        if (getIntent().hasExtra("redenv_state")) {
            redenvState = getIntent().getStringExtra("redenv_state");
        }

        // With from_module set to signle_chat_module and TBriberyState equal to "2", the list
        // shows one placeholder row built from these extras instead of the server's records.
        if (getIntent().hasExtra("from_module")) {
            fromModule = getIntent().getStringExtra("from_module");
            receiveAccId = getIntent().getStringExtra("receiveAccId");
            receiveNick = getIntent().getStringExtra("receiveNick");
            briberyState = getIntent().getStringExtra("TBriberyState");
        }
        // This can overwrite the receiveNick read in the block above.
        if (getIntent().hasExtra("sended_redenv")) {
            sentByMe = true;
            receiveNick = getIntent().getStringExtra("receiveNick");
        }

        // One listener is shared by the top area, the user area and the list. While the thanks
        // input is visible, a touch only closes it and is consumed by returning true. Otherwise it
        // returns false and the view handles the touch normally.
        View.OnTouchListener mylistener = new View.OnTouchListener() {

            public boolean onTouch(final View v, MotionEvent event) {
                if (thanksLayout.getVisibility() == View.VISIBLE) {
                    hideThanksInput();
                    return true;
                }
                return false;
            }
        };
        aboveLayout.setOnTouchListener(mylistener);
        userLayout.setOnTouchListener(mylistener);
        recordList.setOnTouchListener(mylistener);

        // The title bar's back button first closes an open thanks input, and only a press with the
        // input closed finishes the activity.
        this.setBackClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (thanksLayout.getVisibility() == View.VISIBLE) {
                    hideThanksInput();
                } else {
                    finish();
                }
            }
        });

        this.setTitleText("");
        RelativeLayout titleLayout = (RelativeLayout) this.findViewById(R.id.title_lv);
        titleLayout.setBackgroundColor(this.getResources().getColor(R.color.red_envelope_theme_red));

        // The loading dialog is dismissed here if the call throws at once, and otherwise by
        // ResultCallback.callBack, which dismisses it as its first step.
        showLoadingDialog();
        try {
            RedEnvelopeManager.getInstance(this).getRedenvDeal(redenvNum, new ResultCallback(detailCallId));
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
            onRequestError("-1", getResources().getString(R.string.net_error));
        }

        // All three bitmapUtils caches are emptied each time this screen is created, so the later
        // display calls cannot be served images cached before it.
        bitmapUtils.clearMemoryCache();
        bitmapUtils.clearCache();
        bitmapUtils.clearDiskCache();
    }

    /**
     * Builds a new adapter over records and sets it on the list, rather than notifying an existing
     * one. It runs after records is rebuilt or after one record's thank text changes.
     */
    private void refreshAdapter() {
        recordAdapter = new BaseAdapter() {

            public int getCount() {
                return records.size();
            }

            public Object getItem(int position) {
                return records.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RedEnvelopeInfo redEnvelope = records.get(position);

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_redenvelope_record_detail, null);
                }

                ImageView imagView = (ImageView) convertView.findViewById(R.id.img_user_avatar);
                TextView type = (TextView) convertView.findViewById(R.id.tv_type);
                TextView form = (TextView) convertView.findViewById(R.id.tv_from);
                TextView state = (TextView) convertView.findViewById(R.id.tv_state);
                TextView dateTime = (TextView) convertView.findViewById(R.id.tv_date_time);
                ImageView imagLunckly = (ImageView) convertView.findViewById(R.id.img_lunckly_flag);

                // In the single-chat pending case the row's record is an empty placeholder. The
                // avatar and name therefore come from the intent extras, and the state text reuses
                // the amount already in moneyText, which the detail reply set from bInAmountAll
                // before refreshAdapter ran.
                if (fromModule.equals("signle_chat_module") && briberyState.equals("2")) {
                    LinearLayout linearLayout1 = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
                    LinearLayout linearLayout2 = (LinearLayout) convertView.findViewById(R.id.linearLayout2);
                    LinearLayout llNoReceive = (LinearLayout) convertView.findViewById(R.id.ll_no_receive);
                    TextView tvName = (TextView) convertView.findViewById(R.id.tv_user_name);
                    TextView tvState = (TextView) convertView.findViewById(R.id.tv_user_state);

                    linearLayout1.setVisibility(View.GONE);
                    linearLayout2.setVisibility(View.GONE);
                    llNoReceive.setVisibility(View.VISIBLE);

                    bitmapUtils.display(imagView, ServerUrls.getInstance().ecmAvatarUrl(receiveAccId));
                    tvName.setText(receiveNick);
                    tvState.setText("待拆开" + moneyText.getText().toString() + "元");
                } else {
                    bitmapUtils.display(imagView, redEnvelope.getAvatar());

                    // 设置记录字段
                    type.setText(redEnvelope.getSellerName());
                    // The thanks text shows only when it is non-null and non-empty. Otherwise the
                    // view is hidden and cleared, because a reused convertView may still hold
                    // another record's text.
                    if (redEnvelope.getThankInfo() != null && !redEnvelope.getThankInfo().equals("")) {
                        form.setText(redEnvelope.getThankInfo());
                        form.setVisibility(View.VISIBLE);
                    } else {
                        form.setVisibility(View.GONE);
                        form.setText("");
                    }
                    // The lucky flag appears only on rows whose seller equals boutMax. For
                    // example, boutMax "u12" marks just the row with seller "u12", and each other
                    // row gets the flag set to GONE so a reused view doesn't keep it.
                    if (boutMax.equals(redEnvelope.getSeller())) {
                        imagLunckly.setVisibility(View.VISIBLE);
                    } else {
                        imagLunckly.setVisibility(View.GONE);
                    }
                    // Shows the amount string followed by the yuan character, for example "2.50"
                    // becomes "2.50元".
                    state.setText(redEnvelope.getAmount() + "元");
                    dateTime.setText(redEnvelope.getDateTime());
                }

                return convertView;
            }
        };

        recordList.setAdapter(recordAdapter);
    }

    /**
     * Handles two views by id: the thanks link, which opens the input, and the send button, which
     * posts the typed text.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_thanks:
                // Shows the input row, gives the edit box focus and forces the soft keyboard open
                // with SHOW_FORCED.
                thanksLayout.setVisibility(View.VISIBLE);
                thanksEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(thanksEdit, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.btn_thanks:
                // Blank or whitespace-only text sends nothing and leaves the input open.
                if (thanksEdit.getText().toString().trim().equals(""))
                    break;

                showLoadingDialog();
                try {
                    // The untrimmed text is sent. If the call throws at once, the dialog is
                    // dismissed here and a retry toast is shown; otherwise the callback dismisses
                    // the dialog.
                    RedEnvelopeManager.getInstance(this).thanksRedenvSender(redenvNum, thanksEdit.getText().toString(), new ResultCallback(thanksCallId));
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                    showToastResource(R.string.please_retry);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Catches the back key at dispatch level so it closes an open thanks input instead of leaving
     * the screen. Only the key code is checked, not the action, so both the down and the up event
     * are consumed while the input is visible.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && thanksLayout.getVisibility() == View.VISIBLE) {
            hideThanksInput();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides the keyboard, clears the text and makes the row INVISIBLE, so it keeps its layout
     * space. Any caller that needs the typed text must read thanksEdit before calling this.
     */
    private void hideThanksInput() {
        InputMethodManager imm = (InputMethodManager) thanksEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(thanksEdit.getWindowToken(), 0);
        thanksEdit.setText("");
        thanksLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestError(String code, final String errorMsg) {
        this.showError(-1, errorMsg, new View.OnClickListener() {
            public void onClick(View view) {
                showLoadingDialog();
                try {
                    RedEnvelopeManager.getInstance(MyReciveRedEnvelopeActivity.this).getRedenvDeal(redenvNum, new ResultCallback(detailCallId));
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                    onRequestError("-1", errorMsg);
                    return;
                }
            }
        });
    }

    /**
     * A new instance is made for each request, and the callId set at construction picks the branch
     * in callBack.
     */
    private class ResultCallback implements UnionHttpConnection.CallbackListener {
        private int callId = -1;

        public ResultCallback(int callId) {
            super();

            this.callId = callId;
        }

        public void callBack(String info) {
            // Dismissing the dialog first means every path below, including the early returns,
            // ends the loading state.
            dismissLoadingDialog();

            switch (callId) {
                case detailCallId:
                    // Only a reply that starts with "{" is parsed. A null reply or any other text
                    // is treated as a network error and shows the retry view.
                    if (info != null && info.startsWith("{")) {
                        hideError();
                        try {
                            JSONObject root = new JSONObject(info);
                            // The whole raw reply is checked against its own sign field, using the
                            // public key stored under "pkinfo". If the check fails, a toast is
                            // shown and no view is updated.
                            SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
                            String publickey = sharepreferences.getString("publickey", "");
                            String sign = root.optString("sign");
                            if (!SignVerifier.verify(info, publickey, sign)) {
                                showToastResource(R.string.check_sign_fail);
                                return;
                            }
                            // Any reply with an error key stops here and shows its message,
                            // whatever other fields it has.
                            if (root.has("error")) {
                                showToast(root.optString("message"));
                                return;
                            }

                            // The thanks link is shown only when briberyThank is "1". Otherwise
                            // its visibility is left as it was.
                            if (root.optString("briberyThank").equals("1"))
                                thanksText.setVisibility(View.VISIBLE);

                            boutMax = root.optString("boutMax");

                            bitmapUtils.display(avatarImage, root.optString("bInBuyerHead"));
                            if (sentByMe) {
                                fromUserText.setText("发送给" + receiveNick + "的红包");
                            } else {
                                fromUserText.setText("来自" + root.optString("bInBuyerName") + "的红包");
                            }
                            wishText.setText(root.optString("bInRemark"));

                            // A non-empty redenv_state takes priority over the single-chat case.
                            // It sets aboveLayout's weight to 0.5 and hides the money area and
                            // thanks link, and moneyText is not set at all.
                            if (!redenvState.equals("")) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aboveLayout.getLayoutParams();
                                params.weight = 0.5f;
                                aboveLayout.setLayoutParams(params);
                                moneyLayout.setVisibility(View.GONE);
                                thanksText.setVisibility(View.GONE);
                            } else if (fromModule.equals("signle_chat_module") && briberyState.equals("2")) {
                                moneyText.setText(root.optString("bInAmountAll"));
                            } else {
                                moneyText.setText(root.optString("bInAmount"));
                            }
                            // A briberyfail of "0" shows the time at the end of the line; any
                            // other value shows the unclaimed count. For example, bInCount "5",
                            // bInAmountAll "10" and briberyfail "2" give "5个红包共计10元，2个未领".
                            if (root.optString("briberyfail").equals("0")) {
                                stateText.setText(root.optString("bInCount") + "个红包共计" + root.optString("bInAmountAll")
                                        + "元，" + root.optString("bInTime"));
                            } else {
                                stateText.setText(root.optString("bInCount") + "个红包共计" + root.optString("bInAmountAll")
                                        + "元，" + root.optString("briberyfail") + "个未领");
                            }

                            JSONArray dataJson = root.optJSONArray("briberyOutDetail");
                            // records is cleared before it is refilled. In the single-chat pending
                            // case one empty RedEnvelopeInfo is added, because the adapter fills
                            // that row from fields instead.
                            records.clear();
                            if (fromModule.equals("signle_chat_module") && briberyState.equals("2")) {
                                RedEnvelopeInfo redEnvelope = new RedEnvelopeInfo();
                                records.add(redEnvelope);
                            } else {
                                // With no array, break leaves the switch before refreshAdapter
                                // runs, so no new adapter is set after records has been cleared.
                                if (dataJson == null) {
                                    break;
                                }

                                for (int i = 0; i < dataJson.length(); i++) {
                                    RedEnvelopeInfo redEnvelope = new RedEnvelopeInfo();

                                    JSONObject recordJson = dataJson.optJSONObject(i);

                                    redEnvelope.setSeller(recordJson.optString("briberySeller"));
                                    redEnvelope.setSellerName(recordJson.optString("briberySellerName"));
                                    redEnvelope.setThankInfo(recordJson.optString("briberyRemark"));
                                    redEnvelope.setAmount(recordJson.optString("briberyAmount"));
                                    redEnvelope.setDateTime(recordJson.optString("briberyTime"));
                                    redEnvelope.setAvatar(recordJson.optString("briberySellerHead"));

                                    records.add(redEnvelope);
                                }
                            }

                            // The adapter is rebuilt only after moneyText and boutMax are set,
                            // because getView reads both.
                            refreshAdapter();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        onRequestError("-1", getResources().getString(R.string.net_error));
                    }
                    break;
                case thanksCallId:
                    if (info != null && info.startsWith("{")) {
                        try {
                            JSONObject root = new JSONObject(info);

                            SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
                            String publickey = sharepreferences.getString("publickey", "");
                            String sign = root.optString("sign");
                            if (!SignVerifier.verify(info, publickey, sign)) {
                                showToastResource(R.string.check_sign_fail);
                                return;
                            }
                            if (root.has("error")) {
                                showToast(root.optString("message"));
                                return;
                            }

                            // On success the server's message is shown as a toast.
                            showToast(root.optString("message"));

                            // Finds the first record whose trimmed seller equals the logged-in
                            // accountId and gives it the typed thanks text. This must happen
                            // before hideThanksInput, which clears thanksEdit. If no record
                            // matches, the list is not refreshed.
                            for (int i = 0; i < records.size(); i++) {
                                if (records.get(i).getSeller().trim().equals(BaseActivity.loginModel.accountId)) {
                                    records.get(i).setThankInfo(thanksEdit.getText().toString());
                                    refreshAdapter();
                                    break;
                                } else {
                                    continue;
                                }
                            }

                            hideThanksInput();
                            // The thanks link becomes INVISIBLE, so it cannot be tapped again on
                            // this screen.
                            thanksText.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            // A parse failure is only logged. The dialog is already dismissed, and
                            // the input stays open with its text.
                            e.printStackTrace();
                        }
                    } else {
                        // A null or non-object reply only shows a failure toast and leaves the
                        // input open.
                        showToast("答谢信息发送失败！");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Shows one bound bank card from the "cardInfo" extra and unbinds it after the user confirms. The
 * right button opens a confirmation dialog whose positive action calls unbindCard. unbindCard
 * wraps itself in a join point and passes it, together with this activity, to
 * UnionPublicKeyAspect.checkPublicKey. performUnbind encrypts the card number with a fresh AES
 * key, RSA-encrypts that key with the stored public key and sends both. UnbindCallback verifies
 * the response signature and error flag, then returns RESULT_OK and closes. The loading indicator
 * that performUnbind shows is hidden either in its failure path or by the callback.
 */
package com.elvitor.easylife.activity.financing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCardActivity extends BaseActivity {

    private static JoinPoint.StaticPart unbindCardStaticPart;

    @ViewInject(R.id.bank_imv)
    private ImageView bankImageView;

    @ViewInject(R.id.bank_tv)
    private TextView bankNameView;

    @ViewInject(R.id.bank_card_tv)
    private TextView cardTailView;

    private MyCardBean card;

    static {
        // Runs once when the class loads, so unbindCardStaticPart is ready before any call to
        // unbindCard.
        initStaticParts();
    }

    // Join point metadata for the woven unbindCard() method
    private static void initStaticParts() {
        Factory factory = new Factory("DeleteCardActivity.java", DeleteCardActivity.class);
        unbindCardStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "unbindCard", "com.elvitor.easylife.activity.financing.DeleteCardActivity", "", "",
                        "java.lang.Exception", "void"), 101);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_card_layout);

        ViewUtils.inject(this);

        loadCardInfo();
    }

    private void loadCardInfo() {
        // Only a non-null card fills the screen. Otherwise no title, back button or unbind button
        // is set.
        MyCardBean srcCard = (MyCardBean) getIntent().getExtras().getSerializable("cardInfo");

        if (srcCard != null) {
            card = srcCard;
            showCardInfo();
        }
    }

    private void showCardInfo() {
        setTitleText("银行卡详情");
        showBackButton();

        bitmapUtils.display(bankImageView, card.bankImg);
        bankNameView.setText(card.bankName);

        String cardNo = card.abkCard;

        // Shows the last four digits. For example, "12345678" gives "5678", and a number of four
        // or fewer digits is shown whole.
        if (cardNo.length() > 4) {
            cardTailView.setText("尾号" + cardNo.substring(cardNo.length() - 4, cardNo.length()));
        } else {
            cardTailView.setText("尾号" + cardNo);
        }

        setRightButton("解除绑定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A quick repeat tap is ignored, so it cannot stack confirmation dialogs.
                if (AppUtil.isFastClick()) {
                    return;
                }

                showConfirmDialog("提示", "确定解绑此银行卡？", "确定", "取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any exception from the unbind path becomes a failure toast, and the
                        // dialog is cancelled either way.
                        try {
                            unbindCard();
                        } catch (Exception e) {
                            showToastResource(R.string.operation_fail);
                            e.printStackTrace();
                        }
                        dialogInterface.cancel();
                    }
                }, null);
            }
        });
    }

    // Body of unbindCard(), run through the aspect's around advice
    static final void performUnbind(DeleteCardActivity activity, JoinPoint joinPoint) {
        activity.showLoading();
        try {
            // The request JSON holds only the card number.
            JSONObject root = new JSONObject();
            root.put("abkCard", activity.card.abkCard);
            // Each call makes a new 16-character AES key. The JSON is AES-encrypted with it and
            // Base64-encoded with flags 0 (DEFAULT), and the key itself is RSA-encrypted with the
            // public key held by UnionLoginManager.
            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
            String encryAesData = Base64.encodeToString(AesUtil.encrypt(root.toString(), aesKey), 0);
            String rsaKeyPart = encryAesKey + "#,#";
            String rsaDataPart = encryAesData + "#,#";
            // The body takes the form "rsaKey#,#<key>#,#rsaData#,#<data>#,#", the same "#,#"
            // separator the other requests use.
            new UnionHttpConnection(activity).execute(ServerUrls.getInstance().ecmRemoveBankUrl(),
                    "rsaKey#,#" + rsaKeyPart + "rsaData#,#" + rsaDataPart, activity.new UnbindCallback());
            // On success it returns here with the loading still shown, and UnbindCallback hides
            // it.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.showToastResource(R.string.operation_fail);
        activity.hideLoading();
    }

    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    protected void unbindCard() throws Exception {
        try {
            JoinPoint joinPoint = Factory.makeJP(unbindCardStaticPart, this, this);
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            // The state array carries this activity and the join point into DeleteCardTask.
            Object[] state = {this, joinPoint};
            aspect.checkPublicKey(new DeleteCardTask(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Type erasure lets any Throwable, checked ones included, escape without wrapping. The
     * RuntimeException return type only lets a caller write "throw rethrow(t)", because the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class UnbindCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // Loading is hidden first, whatever the result.
            hideLoading();

            if (result != null && result.startsWith("{")) {
                hideError();
                try {
                    JSONObject obj = new JSONObject(result);
                    // The signature is checked against the public key kept in the "pkinfo"
                    // preferences, opened in mode 0 (MODE_PRIVATE).
                    String publickey = getSharedPreferences("pkinfo", 0).getString("publickey", "");
                    boolean sign = SignVerifier.verify(result, publickey, obj.optString("sign"));
                    if (!sign) {
                        showToastResource(R.string.check_sign_fail);
                        return;
                    }

                    // Only an "error" field equal to the string "true" counts as a failure, and
                    // its "message" is shown.
                    if (obj.has("error") && "true".equals(obj.getString("error"))) {
                        showToast(obj.getString("message"));
                        return;
                    }

                    showToast("解除绑定成功");
                    // RESULT_OK tells the caller the card was removed.
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A non-JSON or null reply shows an error with no retry action.
                showError(-1, getString(R.string.no_return_data_error), null);
            }
        }
    }
}

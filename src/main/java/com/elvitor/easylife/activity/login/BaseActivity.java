/*
 * Shared base for the app's screens. On creation each instance builds an HTTP client and a bitmap
 * loader, restores the cached login into the static AppConstant fields, adds itself to the static
 * activityStack and registers a receiver for two chat-connection broadcasts. Subclasses call the
 * title-bar, loading, error, toast and dialog helpers, which find fixed view ids, so their layouts
 * must contain those ids. onPause stamps lastPauseTime, and onResume reads it along with the
 * AppConstant login flags and a stored gesture-password record to decide whether to open
 * GestureVerifyActivity. The red-envelope dialog hands its tap to UnsealClickListener, whose
 * server reply comes back through UnsealCallback into handleRedEnvelopeResult.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.PayMainActivity;
import com.elvitor.easylife.activity.ServiceActivity;
import com.elvitor.easylife.activity.guesture.GestureVerifyActivity;
import com.elvitor.easylife.activity.im.MyIMActivity;
import com.elvitor.easylife.activity.myaccount.MyAccountActivity;
import com.elvitor.easylife.activity.redenvelope.MyReciveRedEnvelopeActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.CommonDialog;
import com.elvitor.easylife.view.CustomViewPager;
import com.umeng.message.PushAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity的基类
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity{

    public static final String INVALID_VALUE = "-1";
    public static final String CODE_1001 = "1001";
    public static final String CODE_1002 = "1002";
    public static final String CODE_1003 = "1003";
    public static final String CODE_1004 = "1004";


    /**
     * Shared by every instance and overwritten in each onCreate, either with the cached model or
     * with a fresh empty LoginModel, so it is non-null once any onCreate has run.
     */
    public static LoginModel loginModel;
    /**
     * Every live BaseActivity in creation order: added in onCreate and removed in onDestroy. The
     * connection receiver treats the last entry as the current screen and the entries at size-2
     * and size-3 as the screens beneath it, and its dialogs finish every entry except the five
     * main screen types.
     */
    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();

    protected static CustomViewPager viewPager;
    public static String savedAccountId;

    /**
     * Reloaded from the "voice" preferences file on each onResume, except on the gesture screen;
     * both flags default to false when their keys are absent.
     */
    private SharedPreferences preferences;
    private boolean voiceVerifyEnabled;
    private boolean openButtonEnabled;

    /**
     * In milliseconds as passed to HttpUtils, so 30000 is 30 seconds.
     */
    public static final int HTTP_TIMEOUT = 30000;
    public BitmapUtils bitmapUtils; //图片加载
    public HttpUtils httpUtils;
    /**
     * Found lazily by showLoading and hideLoading and then reused; without R.id.loading_layout in
     * the layout, findViewById returns null and setVisibility throws NullPointerException.
     */
    private LinearLayout loadingLayout;//加载中
    /**
     * Created on first use by any showLoadingDialog variant and then reused; plain
     * showLoadingDialog does not reset a message that an earlier variant set.
     */
    private CommonDialog loadingDialog;//加载中
    // 最后一次onpause的时间
    private Long lastPauseTime = -1L;
    public LayoutInflater layoutInflater;

    /**
     * 创建包含Activity的实体对象
     */
    public Activity activity;

    /**
     * 创建包含Activity的上下文对象
     */
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (layoutInflater == null)
            layoutInflater = getLayoutInflater();
        // 赋值包含Activity的上下文对象
        context = this;
        activity = this;
        // Every request made through this instance's client gets the 30-second timeout.
        httpUtils = new HttpUtils(HTTP_TIMEOUT);// 超时时间
        // An expiry of 0 means a GET response is not reused from the cache, so each call goes to
        // the server.
        httpUtils.configDefaultHttpCacheExpiry(0);//不允许缓存
        bitmapUtils = new BitmapUtils(this);//初始化图片


        // Restores the login saved under PRE_LOGIN_MODEL_KEY and publishes its fields through the
        // static AppConstant values that other screens read.
        loginModel = (LoginModel) CacheManager.getInstance(this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
        // Only an empty accountId is treated as logged out; a null accountId still takes this
        // branch, because "".equals(null) is false.
        if( loginModel!=null && !"".equals(loginModel.accountId)) {
            AppConstant.cardNo = loginModel.accountId;
            AppConstant.userPhone = loginModel.transferMin;
            AppConstant.userAvatar = loginModel.transferMax;
            // Marks the login in the cache; onPause flushes CacheManager later.
            CacheManager.getInstance(this).putObject("IS_UNION_LOGIN", true);
            AppConstant.userId = loginModel.accountId;
            AppConstant.userToken = loginModel.accountName;
        }else{
            // No usable cached login, so an empty model is used and later code can read loginModel
            // fields without a null check.
            loginModel = new LoginModel();
        }
        // Recreated only if something has set the static list to null.
        if(activityStack==null)
            activityStack = new ArrayList<Activity>();

        // The order of registration matters: the receiver reads the tail of this list as the
        // current screen and the screens under it.
        activityStack.add(this);

        // Every instance registers its own receiver, so each live screen receives the broadcast,
        // and onReceive acts only in the instance whose class is the foreground activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("xmpp_connection_conflict_action");
        filter.addAction("xmpp_connection_closed_action");
        // Paired with unregisterReceiver in onDestroy; without that the registration would outlive
        // the activity.
        registerReceiver(connectionReceiver, filter);

        // Reports an app start to the push SDK each time any screen is created.
        PushAgent.getInstance(context).onAppStart();

    }

    /**
     * 设置Title的值
     * @param title
     */
    protected void setTitleText(String title) {
        // Needs R.id.tv_title in the current content view, so call it after setContentView;
        // otherwise findViewById returns null and setText throws.
        TextView titleView = (TextView)this.findViewById(R.id.tv_title);
        titleView.setText(title);
    }

    /**
     * 设置Title的值
     * @param strID
     */
    @Override
    public void setTitle(int strID) {
        // Overrides Activity.setTitle(int) so that the text goes into the custom title-bar
        // TextView and not the window title.
        TextView titleView = (TextView)this.findViewById(R.id.tv_title);
        titleView.setText(strID);
    }

    /**
     * 显示返回按钮
     */
    protected void showBackButton(){
        // Shows the back image and wires it to finish(), which closes only this activity.
        View backView = this.findViewById(R.id.img_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置返回事件
     * @param listener
     */
    protected void setBackClickListener(View.OnClickListener listener) {
        // Like showBackButton but with the caller's action, so the activity is not finished unless
        // the listener itself does it.
        View backView = this.findViewById(R.id.img_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(listener);
    }

    /**
     * 设置右边字符串内容
     * @param value
     */
    protected void setRightText(String value){
        // Sets the text only and leaves visibility as the layout has it; setMoreClickListener or
        // setRightTextAndListener makes the view visible.
        TextView titleView = (TextView)this.findViewById(R.id.tv_right_word);
        titleView.setText(value);
    }

    /**
     * 显示Title右边的字符
     * @param listener
     */
    protected void setMoreClickListener(View.OnClickListener listener){
        View moreView = this.findViewById(R.id.tv_right_word);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(listener);
    }

    protected void setRightTextAndListener(int resId, View.OnClickListener listener){
        TextView moreView = (TextView)this.findViewById(R.id.tv_right_word);
        moreView.setVisibility(View.VISIBLE);
        moreView.setText(resId);
        moreView.setOnClickListener(listener);
    }

    protected void setRightImage(int resId,View.OnClickListener listener){
        ImageView btnRight = (ImageView) this.findViewById(R.id.right_image);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setImageResource(resId);
        btnRight.setOnClickListener(listener);
    }

    protected void setRightButton(String text,View.OnClickListener listener){
        // Casts the same tv_right_word view to Button while the other helpers cast it to TextView;
        // Button extends TextView, so this cast only holds in layouts where that view is a Button.
        Button btnRight = (Button) this.findViewById(R.id.tv_right_word);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(text);
        btnRight.setOnClickListener(listener);
    }


    /**
     * 显示加载中
     */
    public void showLoading(){
        // Checks connectivity first; with no network the overlay stays hidden and a toast is shown
        // instead, and the caller gets no signal of which case happened.
        if (SignVerifier.isNetworkAvailable(this)) {
            if( loadingLayout == null )
                loadingLayout  = (LinearLayout) this.findViewById(R.id.loading_layout);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else {
            showToast(getString(R.string.no_network_connection));
        }
    }

    /**
     * 取消加载中控件
     */
    public void hideLoading(){
        // Does not check the network, so it hides the overlay whether or not showLoading actually
        // showed it.
        if( loadingLayout == null )
            loadingLayout  = (LinearLayout) this.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);
    }


    /**
     * 显示报错信息
     * @param iconResId
     * @param errorInfo
     * @param clickListener
     */
    public void showError(int iconResId, String errorInfo, View.OnClickListener clickListener){
        // Expects an llError block that holds ivError, tvErrorInfo and btnTestAgain. An iconResId
        // of -1 keeps ivError's current background. A null listener hides the retry button, but a
        // non-null listener does not make it visible again, so a button hidden by an earlier call
        // stays hidden.
        LinearLayout llError = (LinearLayout)this.findViewById(R.id.llError);
        ImageView ivError = (ImageView) llError.findViewById(R.id.ivError);
        TextView tvErrorInfo = (TextView) llError.findViewById(R.id.tvErrorInfo);
        Button btnTestAgain = (Button) llError.findViewById(R.id.btnTestAgain);
        if(iconResId != -1){
            ivError.setBackgroundResource(iconResId);
        }
        tvErrorInfo.setText(errorInfo);
        if(clickListener!=null){
            btnTestAgain.setOnClickListener(clickListener);
        }else{
            btnTestAgain.setVisibility(View.GONE);
        }
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * 显示报错信息
     * @param iconResId
     * @param errorInfo
     * @param clickListener
     */
    public void showErrorResource(int iconResId, int errorInfo, View.OnClickListener clickListener){
        // Same as showError except that errorInfo is a string resource id, resolved by
        // setText(int).
        LinearLayout llError = (LinearLayout)this.findViewById(R.id.llError);
        ImageView ivError = (ImageView) llError.findViewById(R.id.ivError);
        TextView tvErrorInfo = (TextView) llError.findViewById(R.id.tvErrorInfo);
        Button btnTestAgain = (Button) llError.findViewById(R.id.btnTestAgain);
        if(iconResId != -1){
            ivError.setBackgroundResource(iconResId);
        }
        tvErrorInfo.setText(errorInfo);
        if(clickListener!=null){
            btnTestAgain.setOnClickListener(clickListener);
        }else{
            btnTestAgain.setVisibility(View.GONE);
        }
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * 请求错误回调
     * @param errorCode
     * @param errorMessage
     */
    public void onRequestError(String errorCode,String errorMessage){

    }


    /**
     * 隐藏报错信息
     */
    public void hideError() {
        // Hides only llError; the llNodata block from showNoData is a separate view and stays as
        // it is.
        LinearLayout llError = (LinearLayout)this.findViewById(R.id.llError);
        llError.setVisibility(View.GONE);
    }

    /**
     * 显示暂无数据的页面
     * @param errorInfo
     * @param clickListener
     */
    public void showNoData(String errorInfo, View.OnClickListener clickListener){
        // Uses the llNodata block and looks up its retry button by the same btnTestAgain id inside
        // that block; unlike showError, it takes no icon.
        LinearLayout llError = (LinearLayout)this.findViewById(R.id.llNodata);
        ImageView ivError = (ImageView) llError.findViewById(R.id.ivNodata);
        TextView tvErrorInfo = (TextView) llError.findViewById(R.id.tvNodataInfo);
        Button btnTestAgain = (Button) llError.findViewById(R.id.btnTestAgain);
        tvErrorInfo.setText(errorInfo);
        if(clickListener!=null){
            btnTestAgain.setOnClickListener(clickListener);
        }else{
            btnTestAgain.setVisibility(View.GONE);
        }
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * 显示自定义的对话框
     * @param title
     * @param secMessage
     * @param positiveText
     * @param negativeText
     * @param positiveListener
     * @param negativeListener
     */
    public CommonDialog showCommonDialog(String title,String message,String secMessage,String positiveText,String negativeText,DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setSecondMessage(secMessage);
        dialog.setPositiveText(positiveText);
        dialog.setNegativeText(negativeText);

        // Sizes the window to nine tenths of the screen width and one third of its height.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Integer division runs first: a 1080x1920 display gives 1080/10*9 = 972 and 1920/3 = 640,
        // and a width of 1085 also gives 108*9 = 972, because the remainder is dropped before the
        // multiply.
        lp.width = (int)(screenWidth/10*9);
        lp.height = (int)(screenHeight/3);
        dialog.getWindow().setAttributes(lp);
        // A null listener is replaced by one that only dismisses, so each button closes the
        // dialog.
        if (positiveListener != null)
            dialog.setPositiveListener(positiveListener);
        else
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
        if (negativeListener != null)
            dialog.setNegativeListener(negativeListener);
        else
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
        // Not cancelable, so the back key does not close it; it closes only through a button
        // listener or a dismiss call from the caller.
        dialog.setCancelable(false);
        dialog.show();
        // Returned so that the caller can dismiss it later or keep a reference.
        return dialog;
    }

    /**
     * 显示自定义的对话框
     * @param title
     * @param message
     * @param positiveText
     * @param negativeText
     * @param positiveListener
     * @param negativeListener
     * @return
     */
    public CommonDialog showConfirmDialog(String title,String message,String positiveText,String negativeText,DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener) {
        // Like showCommonDialog but without a second message and without resizing, so the window
        // keeps CommonDialog's own default size.
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setPositiveText(positiveText);
        dialog.setNegativeText(negativeText);

        if (positiveListener != null)
            dialog.setPositiveListener(positiveListener);
        else
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
        if (negativeListener != null)
            dialog.setNegativeListener(negativeListener);
        else
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Has a single neutral button and is sized to nine tenths of the width and half the height;
     * for example, a height of 1920 gives 960.
     */
    public CommonDialog showMessageDialog(String title, String message, String secMessage, String positiveText, DialogInterface.OnClickListener positiveListener){
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setSecondMessage(secMessage);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int)(screenWidth/10*9);
        lp.height = (int)(screenHeight/2);
        dialog.getWindow().setAttributes(lp);

        dialog.setNeutralText(positiveText);
        if (positiveListener != null)
            dialog.setNeutralListener(positiveListener);
        else
            dialog.setNeutralListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Single neutral button at the default size; a null listener falls back to one that only
     * dismisses.
     */
    public CommonDialog showSimpleDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setNeutralText(positiveText);
        if (positiveListener != null)
            dialog.setNeutralListener(positiveListener);
        else
            dialog.setNeutralListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Builds the unopened-envelope dialog. Tapping the open image passes the password, this dialog
     * and the image to UnsealClickListener, which starts the request and the flip; the reply
     * reaches handleRedEnvelopeResult, which dismisses this dialog on success or when it hands off
     * to the certification prompt.
     */
    public Dialog showUnsealRedEnvelopeDialog(String remark, final String redenvPassword) {

        Dialog redenvDialog = new Dialog(this, R.style.YaoDianDialog);
        redenvDialog.setContentView(R.layout.view_dialog_unseam_redenv);

        ImageView imgCloseDialog = (ImageView) redenvDialog.findViewById(R.id.img_close_dialog);
        TextView tvRedenvRemark = (TextView) redenvDialog.findViewById(R.id.tv_redenv_remark);
        final ImageView imgUnseamRedenv = (ImageView) redenvDialog.findViewById(R.id.img_unseam_redenv);

        tvRedenvRemark.setText(remark);

        // A final copy so the anonymous close listener can capture it.
        final Dialog _redenvDialog = redenvDialog;

        // The close icon dismisses without sending any request.
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _redenvDialog.dismiss();
            }
        });

        imgUnseamRedenv.setOnClickListener(new UnsealClickListener(this, redenvPassword, redenvDialog, imgUnseamRedenv));

        redenvDialog.show();

        return redenvDialog;
    }

    /**
     * Called from UnsealCallback with the raw response text. It is package-private so that the
     * helper classes in this package can reach it, and final so that subclasses cannot replace it.
     */
    final void handleRedEnvelopeResult(String result, final Dialog redenvDialog, final ImageView imgUnseamRedenv) {
        try {
            // A body that is not JSON throws here and ends in the failure toast below, and the
            // dialog stays open.
            JSONObject json = new JSONObject(result);

            // Verifies the whole result text against its "sign" field using the stored public key;
            // on failure it only toasts and returns, so the dialog stays open with its image in
            // whatever flip state it reached.
            if (!SignVerifier.verifySign(result, UnionLoginManager.getInstance(this).getStoredPublicKey(), json.optString("sign"))) {
                showToastResource(R.string.check_sign_fail);
                return;
            }
            // Success means that neither an "error" nor an "exception" key is present; optString
            // gives an empty dealId when the key is missing, and that value is still sent as the
            // redenv_in_num extra.
            if (!json.has("error") && !json.has("exception")) {
                final String briberyId = json.optString("dealId");

                Intent intent = new Intent(BaseActivity.this, MyReciveRedEnvelopeActivity.class);
                intent.putExtra("redenv_in_num", briberyId);
                startActivity(intent);

                // Drops the rotation that the fill-after animations left on the image before the
                // dialog closes.
                imgUnseamRedenv.clearAnimation();
                redenvDialog.dismiss();
            } else {
                // Error path: code "1000" replaces the envelope dialog with a confirm dialog that
                // can open CertificationActivity; any other code toasts the "message" field, which
                // is empty when that key is absent.
                String code = json.optString("code");
                if (code.equals("1000")) {//身份认证
                    //身份认证对话框
                    redenvDialog.dismiss();
                    showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
                            getResources().getString(R.string.certification_msg), "确定", "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(context, CertificationActivity.class));
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    showToast(json.optString("message"));
                }
            }
        } catch (JSONException e) {
            // A parse failure leaves the envelope dialog open and shows a generic failure toast.
            e.printStackTrace();
            showToast("红包打开失败");
        }
    }

    /**
     * Shows an envelope that has already been opened or has run out, with the sender's avatar,
     * name, a message, and a link to the received-envelope detail screen.
     */
    public Dialog showHasUnsealRedEnvelopeDialog(String name, String message, final String briberyId, String headPortrait) {

        final Dialog dialog = new Dialog(this, R.style.YaoDianDialog);
        dialog.setContentView(R.layout.view_dialog_has_unseam_redenv);

        RelativeLayout relativeLayout = (RelativeLayout)dialog.findViewById(R.id.relative_has_unseam_dialog);

        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ImageView imgCloseDialog = (ImageView) dialog.findViewById(R.id.img_close_dialog);
        ImageView imgAvatar = (ImageView) dialog.findViewById(R.id.img_avatar);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        TextView tvRedenvDetail = (TextView) dialog.findViewById(R.id.tv_redenv_detail);

        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvRedenvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseActivity.this, MyReciveRedEnvelopeActivity.class);
                intent.putExtra("redenv_in_num", briberyId);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        // Loads the avatar from headPortrait through this activity's BitmapUtils.
        bitmapUtils.display(imgAvatar, headPortrait);
        tvName.setText("来自 " + name);
        // A null or empty message falls back to a fixed text saying that the envelopes are all
        // gone.
        tvMessage.setText(message == null || message.equals("") ? "手慢了，红包已全部派完" : message);

        // The detail link is shown only when there is a non-empty briberyId to pass to
        // MyReciveRedEnvelopeActivity.
        if (briberyId == null || briberyId.equals("")) {
            tvRedenvDetail.setVisibility(View.GONE);
        } else {
            tvRedenvDetail.setVisibility(View.VISIBLE);
        }

        dialog.show();
        return dialog;
    }

    /**
     * The gesture screen itself only clears the flags, so it never relaunches itself. On other
     * screens, when loginFlag is set, a saved gesture password opens verification at once with the
     * "sceenon" flag. When loginFlag is not set, verification opens only if unionBindFlag is set
     * and at least five minutes have passed since this activity's last onPause.
     */
    @Override
    protected void onResume() {
        // 手势锁屏页面不处理
        if (this.getClass() == GestureVerifyActivity.class) {
            // Clearing both flags and the pause time here means that returning from verification
            // does not trigger it again.
            AppConstant.unionBindFlag = false;
            AppConstant.loginFlag = false;
            lastPauseTime = -1L;
            super.onResume();
            return;
        }
        // Both voice settings default to false when they are missing.
        preferences = getSharedPreferences("voice",
                Context.MODE_PRIVATE);
        voiceVerifyEnabled = preferences.getBoolean("voiceVerify",
                false);
        openButtonEnabled = preferences.getBoolean("openButton",
                false);
        if (AppConstant.loginFlag && loginModel != null) {
            SharedPreferences sp = getSharedPreferences("unionuserinfo", Activity.MODE_PRIVATE);
            // Prefers the account name in unionuserinfo and falls back to userinfo when that is
            // empty; when both are empty, findByAccId is queried with an empty id.
            String accountId = sp.getString("name", "");
            if ("".equals(accountId)) {
                sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
                accountId = sp.getString("name", "");
            }
            // Only a record with isGes set starts verification. loginFlag is cleared only in that
            // case, so without such a record the same check runs again on every resume.
            GesPwdBean gesturePwdBean = GesPwdDao.getInstance().findByAccId(this, accountId);
            if (gesturePwdBean != null
                    && gesturePwdBean.isGes) {
                Intent intent = new Intent(this, GestureVerifyActivity.class);
                intent.putExtra("flag", "sceenon");
                intent.putExtra("username", loginModel.accountId);
                this.startActivity(intent);
                AppConstant.loginFlag = false;
            }
        } else {
            // Example: a pause at t followed by a resume at t+300000 ms qualifies, since 1000*60*5
            // = 300000 and the test is >=, while t+299999 does not. A lastPauseTime of -1, meaning
            // no pause since the last resume, fails the > 0 test.
            long curTime = System.currentTimeMillis();
            // 暂停超过5分钟后返回时验证手势密码
            if (AppConstant.unionBindFlag && lastPauseTime > 0 && (curTime - lastPauseTime) >= 1000 * 60 * 5) {
                SharedPreferences sp = getSharedPreferences("unionuserinfo", Activity.MODE_PRIVATE);
                String accountId = sp.getString("name", "");
                if ("".equals(accountId)) {
                    sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
                    accountId = sp.getString("name", "");
                }
                GesPwdBean gesturePwdBean = GesPwdDao.getInstance().findByAccId(this, accountId);
                if (gesturePwdBean != null
                        && gesturePwdBean.isGes) {
                    // Unlike the login branch, this intent carries no "flag" extra and leaves
                    // loginFlag untouched.
                    if (loginModel != null) {
                        Intent intent = new Intent(this, GestureVerifyActivity.class);
                        intent.putExtra("username", loginModel.accountId);
                        this.startActivity(intent);
                    }
                }
            }
        }

        // Reset on every resume, so the five-minute gap is measured only from the pause just
        // before this resume, and other code must set unionBindFlag again before the next check
        // can fire.
        AppConstant.unionBindFlag = false;
        lastPauseTime = -1L;
        super.onResume();
    }

    /**
     * Registers a receiver for the app's own broadcasts, so that other apps can't send to it: from
     * Android 13 on it is not exported, and before that a sender needs the app's signature
     * permission, which the app holds.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // API level 33 is where the RECEIVER_NOT_EXPORTED flag exists; older levels use the
        // overload that takes a permission and a null handler, so onReceive runs on the main
        // thread.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    /**
     * Short toast for literal text; the two methods below take string resource ids.
     */
    public void showToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showLongToastResource(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    public void showToastResource(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     *  调起进度条对话框
     */
    public void showLoadingDialog() {
        // With no network nothing is shown, and a later dismissLoadingDialog then finds no dialog
        // showing and does nothing.
        if (SignVerifier.isNetworkAvailable(this)) {
            if (loadingDialog == null) {
                loadingDialog = new CommonDialog(this);
                loadingDialog.hideTitleLayout();
                loadingDialog.setContentLayout(R.layout.common_loading_dialog_layout);
            }
            // Not cancelable, so only dismissLoadingDialog closes it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        else {
            showToast(getString(R.string.no_network_connection));
        }
    }

    public void showLoadingDialogWithMessage(String message) {
        if (SignVerifier.isNetworkAvailable(this)) {
            if (loadingDialog == null) {
                loadingDialog = new CommonDialog(this);
                loadingDialog.hideTitleLayout();
                loadingDialog.setContentLayout(R.layout.common_loading_dialog_layout);
            }
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        else {
            showToast(getString(R.string.no_network_connection));
        }
    }


    public void showLoadingDialogWithMessageResource(int messageResId) {
        if (SignVerifier.isNetworkAvailable(this)) {
            if (loadingDialog == null) {
                loadingDialog = new CommonDialog(this);
                loadingDialog.hideTitleLayout();
                loadingDialog.setContentLayout(R.layout.common_loading_dialog_layout);
            }
            loadingDialog.setMessage(getString(messageResId));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        else {
            showToast(getString(R.string.no_network_connection));
        }
    }

    /**
     * 隐藏进度条对话框
     */
    public void dismissLoadingDialog() {
        // Does nothing when no loading dialog was ever created or when it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * 退出app
     */
    protected void exitApp(){
        // Stops the keep-login service by its action, scoped to this package with setPackage
        // because implicit service intents are rejected from Android 5.0; it then kills the
        // process, which ends every activity without their onDestroy callbacks.
        Intent itMsg = new Intent();
        itMsg.setAction("com.elvitor.esaylife.service.KeepLoginService");
        itMsg.setPackage(getPackageName());
        stopService(itMsg);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timestamp that the next onResume compares against the five-minute limit.
        lastPauseTime = System.currentTimeMillis();
        // Flushes CacheManager on every pause.
        CacheManager.getInstance(this).flush();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, then removes this instance from activityStack so
        // that the receiver's index lookups and finish loops no longer see it.
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
        activityStack.remove(this);
    }

    /**
     * Stops the soft keyboard opening for ed. The window is first told to keep the keyboard
     * hidden, then the EditText's show-on-focus setter is called with false by reflection:
     * setShowSoftInputOnFocus on API 16 and up, setSoftInputShownOnFocus on 14 and 15. Below 14 it
     * falls back to input type TYPE_NULL instead.
     */
    public void disableSoftInput(EditText ed)
    {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String methodName = null;
        if (Build.VERSION.SDK_INT >= 16)
            methodName = "setShowSoftInputOnFocus";
        else if (Build.VERSION.SDK_INT >= 14)
            methodName = "setSoftInputShownOnFocus";

        if (methodName == null) {
            ed.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = cls.getMethod(methodName,
                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(ed, false);
            } catch (NoSuchMethodException e) {
                ed.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Each instance decides whether it is the foreground screen: it asks ActivityManager for up to
     * 10 running tasks and takes the top activity of the first task whose class name lies in the
     * app's package. If no task matches, top is empty and no instance reacts.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            List<ActivityManager.RunningTaskInfo> forges = ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).getRunningTasks(10);
            String top = "";
            if (forges != null) {
                boolean isTop = false;
                for (ActivityManager.RunningTaskInfo t : forges) {
                    if (t == null) {
                        continue;
                    }
                    top = t.topActivity.getClassName();
                    if (top.contains("com.elvitor.easylife.")) {
                        isTop = true;
                        break;
                    }
                }
                if (!isTop) {
                    top = "";
                }
            }

            // tag is this instance's class name; only the instance that equals top reacts, so each
            // broadcast produces at most one dialog.
            String tag = BaseActivity.this.getComponentName().getClassName();

            // A login conflict is shown only in the chat flow: an im-package screen, MainActivity
            // on tab 3, or a listed helper screen whose entry two places down the stack (three for
            // PhotoActivity and WebEcpay) is an im screen or MainActivity on tab 3;
            // PhotoPickerActivity needs a photo-package screen there. For example, with the stack
            // [MainActivity, MyIMActivity, Capture], index size-2 is MyIMActivity. The size checks
            // keep each index in range.
            if (action.equals("xmpp_connection_conflict_action") && top.equals(tag)) {
                if (tag.contains("com.elvitor.easylife.activity.im") ||
                        (tag.endsWith("com.elvitor.easylife.activity.MainActivity") && MainActivity.instance.getCurrentTab()==3) ||
                        (activityStack.size()>=2 && tag.endsWith("com.elvitor.easylife.qrcode.Capture")
                                &&activityStack.get(activityStack.size()-2).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size()>=2 && tag.endsWith("com.elvitor.easylife.qrcode.Capture")
                                &&activityStack.get(activityStack.size()-2).getComponentName().getClassName().endsWith("com.elvitor.easylife.activity.MainActivity")
                                && MainActivity.instance.getCurrentTab()==3) ||
                        (activityStack.size()>=2 && tag.endsWith("com.elvitor.easylife.activity.transgather.QueryContactsActivity")
                                && activityStack.get(activityStack.size() - 2).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size() >=2 && tag.endsWith("com.elvitor.easylife.activity.transgather.QueryContactsActivity")
                                && activityStack.get(activityStack.size()-2).getComponentName().getClassName().endsWith("com.elvitor.easylife.activity.MainActivity")
                                && MainActivity.instance.getCurrentTab()==3) ||
                        (activityStack.size()>=2 && tag.endsWith("com.elvitor.easylife.activity.myaccount.PhotoAlbumActivity")
                                && activityStack.get(activityStack.size() - 2).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size()>=3 && tag.endsWith("com.elvitor.easylife.activity.myaccount.PhotoActivity") &&
                                activityStack.get(activityStack.size() - 3).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size() >=2 && tag.endsWith("com.elvitor.easylife.activity.redenvelope.SendRedEnvelopeActivity") &&
                                activityStack.get(activityStack.size() - 2).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size() >= 3 && tag.endsWith("com.elvitor.easylife.activity.login.WebEcpay") &&
                                activityStack.get(activityStack.size() - 3).getComponentName().getClassName().contains("com.elvitor.easylife.activity.im")) ||
                        (activityStack.size() >= 2 && tag.endsWith("com.elvitor.easylife.activity.photo.PhotoPickerActivity") &&
                                activityStack.get(activityStack.size() - 2).getComponentName().getClassName().contains("com.elvitor.easylife.activity.photo"))){
                    // Both buttons dismiss and finish every stacked activity except the five main
                    // screen types; only the positive, re-login button also broadcasts
                    // xmpp_reconnection_action and calls reconnect.
                    showConfirmDialog("", getResources().getString(R.string.friend_login_conflict), "重新登录", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("xmpp_reconnection_action");
                            sendBroadcast(intent);
                            MyIMManager.getInstance(BaseActivity.this).reconnect();
                            dialog.dismiss();
                            // finish() only schedules destruction, and each entry leaves the list
                            // later in its own onDestroy, so the list does not change while this
                            // loop runs.
                            for (Activity activity : activityStack) {
                                if (!(activity instanceof MainActivity)
                                        && !(activity instanceof PayMainActivity)
                                        && !(activity instanceof ServiceActivity)
                                        && !(activity instanceof MyIMActivity)
                                        && !(activity instanceof MyAccountActivity)) {
                                    activity.finish();
                                }
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            for (Activity activity : activityStack) {
                                if (!(activity instanceof MainActivity)
                                        && !(activity instanceof PayMainActivity)
                                        && !(activity instanceof ServiceActivity)
                                        && !(activity instanceof MyIMActivity)
                                        && !(activity instanceof MyAccountActivity)) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                }
            }
            else if (action.equals("xmpp_connection_closed_action") && top.equals(tag)) {
                // A closed connection is reported only when the foreground class name starts with
                // the im package prefix; its single button dismisses and prunes the stack the same
                // way.
                if(top.startsWith("com.elvitor.easylife.activity.im")) {
                    showSimpleDialog("", "与聊天服务器断开连接", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            for (Activity activity : activityStack) {
                                if (!(activity instanceof MainActivity)
                                        && !(activity instanceof PayMainActivity)
                                        && !(activity instanceof ServiceActivity)
                                        && !(activity instanceof MyIMActivity)
                                        && !(activity instanceof MyAccountActivity)) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Takes the simple class name from the default toString form "package.Class@hash"; for
     * example, "x.y.FooActivity@1a2b" gives "FooActivity". It throws if the text has no '@', or if
     * the last '.' comes after the '@'.
     */
    private String getContextSimpleName() {
        String value = context.toString();
        return value.substring(value.lastIndexOf(".") + 1, value.indexOf("@"));
    }

}

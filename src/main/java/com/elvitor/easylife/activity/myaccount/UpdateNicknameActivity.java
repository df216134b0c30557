/*
 * Lets the user edit their nickname and save it to the server. The save button calls
 * updateRequest. That method wraps the activity and a fresh join point into an UpdateNicknameTask
 * closure and gives it to UnionPublicKeyAspect.checkPublicKey. submitNickname takes that same
 * activity and join point pair. It encrypts the nickname with a random AES key wrapped by the
 * stored RSA public key and posts it. NicknameCallback checks the response signature, updates the
 * local chat user record and returns to UserActivity.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNicknameActivity extends BaseActivity {
    /**
     * Static part of the updateRequest join point, built once by the static initializer; each call
     * combines it with this instance into a new JoinPoint.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart updateRequestJoinPoint;
    @ViewInject(R.id.et_update_nickname)
    EditText nicknameEdit;

    static {
        // Runs at class load, so the static part exists before any updateRequest call reaches
        // Factory.makeJP.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory;
        // Records updateRequest as a method-execution of a public, no-argument, void method on
        // this class.
        updateRequestJoinPoint = (factory = new org.aspectj.runtime.reflect.Factory("UpdateNicknameActivity.java", UpdateNicknameActivity.class))
                .makeSJP("method-execution",
                factory.makeMethodSig("1", "updateRequest", "com.elvitor.easylife.activity.myaccount.UpdateNicknameActivity", "", "", "",
                "void"), 51);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_nickname);
        // Injection must follow setContentView so the annotated nicknameEdit can be found in the
        // inflated layout; initView reads it next.
        ViewUtils.inject(this);
        initView();
    }

    /**
     * Errors thrown inside are handled by UnionPublicKeyAspect and shown as a toast rather than an
     * error layout.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    public void
    updateRequest() {
        try {
            org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(updateRequestJoinPoint, this, this);
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            // Order matches submitNickname's parameters: the activity first, then the join point.
            Object[] args = {this, joinPoint};
            aspect.checkPublicKey(new UpdateNicknameTask(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Checked throwables from the aspect leave unchanged through rethrow, since this
            // method declares no throws clause.
            throw rethrow(throwable);
        }
    }

    static final void
    submitNickname(UpdateNicknameActivity context, org.aspectj.lang.JoinPoint joinPoint) {
        // An empty field only shows a toast; no request is sent and no loading indicator appears.
        if (!context.nicknameEdit.getText().toString().equals("") && context.nicknameEdit.getText().toString()
                != null) {
            context.showLoading();
            try {
                JSONObject obj = new JSONObject();
                obj.put("accNick", context.nicknameEdit.getText().toString());

                // Hybrid encryption: a 16-character random AES key encrypts the JSON body, and the
                // stored RSA public key encrypts that AES key.
                String aesKey = SecurityUtil.randomString(16);
                String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context)
                        .getStoredPublicKey(), aesKey);
                String encryAesData = Base64.encodeToString(AesUtil.encrypt(obj.toString(), aesKey), Base64.DEFAULT);
                // Each tag and value is followed by #,#; for example, key K and data D give
                // rsaKey#,#K#,#rsaData#,#D#,#.
                String encrpyedResult = "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#" + encryAesData +
                        "#,#";

                UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
                unionHttpConnection.execute(ServerUrls.getInstance().ecmResetNicknameUrl(), encrpyedResult,
                        context.new NicknameCallback());
                // On success the loading indicator stays up; NicknameCallback hides it when the
                // response arrives.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception was caught above, so the indicator is dismissed here
            // and a failure toast is shown.
            context.dismissLoadingDialog();
            context.showToast("修改失败");
        } else {
            context.showToast("昵称不能为空");
        }
    }

    //修改昵称回调
    class NicknameCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // Hiding first means every outcome below leaves the indicator closed.
            hideLoading();
            // A null or non-JSON body shows the error layout, whose retry button runs
            // updateRequest again behind the fast-click guard.
            if (result == null || !result.startsWith("{")) {
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtil.isFastClick()) {
                            return;
                        }
                        hideError();
                        updateRequest();
                    }
                });
                return;
            }
            hideError();
            try {
                JSONObject jsonObject = new JSONObject(result);
                String sign = jsonObject.optString("sign");

                SharedPreferences sp = UpdateNicknameActivity.this.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                String publickey = sp.getString("publickey", "");
                // Verifies the whole raw response text against its sign field, using the public
                // key saved under pkinfo or an empty key if none is saved; a mismatch stops before
                // any local change.
                boolean isVerifyed = SignVerifier.verify(result, publickey, sign);
                if (!isVerifyed) {
                    UpdateNicknameActivity.this.showToastResource(R.string.check_sign_fail);
                    return;
                }

                // Only the presence of a success key counts, whatever its value; otherwise a
                // failure toast is shown.
                if (jsonObject.has("success")) {
                    //手动通知群里面的人信息改变
                    MyIMManager.getInstance(UpdateNicknameActivity.this).sendSystemMessageToGroups
                            ("5");

                    //更新人员信息
                    Cursor userInfoCursor = ChatDataManager.getInstance(UpdateNicknameActivity.this)
                            .queryUserInfo(ChatDataManager.getInstance(UpdateNicknameActivity.this).formatUserId(loginModel.accountId));
                    // When a row exists, its stored real_name and check_id are kept and only the
                    // nickname and timestamp change. With no row, a new one is inserted from
                    // loginModel's realName and checkId. The cursor is closed in both branches
                    // before writing.
                    userInfoCursor.moveToFirst();
                    if (userInfoCursor.getCount() > 0) {
                        String realName = userInfoCursor.getString(userInfoCursor.getColumnIndex("real_name"));
                        String checkId = userInfoCursor.getString(userInfoCursor.getColumnIndex("check_id"));
                        userInfoCursor.close();
                        ChatDataManager.getInstance(UpdateNicknameActivity.this).updateUserInfo
                                (ChatDataManager.getInstance(UpdateNicknameActivity.this).formatUserId(loginModel
                                        .accountId), nicknameEdit.getText().toString(), realName, checkId, String
                                        .valueOf(System.currentTimeMillis()));
                    } else {
                        userInfoCursor.close();
                        ChatDataManager.getInstance(UpdateNicknameActivity.this).insertUserInfo
                                (ChatDataManager.getInstance(UpdateNicknameActivity.this).formatUserId(loginModel
                                        .accountId), nicknameEdit.getText().toString(), loginModel.realName,
                                        loginModel.checkId, String
                                        .valueOf(System.currentTimeMillis()));
                    }

                    UpdateNicknameActivity.this.showToast("修改成功");
                    Intent ia = new Intent(UpdateNicknameActivity.this, UserActivity.class);
                    ia.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // With CLEAR_TOP, an existing UserActivity in the task comes forward and the
                    // activities above it, this one included, are finished; its onStart then
                    // refreshes the display.
                    startActivity(ia);
                } else {
                    UpdateNicknameActivity.this.showToast("修改失败");
                }
            } catch (JSONException e) {
                // Parse and other errors are only logged; the user sees no toast on this path.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initView() {
        showBackButton();
        // loginModel comes from BaseActivity; when it is present, the current nickname is
        // prefilled and the cursor is moved to its end.
        if (loginModel != null) {
            nicknameEdit.setText(loginModel.accNick);
            nicknameEdit.setSelection(nicknameEdit.getText().toString().length());
        }
        setRightButton("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeated taps, so one save press sends one request.
                if (AppUtil.isFastClick()) {
                    return;
                }
                UpdateNicknameActivity.this.updateRequest();
            }
        });
        setTitleText("修改昵称");
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so no throws clause is required;
        // the cast is erased, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }

}

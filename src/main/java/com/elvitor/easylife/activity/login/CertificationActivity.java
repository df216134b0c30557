/*
 * Collects a user's name, ID-card number, a captcha and photos of both sides of the ID card, then
 * submits them for real-name verification. Clicks go through one shared listener. The photo slots
 * ask for camera and storage permissions where needed, then open a picker whose result returns
 * through onActivityResult to set the stored path and preview. A captcha image is fetched on
 * creation, on refresh and after a failed submission. A submission sends all fields as one
 * delimited string; a signed, error-free response updates the cached login model and closes the
 * screen.
 */
package com.elvitor.easylife.activity.login;

import android.support.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.NetworkClient;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the permission callbacks so that EasyPermissions can report grant or denial back to
 * this screen once onRequestPermissionsResult forwards the system result.
 */
public class CertificationActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Matches exactly 15 digits, or 17 digits followed by a final digit or uppercase X; a
     * lowercase x does not match.
     */
    public static final String ID_CARD_REGEX = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)"; // 身份证正则表达式
    private ImageView obverseImageView; // 正面图片
    private ImageView reverseImageView; // 反面图片
    private EditText nameEditText; // 姓名
    private EditText idNumberEditText; // 身份证号码
    private EditText verificationCodeEditText; // 验证码
    private ImageView refreshImageView; // 刷新
    private ImageView captchaImageView; // 验证码
    /**
     * Picker request codes (1000, 1001) differ from permission request codes (998, 999), so each
     * side has one code while asking for permission and another while waiting for the chosen
     * image.
     */
    private static final int OBVERSE_PICKER_REQUEST = 1000;
    private static final int REVERSE_PICKER_REQUEST = 1001;
    private int OBVERSE_PERMISSION_REQUEST = 998;
    private int REVERSE_PERMISSION_REQUEST = 999;
    private Bitmap obverseBitmap; // 正面照
    private Bitmap reverseBitmap; // 反面照

    /**
     * One listener serves the help icon, both photo slots and the captcha refresh icon,
     * dispatching on view id; any other view it is attached to shows a placeholder toast.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_image: // 点击帮助按钮
                {
                    Intent intentRightBtn = new Intent(CertificationActivity.this, CertificationHelpActivity.class);
                    startActivity(intentRightBtn);
                    break;
                }
                case R.id.iv_uploding_obverse: {// 上传正面照片
                    // Below Android 6.0 permissions are granted at install time, so the picker
                    // opens directly; from 6.0 on, a missing permission triggers a request and the
                    // picker opens later from onPermissionsGranted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 获取相机和文件读取权限
                        String[] perms = {Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(CertificationActivity.this, perms)) {
                            // Passes the permission code, not the picker code, because
                            // startPhotoPicker chooses the side by permission code.
                            startPhotoPicker(OBVERSE_PERMISSION_REQUEST);
                        } else {
                            EasyPermissions.requestPermissions(CertificationActivity.this, "该功能需要获取相机、文件读写权限", OBVERSE_PERMISSION_REQUEST, perms);
                        }
                    } else {
                        startPhotoPicker(OBVERSE_PERMISSION_REQUEST);
                    }
                    break;
                }
                case R.id.iv_uploding_reverse: {// 上传反面照片
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 获取相机和文件读取权限
                        String[] perms = {Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(CertificationActivity.this, perms)) {
                            startPhotoPicker(REVERSE_PERMISSION_REQUEST);
                        } else {
                            EasyPermissions.requestPermissions(CertificationActivity.this, "该功能需要获取相机、文件读写权限", REVERSE_PERMISSION_REQUEST, perms);
                        }
                    } else {
                        startPhotoPicker(REVERSE_PERMISSION_REQUEST);
                    }
                    break;
                }
                case R.id.imgright: // 点击验证码旁边的刷新图标
                {
                    // Rapid repeat taps are ignored, so a burst of clicks starts only one captcha
                    // request.
                    if (AppUtil.isFastClick()) {
                        return;
                    }
                    UnionHttpConnection httpConnection = new UnionHttpConnection(CertificationActivity.this);
                    httpConnection.execute(ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "", new CaptchaCallback());
                    break;
                }
                default:
                    Toast.makeText(context, "建设中", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * An empty string means no image has been chosen yet; onclick refuses to submit until both
     * paths are set.
     */
    private String obversePath = ""; // 正面照地址
    private String reversePath = ""; // 反面照地址

    /**
     * 启动图片选择器
     *
     * @param request 要启动的选择器哪一面，正面（OBVERSE_PERMISSION_REQUEST：998）  还是反面（REVERSE_PERMISSION_REQUEST：999）
     */
    private void startPhotoPicker(int request) {
        // Any code other than the two permission codes opens nothing; the two sides differ only in
        // the "from" extra and the picker request code.
        if (request == OBVERSE_PERMISSION_REQUEST) {
            // 跳转到图片选择器
            Intent intentObverse = new Intent(this, PhotoPickerActivity.class);
            // 是否显示调用相机拍照
            intentObverse.putExtra("is_show_camera", true);
            // 选择模式
            intentObverse.putExtra("select_mode", 0);
            // 跳转类型
            intentObverse.putExtra("from", "Certification_Front");
            startActivityForResult(intentObverse, OBVERSE_PICKER_REQUEST);
        } else if (request == REVERSE_PERMISSION_REQUEST) {
            // 跳转到图片选择器
            Intent intentReverse = new Intent(this, PhotoPickerActivity.class);
            // 是否显示调用相机拍照
            intentReverse.putExtra("is_show_camera", true);
            // 选择模式
            intentReverse.putExtra("select_mode", 0);
            // 跳转类型
            intentReverse.putExtra("from", "Certification_Verso");
            startActivityForResult(intentReverse, REVERSE_PICKER_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        initViews();

        // The first captcha is requested right after the views are set up, so the image appears
        // without a tap.
        UnionHttpConnection connection = new UnionHttpConnection(this);
        connection.execute(ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "", new CaptchaCallback());  // 获取验证码
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        showBackButton();
        setTitleText("身份校验");
        setRightImage(R.drawable.upicon02, clickListener);
        obverseImageView = (ImageView) findViewById(R.id.iv_uploding_obverse);
        reverseImageView = (ImageView) findViewById(R.id.iv_uploding_reverse);
        nameEditText = (EditText) findViewById(R.id.edt_name);
        idNumberEditText = (EditText) findViewById(R.id.edt_idnumber);
        verificationCodeEditText = (EditText) findViewById(R.id.edt_verification_code);
        refreshImageView = (ImageView) findViewById(R.id.imgright);
        captchaImageView = (ImageView) findViewById(R.id.imgcode);

        obverseImageView.setOnClickListener(clickListener);
        reverseImageView.setOnClickListener(clickListener);
        refreshImageView.setOnClickListener(clickListener);

        // 填充姓名和身份证号
        LoginModel model = loginModel;
        // "-" marks an unset name or ID in the cached login model, so only real values prefill the
        // fields.
        if (model != null) {
            if (!model.realName.equals("-")) {
                nameEditText.setText(loginModel.realName);
            }
            if (!loginModel.accountIdCard.equals("-")) {
                idNumberEditText.setText(loginModel.accountIdCard);
            }
        }
    }

    /**
     * 提交实名认证
     */
    public void onclick(View view) {
        // Checks run in order and stop at the first empty field, so one tap shows at most one
        // toast; the name is checked untrimmed here although it is trimmed when sent.
        if (nameEditText.getText().toString().equals("")) {
            Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
        } else if (idNumberEditText.getText().toString().equals("")) {
            Toast.makeText(context, "请输入身份证号", Toast.LENGTH_SHORT).show();
        } else if (verificationCodeEditText.getText().toString().equals("")) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (obversePath.equals("") || obversePath.length() < 0) {
            Toast.makeText(context, "请选择身份证正面图片", Toast.LENGTH_SHORT).show();
        } else if (reversePath.equals("") || reversePath.length() < 0) {
            Toast.makeText(context, "请选择身份证反面图片", Toast.LENGTH_SHORT).show();
        } else {
            // The loading dialog stays up until SubmitCallback dismisses it.
            showLoadingDialog();

            // Fields are joined with "#,#" in a fixed order of name, ID, captcha, front path and
            // back path, e.g. "A#,#B#,#C#,#/f.jpg#,#/b.jpg"; only the name is trimmed.
            String type = nameEditText.getText().toString().trim() + "#,#";
            type += idNumberEditText.getText().toString() + "#,#";
            type += verificationCodeEditText.getText().toString() + "#,#";
            type += obversePath + "#,#";
            type += reversePath;

            UnionHttpConnection connection = new UnionHttpConnection(CertificationActivity.this);
            connection.execute(ServerUrls.getInstance().ecmCheckIdUrl(), type, new SubmitCallback());
        }
    }


    /**
     * 授权结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what makes onPermissionsGranted or onPermissionsDenied
        // run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, CertificationActivity.this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Resumes the tap that asked for permission by opening the picker for that side.
        if (requestCode == OBVERSE_PERMISSION_REQUEST) {
            startPhotoPicker(OBVERSE_PERMISSION_REQUEST);
        } else if (requestCode == REVERSE_PERMISSION_REQUEST) {
            startPhotoPicker(REVERSE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial shows the same toast for either side, and no picker is opened.
        Toast.makeText(this, "无法获得相关权限，此功能无法正常使用!", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 接收图片选择器返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent leaves the path and preview unchanged.
        if (requestCode == OBVERSE_PICKER_REQUEST) {
            if (data == null) {
                return;
            }
            // If the result is not OK the earlier path is kept, so a previously chosen image is
            // decoded and shown again; the failure toast appears only when no path has been
            // chosen. Only the first entry of the picker's list is used.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> pickerResult = data.getStringArrayListExtra("picker_result");
                obversePath = pickerResult.get(0);
            }
            if (obversePath != null && !obversePath.equals("")) {
                // Decodes at 140×110 dp converted to pixels for the preview; the stored path, not
                // the bitmap, is what gets submitted.
                obverseBitmap = BitmapUtils2.decodeBitmap(obversePath, BitmapUtils2.dip2px(CertificationActivity.this, 140.0f), BitmapUtils2.dip2px(CertificationActivity.this, 110.0f));
                ImageView view = (ImageView) findViewById(R.id.iv_uploding_obverse);
                view.setImageBitmap(obverseBitmap);
            } else {
                showToast("图片选择失败，请重试");
            }

        } else if (requestCode == REVERSE_PICKER_REQUEST) {
            // Same handling as the front side, writing reversePath and the back preview.
            if (data == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> pickerResult = data.getStringArrayListExtra("picker_result");
                reversePath = pickerResult.get(0);
            }
            if (reversePath != null && !reversePath.equals("")) {
                reverseBitmap = BitmapUtils2.decodeBitmap(reversePath, BitmapUtils2.dip2px(CertificationActivity.this, 140.0f), BitmapUtils2.dip2px(CertificationActivity.this, 110.0f));
                ImageView view = (ImageView) findViewById(R.id.iv_uploding_reverse);
                view.setImageBitmap(reverseBitmap);
            } else {
                showToast("图片选择失败，请重试");
            }
        }
    }

    /**
     * 获取验证码回调
     */
    class CaptchaCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {
            // Only "ok" counts as success, and the image is read from NetworkClient.lastBitmap
            // rather than from the result string; any other result leaves the old captcha showing.
            if ("ok".equals(result)) {
                captchaImageView.setBackgroundDrawable(new BitmapDrawable(NetworkClient.lastBitmap));
            }
        }
    }


    /**
     * 实名认证提交回调
     */
    class SubmitCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {
            // Dismissed first so the dialog closes on every outcome; a response not starting with
            // "{" then produces no message at all.
            dismissLoadingDialog(); // 隐藏加载动画
            if (result != null && result.startsWith("{")) {
                hideError();
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    SharedPreferences psPreferences = getSharedPreferences(
                            "pkinfo", Activity.MODE_PRIVATE);
                    // The whole response text is verified against its "sign" field using the
                    // public key saved under "publickey" in the "pkinfo" preferences, which reads
                    // as an empty string when absent.
                    String publickey = psPreferences.getString("publickey", "");
                    String sign = jsonObj.optString("sign");
                    boolean verify = SignVerifier.verify(result, publickey,
                            sign);
                    if (verify) {
                        // A verified response carrying "error" shows its message; confirming the
                        // dialog fetches a fresh captcha before the user retries.
                        if (jsonObj.has("error")) {
                            showSimpleDialog("", jsonObj.get("message")
                                    .toString(), "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    UnionHttpConnection httpConnection = new UnionHttpConnection(
                                            context);
                                    httpConnection.execute(
                                            ServerUrls.getInstance().ecmSecurityImageCodeUrl(),
                                            "", new CaptchaCallback());
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // On success both image caches are cleared, then the shared loginModel
                            // is updated and persisted through CacheManager under
                            // PRE_LOGIN_MODEL_KEY before the screen closes.
                            ImageCache.getInstance(CertificationActivity.this).clearMemoryCache();
                            ImageCache.getInstance(CertificationActivity.this).clearDiskCache();
                            AppConstant.userToken = nameEditText.getText().toString();
                            // Masks by replacing the first character, so "ABC" becomes "*BC" and a
                            // one-character name becomes "*".
                            loginModel.accountName = "*" + nameEditText.getText().toString().substring(1, nameEditText.getText().toString().length());    // 脱敏字段
                            loginModel.realName = nameEditText.getText().toString();    // 真实姓名
                            loginModel.accountIdCard = idNumberEditText.getText().toString(); // 身份证号
                            // "1" marks the account as verified.
                            loginModel.checkId = "1"; // 是否进行实名认证
                            CacheManager.getInstance(CertificationActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                            showToast("实名认证成功");
                            finish();
                        }
                    } else {
                        // A failed signature is handled like a server error: a message from
                        // resources, then a new captcha on confirm.
                        showSimpleDialog("", CertificationActivity.this.getString(R.string.check_sign_fail), "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnionHttpConnection httpConnection = new UnionHttpConnection(context);
                                httpConnection.execute(ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "", new CaptchaCallback());
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged; the user sees no message and the screen
                    // stays open.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}

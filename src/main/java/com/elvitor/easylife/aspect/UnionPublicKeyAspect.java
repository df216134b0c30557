/*
 * Around advice for every method annotated with UnionPublicKey: the method body runs only when a
 * non-empty "publickey" is already stored in the "pkinfo" preferences of the caller's context.
 * When no key is stored, the advice asks UnionLoginManager for one, and its callback saves any
 * non-empty "publicKey" from the JSON reply. The advice then shows the error hint that the
 * annotation's hintType selects, and the annotated method does not run on that call. A static
 * initializer builds the single aspect instance, and the preferences field is shared between the
 * advice and its callback.
 */
package com.elvitor.easylife.aspect;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.CommonDialog;
import com.elvitor.easylife.zbar.CameraTestActivity;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:公钥检查aspect切面编程
 */
@Aspect
public class UnionPublicKeyAspect {

    /**
     * Set once by the static initializer through createInstance; it stays null only if that
     * construction threw.
     */
    public static UnionPublicKeyAspect instance = null;

    /**
     * Holds whatever createInstance threw, so getInstance can report it as the cause of its
     * NoAspectBoundException.
     */
    private static Throwable initError;
    /**
     * Overwritten on every advice call; the key-request callback reads it when it runs, so it
     * writes to the preferences set by the latest advice call.
     */
    private SharedPreferences preferences;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            initError = t;
        }
    }

    /**
     * Static accessor taking the instance explicitly; the advice and the anonymous callback both
     * reach the field through it.
     */
    public static SharedPreferences getPreferences(UnionPublicKeyAspect unionPublicKeyAspect) {
        return unionPublicKeyAspect.preferences;
    }

    public static void setPreferences(UnionPublicKeyAspect unionPublicKeyAspect,
                                      SharedPreferences preferences) {
        unionPublicKeyAspect.preferences = preferences;
    }

    private static void createInstance() {
        instance = new UnionPublicKeyAspect();
    }

    /**
     * Returns the instance built at class load; throws when that failed, with the stored error as
     * the cause.
     */
    public static UnionPublicKeyAspect getInstance() {
        if (null == instance) {
            throw new NoAspectBoundException("com.elvitor.easylife.aspectJ.UnionAspectJ", initError);
        }
        return instance;
    }

    public static boolean hasInstance() {
        return null != instance;
    }

    /**
     * 定义切点，即使用aop的注解
     */
    @Pointcut("execution(@com.elvitor.easylife.aspect.UnionPublicKey * *(..))")
    public void getUnionPublicKey() {

    }

    /**
     * 定义方法替代方案
     *
     * @param joinPoint 连接点
     */
    @Around("getUnionPublicKey()")
    public void checkPublicKey(org.aspectj.lang.ProceedingJoinPoint joinPoint) throws Throwable {
        // The context comes from the object returned by joinPoint.getThis(), and only when it is an
        // Activity, MyIMManager or RedEnvelopeManager. Any other type leaves context null, and the
        // getSharedPreferences call below then throws a NullPointerException.
        Context context = null;
        // getThis() is null for static methods, so none of these branches match for them.
        if (joinPoint.getThis() instanceof Activity) {
            context = (Context) joinPoint.getThis();
        } else if (joinPoint.getThis() instanceof MyIMManager) {
            context = ((MyIMManager) joinPoint.getThis()).getContext();
        } else if (joinPoint.getThis() instanceof RedEnvelopeManager) {
            context = ((RedEnvelopeManager) joinPoint.getThis()).getContext();
        }
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Read from the intercepted method, so each annotated method picks its own hintType and
        // errorLayoutCode.
        final UnionPublicKey unionPublicKey = methodSignature.getMethod().getAnnotation(UnionPublicKey.class);
        SharedPreferences sp = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
        setPreferences(this, sp);
        // A missing key yields "" here, which takes the same path as an empty stored key.
        String pk = getPreferences(this).getString("publickey", "");
        // A missing key means the annotated method is skipped for this call; only a later call,
        // made after the callback has stored a key, reaches proceed.
        if (null == pk || pk.equals("")) {
            UnionLoginManager.getInstance(context).requestPublicKey(new
                                                                            UnionHttpConnection.CallbackListener() {
                                                                                @Override
                                                                                public void
                                                                                callBack(String response) {
                                                                                    try {
                                                                                        JSONObject jsonObject = new
                                                                                                JSONObject(response);
                                                                                        if (jsonObject.has("publicKey")) {
                                                                                            // A "publicKey" field holding "" leaves the
                                                                                            // preferences unchanged, so the next annotated call
                                                                                            // requests the key again.
                                                                                            if (!jsonObject.optString("publicKey").equals("")) {
                                                                                                String publicKey = jsonObject.getString("publicKey");
                                                                                                SharedPreferences.Editor edit = getPreferences(UnionPublicKeyAspect.this).edit();
                                                                                                edit.putString
                                                                                                        ("publickey", publicKey);
                                                                                                // commit writes synchronously, so the key is on disk
                                                                                                // before the callback returns.
                                                                                                edit.commit();
                                                                                            }
                                                                                        }

                                                                                    } catch (JSONException e) {
                                                                                        // A response that is not valid JSON is only logged,
                                                                                        // and no key is stored.
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                            });
            // hintType values other than the four compared here show no hint at all; the method is
            // still skipped.
            if (unionPublicKey.hintType().equals("toast")) {
                Toast.makeText(context, context.getResources().getString(R.string
                        .network_error), Toast.LENGTH_SHORT).show();
            } else if (unionPublicKey.hintType().equals("toast_JumpActivity")) {
                Toast.makeText(context, context.getResources().getString(R.string
                        .network_error), Toast.LENGTH_SHORT).show();
                // Uses request code 0 and casts the context to Activity, so this hint type needs
                // an annotated method on an Activity.
                Intent intent = new Intent(context, CameraTestActivity.class);
                ((Activity) context).startActivityForResult(intent, 0);
            } else if (unionPublicKey.hintType().equals("dialog")) {
                showErrorDialog(context);
            } else if (unionPublicKey.hintType().equals("errorLayout")) {
                ((BaseActivity)context).onRequestError(unionPublicKey.errorLayoutCode(),context.getResources().getString(R.string.network_error));
            }
        } else {
            joinPoint.proceed();
        }
    }

    /**
     * Builds a dialog showing the network_error text with a single OK button that only dismisses
     * it, and returns it to the caller.
     */
    public CommonDialog showErrorDialog(Context context) {
        CommonDialog dialog = new CommonDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.network_error));
        dialog.setNeutralText(context.getResources().getString(R.string.alert_dialog_ok));
        dialog.setNeutralListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // With cancel disabled, back and outside taps do not close the dialog, so the OK button is
        // the only way out.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}

// Stand-in for the Umeng push SDK (com.umeng.message) PushAgent, with no push server. register() gives the
// device a token (made once, kept in the app's preferences) and answers onSuccess(token); enable/disable
// switch push on or off and answer onSuccess; addExclusiveAlias binds the alias of the type once registered.
// Every answer is posted to the main thread. deliver() hands a push message to the app as the push channel
// does: it starts the service class set with setPushIntentServiceClass, the message's JSON in "body".
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private Context context;
    private int displayNotificationNumber;
    private Class<?> pushIntentServiceClass;
    private boolean debugMode;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    public void onAppStart() {
        prefs().edit().putLong("last_app_start", System.currentTimeMillis()).apply();
    }

    public void setDisplayNotificationNumber(int number) {
        // Stored but unused in this stub. In the Umeng SDK it caps how many notifications the
        // status bar shows.
        this.displayNotificationNumber = number;
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        this.pushIntentServiceClass = serviceClass;
    }

    public void setDebugMode(boolean debugMode) {
        // Stored but unused in this stub. In the Umeng SDK it turns on log output.
        this.debugMode = debugMode;
    }

    public void register(final IUmengRegisterCallback callback) {
        String token = prefs().getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    public void enable(final IUmengCallback callback) {
        prefs().edit().putBoolean("enabled", true).apply();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void disable(final IUmengCallback callback) {
        prefs().edit().putBoolean("enabled", false).apply();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void addExclusiveAlias(String alias, String aliasType, final UTrack.ICallBack callback) {
        final boolean ok;
        final String message;
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(aliasType)) {
            ok = false;
            message = "alias or alias type is empty";
        } else if (prefs().getString("device_token", null) == null) {
            ok = false;
            message = "No registration id";
        } else {
            // Exclusive: the new alias replaces any earlier one of the same type.
            prefs().edit().putString("alias_" + aliasType, alias).apply();
            ok = true;
            message = "success";
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMessage(ok, message);
            }
        });
    }

    /** A push message arrives for the app (while push is not switched off). */
    public void deliver(String message) {
        if (pushIntentServiceClass != null && prefs().getBoolean("enabled", true)) {
            context.startService(new Intent(context, pushIntentServiceClass).putExtra("body", message));
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

/*
 * Turns each incoming Umeng push into a system notification. The message body is parsed into a
 * UMessage, and its custom JSON picks the branch. A deal of "send" bumps a cached counter,
 * broadcasts an action and opens MainActivity on tap, while anything else opens
 * DealHistoryActivity. A JSON parse error drops the message without a notification.
 */
package com.elvitor.easylife.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.DealHistoryActivity;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.util.CacheManager;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUmengPushIntentService extends UmengMessageService {
    // 定义通知编号
    private static int notificationId = 0;

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            // 取得消息体
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));

            PendingIntent mPendingIntent = null;

            if (new JSONObject(msg.custom).optString("deal").equals("send")) {
                // A missing count is read as 0, so the first such push stores 1, and a stored 3
                // becomes 4.
                int count = ((Integer) CacheManager.getInstance(this).getObject("RED_ENVELOPE_COUNT") == null ? 0 : (Integer) CacheManager.getInstance(this).getObject("RED_ENVELOPE_COUNT"));
                CacheManager.getInstance(this).putObject("RED_ENVELOPE_COUNT", (count + 1));

                Intent mIntent = new Intent(context, MainActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
                // activity, so every notification in a branch shares it.
                mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent i = new Intent("COM.PEONY.EASYLIFE.BINDSUC");
                sendBroadcast(i);
            } else {
                Intent mIntent = new Intent(context, DealHistoryActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.umeng_push_notification_default_large_icon);

            long when = System.currentTimeMillis();
            builder.setWhen(when);

            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setTicker(msg.text);
            builder.setContentTitle(msg.title);// 通知标题
            builder.setContentText(msg.text);
            builder.setContentIntent(mPendingIntent);
            // 1 matches NotificationCompat.PRIORITY_HIGH.
            builder.setPriority(1);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId++, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

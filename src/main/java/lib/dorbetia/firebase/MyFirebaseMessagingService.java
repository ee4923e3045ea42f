/*
 * Turns Firebase Cloud Messaging events into app actions. An incoming message whose notification
 * part has both a title and a body becomes a system notification that opens the app's launch
 * activity. A message whose data holds the AppsFlyer uninstall-tracking key is dropped before that
 * check. A refreshed device token goes to the AppsFlyer helper on a new background thread and to
 * FirebaseUtils on the calling thread.
 */
package lib.dorbetia.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lib.dorbetia.appsflyer.AppsFlyerHelper;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.ResProxy;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "BADAM_GAME_FCM";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return ;

        Log.d(TAG, "MESSAGE_FROM" + remoteMessage.getFrom());

        // 是否是 appsFlyer 卸载追踪
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            // Messages with this key are handled as tracking pings only, so they never reach the
            // notification path even if they also carry a title and body.
            return ;
        }

        // 推送的消息
        if (remoteMessage.getNotification() != null
                && remoteMessage.getNotification().getTitle() != null
                && remoteMessage.getNotification().getBody() != null) {
            // Any exception from building or posting the notification is only printed, so a
            // failure here does not escape onMessageReceived.
            try {
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "NEW_TOKEN" + token);

        // 这个 token 是当前设备的 firebase token
        new Thread(() -> {
            //  AppsFlyer 的 uninstall tracking
            AppsFlyerHelper.getInstance().messagingOnToken(getApplicationContext(), token);
        }).start();

        // This call runs right away while the AppsFlyer call runs on its own thread, so the order
        // of the two token handlers is not fixed.
        FirebaseUtils.onFcmToken(token);
    }

    private void sendNotification(String title, String body) throws Exception {
        // Both values come from metadata with built-in fallbacks, and the same channel id feeds
        // the builder and the channel below, so the two always match.
        String defaultChannelId = CommonInterfaces.getMetaData("BADAM_GAME_FCM_CHANNEL_ID", "BADAM_GAME_DEFAULT_CHANNEL_ID");
        String defaultChannelName = CommonInterfaces.getMetaData("BADAM_GAME_FCM_CHANNEL_NAME", "BADAM GAME NOTIFICATION CHANNEL");


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return ;


        Intent appIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        // CLEAR_TOP makes a tap on the notification return to the launch activity by clearing
        // activities above it if it is already running.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are updated rather than a new one being created.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, defaultChannelId)
                        .setSmallIcon(ResProxy.getInt(getApplicationContext(), "drawable", "icon"))
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), ResProxy.getInt(getApplicationContext(), "drawable", "icon")))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent);

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // keeps that channel, so repeating this on each message adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Oreo 8.0+
            NotificationChannel notificationChannel = new NotificationChannel(defaultChannelId, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The millisecond clock is cast to int, keeping its low 32 bits, so messages posted in
        // different milliseconds get different ids and do not replace each other; the id may be
        // negative.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}

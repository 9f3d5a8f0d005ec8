package com.bravonor.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.network.NetworkHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FirebaseMessaging";

    /**
     * When a message is received, this method is called
     * if the application is in the background, the notification is put in the tray
     * if the application is in the foreground, or for notifications that contain only data and no notification the message is handled here.
     *
     * @param remoteMessage the message that was dispatched
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "onMessageReceived");
            // Data only message
            Map<String, String> data = remoteMessage.getData();

            // Messages for another user are ignored. TextUtils.equals treats two nulls as equal.
            String userId = data.get("user_id");
            if (TextUtils.equals(userId, UserUtils.getCurrentUserId())) {
                String listId = data.get("list_id");
                String catalogName = data.get("catalog_name");
                // A missing or non-numeric order_status throws NumberFormatException. The catch
                // below logs it and shows no notification.
                int orderStatus = Integer.parseInt(data.get("order_status"));
                showNotiStateOrder(listId, catalogName, orderStatus);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        try {
            Log.d(TAG, "Refreshed token: " + token);
            // Cleared first so the device counts as not uploaded until a subscribe call gets 201.
            new PrefManager(this).putBoolean("firebase_fcm_uploaded_device", false);
            // When logged out or offline nothing is uploaded now, and the flag stays false.
            if (UserUtils.isLogined() && NetworkHelper.isConnectedToNetwork(this))
                new DeviceHelper(getApplicationContext()).subcribeDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void showNotiStateOrder(String listId, String catalogName, int orderStatus) {
        try {
            // orderStatus indexes this array. An out-of-range value throws, is caught, and no
            // notification is shown.
            String[] orderStateName = getResources().getStringArray(R.array.order_status);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra(AppUtils.EXTRA_OPEN_SCRREN_ODERS, true);
            resultIntent.putExtra(AppUtils.EXTRA_LIST_ID, listId);

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder and the channel created below must use this exact ID. A different string
            // makes a separate channel, and an existing channel keeps the user's settings.
            String channelId = AppUtils.NOTIFICATION_FCM_ORDER_CHANNEL_ID;

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_ic_notification)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_msg_order_status, catalogName, orderStateName[orderStatus]))
                            .setSound(defaultSoundUri)
                            .setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        AppUtils.NOTIFICATION_FCM_ORDER_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed ID means each new order status replaces the previous notification.
            notificationManager.notify(AppUtils.NOTIFICATION_FCM_ORDER_ID, notificationBuilder.build());
        } catch (Exception ex) {
            Log.e(TAG, "error: " + ex);
        }
    }

}

/*
 * Stand-in for the NIFCLOUD mobile backend push SDK (com.nifcloud.mbaas.core), which no registry serves.
 * Only the members that FCMNiftyNotificationListenerService calls, on top of the served firebase-messaging classes.
 */
package com.nifcloud.mbaas.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives a push and shows it in the status bar. A tap opens the activity that the push's
 * "action" names, or the app's launcher activity.
 */
public class NCMBFirebaseMessagingService extends FirebaseMessagingService {

    static final String CHANNEL_ID = "ncmb_push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle extras = getBundleFromRemoteMessage(remoteMessage);
        String message = extras.getString("message");
        if (message == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = extras.getString("title", getApplicationInfo().loadLabel(getPackageManager()).toString());
        Intent intent = NCMBPush.actionIntent(this, extras);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(this, CHANNEL_ID) : new android.app.Notification.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // One notification per push id, so handling the same push twice shows it once.
        manager.notify(extras.getString("com.nifcloud.mbaas.PushId", message).hashCode(), builder.build());
    }

    /**
     * The data of the push as a Bundle of strings.
     */
    public Bundle getBundleFromRemoteMessage(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}

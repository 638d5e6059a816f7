/*
 * Builds and posts the app's Android notifications: it registers silent channels, returns
 * persistent notifications for callers to display, and shows short alerts for Bluetooth or Wi-Fi
 * changes and for reserved photo transfers. Every notification names one of the CHANNEL_* ids, so
 * create(context, REMOTE_APP_CHANNELS) must run before anything is posted on API 26 and later.
 * Short alerts go through showNotifyMessage, which posts a vibrating version at once and a quiet
 * version 2.5 seconds later on the main looper. A static flag, guarded by two synchronized
 * methods, tracks the download indicator. The detection and completion paths send BTManagerService
 * paired actions that switch a forced startup mode on and off.
 */
package com.syreria.app.remoteshooter.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.GPSInfoSenderActivity;
import com.syreria.app.remoteshooter.InitializeActivity;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(26)
public class NotificationUtils {

    /**
     * Used only when the FileProvider lookup in notifyReservedRecieveCompleted throws.
     */
    private static String LOG_TAG = NotificationUtils.class.getCanonicalName();

    static public final String CHANNEL_STARTUP_ID = "CHANNEL_STARTUP_ID";
    static public final int NOTIFICATION_ID_STARTUP = 2;

    static public final String CHANNEL_BT_WIFI_SETTING_ID = "CHANNEL_BT_WIFI_SETTING_ID";
    /**
     * The Bluetooth and Wi-Fi messages share this id, so the newer message replaces the older one.
     */
    static public final int NOTIFICATION_ID_BT_WIFI = 0xb;

    static public final String CHANNEL_RESERVED_TRANSFER_ID = "CHANNEL_RESERVED_TRANSFER_ID";
    /**
     * The detection, completion and error messages share this id, so each one replaces whichever
     * of them is showing.
     */
    static public final int NOTIFICATION_ID_RESERVED_PHOTORECEIVER = 0xa;
    static public final int NOTIFICATION_ID_RESERVED_PHOTORECEIVER_DOWNLOAD = 0xc;

    static public final String CHANNEL_LOCATION_ASSIST_ID = "CHANNEL_LOCATION_ASSIST";
    static public final int NOTIFICATION_ID_LOCATION_AND_DATA = 20;

	// for Notification Service
	static private boolean isShowDownloadNotification = false;

    /**
     * Describes one channel to register: its id, its importance, and string resource ids for the
     * name and description, which create resolves against a context.
     */
    static public class ChannelSeed {

        final String id;
        final int importance;
        final int titleResId;
        final int descriptionResId;

        ChannelSeed(String id, int importance, int titleResId, int descriptionResId) {
            this.id = id;
            this.importance = importance;
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
        }
    }

    static public final ChannelSeed[] REMOTE_APP_CHANNELS;

    static {
        // Importance is the platform constant on API 24 and later and 0 below it. The startup and
        // location channels use default importance; the Bluetooth/Wi-Fi and reserved transfer
        // channels use high.
        REMOTE_APP_CHANNELS = new ChannelSeed[]{
                new ChannelSeed(
                        CHANNEL_STARTUP_ID,
                        24 <= Build.VERSION.SDK_INT ?
                                NotificationManager.IMPORTANCE_DEFAULT : 0,
                        R.string.CHANNEL_STARTUP_NAME,
                        R.string.CHANNEL_STARTUP_DESCRIPTION)
                ,new ChannelSeed(
                        CHANNEL_BT_WIFI_SETTING_ID,
                        24 <= Build.VERSION.SDK_INT ?
                                NotificationManager.IMPORTANCE_HIGH : 0,
                        R.string.CHANNEL_BT_WIFI_SETTING_NAME,
                        R.string.CHANNEL_BT_WIFI_SETTING_DESCRIPTION)
                ,new ChannelSeed(
                        CHANNEL_RESERVED_TRANSFER_ID,
                        24 <= Build.VERSION.SDK_INT ?
                                NotificationManager.IMPORTANCE_HIGH : 0,
                        R.string.CHANNEL_RESERVED_TRANSFER_NAME,
                        R.string.CHANNEL_RESERVED_TRANSFER_DESCRIPTION)
                ,new ChannelSeed(
                        CHANNEL_LOCATION_ASSIST_ID,
                        24 <= Build.VERSION.SDK_INT ?
                                NotificationManager.IMPORTANCE_DEFAULT : 0,
                        R.string.CHANNEL_LOCATION_ASSIST_NAME,
                        R.string.CHANNEL_LOCATION_ASSIST_DESCRIPTION)
        };
    }

    /**
     * Resolves each seed's strings, builds a NotificationChannel with sound off, and registers the
     * whole batch in one call. An empty array registers nothing. If the notification service is
     * unavailable, no channels are created and no error is raised.
     */
    static public void create(Context context, final ChannelSeed[] channels) {

        List<NotificationChannel> created = new ArrayList<>();
        final int LENGTH = channels.length;

        for (int index = 0; index < LENGTH; index++) {

            final ChannelSeed channel = channels[index];

            String name = context.getString(channel.titleResId);

            String description = context.getString(channel.descriptionResId);

            NotificationChannel notificationChannel =
                    new NotificationChannel(channel.id, name, channel.importance);
            notificationChannel.setDescription(description);
            // Passing null for both sound and audio attributes makes every channel created here
            // silent.
            notificationChannel.setSound(null, null);

            created.add(notificationChannel);
        }

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannels(created);
        }
    }

    /**
     * 接続制限時の常駐通知を作成する.
     */
    static public Notification createRestrictNotification(Context context) {

        // Uses the startup channel on API 26 and later, and the channel-less builder below that.
        Notification.Builder builder;

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            builder = new Notification.Builder(context, CHANNEL_STARTUP_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.NTC_WAIT_RECEIVE_NOTIFY))
                .setTicker("")
                .setSmallIcon(R.drawable.ico_service);

        // タップされた時に画面を前面に表示するための設定
        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_LAUNCHER, together with the NEW_TASK and RESET_TASK_IF_NEEDED
        // flags below, mirrors a launcher start of InitializeActivity, so a tap brings the app's
        // existing task forward.
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final Context context2 = context.getApplicationContext();
        notifyIntent.setClassName(context2.getPackageName(), InitializeActivity.class.getName());

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the PendingIntent made by
        // the previous call for the same intent, so only the newest tap target stays valid.
        int requestCode = 0;
        // Android 12以降はFLAG_IMMUTABLEを付けて設定する
        PendingIntent intent;
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            intent = PendingIntent.getActivity(context, requestCode, notifyIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else {
            intent = PendingIntent.getActivity(context, requestCode, notifyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        builder.setContentIntent(intent);

        // The flags are assigned after build(), which overwrites any bits the builder set and
        // leaves only ONGOING_EVENT and NO_CLEAR.
        Notification notification = builder.build();

        // ユーザが消去できない常駐通知として設定します。
        notification.flags
                = Notification.FLAG_ONGOING_EVENT  // setOngoing(true).と同じ
                | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * The builder uses context, but the PendingIntent is created from activity, so both must be
     * non-null. Tapping opens GPSInfoSenderActivity.
     */
    static public Notification createLocationAndDataNotification(Activity activity
            , Context context) {

        Notification notification
                = new NotificationCompat.Builder(context
                , NotificationUtils.CHANNEL_LOCATION_ASSIST_ID)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().
                                getString(R.string.GPS_SENDER_STATUS_TEXT_ON))
                        .setTicker("")
                        .setSmallIcon(R.drawable.ico_service)
                        .build();

        // タップされた時に画面を前面に表示するための設定
        Intent notifyIntent = new Intent(context, GPSInfoSenderActivity.class);

 		// This boolean extra marks launches that come from this notification.
 		notifyIntent.putExtra("IS_CALL_FROM_NOTIFICATION", true);

        int requestCode = 0;
        // Android 12以降はFLAG_IMMUTABLEを付けて設定する
        PendingIntent intent;
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and refreshes
            // its extras. This differs from the CANCEL_CURRENT used in createRestrictNotification.
            intent = PendingIntent.getActivity(activity, requestCode, notifyIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            intent = PendingIntent.getActivity(activity, requestCode, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The content intent is set directly on the built notification. The assignment below then
        // replaces all flags with ONGOING_EVENT alone, without NO_CLEAR.
        notification.contentIntent = intent;

        // 常駐通知として設定します。
        notification.flags
                = Notification.FLAG_ONGOING_EVENT;  // setOngoing(true).と同じ

        return notification;
    }

    static public void notifyBTSettingChangeNotifyMessage(Context context){
        final String notifyMessage = context.getResources().getString(R.string.BLE_COMMON_ON);

        showNotifyMessage(context, CHANNEL_BT_WIFI_SETTING_ID, NOTIFICATION_ID_BT_WIFI
                , context.getResources().getString(R.string.app_name), notifyMessage);
    }

    static public void notifyWiFiSettingChangeNotifyMessage(Context context){

        final String notifyMessage = context.getResources().getString(R.string.ACTIVATE_WIFI);

        showNotifyMessage(context, CHANNEL_BT_WIFI_SETTING_ID, NOTIFICATION_ID_BT_WIFI
                , context.getResources().getString(R.string.app_name), notifyMessage);
    }

    /**
     * Posts a brief alert: the first post vibrates at high priority. After 2.5 seconds the same
     * builder is rebuilt quiet at default priority, posted, and then cancelled, so the message
     * disappears on its own. The delayed work is queued on the main looper, so callers need no
     * Looper of their own.
     */
    static public void showNotifyMessage(final Context context
            , final String strChannelID , final int notificationId, String title, final String notifyMessage){

        final NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context
                , strChannelID);

        builder.setSmallIcon(R.drawable.ico_service);
        builder.setTicker(notifyMessage);
        builder.setContentText(notifyMessage);
        builder.setContentTitle(title);

        final NotificationManagerCompat manager
                = NotificationManagerCompat.from(context);

        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        if (24 <= Build.VERSION.SDK_INT) {
            // on Android N or later.
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            // before Android N
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // バイブレーション(振動)をON とする
        builder.setVibrate(new long[]{60000, 100});

        // 2.5秒後にバイブレーション(振動)をOFFとする（即OFFにすると通知パネルに
        // バイブレーションが作動しないので多少タイミングを遅らせてOFFとする）
        final Handler handler = new Handler(Looper.getMainLooper());
        // The Runnable captures builder and manager. Its rebuild therefore reflects every setting
        // the builder still holds when it runs.
        handler.postDelayed(new Runnable() {
            public void run() {
                // バイブレーションをOFF とする
                if (24 <= Build.VERSION.SDK_INT) {
                    // on Android N or later.
                    builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT);
                } else {
                    // before Android N
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                }
                builder.setVibrate(null);

                // The cancel right after this post removes whatever is posted under this id at
                // that moment. For example, a completion notice posted within 2.5 seconds of a
                // detection message is removed too.
                manager.notify(notificationId, builder.build());
                manager.cancel(notificationId);
            }
        }, 2500);

        // Cancelling first clears any earlier message under this id before the new one is posted.
        manager.cancel(notificationId);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Shows the detection message on the reserved transfer channel. It then asks BTManagerService
     * to enter forced startup mode, unless the service already counts as started or force mode is
     * already on.
     */
    static public void notifyReservedRecieveExist(Context context) {

        final String title;
        final String text;
        final int notificationId;

        title = context.getResources().getString(R.string.app_name);
        text = context.getResources().getString(R.string.BLE_RECEIVED_DETECTED);
        notificationId = NOTIFICATION_ID_RESERVED_PHOTORECEIVER;

        showNotifyMessage(context, CHANNEL_RESERVED_TRANSFER_ID, notificationId, title, text);

        boolean isStartupService
                = PhotoGateUtil.isStartUpService();
        if(!isStartupService && !PhotoGateUtil.isStartUpServiceForceMode(context)){
            startupServiceForceMode(context);
        }
    }

    /**
     * Delivers the force-mode action through startService; BTManagerService decides what the
     * action does.
     */
    private static void startupServiceForceMode(Context ctx){

        Intent startupServiceIntent = new Intent(ctx, BTManagerService.class);
        startupServiceIntent.setAction("actionSetStartUpServiceForceMode");
        ctx.startService(startupServiceIntent);
    }

    /**
     * Posts a non-vibrating download indicator with the system download icon, removed when tapped,
     * and records that it is showing. This method and cancelReservedRecieveDownload are static
     * synchronized, so both lock on the class and the flag matches the last post or cancel.
     */
    static synchronized public void notifyReservedRecieveDownload(Context context) {

        final NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(context, CHANNEL_RESERVED_TRANSFER_ID);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setTicker("");
        builder.setContentText("");
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setAutoCancel(true);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(NOTIFICATION_ID_RESERVED_PHOTORECEIVER_DOWNLOAD, builder.build());

        isShowDownloadNotification = true;

    }

    /**
     * Returns early when no indicator was posted since the last cancel, so repeated calls do
     * nothing. The flag is cleared before the cancel is issued.
     */
    static synchronized public void cancelReservedRecieveDownload(Context context) {
        if(!isShowDownloadNotification){
            return;
        }

        isShowDownloadNotification = false;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(NOTIFICATION_ID_RESERVED_PHOTORECEIVER_DOWNLOAD);
    }

    /**
     * Fills the title and ticker by formatting the window-title string with countOfReceived.
     * Tapping opens the photo launch intent from PhotoGateUtil when one exists.
     */
    static public void notifyReservedRecieveCompleted(final Context context
            , final int countOfReceived){

        final CharSequence notifyMessage;

        final NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, CHANNEL_RESERVED_TRANSFER_ID);
        builder.setSmallIcon(R.drawable.ico_service);

        String messageFormat = context.getResources().getString(R.string.M_TITLE_WINDOW_IMPORT_CAMERA);
        notifyMessage = context.getResources().getText(R.string.M_MSG_WINDOW_OPEN_APP);

        builder.setContentText(notifyMessage);
        builder.setContentTitle(String.format(messageFormat, countOfReceived));
        builder.setTicker(String.format(messageFormat, countOfReceived));

        final Intent notifyIntent;
        notifyIntent = PhotoGateUtil.getPhotoLaunchIntent(context, false);
        // When there is no launch intent, the notification has no tap action and is not
        // auto-cancelled.
        if(notifyIntent != null){

            // Wraps the save destination in a content Uri through the app's FileProvider
            // authority. If that throws, the failure is logged and the intent is used without
            // data.
            try {
                Uri uri = FileProvider.getUriForFile(context,
                        "com.syreria.app.remoteshooter.fileprovider"
                        ,new File(PhotoGateUtil.getSaveDestination()));

                notifyIntent.setData(uri);
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "Target File Path is null.");
            }

            // android:12以前とのフラグの使い分け対処
            int reqCode = 0;
            int intentFlag;
            // FLAG_IMMUTABLE on API 31 and later, no flags below. With request code 0 and no
            // update flag, an existing matching PendingIntent is returned unchanged.
            if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R){
                intentFlag = PendingIntent.FLAG_IMMUTABLE;
            }
            else {
                intentFlag = 0;
            }
            PendingIntent pendingIntent
                    = PendingIntent.getActivity(context, reqCode, notifyIntent, intentFlag);

            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
        }

        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // This first post has no vibration or priority. The section below sets category, priority
        // and vibration, then cancels and posts again.
        manager.notify(NOTIFICATION_ID_RESERVED_PHOTORECEIVER, builder.build());

        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        // The threshold here is strictly above 24, so API 24 itself takes the compat branch.
        if (24 < Build.VERSION.SDK_INT) {
            // after Android N
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            // Android N or earlier
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // バイブレーション(振動)をON とする
        builder.setVibrate(new long[]{60000, 100});

        // 2.5秒後にバイブレーション(振動)をOFFとする（即OFFにすると通知パネルに
        // バイブレーションが作動しないので多少タイミングを遅らせてOFFとする）
        final Handler handler = new Handler(Looper.getMainLooper());
        // After 2.5 seconds it reposts without vibration at default priority. Unlike
        // showNotifyMessage, it leaves the notification showing.
        handler.postDelayed(new Runnable() {
            public void run() {
                // バイブレーションをOFF とする

                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                builder.setVibrate(null);

                manager.notify(NOTIFICATION_ID_RESERVED_PHOTORECEIVER, builder.build());
            }
        }, 2500);

        manager.cancel(NOTIFICATION_ID_RESERVED_PHOTORECEIVER);
        manager.notify(NOTIFICATION_ID_RESERVED_PHOTORECEIVER, builder.build());

        // Releases the forced startup mode that notifyReservedRecieveExist turns on. This happens
        // only when the service does not count as started and force mode is active.
        if(!PhotoGateUtil.isStartUpService()){
            if(PhotoGateUtil.isStartUpServiceForceMode(context)) {
                final String actionSetStartUpService = "actionReleaseStartUpServiceForceMode";
                Intent startupServiceIntent = new Intent(context, BTManagerService.class);
                startupServiceIntent.setAction(actionSetStartUpService);
                context.startService(startupServiceIntent);
            }
        }
    }

    /**
     * Shows reason as the message text under the same id as detection and completion. It therefore
     * replaces them, and showNotifyMessage removes it after 2.5 seconds.
     */
    static public void notifyReservedRecieveError(Context context, final String reason) {

        final String title;
        final int notificationId;

        title = context.getResources().getString(R.string.app_name);
        notificationId = NOTIFICATION_ID_RESERVED_PHOTORECEIVER;

        showNotifyMessage(context, CHANNEL_RESERVED_TRANSFER_ID, notificationId, title, reason);
    }
}

/*
 * When created, and only if isOpenedUrl is false, it opens the stored introduction URL with
 * ACTION_VIEW, clears the stored URL and cancels all notifications. In every case, errors
 * included, finishNotificationReceiver then closes the screen or relaunches the app.
 */
package com.syreria.app.remoteshooter.notification;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syreria.app.remoteshooter.PhotoGateUtil;

/**
 * ステータスバーに表示されたNotificationが押下された際に呼び出されるActivity
 */
public class NotificationReceiveActivity extends BaseNotificationReceiverActivity {

    private final String LOG_TAG = "NotificationReceiveActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PhotoGateUtil.writeLog(LOG_TAG, "Notificationタップ時の動作");

        try {
            // Because the flag reads as true when unset, the page opens only after something has
            // stored false.
            if (!this.getBooleanValueFromPreference("isOpenedUrl")) {
                Uri uri = Uri.parse(getStringValueFromPreference("introductionPageUrl"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Storing null removes the key, so a later read falls back to the default
                // introduction URL.
                putStringValueToPreference("introductionPageUrl", null);
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                // 開いたら通知アイコン削除
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            // An exception, such as no activity being able to handle the URL, is logged, and the
            // finally block still runs.
            PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知タップ時の動作中に例外発生", e, true);
        } finally {
            // 終了処理呼び出し。
            this.finishNotificationReceiver();
        }
    }
}

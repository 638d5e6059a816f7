/*
 * Base activity for the notification-tap screens: it wraps reads and writes to the default
 * SharedPreferences and decides how the screen closes. finishNotificationReceiver checks the
 * isOpenedUrl flag, which reads as true when it is absent. When the flag is set, it relaunches
 * InitializeActivity as the only activity of a cleared task. Otherwise it stores true and just
 * finishes. NotificationReceiveActivity reads the same flag before it calls this method.
 */
package com.syreria.app.remoteshooter.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syreria.app.remoteshooter.InitializeActivity;
import com.syreria.app.remoteshooter.R;

/**
 * 通知完了後の処理を担うActivity
 */

public class BaseNotificationReceiverActivity extends Activity {
    // 画面表示済判別用のキー
    private final String OPENED_URL_KEY = "isOpenedUrl";

    /**
     * 文字列型の値をSharedPreferenceから取得する
     *
     * @param key 取得するコンテンツ情報の保存先キー
     * @return 取得されたデータ
     */
    protected String getStringValueFromPreference(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key and an empty stored string both fall back to the WEB_APP_INTRODUCTION_URL
        // resource.
        String url = pref.getString(key, getResources().getString(R.string.WEB_APP_INTRODUCTION_URL));

        if (url != null && url.length() == 0) {
            url = getResources().getString(R.string.WEB_APP_INTRODUCTION_URL);
        }

        return url;
    }

    /**
     * 文字列で示された情報を設定したキーでSharedPreferenceに保存する
     *
     * @param key   保存先キー
     * @param value 保存する情報
     */
    protected void putStringValueToPreference(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so a read straight after this sees the new value.
        pref.edit().putString(key, value).commit();
    }

    /**
     * ブール定数をSharedPreferenceから取得する
     *
     * @param key 取得する値の保存先キー
     * @return 取得された値
     */
    protected boolean getBooleanValueFromPreference(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An absent key reads as true, so the flag counts as set until something stores false.
        boolean isOpenedUrl = pref.getBoolean(key, true);

        return isOpenedUrl;
    }

    /**
     * ブール定数で示された情報を設定したキーでSharedPreferenceに保存する
     *
     * @param key   保存する値の保存先キー
     * @param value 保存する値
     */
    protected void putBooleanValueToPreference(String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.edit().putBoolean(key, value).commit();
    }

    /**
     * BaseNotificationReceiverActivityの終了を行う処理。
     * FLAG_ACTIVITY_CLEAR_TOPを用いてInitializeActivity以外のActivityの終了を行う。
     */
    protected void finishNotificationReceiver() {

        // すでにURLを開いた記録がある場合はInitializeActivityを起動し直す
        if (this.getBooleanValueFromPreference(OPENED_URL_KEY)) {
            // InitializeActivityを呼び出してFLAG_ACTIVITY_CLEAR_TOPを用いTop以外のアプリケーションスタックの終了を行う。
            Intent intent = new Intent(getApplication(), InitializeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing task's activities before
            // InitializeActivity starts, leaving it alone on the stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
        } else {
            // When the flag is false, it is set to true so that the next call takes the relaunch
            // branch.
            this.putBooleanValueToPreference(OPENED_URL_KEY, true);
            this.finish();
        }
    }
}

/*
 * Handles incoming push messages and gives up early if the notification manager cannot initialize.
 * When the payload has "com.nifty.Data", its JSON "url" is saved to the default SharedPreferences,
 * and "isOpenedUrl" is set to false. After that, the dialog push handling and the superclass run.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.nifty.cloud.mb.core.NCMBDialogPushConfiguration;
import com.nifty.cloud.mb.core.NCMBGcmListenerService;
import com.nifty.cloud.mb.core.NCMBPush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM通知を受け取るためのリスナーサービスです。
 */
public class GCMNiftyNotificationListenerService extends NCMBGcmListenerService {

  private final String LOG_TAG = GCMNiftyNotificationListenerService.class.getSimpleName();

  /**
   * A single static configuration is shared by every message passed to dialogPushHandler.
   */
  static NCMBDialogPushConfiguration dialogPushConfiguration = new NCMBDialogPushConfiguration();

  @Override
  public void onMessageReceived(String from, Bundle data) {

    // 通知管理の初期化に失敗した場合は処理しない
    if (!CameraRemoteNotificationManager.initialize(getApplicationContext())) {
      // Returning here also skips the dialog handling and the superclass call.
      return;
    }

    String action = data.getString("action");    // 取得推送動作
    String channel = data.getString("com.nifty.Channel");    // 取得推送管道

    if (data.containsKey("com.nifty.Data")) {
      try {
        JSONObject o = new JSONObject(data.getString("com.nifty.Data"));
        // optString gives an empty string when "url" is absent, so an empty value is what gets
        // saved then.
        String url = o.optString("url");

        //NCMBキュー受信時の保存先設定
        String keyPushUrl = "introductionPageUrl";
        // Every branch picks the same key.
        if(channel == null || channel.length() == 0 ) {
          keyPushUrl = "introductionPageUrl";
        }
        else if(PhotoGateUtil.isLanguageChnnel(channel))  {
          keyPushUrl = "introductionPageUrl";
        }
        else {
          keyPushUrl = "introductionPageUrl";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(keyPushUrl, url);
        editor.putBoolean("isOpenedUrl",	false);
        // commit writes synchronously.
        editor.commit();

      } catch (JSONException e) {
        // A parse failure is only logged; the dialog and superclass steps still run.
        PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知受信時に例外発生（JSONオブジェクトの解析中に例外発生）", e, true);
      } catch(Exception e) {
        PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知受信時に例外発生", e, true);
      }
    }

    NCMBPush.dialogPushHandler(this, data, dialogPushConfiguration);

    super.onMessageReceived(from, data);

  }
}

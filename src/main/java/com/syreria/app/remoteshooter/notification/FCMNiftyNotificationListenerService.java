/*
 * Receives push messages through the backend SDK's Firebase messaging service. Once the
 * notification manager initializes, it reads the pushed JSON payload and stores its "url" value in
 * default shared preferences as a not-yet-opened introduction page. It then passes the same extras
 * to the SDK's dialog handler, using one static configuration shared by all instances.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMBDialogPushConfiguration;
import com.nifcloud.mbaas.core.NCMBFirebaseMessagingService;
import com.nifcloud.mbaas.core.NCMBPush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせプッシュ受信クラス
 * 
 * プッシュ受信の際にNIFTYCLOUD mobile backendのSDKで生成されたアプリ内ダイアログを
 * 表示するためのハンドラーをラップ
 * 
 */
public class FCMNiftyNotificationListenerService extends
		NCMBFirebaseMessagingService {

	private final String LOG_TAG = FCMNiftyNotificationListenerService.class
			.getSimpleName();

	private final String NCMB_DATA_KEY = "com.nifcloud.mbaas.Data";

	// NCMBDialogPushConfigurationをインスタンス化
	static NCMBDialogPushConfiguration dialogPushConfiguration = new NCMBDialogPushConfiguration();

	public FCMNiftyNotificationListenerService() {
	}

	/**
	 * プッシュ通知が受信された状況によってハンドリングするメソッド
	 * 
	 * 対象のSDKの設定で自動的に呼び出されるので不用意に生成しないよう注意
	 * 
	 * @param arg0 メッセージを受信した情報データ
	 */
	@Override
	public void onMessageReceived(RemoteMessage arg0) {
		
		// The SDK base class does its own handling first, before any of the app's processing
		// below.
		super.onMessageReceived(arg0);

		// 通知ハンドラの初期化
		if (CameraRemoteNotificationManager.initialize(getApplicationContext())) {

			// The push data becomes a Bundle so the same extras can be read here and then handed
			// to the dialog handler.
			Bundle extras = this.getBundleFromRemoteMessage(arg0);
			extras.getString("action");

			String channel = extras.getString("com.nifty.Channel");

			if (extras.containsKey(NCMB_DATA_KEY) == true) {
				JSONObject obj;
				String strUrl;
				try {
					obj = new JSONObject(extras.getString(NCMB_DATA_KEY));
					// optString returns an empty string when the payload has no "url", so an empty
					// URL gets stored instead of raising an error.
					strUrl = obj.optString("url");

					if (channel != null && channel.length() != 0) {
						PhotoGateUtil.isLanguageChnnel(channel);
					}

					// 受信したURL情報を保存
					final Context context = getApplicationContext();
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(context);

					SharedPreferences.Editor editor = pref.edit();

					editor.putString("introductionPageUrl",
							strUrl);
					// Resetting the flag marks the stored URL as unopened, even when the same URL
					// was stored before.
					editor.putBoolean("isOpenedUrl", false);

					editor.commit();

				} catch (JSONException e) {
					// Pushが発生した場合かつ通知機能が利用可能な場合のみ記録する。
					PhotoGateUtil
							.writeLog(
									LOG_TAG,
									"PUSH通知受信時に例外発生（JSONオブジェクトの解析中に例外発生）",
									e, true);
				} catch (Exception e) {
					// Pushが発生した場合かつ通知機能が利用可能な場合のみ記録する。
					PhotoGateUtil.writeLog(LOG_TAG,
							"PUSH通知受信時に例外発生", e, true);
				}
			}

			// This runs whenever initialization succeeds, including when the data key is absent or
			// its JSON failed to parse.
			NCMBPush.dialogPushHandler(this, extras, dialogPushConfiguration);
		}
	}

}

/*
 * Keeps, in static fields, the S3 URL read from the config XML resource and the language channel
 * used for push subscriptions. initialize parses R.xml.config for the S3_URL tag, derives the
 * channel from the device language through PhotoGateUtil and stores it, and returns true only when
 * the URL is non-empty. setChannels repeats the channel step from a given country code, but only
 * when a network is active and the Wi-Fi SSID lacks the fixed camera prefix. It then calls
 * subscribeChannel, which gathers the language, camera product and paired firmware channels. The
 * instance methods read and change the same static state.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クラウド側からの通知を制御するクラス
 */
public class CameraRemoteNotificationManager {

    private final static String LOG_TAG = "CameraRemoteNotificationManager";
    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static CameraRemoteNotificationManager manager = new CameraRemoteNotificationManager();

    private static final String CONFIG_TAG_AWS_S3_URL = "S3_URL";
    private static String S3_URL = null;

    /**
     * Written by both initialize and setChannels and read by subscribeChannel, so whichever of
     * them ran last decides the first channel in the list.
     */
    private static String LANGUAGE_CHANNEL = null;

    /**
     * このクラスのInstenceを取得する
     *
     * @return
     */
    public static CameraRemoteNotificationManager getInstance() {

        return manager;
    }

    /**
     * 設定値取得
     *
     * @param context
     * @return
     */
    public static boolean initialize(Context context) {

        boolean result = false;

        // Only the S3_URL entry of the parsed config is kept.
        setS3_URL(getConfigResourceInfo(context).get(CONFIG_TAG_AWS_S3_URL));

        // 国と言語を取得
        String deviceLanguage = PhotoGateUtil.getName(context);
        // 搬送／表の判断
        boolean isTestLanguage = (deviceLanguage != null) && deviceLanguage.contains(PhotoGateUtil.LanguageAndChannel.TEST.getLanguage());
        // 表示するチャンネルを設定(SharedPreferenceに保存)
        LANGUAGE_CHANNEL = PhotoGateUtil.getLanguageChannel(context, isTestLanguage);
        PhotoGateUtil.setLanguage(context, LANGUAGE_CHANNEL);

        // The channel is stored whether or not this succeeds, and success depends only on the URL.
        if (!S3_URL.equals("")) {
            result = true;
        }

        return result;

    }

    public void setChannels(Context context, final String countryCode) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ネットワークの接続状態を確認する
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network, it returns without touching the channel or the subscriptions.
        if (networkInfo == null) {
            // ネットワークへの接続なし
            return;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // get WifiManager.
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // get SSID.
            final String bssid = wifiManager.getConnectionInfo().getSSID();
            if (bssid == null) {
                return;
            }
            // On Android, getSSID wraps the name in double quotes, so the quotes are removed
            // before matching.
            final String ssid = bssid.replace("\"", "");

            // find matches the prefix anywhere in the SSID, not only at its start.
            final Pattern pattern = Pattern.compile("FUJIFILM-");
            final Matcher matcher = pattern.matcher(ssid);
            if (matcher.find()) {
                // カメラのWi-Fiに接続中は何もしない
                return;
            }
        }

        // 国と言語を取得
        String deviceLanguage = countryCode;
        // 搬送／表の判断
        boolean isTestLanguage = (deviceLanguage != null) && deviceLanguage.contains(PhotoGateUtil.LanguageAndChannel.TEST.getLanguage());
        // 表示するチャンネルを設定(SharedPreferenceに保存)
        LANGUAGE_CHANNEL = PhotoGateUtil.getLanguageChannel(context, isTestLanguage);
        PhotoGateUtil.setLanguage(context, LANGUAGE_CHANNEL);

        subscribeChannel();

    }

    public static void subscribeChannel() {
        try {
            // Runs only when the modify flag is set, and clears it afterwards, so repeated calls
            // without a new change do nothing.
            if (PhotoGateUtil.getModifyPushNotification() == true) {
                List<String> channels = new ArrayList<String>();
                JSONArray jsonChannels = new JSONArray();
                // The order is the language channel first, then the camera product channel if it
                // is non-empty, then every paired camera firmware entry.
                channels.add(LANGUAGE_CHANNEL);
                // カメラのサポート通知Push
                final String channelCameraProduct = PhotoGateUtil.getChannelCameraProduct();
                if (channelCameraProduct != null && !channelCameraProduct.isEmpty()) {
                    channels.add(channelCameraProduct);
                }
                // ペアリング済みカメラ本体のPush
                final List<String> channelCameraFirmwares = PhotoGateUtil.getPairedCameraProductFirmwareVersions();
                channels.addAll(channelCameraFirmwares);
                // jsonへ
                for (String channel : channels) {
                    jsonChannels.put(channel);
                }
                // The flag is cleared only after the list is built, so an exception before this
                // line leaves it set and the next call runs again.
                PhotoGateUtil.setModifyPushNotification(false);
                PhotoGateUtil.writeLog(LOG_TAG, String.format(Locale.JAPANESE, "Subscribe Channels %s", jsonChannels.toString()));
            }
        } catch (Exception e) {
            // Any exception, including one from a PhotoGateUtil lookup, is logged and swallowed,
            // so the caller never sees a failure.
            PhotoGateUtil.writeLog(LOG_TAG, String.format("Subscribe channel Failed."));
        }

    }

    public void resetSaveChannelInfo() {
        // Clearing the stored camera product removes it from the list the next subscribeChannel
        // builds.
        PhotoGateUtil.setChannelCameraProduct(null);
    }

    /**
     * 設定(config.xml)取得
     *
     * @return
     */
    private static HashMap<String, String> getConfigResourceInfo(Context context) {

        HashMap<String, String> result = new HashMap<String, String>();

        Resources resources = context.getResources();

        XmlResourceParser xrp = resources.getXml(R.xml.config);

        try {

            // getName is read on every event but used only on START_TAG. nextText returns the
            // element's text and moves to its END_TAG, so a later S3_URL tag overwrites an earlier
            // one.
            int event = xrp.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String tag = xrp.getName();

                if (event == XmlPullParser.START_TAG) {

                    if (CONFIG_TAG_AWS_S3_URL.equals(tag)) {
                        result.put(CONFIG_TAG_AWS_S3_URL, xrp.nextText());
                    }

                }
                event = xrp.next();
            }

        } catch (XmlPullParserException e) {
            // On a parse or IO error, the entries collected so far are still returned.
            PhotoGateUtil.writeLog(LOG_TAG, "XmlPullParserException", e, true);
        } catch (IOException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "IOException", e, true);
        }

        return result;

    }

    private static void setS3_URL(final String url) {
        S3_URL = url;
    }

    public String getS3URL() {
        return S3_URL;
    }

}

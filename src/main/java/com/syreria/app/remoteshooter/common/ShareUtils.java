/*
 * Detects a separate image-printing app named by MINI_LINK_APP_PACKAGE_NAME, sends images to it,
 * or opens its store page. isInstalledInstaxMiniLinkApp reports the app as installed only if that
 * package answers the custom send action for images. The caller can use that result to choose
 * between sharing and the store page. Sharing reuses the same action and type, grants the app read
 * access to the URI and logs an analytics event before launching.
 */
package com.syreria.app.remoteshooter.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.BTManagerUtil;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;

import java.util.List;

public class ShareUtils {

    static final String LOG_TAG = ShareUtils.class.getName();

    /**
     * The same action is used both for detection and for sending, so a package found by the check
     * is one that can receive the share intent.
     */
    static final String MINI_LINK_APP_LAUNCH_ACTION = "com.fujifilm.instaxbod.send_image";
    static final String MINI_LINK_APP_PACKAGE_NAME = "com.fujifilm.instaxminiLink";
    static final String MINI_LINK_APP_IMAGE_TYPE = "image/*";

    /**
     * checkInstaxMiniLinkAppInstalled
     * 　「チェキプリント」の連携機能として、スマホがInstaxMiniLinkAppがインストールされているか否かを確認する。
     *
     */
    @SuppressWarnings("ALL")
    public static boolean isInstalledInstaxMiniLinkApp(Context context) {

        boolean isInstalled = false;

        PhotoGateUtil.writeLog(LOG_TAG, "---> isInstalledInstaxMiniLinkApp start.");

        PackageManager pm = context.getPackageManager();

        // MINI_LINK_APP_LAUNCH_ACTIONが設定されたインテントを生成する
        Intent targetIntent = new Intent(MINI_LINK_APP_LAUNCH_ACTION);
        targetIntent.setType(MINI_LINK_APP_IMAGE_TYPE);

        // インテントを受け取れるアクティビティの中にInstaxMiniLinkAppが含まれるかを判定する
        boolean canLaunchMiniLink;
        // Flags of 0 apply no filtering beyond action and MIME type; an installed package that
        // does not answer this action counts as not installed.
        List<ResolveInfo> matchingActivities = pm.queryIntentActivities(targetIntent, 0);

        if (matchingActivities == null || matchingActivities.size() == 0) {
            canLaunchMiniLink = false;

        } else {
            canLaunchMiniLink = false;
            for (ResolveInfo packageInfo : matchingActivities) {
                // Compares exact package names, so other apps registering the same action do not
                // count; the loop stops at the first match.
                if (packageInfo.activityInfo.packageName.equals(MINI_LINK_APP_PACKAGE_NAME)) {
                    canLaunchMiniLink = true;
                    break;
                }
            }
        }

        if (canLaunchMiniLink) {
            isInstalled = true;
        } else {
            isInstalled = false;
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- isInstalledInstaxMiniLinkApp Finish. isInstalled is " + String.valueOf(isInstalled));

        return isInstalled;
    }

    /**
     * openPlayStoreInstaxMiniLinkApp
     * 「チェキプリント」連携機能にて未インストールの場合にPlayStoreへ誘導する。
     *
     */
    public static void openPlayStoreInstaxMiniLinkApp(Activity activity) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> openPlayStoreInstaxMiniLinkApp start.");

        try {
            // Tries the market: scheme first, which opens a store app if one handles it;
            // ActivityNotFoundException leads to the web URL below.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MINI_LINK_APP_PACKAGE_NAME)));
        } catch (ActivityNotFoundException anfe) {
            //  PlayStoreを表示するアプリが無い端末は、Webのストア画面を表示する
            PhotoGateUtil.writeLog(LOG_TAG, "---- Failed. Show WebPage");
            // This fallback has no catch of its own, so on a device with neither handler the
            // exception reaches the caller.
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MINI_LINK_APP_PACKAGE_NAME)));
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- openPlayStoreInstaxMiniLinkApp finish.");
    }

    /**
     * shareToInstaxMiniLinkApp
     * 「チェキプリント」の連携機能として、InstaxMiniLinkAppに対して画像送信する。
     *
     */
    public static void shareToInstaxMiniLinkApp(Activity activity, Uri uri) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> shareToInstaxMiniLinkApp start.");

        // MINI_LINK_APP_LAUNCH_ACTIONを設定し、InstaxMiniLinkAppを起動する
        Intent intent = new Intent(MINI_LINK_APP_LAUNCH_ACTION);
        // NEW_TASK starts the target in its own task; CLEAR_TOP finishes activities above an
        // existing instance of the target instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType(MINI_LINK_APP_IMAGE_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The intent sets no grant flag, so read access to the URI is granted explicitly to the
        // target package through the application context.
        RemoteshooterApplication.getRemoteshooterApplicationContext().grantUriPermission(MINI_LINK_APP_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // InstaxMiniLinkAppの起動をFirebaseAnalyticsへ送信する
        // ・本アプリ選択中のカメラの情報を払い出す
        BTManagerService.BTCameraInfo btCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
        // The event is sent only when a camera is selected and getNoProductCameraData() returns
        // null; otherwise the app launches without logging.
        if(btCameraInfo != null){
            if(BTManagerUtil.getNoProductCameraData() == null){
                // ・取得したカメラ情報をFirebaseEventKeyInfo型に格納する
                FirebaseEventHandler.FirebaseKeyInfo info = FirebaseEventHandler.createFirebaseKeyInfo(btCameraInfo.productName,
                        btCameraInfo.firmwareVersion,
                        btCameraInfo.lenseProductName,
                        btCameraInfo.lenseFirmwareVersion,
                        btCameraInfo.bleProtocolVersion);

                // ・イベント発火する
                FirebaseEventHandler.sendLaunchMiniLinkAppAction(info);
            }
        }

        // Runs after the grant, so the receiving app can read the URI as soon as it starts.
        activity.startActivity(intent);

        PhotoGateUtil.writeLog(LOG_TAG, "<--- shareToInstaxMiniLinkApp finish.");
    }

}

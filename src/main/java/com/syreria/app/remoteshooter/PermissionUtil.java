/*
 * Static helpers that work out which Android runtime permissions the app still lacks, request
 * them, read the results and, when something stays denied, show a dialog leading to the app's
 * system settings. The getNotGranted… methods build lists per API level through
 * isPermissionGranted. A caller passes such a list to requestPermission, which sends everything
 * except background location to the system prompt. The activity's result callback then goes to
 * checkPermissionResult, which sets denial flags and builds the dialog text with
 * getPermissionNotEnoughMessage. The shared mAltDlg field holds the dialog last shown, and no new
 * prompt is raised while it is showing. PermissionRepository's system-dialog flag is set before
 * each system request and cleared when its result is checked.
 */
package com.syreria.app.remoteshooter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 権限関連のクラス
 */
public class PermissionUtil {

    /**
     * Holds the same string as Manifest.permission.ACCESS_BACKGROUND_LOCATION, and
     * checkPermissionResult compares against it.
     */
    public static final String MANIFEST_PERMISSION_ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /**
     * Request code passed to ActivityCompat.requestPermissions; checkPermissionResult ignores any
     * result that carries a different code.
     */
    public static final int MY_PERMISSIONS_REQUEST = 12345;

    private static final String LOG_TAG = PermissionUtil.class.getName();
    /**
     * Dialog last created by showDialog and cleared by dismissDlg. requestPermission and
     * isGrantedStoragePermission check it so that they never stack a second prompt over one that
     * is still visible.
     */
    private static AlertDialog mAltDlg;

    /**
     * 最低必要な権限のチェックを行う。
     * @param context Context
     * @return 権限のチェックに通ったか否か
     */
    public static boolean permissionCheck(Context context) {

        // Checks go through PackageManager with this package's name, so the result depends only on
        // what the package holds, not on which component is asking.
        PackageManager pm = context.getApplicationContext().getPackageManager();

        // All four network and Wi‑Fi permissions must be granted; the && chain stops at the first
        // one that is not.
        return ((pm.checkPermission(
                Manifest.permission.INTERNET,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) &&
                (pm.checkPermission(
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED) &&
                (pm.checkPermission(
                        Manifest.permission.ACCESS_WIFI_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED) &&
                (pm.checkPermission(
                        Manifest.permission.CHANGE_WIFI_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * 権限未取得のリストを取得する。
     * @param context コンテキスト
     * @param forceIgnoreFlunks 非対応フラグ
     * @return 未許可権限リスト
     */
    public static @NonNull ArrayList<String> getNotGrantedPermissionList(Context context, boolean forceIgnoreFlunks) {

        // The order of entries is fine, coarse, background location, Bluetooth scan, advertise,
        // connect, then notifications. An empty list means everything checked is granted.
        ArrayList<String> notGrantedPermissions = new ArrayList<>();

        // Android Q：GPS系権限の許可
        if (!isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            notGrantedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            notGrantedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Background location is checked only above Q, so from API 30 on; on API 29 the list can
        // hold at most the two foreground location entries.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                notGrantedPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        // Android S : 追加権限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // Android T : 通知権限
        if (forceIgnoreFlunks && Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            if (!isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                notGrantedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        return (notGrantedPermissions);

    }

    /**
     * 権限未取得のリストを取得する。
     * @param context コンテキスト
     * @return 未許可権限リスト
     */
    public static @NonNull ArrayList<String> getNotGrantedStrorageAccessPermissionList(Context context) {
        // Which storage permissions are checked depends on the platform level, and the same split
        // is used by isContainStoragePermissions and checkPermissionResult.
        ArrayList<String> notGrantedPermissions = new ArrayList<>();

        // Below TIRAMISU (API 33), only WRITE_EXTERNAL_STORAGE is checked. From 33 on, the
        // media-read permissions are checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                notGrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // READ_MEDIA_VISUAL_USER_SELECTED is checked only from UPSIDE_DOWN_CAKE (API 34) on,
            // so on API 33 at most two entries are returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!isPermissionGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                    notGrantedPermissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                }
            }
            if (!isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                notGrantedPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (!isPermissionGranted(context, Manifest.permission.READ_MEDIA_VIDEO)) {
                notGrantedPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        return notGrantedPermissions;
    }
    /**
     * 権限未取得のリストを取得する。
     * @param context コンテキスト
     * @return 未許可権限リスト
     */
    public static @NonNull ArrayList<String> getNotGrantedAccessLocationPermissionList(Context context) {
        // Same checks and order as getNotGrantedPermissionList called with false: location, then
        // background location above Q, then Bluetooth above R, with no notification entry.
        ArrayList<String> notGrantedPermissions = new ArrayList<>();

        // Android Q：GPS系権限の許可
        if (!isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            notGrantedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            notGrantedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                notGrantedPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        // Android S : 追加権限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (!isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                notGrantedPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        return notGrantedPermissions;
    }

    /**
     * 権限取得状態確認
     * @param context     コンテキスト
     * @param permission  権限文字列
     * @return 権限取得状態true：権限あり、false：権限なし
     */
    public static boolean isPermissionGranted(final Context context, final String permission) {
        // FOREGROUND_SERVICE counts as granted whenever PhotoGateUtil.isOverP() returns false.
        // Every other permission goes to checkSelfPermission. A null permission throws here before
        // any check.
        if(permission.equals(Manifest.permission.FOREGROUND_SERVICE)) {
            if(!PhotoGateUtil.isOverP()){
                return(true);
            }
        }
        return(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 権限要求
     * @param activity Activity
     * @param permissions パーミッション
     * @return 権限要求を行ったか否か
     */
    public static boolean requestPermission(final Activity activity, final ArrayList<String> permissions) {
        // Shorthand that allows the background-location settings dialog to be shown.
        return(requestPermission(activity, permissions, true));
    }

    /**
     * 権限要求
     * @param activity Activity
     * @param permissions パーミッション
     * @param isShowDialog ダイアログ纏めにするか否か
     * @return 権限要求を行ったか否か
     */
    public static boolean requestPermission(final Activity activity, final ArrayList<String> permissions, boolean isShowDialog) {

        // バックグランド権限は別途要求となるので除外しておく
        ArrayList<String> tempPermissions = (ArrayList<String>) permissions.clone();
        // The list is cloned so that removing background location does not change the caller's
        // list, which is still read below for the storage and background checks.
        if(tempPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            tempPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        boolean isPermissionRequest = false;

        // When foreground permissions remain, they go to the system prompt and background location
        // waits for a later call. For example, [FINE, BACKGROUND] requests only FINE; a later call
        // with just [BACKGROUND] reaches the else branch.
        if(!tempPermissions.isEmpty()) {
            // ダイアログが出ていたら出さない
            if(mAltDlg == null || !mAltDlg.isShowing()) {
                // ストレージアクセス許可を求めた場合、結果（許可・不許可）を保存しておく
                if (isContainStoragePermissions(permissions)) {
                    // The storage test reads the caller's full list, and the stored value is reset
                    // to false before each storage prompt.
                    PhotoGateUtil.savePreferenceAsync("isStoragePermissionDetermined", false);
                }

                // Raised before the system prompt appears, so that isGrantedStoragePermission does
                // not open its own dialog over it; checkPermissionResult lowers it again.
                PermissionRepository.INSTANCE.setShowSystemDialog(true);

                ActivityCompat.requestPermissions(activity,
                        tempPermissions.toArray(new String[tempPermissions.size()]),
                        MY_PERMISSIONS_REQUEST);

                // Not set when a dialog is already showing, so in that case the call returns false
                // without asking for anything.
                isPermissionRequest = true;
            }
        }
        // バックグランド権限
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Reached only when background location was the sole entry. Instead of a system
            // prompt, the settings dialog is shown with the location text, and this also counts as
            // a request.
            if(isShowDialog && permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                isPermissionRequest = true;
                showDialog(activity, getPermissionNotEnoughMessage(true, false, false));
            }
        }

        if(isPermissionRequest){
            PhotoGateUtil.writeLog(LOG_TAG, "Permission not Granted.");
        }

        return(isPermissionRequest);
    }

    /**
     * 権限の許可を受けたかどうか判定
     * @param activity Activity
     * @param requestCode リクエストコード
     * @param permissions パーミッション
     * @param grantResults 許可状態
     * @param isTargetSDK32 APIレベル 32 かどうか
     * @return true:権限である, false:権限でない
     */
    public static boolean checkPermissionResult(Activity activity, int requestCode, String[] permissions , int[] grantResults, boolean isTargetSDK32)
    {
        // Cleared before any check, so the flag drops even when the request code or the arrays do
        // not match.
        PermissionRepository.INSTANCE.setShowSystemDialog(false);
        // An empty result array is skipped and the method returns true, so no dialog is shown.
        if (requestCode == MY_PERMISSIONS_REQUEST && permissions.length != 0 && grantResults.length != 0) {
            boolean isDialogShow = false;
            boolean isDialogShowStrage = false;
            boolean isDialogShowBt = false;

            // permissions[i] and grantResults[i] are read in pairs, so grantResults must be at
            // least as long as permissions.
            for (int i = 0; i < permissions.length; i++) {
                // When isTargetSDK32 is true, location denials are never flagged. Otherwise a
                // denial of fine, coarse or background location sets the location flag.
                if(!isTargetSDK32 && ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) ||
                        (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) ||
                        (MANIFEST_PERMISSION_ACCESS_BACKGROUND_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED)))
                {
                    isDialogShow = true;
                }
                // Storage denials are flagged whatever isTargetSDK32 is, using the same level
                // split as getNotGrantedStrorageAccessPermissionList.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDialogShowStrage = true;
                    }
                }
                else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isDialogShowStrage = true;
                        }
                    }
                    if (Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDialogShowStrage = true;
                    }
                    if (Manifest.permission.READ_MEDIA_VIDEO.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDialogShowStrage = true;
                    }
                }

                // Android S
                if(!isTargetSDK32) {
                    // Because of how && and || group, the level test applies only to the
                    // BLUETOOTH_SCAN term; a denied ADVERTISE or CONNECT sets the flag at any
                    // level.
                    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R && Manifest.permission.BLUETOOTH_SCAN.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) ||
                            (Manifest.permission.BLUETOOTH_ADVERTISE.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) ||
                            (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                        isDialogShowBt = true;
                    }
                }
            }
            // Android Qの場合
            if( !isTargetSDK32 && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                // 許可のみ先に取ってあるかもしれないので、現在の許可状態も確認する
                if(!isDialogShow){
                    // requestPermission never puts background location in the system request, so
                    // the result arrays do not contain it. Its current state is read directly, and
                    // the location flag is set when it is missing.
                    isDialogShow = !isPermissionGranted(activity.getApplicationContext(), MANIFEST_PERMISSION_ACCESS_BACKGROUND_LOCATION);
                }
            }
            // Example on API 31 with isTargetSDK32 false: [FINE, SCAN] with [GRANTED, DENIED] and
            // no background grant sets both the location and Bluetooth flags. The dialog then
            // shows both texts and the method returns false.
            if (isDialogShow || isDialogShowStrage || isDialogShowBt) {
                showDialog(activity, getPermissionNotEnoughMessage(isDialogShow, isDialogShowStrage, isDialogShowBt));
                return (false);
            }
        }
        return (true);
    }

    /**
     * 権限不足メッセージを作成する。該当なしの場合は空文字列。
     * @return メッセージ
     * */
    public static String getPermissionNotEnoughMessage(boolean isDialogShow, boolean isDialogShowStrage, boolean isDialogShowBt)
    {
        // Texts come from the application context, so no activity is needed. The result is empty
        // when no flag applies.
        final StringBuilder message = new StringBuilder();

        // Up to P, a single generic text covers location and storage, and the Bluetooth flag is
        // ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (isDialogShow || isDialogShowStrage) {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.MSG_NOT_PERMISSION_GRANTED));
            }
            return message.toString();
        }

        if (isDialogShow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_LOCATION_ACCESSERROR_ANDROID11));
            } else {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_LOCATION_ACCESSERROR_ANDROID10));
            }
        }

        if (isDialogShowStrage) {
            // A newline is added only between parts that are present. For example, location plus
            // Bluetooth on API 31 gives the ANDROID11 location text, a newline, then the
            // nearby-device text.
            if (message.length() != 0) {
                message.append("\n");
            }
            // Storage text is chosen from 33 and up, then 30 to 32, then 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_STORAGE_ACCESSERROR_ANDROID13));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_STORAGE_ACCESSERROR_ANDROID11));
            } else {
                message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_STORAGE_ACCESSERROR_ANDROID10));
            }
        }

        if (isDialogShowBt) {
            if (message.length() != 0) {
                message.append("\n");
            }
            message.append(RemoteshooterApplication.getRemoteshooterApplicationContext().getString(R.string.M_WARN_WINDOW_NEARBYDEVICE_ACCESSERROR_ANDROID12));
        }
        return message.toString();
    }

    /**
     * ダイアログ表示
     * @param activity Activity
     * @param message メッセージ
     */
    public static void showDialog(final Activity activity, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With setCancelable(false), the user cannot dismiss the dialog by tapping outside it or
        // pressing back. It closes only through one of its two buttons, and each button clears
        // mAltDlg.
        builder.setTitle("");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.SETTINGS_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Opens the system app-details screen for this package, where the user can grant
                // what was denied.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);

                dismissDlg();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.COMMON_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dismissDlg();
            }
        });
        // Replaces any earlier reference in mAltDlg; this field is what the visibility checks
        // read.
        mAltDlg = builder.create();
        mAltDlg.show();
    }

    /**
     * ダイアログ消す
     */
    public static void dismissDlg() {
        if(mAltDlg != null) {
            mAltDlg.dismiss();
            // Setting the field to null makes later checks see no dialog, and a second call does
            // nothing.
            mAltDlg = null;
        }
    }

    /**
     * 位置情報ＯＮ設定判定
     * @return 位置情報設定状態
     */
    public static boolean isLocationServiceEnable() {
        // Stays false if the check throws, so any failure is reported as location off.
        boolean returnBln = false;
        try {
            // From P (API 28) on, LocationManager.isLocationEnabled is used. Earlier levels read
            // the secure LOCATION_MODE setting, where every mode other than LOCATION_MODE_OFF
            // counts as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager locationManager = (LocationManager) RemoteshooterApplication.getRemoteshooterApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                returnBln = locationManager.isLocationEnabled();
            } else {
                int mode = android.provider.Settings.Secure.getInt(RemoteshooterApplication.getRemoteshooterApplicationContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                returnBln = (mode != Settings.Secure.LOCATION_MODE_OFF);
            }
        }catch(Exception e){
            PhotoGateUtil.writeLog(LOG_TAG,"isLocationServiceEnable", e, true);
        }
        return(returnBln);
    }

    /**
     * ArrayList<String> に ストレージアクセスのためのパーミッションが含まれているかチェックする。
     *
     * @param permissions 許可状態
     * @return ArrayList に ストレージアクセスのためのパーミッションが含まれている場合は true
     */
    public static boolean isContainStoragePermissions(ArrayList<String> permissions) {
        // Checks the same per-level storage permissions as
        // getNotGrantedStrorageAccessPermissionList, so a list built there gives true whenever it
        // is not empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return true;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (permissions.contains(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                    return true;
                }
            }
            return permissions.contains(Manifest.permission.READ_MEDIA_IMAGES)
                    || permissions.contains(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return false;
    }

    /**
     * ストレージ許可の状態をチェックし、未許可の場合はダイアログを表示する。
     *
     * @param activity Activity
     * @param permissions 未許可権限リスト
     * @return ストレージ許可がある場合は true, ない場合は false
     */
    public static boolean isGrantedStoragePermission(Activity activity, ArrayList<String> permissions) {
        // The argument is a list of permissions not yet granted, so an empty list means storage
        // access is available.
        if (permissions.isEmpty()) {
            return true;
        }

        // True when no storage permission is among the missing ones. Non-storage entries do not
        // affect the result.
        boolean isStorage = !isContainStoragePermissions(permissions);
        if(!isStorage) {
            // ダイアログが出ていたら出さない
            if(mAltDlg == null || !mAltDlg.isShowing()) {
                // Skipped while a system prompt raised by requestPermission is pending, so the two
                // dialogs never overlap. The method still returns false in that case.
                if (!PermissionRepository.INSTANCE.isShowSystemDialog()) {
                    showDialog(activity, getPermissionNotEnoughMessage(false, true, false));
                }
            }
        }
        return isStorage;
    }

    /**
     * ダイアログが表示中か否か
     * @return ダイアログ表示中は true
     */
    public static boolean isShowingDialog() {
        // True only while the dialog last shown through showDialog is still visible.
        return (mAltDlg != null && mAltDlg.isShowing());
    }

    // 付近のデバイス権限は Android S 未満では常に許可扱い
    public static boolean checkPermission(Context context, String permission) {
        boolean boolReturn = true;
        // The three nearby-device permissions count as granted below S (API 31), where the
        // platform does not ask for them at runtime.
        if (permission.equals(Manifest.permission.BLUETOOTH_SCAN) ||
                permission.equals(Manifest.permission.BLUETOOTH_ADVERTISE) ||
                permission.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return boolReturn;
            }
        }
        // A null context is also treated as granted.
        if(context == null) {
            return boolReturn;
        }
        int result = ActivityCompat.checkSelfPermission(context, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            PhotoGateUtil.writeLog(LOG_TAG, "[checkPermission] return false. (PERMISSION_GRANTED/.: permission:${permission}.)");
            boolReturn = false;
        }

        return boolReturn;
    }
}

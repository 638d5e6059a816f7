/*
 * Lists the paired cameras that have newer firmware available and takes the user through
 * downloading it and then starting the camera update. Camera lists come from BTManagerService as
 * broadcasts, through BTManagerReceiver, into BLEMessageHandler; the code-14 reply to the
 * getPairingCamera request sent from onCreate builds the list adapter, and later disconnect and
 * reconnect notices refresh it. List rows and the adapter post their events through
 * FirmwareUpSelectHandler, which forwards them to this activity's handleMessage; that method
 * switches between the list, license and detail panels, starts downloads and shows the error
 * dialogs. Pressing update records the target item and asks the service to set it as the target,
 * and a code-23 notice then launches FirmwareUpActivity for a result. Most row-handling methods
 * assume m_adapterFwUpList has already been built by a code-14 message.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * handleMessage from Handler.Callback receives the list events that FirmwareUpSelectHandler
 * forwards, and the permission callback passes results on to PermissionUtil.
 */
public class FirmwareUpSelectActivity extends AppCompatActivity
        implements Handler.Callback,
                   ActivityCompat.OnRequestPermissionsResultCallback{

    private static final String LOG_TAG = "FirmwareUpSelectActivity";

    /**
     * Result codes compared in onActivityResult; any other code, RESULT_STAY included, leaves this
     * screen open once the target has been cleared and scanning restarted.
     */
    public static final int RESULT_STAY = 1002;
    public static final int RESULT_BACK = 1003;
    public static final int RESULT_BACK_TRANSFER_CANCEL = 1004;

    /**
     * 前の画面からの引数のKey
     */
    public static String SCREEN_MOVE_PARAMETER = "screenMoveParameter";

    /**
     * 遷移元の画面名
     */
    private String mMoveTransitionScreen = "";

    /**
     * Created in onCreate, paused and resumed with the activity, and passed to the adapter and to
     * every list item; clearParameter detaches it and sets it to null.
     */
    private FirmwareUpSelectHandler m_Handler;

    /**
     * Stays null until the first code-14 camera list arrives, and is replaced by a new adapter on
     * every later code-14 message.
     */
    FWUpSelectListAdapter m_adapterFwUpList;

    ListView m_lvFWUpSelectList;

    /**
     * Registered in onCreate for the four service actions and unregistered in onDestroy; the
     * messages it passes go to m_BTMessageHandler.
     */
    private BTManagerReceiver m_BTManagerReceiver;
    private Handler m_BTMessageHandler;

    /**
     * The most recent camera list from the service; the download-complete branch looks up the
     * selected camera's product and firmware data here.
     */
    ArrayList<BTCameraData> cameraDataArrayList;

    private LinearLayout m_LayoutFirmwareUpSelect;

    private LinearLayout m_LayoutFirmwareUpLicense;
    private LinearLayout m_LayoutFirmwareUpLicenseButtonPanel;
    private LinearLayout m_LayoutFirmwareUpdateDetailPanel;

    private LinearLayout m_LayoutFirmwareLatest;

    private CustomButton m_buttonFirmwareDetail;
    private CustomButton m_BtnFirmwareUpdateAgree;
    private CustomButton m_BtnFirmwareUpdateDecline;
    /**
     * The row the user last chose for download, license or detail; the error dialog, the capacity
     * dialog and download cancellation all act on this item.
     */
    private FWUpSelectListItem m_FWUpSelectListItem;
    /**
     * Set only when the update button event (code 104) passes the permission check, and read when
     * code 23 builds the FirmwareUpActivity intent.
     */
    private FWUpSelectListItem m_fwUpdateTargetItem;

    private FontFitTextView m_TextFirmwareLicenseTitle;
    private TextView m_TextFirmwareLicenseText;

    /**
     * Makes the cleanup in onBackPressed run once even if both the system back key and the title
     * back button call it.
     */
    private boolean m_IsBackPressed = false;

    /**
     * Request code for FirmwareUpActivity; onActivityResult ignores results that carry any other
     * code.
     */
    private final int REQUEST_FIRMWAREUP = 1001;

    /**
     * 通信のメッセージを受け取るためのHandlerクラス
     */
    class BLEMessageHandler extends Handler {

        /**
         * Every camera-list message carries a Bundle whose "BLEPairingCameraObj" entry holds the
         * serialized BTCameraData list, and each such branch stores it in cameraDataArrayList.
         */
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // The service has accepted the camera set in case 104, so the firmware transfer
                // screen is launched for the item recorded there.
                case 23: // NOTIFY_CHANGED_TARGET
                    PhotoGateUtil.writeLog(LOG_TAG, "Receive NOTIFY_CHANGED_TARGET");
                    Intent intent = new Intent(getApplication(), FirmwareUpActivity.class);

                    // デバッグ用ファームアップファイルが指定フォルダに存在するかチェック
                    if( FWUpSelectListAdapter.isExistDebugFile() ){
                        // Debug-file extras are added only when that file exists; otherwise the
                        // intent carries just TargetSerial.
                        long fileSize = FWUpSelectListAdapter.getDebugFileSize();
                        String strDebugPath = FWUpSelectListAdapter.createDebugPath();
                        intent.putExtra("fwFileName", "FUP_FILE.DAT");
                        intent.putExtra("fwDir", strDebugPath);
                        intent.putExtra("fwSize", fileSize);
                    } 
                    // m_fwUpdateTargetItem must already be set by the code-104 event before this
                    // notice can be used.
                    intent.putExtra("TargetSerial", m_fwUpdateTargetItem.m_strShortSerialNumber);
                    // アクティビティを終了せずにファームアップ画面を起動
                    startActivityForResult(intent, REQUEST_FIRMWAREUP);
                    break;

                // Only icons and button states change here; no rows are added or removed.
                case 11: // NOTIFY_DISCONNECT
                    PhotoGateUtil.writeLog(LOG_TAG, "Receive NOTIFY_DISCONNECT");
                    Bundle bundle = (Bundle) message.obj;
                    cameraDataArrayList = (ArrayList<BTCameraData>)bundle.getSerializable("BLEPairingCameraObj");
                    updateConnectState(cameraDataArrayList);
                    break;

                // Rows are pruned first, so updateConnectState then walks only the rows that
                // remain.
                case 12: // NOTIFY_RECONNECT_COMPLETED
                    PhotoGateUtil.writeLog(LOG_TAG, "Receive NOTIFY_RECONNECT_COMPLETED");
                    TraceUtility.sendTraceCategoryWithEvent(
                            FirmwareUpSelectActivity.this,
                            TraceDefinition.GACategory.CONNECT,
                            TraceDefinition.GAAction.CONNECT_BLE_RECONNECT,
                            null);
                    Bundle paringCameraBundle = (Bundle) message.obj;
                    cameraDataArrayList = (ArrayList<BTCameraData>)paringCameraBundle.getSerializable("BLEPairingCameraObj");
                    updateFWUpSelectList(cameraDataArrayList);
                    updateConnectState(cameraDataArrayList);
                    // 更新対象のファームウェアが無い場合、最新状態の画面を表示する
                    List<FWUpInfo> arrayFirmwareList = PhotoGateUtil.getFirmwareUpdateInfo();
                    if( arrayFirmwareList == null || arrayFirmwareList.size() < 1 ) {
                        m_LayoutFirmwareLatest.setVisibility(View.GONE);
                        m_LayoutFirmwareUpSelect.setVisibility(View.GONE);
                        m_LayoutFirmwareLatest.setVisibility(View.VISIBLE);
                    }

                    break;

                // Reply to the getPairingCamera request sent from onCreate; it builds the whole
                // list from scratch.
                case 14: // ペアリング済みカメラ通知
                    Bundle bundleCamera = (Bundle) message.obj;
                    cameraDataArrayList = (ArrayList<BTCameraData>)bundleCamera.getSerializable("BLEPairingCameraObj");
                    createFWUpSelectList(cameraDataArrayList);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * UIスレッドからの抑制制御
     */
    static class FirmwareUpSelectHandler extends PauseHandler {
        /**
         * Built with the activity as its callback, so forwarded messages reach
         * FirmwareUpSelectActivity.handleMessage on the looper of the thread that created it.
         */
        Handler returnHandler;

        FirmwareUpSelectHandler(Handler.Callback callback) {
            returnHandler = new Handler(callback);
        }

        /**
         * Once this is null, processMessage drops every message, which is how clearParameter stops
         * late events from reaching the activity.
         */
        void clear() {
            if (returnHandler != null) {
                returnHandler = null;
            }
        }

        /**
         * Gives the same answer for every message, whatever its what code.
         */
        @Override
        protected final boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // A new Message is filled by copyFrom because the message passed in belongs to the
            // dispatch in progress and must not be sent a second time.
            if (returnHandler != null) {
                Message message = new Message();
                message.copyFrom(msg);
                returnHandler.sendMessage(message);
            }
        }
    }

    /**
     * Handles row and adapter events forwarded by FirmwareUpSelectHandler; every path returns
     * false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Skipped while updateFWUpSelectList is removing rows, so buttons are not rebuilt from
            // a list that is still being changed.
            case 102: // 接続状態変更
                if (!m_bListUpdating) {
                    updateDwonloadButtonEnable();
                }
                break;

            // One row has started downloading, so every other row's buttons are disabled until
            // updateDwonloadButtonEnable runs.
            case 101: // 他のダウンロードボタンを無効化
                updateDwonloadButtonDisable((FWUpSelectListItem) msg.obj);
                break;

            // msg.obj is a String array whose element 4 is the firmware version and whose element
            // 5 starts the trace label.
            case 103: // ダウンロード完了
                String[] dwpDateInfo = (String[])(msg.obj);
                // Pattern.quote makes split treat the dot literally rather than as the regex
                // any-character; "1.2" gives ["1","2"].
                String[] arrFwVer = dwpDateInfo[4].split( Pattern.quote("."));
                // The major part is padded to two digits at the front and a one-digit minor part
                // gets a trailing "0": "1.2" becomes "01.20", "3" becomes "03.00" and "12.34"
                // stays as it is.
                if( arrFwVer[0].length() != 2 ){
                    arrFwVer[0] = "0" + arrFwVer[0];
                }
                String strMajorVertion = arrFwVer[0];
                String strMinorVertion = "00";
                if( arrFwVer.length == 1 ){
                    strMinorVertion = "00";
                } else {
                    if( arrFwVer[1].length() != 2 ){
                        arrFwVer[1] += "0";
                    }
                    strMinorVertion = arrFwVer[1];
                }
                String strTraceData = String.format("%s/%s", dwpDateInfo[5],
                        String.format("%s.%s", strMajorVertion, strMinorVertion));
                TraceUtility.sendTraceCategoryWithEvent(
                        this,
                        TraceDefinition.GACategory.FIRMWARE_UPDATE,
                        TraceDefinition.GAAction.FIRMWARE_DOWNLOAD_COMPLETE,
                        strTraceData);
                // The camera is found by the selected row's name and serial; its product and
                // firmware fields go into the Firebase download event.
                BTCameraData btCamData = getCameraData(cameraDataArrayList, m_FWUpSelectListItem.getCameraName(), m_FWUpSelectListItem.getShortSerialNumber());
                FirebaseEventHandler.FirebaseKeyInfo params = FirebaseEventHandler.createFirebaseKeyInfo(
                    btCamData.mCameraProductName, btCamData.mCameraFirmwareVersion, btCamData.mLensProductName, btCamData.mLensFirmwareVersion, btCamData.mBleProtocolVersion);
                FirebaseEventHandler.sendFWDownloadComplete(params, String.format("%s.%s", strMajorVertion, strMinorVertion));
                // The finished row is switched to its update button first, and then all rows are
                // re-enabled from the files now on disk.
                downloadCompleted(m_FWUpSelectListItem);
                updateDwonloadButtonEnable();
                break;

            case 105: // ダウンロード失敗
            {
                // The argument does not change the text; setFWUpSelectErrorDialog always shows the
                // download-failed message.
                showFWUpSelectErrorDialog(0);
                break;
            }
            case 104: // ファームウェア更新
            {
                TraceUtility.sendTraceCategoryWithEvent(
                        this,
                        TraceDefinition.GACategory.FIRMWARE_UPDATE,
                        TraceDefinition.GAAction.FIRMWARE_UPLOAD_BUTTON,
                        null);
                // If requestPermission reports that a request was made, the method returns before
                // the target is recorded or anything is sent to the service.
                ArrayList<String> listPermiton = PermissionUtil.getNotGrantedPermissionList(getApplicationContext(), false);
                boolean isRequestPermission = PermissionUtil.requestPermission(FirmwareUpSelectActivity.this, listPermiton);
                if(isRequestPermission){
                    return false;
                }
                m_fwUpdateTargetItem = (FWUpSelectListItem) (msg.obj);
                // The service is told which serial to update; the code-23 notice handled in
                // BLEMessageHandler reads m_fwUpdateTargetItem when it builds the launch intent.
                startLocalService("targetFirmwareUpCamera", "TargetSerial", m_fwUpdateTargetItem.getShortSerialNumber());

                break;
            }

            case 106: // ファームウェアダウンロード
                TraceUtility.sendTraceCategoryWithEvent(
                        this,
                        TraceDefinition.GACategory.FIRMWARE_UPDATE,
                        TraceDefinition.GAAction.FIRMWARE_DOWNLOAD_BUTTON,
                        null);
                // The chosen row is kept so that the license Agree button can pass it to the
                // adapter's download.
                m_FWUpSelectListItem = (FWUpSelectListItem) (msg.obj);

                // The license panel shows its agree and decline buttons and hides the detail
                // panel; the detail view (code 108) does the reverse.
                m_TextFirmwareLicenseTitle.setText(getString(R.string.FIRMWARE_LICENSE));
                m_LayoutFirmwareUpLicense.setVisibility(View.VISIBLE);
                m_LayoutFirmwareUpSelect.setVisibility(View.GONE);
                m_LayoutFirmwareUpLicenseButtonPanel.setVisibility(View.VISIBLE);
                m_LayoutFirmwareUpdateDetailPanel.setVisibility(View.GONE);
                m_TextFirmwareLicenseText.setText(getString(R.string.FIRMWARE_LICENSE_TEXT));
                break;

            // Shows the release notes for the chosen row in the same panel that holds the license
            // text.
            case 108: // 更新内容の詳細表示
                m_FWUpSelectListItem = (FWUpSelectListItem) (msg.obj);
                String strFwName = m_FWUpSelectListItem.getFWUpInfo().strFwProductName;
                // The version is parsed as a float and shown with two decimals, so "1.1" appears
                // as "1.10".
                double fwVer = Float.parseFloat(m_FWUpSelectListItem.getFWUpInfo().strFwVersion);
                String strFwVer = String.format( "%.2f", fwVer );
                String updateInfo = "";

                HashMap<String, String> updateInfoHashMap = PhotoGateUtil.getUpdateInfo(m_FWUpSelectListItem.getFWUpInfo());
                // When update info is available, its product name, version and notes replace the
                // values from FWUpInfo; otherwise the notes text stays empty.
                if( updateInfoHashMap != null ){
                    strFwName = updateInfoHashMap.get("ProductName");
                    String strFwVersion = "";
                    try {
                        // If FWversion is missing or cannot be parsed, strFwVersion stays empty
                        // and the title shows no version number.
                        fwVer = Float.parseFloat(updateInfoHashMap.get("FWversion"));
                        strFwVersion = String.format( "%.2f", fwVer );
                    }
                    catch(Exception e)
                    {
                        Log.d("AWSUtil", "String.format Err=" + e.getMessage());
                    }
                    // Under a locale whose decimal separator is a comma, format gives "1,10", and
                    // this turns it into "1.10".
                    strFwVer = strFwVersion.replace( ",", ".");
                    updateInfo = updateInfoHashMap.get("UpdateInfo");
                }

                m_TextFirmwareLicenseTitle.setText(
                        String.format( "%s %s%s",
                                strFwName, getString(R.string.FIRMWARE_VERSION_STR), strFwVer ) );
                m_TextFirmwareLicenseText.setText(updateInfo);

                // Detail mode hides the agree/decline panel, so the only way back to the list is
                // the detail button.
                m_LayoutFirmwareUpLicense.setVisibility(View.VISIBLE);
                m_LayoutFirmwareUpLicenseButtonPanel.setVisibility(View.GONE);
                m_LayoutFirmwareUpdateDetailPanel.setVisibility(View.VISIBLE);
                m_LayoutFirmwareUpSelect.setVisibility(View.GONE);
                break;

            // Download stopped for lack of storage; the dialog reports the file size of the
            // selected row.
            case 107: { // 容量不足
                showFWUpSelectCapacityErrorDialog();
                break;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * アプリ内ダウンロード→ダウンロード失敗エラーダイアログ表示
     */
    private void showFWUpSelectErrorDialog(int messageId) {

        // The dialog cannot be dismissed without a choice, so the row stays as it is until Retry
        // or Cancel is pressed.
        PopupDialog fwUpErrorDialog = setFWUpSelectErrorDialog(messageId);
        fwUpErrorDialog.setCancelable(false);
        fwUpErrorDialog.show(getSupportFragmentManager(), "FWUpSelectErrorDialog");
    }

    /**
     * アプリ内ダウンロード→ダウンロード失敗エラーダイアログ「キャンセル」下記の処理を行う
     */
    public void onFWUpSelectErrorPositiveClick() {
        // Download failed and the user cancelled: the retry flag is cleared, any partial file is
        // deleted and the row goes back to its download button.
        m_adapterFwUpList.SetRetry(false);
        String strPathCut ="";
        String strSaveDir ="";
        String strPath = "";
        // The save folder and URL come from the FWUpInfo entry whose camera name and short serial
        // match the selected row.
        List<FWUpInfo> arrayFirmwareList = PhotoGateUtil.getFirmwareUpdateInfo();
        for (int i = 0; i < arrayFirmwareList.size(); i++) {
            FWUpInfo fwInfo = arrayFirmwareList.get(i);
            if (m_FWUpSelectListItem.getFWUpInfo().strCameraName.equals(fwInfo.strCameraName)
                    && m_FWUpSelectListItem.getFWUpInfo().strShortSerialNumber.equals(fwInfo.strShortSerialNumber)) {
                strSaveDir = arrayFirmwareList.get(i).strSaveDir;
                strPath = arrayFirmwareList.get(i).strURL;
                break;
            }
        }
        // Download FW 削除
        if(strSaveDir != null  ){
            File targetDir = new File(strSaveDir );
            if(targetDir.exists()){
                // The file name is the last URL segment; a URL ending in "/FW.DAT" gives
                // "/FW.DAT", which is looked up inside the save folder.
                strPathCut = strPath.substring(strPath.lastIndexOf("/"));
                File targetFile =new File(strSaveDir , strPathCut);
                if(targetFile.exists()) {
                    targetFile.delete();
                    // File.delete on a folder succeeds only when the folder is empty, so the
                    // folder goes only if the download file was its only entry.
                    targetDir.delete();
                }
            }
        }

        // プログレスバーを消す
        // get list item view
        View view = m_lvFWUpSelectList.findViewWithTag( m_FWUpSelectListItem );
        // findViewWithTag finds only rows on screen; for a row scrolled out of view,
        // searchListView asks the adapter to build one.
        if( view == null ) {
            view = searchListView(m_FWUpSelectListItem);
        }
        LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpProgress);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressFWUpSelect);
        LinearLayout linearLayoutFWUpInfo = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpInfo);
        CustomButton downloadButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectDownload);
        Button detailButton = (Button) view.findViewById(R.id.buttonFWUpSelectDetail);
        CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);

        // The row's visibility and progress are reset to how they look before a download starts,
        // and then all rows are re-enabled.
        downloadButton.setVisibility(View.VISIBLE);
        detailButton.setVisibility(View.VISIBLE);
        linearLayoutFWUpInfo.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        updateDwonloadButtonEnable();
    }

    /**
     * アプリ内ダウンロード→ダウンロード失敗エラーダイアログ「リトライ」下記の処理を行う
     */
    public void onFWUpSelectErrorNegativeClick() {
        View view = m_lvFWUpSelectList.findViewWithTag( m_FWUpSelectListItem );
        if( view == null ) {
            view = searchListView(m_FWUpSelectListItem);
        }
        CustomButton downloadButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectDownload);
        // The retry flag is set before download runs again for the same selected item.
        m_adapterFwUpList.SetRetry(true);
        m_adapterFwUpList.download(m_FWUpSelectListItem);
    }

    private PopupDialog setFWUpSelectErrorDialog(int messageId) {

        PopupDialog errorDialog = new PopupDialog();
        // 表示するメッセージは常にダウンロード失敗
        int messageResId = R.string.FIRMWARE_DOWNLOAD_FAILED;
        errorDialog.setCancelable(false);

        if (messageResId > 0) {
            errorDialog.setMessageId(messageResId);
        }
        // Retry is the default-style button and calls onFWUpSelectErrorNegativeClick; Cancel is
        // the flat button and calls onFWUpSelectErrorPositiveClick.
        errorDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.FIRMWARE_RETRY,new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                onFWUpSelectErrorNegativeClick();
            }
        }));
        errorDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.FIRMWARE_CANCEL, new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                onFWUpSelectErrorPositiveClick();
            }
        }));
        return errorDialog;
    }

    /**
     * アプリ内ダウンロード→インストールエラー（容量不足）ボタンダイアログ表示
     */
    private void showFWUpSelectCapacityErrorDialog() {

        PopupDialog fwDownDialog = new PopupDialog();

        // The title combines the product name with the row's version in two decimals, for example
        // "1.1" shown as "Ver.1.10".
        double size = Float.valueOf(m_FWUpSelectListItem.m_strFwVersion).doubleValue();
        String strFwVersion = String.format("%.2f", size);
        String strTitle = String.format(
                "%s Ver.%s", m_FWUpSelectListItem.getFWUpInfo().strFwProductName, strFwVersion);

        long sizeDownload = m_FWUpSelectListItem.m_lFwSize;
        double sizeMB = (double)sizeDownload / 1024.0 / 1024.0;
        // The size is rounded up to one decimal of a mebibyte: 5,000,000 bytes is 4.768 MB,
        // ceil(47.68) gives 48, and the dialog shows "4.8MB", so the figure is never rounded down.
        double sizeMRoundoff = Math.ceil(sizeMB * 10.0) / 10.0;
        String sizeMRoundoffStr = String.format("%.1f", sizeMRoundoff)+"MB";
        String messageText = String.format(
                "%s %s", getResources().getString(R.string.FIRMWARE_FILE_CAPACITY), sizeMRoundoffStr );
        strTitle += "\n" + messageText;

        fwDownDialog.setTitle(strTitle);
        fwDownDialog.setMessageId(R.string.M_MSG_WINDOW_MEMORYFULL);
        // Closing the dialog with OK re-enables the download and detail buttons that were disabled
        // when the download began.
        fwDownDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                // ダウンロードボタンを有効にする
                updateDwonloadButtonEnable();
            }
        }));

        fwDownDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Runs when FirmwareUpActivity returns: the service target is cleared and scanning is
     * restarted before the result code decides whether to leave this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FIRMWAREUP) {
            try {
                // ターゲット設定を空に変更
                startLocalService("targetFirmwareUpCamera", "TargetSerial", "");
                startLocalService("startScan", "ScanMode", 1);
                // Both back results drop the message handler before navigating, so no late row
                // events reach an activity that is closing.
                if(RESULT_BACK == resultCode || RESULT_BACK_TRANSFER_CANCEL == resultCode){
                    // 共有データを削除
                    clearParameter();

                    // A transfer cancelled on a screen opened from settings returns there; any
                    // other back result opens MainActivity and finishes this activity.
                    if (mMoveTransitionScreen.compareTo(SettingsActivity.class.getName()) == 0
                            && RESULT_BACK_TRANSFER_CANCEL == resultCode) {
                        // 前の画面へ遷移
                        onBackPressed();
                    } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog("onActivityResult", e );
            }
        }
    }

    /**
     * The receiver is registered before the getPairingCamera request at the end, so it is already
     * in place when the code-14 reply is broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_up_select);
        try {
            ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_UPDATE));

            // オブジェクトの生成、Handlerの設定
            if (getIntent().getExtras() != null) {
                Intent intent = getIntent();
                mMoveTransitionScreen = intent.getStringExtra(SCREEN_MOVE_PARAMETER);
            }

            // The handler must exist before the code-14 reply arrives, because
            // createFWUpSelectList gives it to the adapter and to each row.
            m_Handler = new FirmwareUpSelectHandler(this);
            if (m_BTManagerReceiver == null) {
                m_BTManagerReceiver = new BTManagerReceiver();
            }

            m_BTMessageHandler = new BLEMessageHandler();
            m_BTManagerReceiver.registerHandler((Handler) m_BTMessageHandler);

            IntentFilter filter = new IntentFilter();
            filter.addAction("receiveDisconnect");
            filter.addAction("receiveReconnectCompleted");
            filter.addAction("getPairingCamera");
            filter.addAction("targetFirmwareUpCamera");
            // The flags overload of registerReceiver is used from API 26 onward, with
            // RECEIVER_NOT_EXPORTED so that other apps cannot deliver to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(m_BTManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(m_BTManagerReceiver, filter);
            }

            m_LayoutFirmwareUpSelect = (LinearLayout) findViewById( R.id.layoutFirmwareUpSelect);

            m_LayoutFirmwareUpLicense = (LinearLayout) findViewById( R.id.layoutFirmwareUpLicense);
            m_LayoutFirmwareUpLicenseButtonPanel = (LinearLayout) findViewById( R.id.layoutFirmwareUpdateButtonPanel);
            m_LayoutFirmwareUpdateDetailPanel = (LinearLayout) findViewById( R.id.layoutFirmwareUpdateDetailPanel);
            m_LayoutFirmwareUpLicense.setVisibility(View.GONE);

            m_LayoutFirmwareLatest = (LinearLayout) findViewById( R.id.layoutFirmwareLatest);

            // The first screen depends on the stored update info: the selection list if any entry
            // exists, otherwise the latest-version layout.
            List<FWUpInfo> arrayFirmwareList = PhotoGateUtil.getFirmwareUpdateInfo();
            if( arrayFirmwareList != null && arrayFirmwareList.size() >= 1 ) {
                m_LayoutFirmwareLatest.setVisibility(View.GONE);
                m_LayoutFirmwareUpSelect.setVisibility(View.VISIBLE);
                m_LayoutFirmwareLatest.setVisibility(View.GONE);

                TextView mTitle = (TextView) findViewById(R.id.textViewFirmwareUpMessage);
                mTitle.setText(getString(R.string.M_TITLE_RECEIVE_SELECTCAMERA));
                TextView mMessage1 = (TextView) findViewById(R.id.textViewFirmwareUpDetailMessage1);
                mMessage1.setText(getString(R.string.M_MSG_RECEIVE_FIRM_1));
                TextView mMessage2 = (TextView) findViewById(R.id.textViewFirmwareUpDetailMessage2);
                mMessage2.setText(getString(R.string.M_MSG_RECEIVE_FIRM_2));
            } else {
                m_LayoutFirmwareLatest.setVisibility(View.GONE);
                m_LayoutFirmwareUpSelect.setVisibility(View.GONE);
                m_LayoutFirmwareLatest.setVisibility(View.VISIBLE);
            }

            m_buttonFirmwareDetail = (CustomButton) findViewById(R.id.buttonFirmwareDetail);
            // The detail button leaves the license or detail panel and returns to the selection
            // list without starting anything.
            m_buttonFirmwareDetail.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    // 次画面への遷移
                    m_LayoutFirmwareUpSelect.setVisibility(View.VISIBLE);
                    m_LayoutFirmwareUpLicense.setVisibility(View.GONE);
                    m_LayoutFirmwareLatest.setVisibility(View.GONE);
                }
            });

            m_BtnFirmwareUpdateAgree = (CustomButton) findViewById(R.id.buttonFirmwareUpdateAgree);
            // Agreeing to the license returns to the list and starts the download for the row
            // chosen under code 106.
            m_BtnFirmwareUpdateAgree.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    // 次画面への遷移
                    m_LayoutFirmwareUpSelect.setVisibility(View.VISIBLE);
                    m_LayoutFirmwareUpLicense.setVisibility(View.GONE);
                    m_LayoutFirmwareLatest.setVisibility(View.GONE);

                    m_adapterFwUpList.download(m_FWUpSelectListItem);
                }
            });

            m_BtnFirmwareUpdateDecline = (CustomButton) findViewById(R.id.buttonFirmwareUpdateDecline);
            // Declining returns to the list and starts no download.
            m_BtnFirmwareUpdateDecline.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    // 次画面への遷移
                    m_LayoutFirmwareUpSelect.setVisibility(View.VISIBLE);
                    m_LayoutFirmwareUpLicense.setVisibility(View.GONE);
                    m_LayoutFirmwareLatest.setVisibility(View.GONE);
                }
            });

            m_lvFWUpSelectList = (ListView) findViewById( R.id.listViewFirmwareUpSelect );

            // Asks the service for the paired cameras; the reply comes back as code 14 and builds
            // the list.
            startLocalService("getPairingCamera");

            m_TextFirmwareLicenseTitle = (FontFitTextView) findViewById(R.id.textFirmwareLicenseTitle);
            m_TextFirmwareLicenseText = (TextView) findViewById(R.id.textFirmwareLicenseText);

            // Opening this screen clears the flag that says new firmware exists.
            PhotoGateUtil.setIsNewFwExist( false );
        } catch(Exception e){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pause in onPause, so row events are handled only while the activity is
        // in the foreground.
        if (m_Handler!=null) m_Handler.resume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The adapter exists only after a code-14 reply, so on the first start after onCreate this
        // rebinding is skipped.
        if ((m_adapterFwUpList!=null) && (m_Handler!=null)) {
            m_adapterFwUpList.SetHandler(m_Handler);
        }
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.FIRMWARE_UPDATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.FIRMWARE_UPDATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_Handler!=null) {
            m_Handler.pause();
        }
    }

    /**
     * Calls super first, then on the first call only detaches the handler and clicks the cancel
     * button of any row that has been selected.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (m_IsBackPressed) {
            return;
        }
        m_IsBackPressed = true;

        // 共有データを削除
        clearParameter();

        // ダウンロード中の場合はキャンセルする
        if( m_FWUpSelectListItem != null ) {
            View view = m_lvFWUpSelectList.findViewWithTag(m_FWUpSelectListItem);
            if (view == null) {
                view = searchListView(m_FWUpSelectListItem);
            }
            CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);
            // The handler is already cleared at this point, so messages the cancel posts through
            // it are dropped before they reach handleMessage.
            cancelButton.performClick();
        }
    }

    /**
     * Finds the row whose connected product name matches the item's and returns a freshly inflated
     * view from the adapter, not the on-screen one; returns null if no row matches.
     */
    private View searchListView( FWUpSelectListItem item ) {
        for (int i = 0; i < m_adapterFwUpList.getCount(); i++) {
            FWUpSelectListItem checkItem = (FWUpSelectListItem) m_adapterFwUpList.getItem(i);
            if (checkItem.m_strConnectedProductName.equals(item.m_strConnectedProductName )) {
                return m_adapterFwUpList.getView(i, null, null);
            }
        }
        return null;
    }

    /**
    * onDestroyメソッド
    */
    @Override
    protected void onDestroy() {
        // ダウンロード中の場合はキャンセルする
        cancelDownload();
        // Cancelling a running download comes first, then the receiver registered in onCreate is
        // removed.
        unregisterReceiver(m_BTManagerReceiver);
        super.onDestroy();
    }

    /**
     * 遷移時共有データのクリア
     */
    private void clearParameter() {
        // UIスレッドからの非同期情報の制御の開放
        if (m_Handler != null) {
            // ハンドラーからのメッセージ処理クリア
            m_Handler.clear();
            // ハンドラーのクリア
            m_Handler = null;
            // adapterに設定したハンドラーもクリア
            if (m_adapterFwUpList != null) {
                // The adapter's copy is cleared too, so it posts nothing through a handler that
                // now forwards nowhere.
                m_adapterFwUpList.SetHandler(null);
            }
        }
    }

    /**
     * FWダウンロードのキャンセル
     */
    private void cancelDownload(){
        // ダウンロード中の場合はキャンセルする
        if (m_FWUpSelectListItem != null && m_adapterFwUpList.isDownloading()) {
            // Unlike onBackPressed, this cancels only when the adapter reports that a download is
            // in progress.
            View view = m_lvFWUpSelectList.findViewWithTag(m_FWUpSelectListItem);
            if (view == null) {
                view = searchListView(m_FWUpSelectListItem);
            }
            CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);
            cancelButton.performClick();
        }
    }

    /**
     * サービスの起動
     */
    private void startLocalService(String strAction ) {
        // The service is started only on devices that pass both checks; otherwise nothing is sent
        // and no reply will arrive.
        if(PhotoGateUtil.isOverLollipop() &&
                PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent intentScan = new Intent(this, BTManagerService.class);
            intentScan.setAction(strAction);
            startService(intentScan);
        }
    }

    /**
     * Same service start with one String extra; this activity uses it to set or clear the target
     * serial.
     */
    private void startLocalService(String strAction, String strExtraName, String strSerialNumber ) {
        if(PhotoGateUtil.isOverLollipop() &&
                PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent intentScan = new Intent(this, BTManagerService.class);
            intentScan.setAction(strAction);
            intentScan.putExtra(strExtraName, strSerialNumber);
            startService(intentScan);
        }
    }

    /**
     * Same service start with one int extra; onActivityResult uses it to restart scanning.
     */
    private void startLocalService(String strAction, String strExtraName, int value ) {
        if(PhotoGateUtil.isOverLollipop() &&
                PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent intentScan = new Intent(this, BTManagerService.class);
            intentScan.setAction(strAction);
            intentScan.putExtra(strExtraName, value);
            startService(intentScan);
        }
    }

    /**
     *  BLECameraDataを検索
     *  @param ([IN] strLocalName ローカルネーム
     *  @param([IN] strSerial シリアルナンバー
     * */
    private BTCameraData getCameraData(ArrayList<BTCameraData> cameraList, String strLocalName, String strSerial) {
        // Returns the first camera whose local name and serial both match, or null when none does.
        for(BTCameraData data: cameraList) {
            if (data.mCameraLocalName.equals(strLocalName) && data.mSerialNumber.equals(strSerial)) {
                return data;
            }
        }
        return null;
    }


    /**
     * Set for the whole run of updateFWUpSelectList so that code-102 events do not rebuild buttons
     * during it.
     */
    private boolean m_bListUpdating = false;
    /**
     * カメラリストを作成
     *  @param([IN] cameraList カメラリスト
     *  */
    private void createFWUpSelectList(ArrayList<BTCameraData> cameraList) {
        PhotoGateUtil.writeLog(LOG_TAG, "Create CameraList");
        FWUpSelectListAdapter adapter;
        ArrayList<FWUpSelectListItem> eventArray = new ArrayList<FWUpSelectListItem>();
        List<FWUpInfo> arrayFirmwareList = PhotoGateUtil.getFirmwareUpdateInfo();
        // With no update info no adapter is made, and the list stays empty.
        if( arrayFirmwareList != null ) {
            for (FWUpInfo fwInfo : arrayFirmwareList) {
                BTCameraData data = getCameraData(cameraList, fwInfo.strCameraName, fwInfo.strShortSerialNumber);
                if (data != null && data.mCameraFirmwareVersion != null) {
                    // A camera gets a row only when its version, reduced to two parts, is strictly
                    // lower than the available one: 1.00 against 1.10 adds a row, and 1.10 against
                    // 1.10 does not.
                    Float cameraVer = Float.valueOf(AWSUtil.toTwoPartVersion(data.mCameraFirmwareVersion));
                    Float newVer = Float.valueOf(fwInfo.strFwVersion);
                    if (cameraVer.compareTo(newVer) == -1) {
                        FWUpSelectListItem cameraData = new FWUpSelectListItem(fwInfo,
                                fwInfo.strCameraName, fwInfo.strShortSerialNumber,
                                data.isConnected(), fwInfo.strFwVersion, fwInfo.lFwSize, m_Handler,
                                data.mCameraProductName, data.mCameraFirmwareVersion);
                        cameraData.setFWUpInfo(fwInfo);

                        eventArray.add(cameraData);
                    }
                }
            }
            // A new adapter with the shared handler replaces any earlier one, so earlier rows and
            // their download state are not kept.
            adapter = new FWUpSelectListAdapter(this, R.layout.fwup_select_list_item, eventArray);
            adapter.SetHandler(m_Handler);

            m_adapterFwUpList = adapter;
            m_lvFWUpSelectList.setAdapter(adapter);
        }
    }

    /**
     * カメラリストを個別に編集
     * @param ([IN] cameraList カメラリスト
     * */
    private void updateFWUpSelectList(ArrayList<BTCameraData> cameraList) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateFWUpSelectList");
        m_bListUpdating = true;
        ArrayList<FWUpSelectListItem> removeList = new ArrayList<>();
        if( PhotoGateUtil.getFirmwareUpdateInfo() != null && m_adapterFwUpList != null ) {
            // 対象のリストを作成
            int itemCount = m_adapterFwUpList.getCount();
            for (int index = 0; index < itemCount; index++) {
                FWUpSelectListItem itemData = (FWUpSelectListItem) m_adapterFwUpList.getItem(index);
                String strCameraName = itemData.getCameraName();
                String strSerialNumber = itemData.getShortSerialNumber();
                // Rows whose camera no longer has update info are removed; if that row is the one
                // downloading, its cancel button is clicked first.
                FWUpInfo fwInfo = PhotoGateUtil.getFWUpInfo(strCameraName, strSerialNumber);
                if (fwInfo == null) {
                    if (m_adapterFwUpList.isDownloading()) {
                        if (strCameraName.equals(m_FWUpSelectListItem.getCameraName()) && strSerialNumber.equals(m_FWUpSelectListItem.getShortSerialNumber())) {
                            View view = m_lvFWUpSelectList.findViewWithTag( m_FWUpSelectListItem );
                            if (view == null) {
                                view = searchListView(m_FWUpSelectListItem);
                            }
                            CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);
                            cancelButton.performClick();
                        }
                    }
                    removeList.add(itemData);
                }
            }
            // Removal waits until the scan is finished, so the indexes used by getItem do not
            // shift during the loop.
            for (FWUpSelectListItem item : removeList) {
                m_adapterFwUpList.remove(item);
            }
            m_adapterFwUpList.notifyDataSetChanged();
        }
        m_bListUpdating = false;
    }

    /**
     * ダウンロードボタンを無効にする
     * @param([IN] FWUpSelectListItem
     * */
    private void updateDwonloadButtonDisable(FWUpSelectListItem item) {
        for (int index = 0; index < m_adapterFwUpList.getCount(); index++) {
            FWUpSelectListItem itemData = (FWUpSelectListItem) m_adapterFwUpList.getItem( index );
            // Compared by reference, so only the exact item that started the download keeps its
            // buttons enabled.
            if( item != itemData ) {
                View view = m_lvFWUpSelectList.findViewWithTag(itemData);
                if (view == null) {
                    view = m_adapterFwUpList.getView(index, null, null );
                }
                CustomButton downloadButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectDownload);
                Button detailButton = (Button) view.findViewById(R.id.buttonFWUpSelectDetail);
                detailButton.setEnabled( false );
                // A row shows either its download or its update button, and whichever is showing
                // is the one disabled.
                if (downloadButton.getVisibility() == View.VISIBLE) {
                    downloadButton.setEnabled( false );
                } else {
                    CustomButton updateButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectUpdate);
                    updateButton.setEnabled( false );
                }
            }
        }
    }

    /**
     * ダウンロードボタンを有効にする
     * */
    private void updateDwonloadButtonEnable() {
        for (int index = 0; index < m_adapterFwUpList.getCount(); index++) {
            FWUpSelectListItem item = (FWUpSelectListItem) m_adapterFwUpList.getItem( index );
            View view = m_lvFWUpSelectList.findViewWithTag(item);
            if (view == null) {
                view = m_adapterFwUpList.getView(index, null, null );
            }
            CustomButton downloadButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectDownload);
            CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);
            CustomButton updateButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectUpdate);
            Button detailButton = (Button) view.findViewById(R.id.buttonFWUpSelectDetail);
            detailButton.setEnabled( true );
            LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpProgress);
            LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpInfo);

            // A row whose firmware file is already on disk, or any row when the debug file exists,
            // shows an update button that is enabled only while its camera is connected and no
            // download is running.
            if (FWUpSelectListAdapter.isExistDownloadFile(item) || FWUpSelectListAdapter.isExistDebugFile()){
                downloadButton.setVisibility(View.GONE);
                infoLayout.setVisibility( View.VISIBLE );
                progressLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);

                boolean isEnabled = item.isConnected();
                if (m_adapterFwUpList.isDownloading()) {
                    isEnabled = false;
                }
                updateButton.setEnabled(isEnabled);

            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setEnabled(true);
                infoLayout.setVisibility( View.VISIBLE );
                progressLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ダウンロードが完了
     * @param([IN] FWUpSelectListItem
     * */
    private void downloadCompleted(FWUpSelectListItem item) {
        // Shows the update button in place of the progress controls, enabled according to the
        // item's last known connection state.
        View view = m_lvFWUpSelectList.findViewWithTag( item );
        if( view == null ) {
            view = searchListView(item);
        }
        LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpProgress);
        LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFWUpInfo);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressFWUpSelect);
        CustomButton cancelButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectCancelDownload);
        CustomButton updateButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectUpdate);

        progressLayout.setVisibility(View.GONE);
        infoLayout.setVisibility( View.VISIBLE );
        progressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setEnabled(item.isConnected());
    }

    /**
     * 接続ステータスを更新
     * @param([IN] cameraDataArray カメラリスト
     * */
    private void updateConnectState(ArrayList<BTCameraData> cameraDataArray) {
        // Disconnect or reconnect notices can arrive before the first code-14 list has built the
        // adapter.
        if (m_adapterFwUpList == null) {
            return;
        }
        for(int i = 0; i < m_adapterFwUpList.getCount(); i++) {
            FWUpSelectListItem item = (FWUpSelectListItem) m_adapterFwUpList.getItem(i);
            BTCameraData camera = null;
            // Rows are matched to cameras by local name and serial; a row with no matching camera
            // keeps its previous icon and state.
            for(BTCameraData data: cameraDataArray) {
                if (item.getCameraName().equals(data.mCameraLocalName) && item.getShortSerialNumber().equals(data.mSerialNumber)) {
                    camera = data;
                    break;
                }
            }
            // 該当するカメラが存在しない
            if( camera == null ){
                continue;
            }
            // get list item view
            View view = m_lvFWUpSelectList.findViewWithTag( m_adapterFwUpList.getItem(i) );
            if( view == null ) {
                view = searchListView(item);
            }
            ImageView connectState = (ImageView) view.findViewById(R.id.ivFWUpSelectConnectState);
            CustomButton updateButton = (CustomButton) view.findViewById(R.id.buttonFWUpSelectUpdate);
            Bitmap icon = null;
            if (camera.isConnected()) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bluetooth);
                // A connected camera's update button stays disabled while any download is running.
                if (!m_adapterFwUpList.isDownloading()) {
                    updateButton.setEnabled(true);
                }
            } else {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bluetooth_disabled);
                if (updateButton.getVisibility() == View.VISIBLE) {
                    updateButton.setEnabled(false);
                }
            }
            connectState.setImageBitmap(icon);
            // The connection state and product details are stored on the item, so later button
            // updates and searchListView use these values.
            m_adapterFwUpList.getItem(i).setConnectState(camera.isConnected());
            m_adapterFwUpList.getItem(i).setConnectedProductName(camera.mCameraProductName);
            m_adapterFwUpList.getItem(i).setConnectedFwVersion(camera.mCameraFirmwareVersion);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are handed to PermissionUtil; this screen does not repeat the pending
        // update on its own.
        PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, false);
    }

    /**
     * Titlebarのタップ処理委託先のメソッド.
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

        /**
         * The title bar's back button goes through onBackPressed, so the same one-time cleanup and
         * download cancel apply.
         */
        @Override
        public void didClickBack() {
            // 戻るボタンのタップ処理
            onBackPressed();
        }
    }
}

/*
 * Downloads configuration files from a cloud storage base URL and applies them to local app state:
 * firmware availability for each paired camera, a list of firmware versions barred from updating,
 * the camera catalogue with its images, news items and a forced app-update rule. The singleton
 * keeps a status map per table. The startDownLoad* methods move a table from NOT_YET to
 * DOWNLOADING, hand its table name to AWSDownloadTask, and set the final status in a wrapping
 * callback. The get*FromAWS methods each check connectivity, fetch JSON or XML through
 * Utils.INSTANCE and finish by calling AWSUtilCallback.complete; three of them do so from worker
 * threads they start themselves. updateNSMBStatusCancel marks every table CANCEL, and the firmware
 * loop and the camera image loop check that status between items.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.FWUpInfo;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.news.NewsInfo;
import com.syreria.app.remoteshooter.news.NewsInfoManager;
import com.syreria.app.remoteshooter.notification.aws.CameraFWInfo;
import com.syreria.app.remoteshooter.notification.aws.CameraInfoFromAws;
import com.syreria.app.remoteshooter.notification.aws.ForcedUpdateInfo;
import com.syreria.app.remoteshooter.notification.aws.NewsInfoFromAws;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Single shared instance whose state is split between static fields (base URL, download flag, last
 * check time, settings) and instance fields (status map, handler, update URL); both kinds are
 * reset or read by every caller through GetInstance.
 */
public class AWSUtil {

    /**
     * Message code sent through mCallBackHandler.sendEmptyMessage once camera info processing
     * ends, whether it finished or was cancelled.
     */
    public static final int AWS_EVENT_DOWNLOAD_FIN_CAMERA_INFO = 100;

    /**
     * Passed as the table name string to AWSDownloadTask by startDownLoadFWUpdateInfo through
     * AWS_TABLE_NAME.BODY_FW_INFO.
     */
    private static final String BODY_FW_INFO_TABLE_NAME = "BODY_FW_INFO_V2";

    /**
     * Path segment placed between S3_URL and the disable list, camera info, news and update files
     * and the "img/" image folder; the firmware info file uses "camera_fw/" instead.
     */
    private static final String S3_CR_DIR = "camera_remote/";

    private static final String UPDATE_INFO_TABLE = "UPDATE_INFO";
    private static final String NEWS_INFO_TABLE = "NEWS_INFO";
    private static final String CAMERA_INFO_TABLE = "CAMERA_INFO";
    private static final String LOG_TAG = "AWSUtil";
    public static final int DEFINE_DOWNLOAD_TIMEOUT = 10000;
    /**
     * Passed to Context.getDir, so the file lands in the app's private storage under a directory
     * that Android names with an "app_" prefix.
     */
    public static final String XAPP_CAMERA_INFO_SAVE_DIR_NAME = "XappCameraInfo";
    /**
     * Name of the raw camera info JSON written by getXAppCameraInfoJsonFromAWS; any existing copy
     * is replaced on each successful download.
     */
    public static final String XAPP_CAMERA_INFO_SAVE_NAME = "xapp_camera_info_dl.json";

    /**
     * Fetched from S3_URL + "camera_fw/" rather than from S3_CR_DIR.
     */
    private static final String CAMERA_FW_INFO_FILE = "camera_fw_info.json";
    private static final String CAMERA_INFO_FILE = "camera_info.json";
    private static final String NEWS_INFO_FILE = "news_info_android.json";
    private static final String UPDATE_INFO_FILE = "cr_update_android.json";
    /**
     * XML list of product names and firmware versions that checkUpdatableVersion treats as not
     * updatable; downloaded by getFWUpInfoFromAWS and by checkUpdatable.
     */
    private static final String DISABLE_FWUP_CAMERA_FILE = "fw_update_disable_list.xml";

    /**
     * Base URL prefix for every download. It must stay declared above instance: static
     * initializers run in text order, so the constructor's assignment would be overwritten with ""
     * if this line ran after it.
     */
    private static String S3_URL = "";
    /**
     * Created eagerly when the class loads, so the first access reads the S3 URL from
     * CameraRemoteNotificationManager at that moment.
     */
    private static AWSUtil instance = new AWSUtil();
    /**
     * Raw map from AWS_TABLE_NAME to GET_DATA_STATUS. ALL has no entry, so updateStatus ignores it
     * and getStatus returns null for it, which makes every is* check false.
     */
    private HashMap AWSResultMap = new HashMap() {{
        put(AWSUtil.AWS_TABLE_NAME.CAMERA_INFO, GET_DATA_STATUS.NOT_YET );
        put(AWSUtil.AWS_TABLE_NAME.BODY_FW_INFO, GET_DATA_STATUS.NOT_YET);
        put(AWSUtil.AWS_TABLE_NAME.NEWS_INFO, GET_DATA_STATUS.NOT_YET);
        put(AWSUtil.AWS_TABLE_NAME.UPDATE_INFO, GET_DATA_STATUS.NOT_YET);
    }};

    /**
     * Optional listener for AWS_EVENT_DOWNLOAD_FIN_CAMERA_INFO; initializeProperty clears it, so
     * it has to be set after any reinitialisation.
     */
    public Handler mCallBackHandler = null;

    /**
     * Set to DOWNLOADED only after getXAppCameraInfoJsonFromAWS writes its file.
     */
    private GET_FILE_STATUS fileStatus = GET_FILE_STATUS.NOT_YET;
    /**
     * Null until a forced-update check runs or setUpdateURL is called; the check sets it to ""
     * first and then to the first matching entry's update_url.
     */
    private String updateURL = null;

    /**
     * Static, so it survives reinitialisation; once true, getXAppCameraInfoJsonFromAWS skips the
     * download unless UIUtils asks for reacquisition.
     */
    private static boolean isCameraInfoDownloaded = false;
    /**
     * Time the last forced-update check completed; null means never, which makes
     * isReacquisitionUpdateInfo return true.
     */
    private static Date lastModified = null;

    AWSUtil () {
        initializeProperty();
    }

    public static AWSUtil GetInstance() {
        return instance;
    }

    /**
     * False both for a different status and for a table with no map entry, such as ALL.
     */
    public boolean isNotYet(AWS_TABLE_NAME argTableName) {
        GET_DATA_STATUS status= getStatus(argTableName);
        if (status == null) return false;
        return (status == GET_DATA_STATUS.NOT_YET);
    }

    public boolean isDownloading(AWS_TABLE_NAME argTableName){
        GET_DATA_STATUS status= getStatus(argTableName);
        if (status == null) return false;
        return (status == GET_DATA_STATUS.DOWNLOADING);
    }

    public boolean isDownLoaded(AWS_TABLE_NAME argTableName){
        GET_DATA_STATUS status= getStatus(argTableName);
        if (status == null) return false;
        return (status == GET_DATA_STATUS.DOWNLOADED);
    }

    /* AWS_TABLE_NAMEの取得ステータスを取得 */
    private GET_DATA_STATUS getStatus( AWS_TABLE_NAME argTableName ) {
        GET_DATA_STATUS tReturn = null;
        AWS_TABLE_NAME[] tkeyArray = AWSUtil.AWS_TABLE_NAME.values();

        for (AWS_TABLE_NAME tTblName: tkeyArray) {
            if (tTblName.equals(argTableName)) {
                tReturn = (GET_DATA_STATUS)AWSResultMap.get(tTblName);
                return tReturn;
            }
        }

        return tReturn;

    }

    /* すべてのテーブルの取得状態をキャンセルに変更 */
    public void updateNSMBStatusCancel() {
        AWSUtil.AWS_TABLE_NAME[] keyArray = AWSUtil.AWS_TABLE_NAME.values();
        for (AWSUtil.AWS_TABLE_NAME table: keyArray) {
            updateStatus(table,GET_DATA_STATUS.CANCEL);
        }
    }

    /* AWS_TABLE_NAMEの取得ステータスを更新 */
    private void updateStatus( AWSUtil.AWS_TABLE_NAME argTableName, GET_DATA_STATUS argStatus ) {
        if (AWSResultMap.containsKey(argTableName)) AWSResultMap.put(argTableName,argStatus);
    }


    /* 値の初期化 */
    public void initializeProperty() {
        S3_URL = CameraRemoteNotificationManager.getInstance().getS3URL();
        if (awsSettingsValue == null) {
            awsSettingsValue = new AWSSettings();
        }
        mCallBackHandler = null;

        AWS_TABLE_NAME tkeyArray[] = AWS_TABLE_NAME.values();
        for (AWS_TABLE_NAME tTable: tkeyArray) {
            updateStatus( tTable, GET_DATA_STATUS.NOT_YET);
        }

    }

    /* アップデート情報のURL取得 */
    public String getUpdateURL() {
        // Returns the field unchanged, so null before any check and "" after a check that found no
        // matching entry.
        return updateURL == null ? null : updateURL;
    }

    public void setUpdateURL(String url) {
        updateURL = url;
    }

    public enum GET_DATA_STATUS{
        NOT_YET("Not_Yet"),
        DOWNLOADING("Downloading" ),
        DOWNLOADED( "Downloaded" ),
        CANCEL( "Cancel" );
        private String status;
        private GET_DATA_STATUS( String statusWord ) { this.status = statusWord; }
        public String getStatus() {return this.status;}
    }

    public enum GET_FILE_STATUS{
        NOT_YET("Not_Yet"),
        DOWNLOADING("Downloading" ),
        DOWNLOADED( "Downloaded" ),
        CANCEL     ( "Cancel" );
        private String status;
        private GET_FILE_STATUS( String statusWord ) { this.status = statusWord; }
        public String getFileStatus() {return this.status;}
    }

    /** テーブル名格納 */

    public enum AWS_TABLE_NAME {
        CAMERA_INFO( CAMERA_INFO_TABLE, 0 ),
        BODY_FW_INFO(BODY_FW_INFO_TABLE_NAME, 3 ),
        NEWS_INFO  ( NEWS_INFO_TABLE  , 4 ),
        UPDATE_INFO( UPDATE_INFO_TABLE  , 5 ),
        ALL( "All"  , 99 );

        private final String tableName;
        private final int    index;

        AWS_TABLE_NAME ( String name, int ind ) { tableName = name; index = ind; }
        public String getTableName() { return tableName; }
        public int    getIndex()     {return index;}

    };

        /**
         * Non-static inner class, so it is built from the AWSUtil constructor. Every field starts
         * at Integer.MIN_VALUE; the firmware code only applies a random delay when delayTime is
         * above zero, so the initial value means no delay.
         */
        public class AWSSettings {
        int INIT_VALUE = Integer.MIN_VALUE;
        int delayTime;
        int photoReceiverAutoLaunchCount;
        int photoViewerAutoLaunchCount;

        AWSSettings() {
            initializeProperty();
        }

        void initializeProperty() {
            final int INIT_VALUE_AWS = INIT_VALUE;
            delayTime = INIT_VALUE_AWS;
            photoReceiverAutoLaunchCount = INIT_VALUE_AWS;
            photoViewerAutoLaunchCount = INIT_VALUE_AWS;
        }
    }

    private static AWSSettings awsSettingsValue;

    public enum BODY_FW_INFO_TABLE_COLUMNS {
        BODY_FW_INFO_PRODUCTNAME( "ProductName" ),
        BODY_FW_INFO_FWVERSION( "FWVersion" ),
        BODY_FW_INFO_FILENAME( "FileName" ),
        BODY_FW_INFO_FILESIZE( "FileSize" ),
        BODY_FW_INFO_SHA256( "Sha256" ),
        BODY_FW_INFO_URL( "URL" ),
        BODY_FW_UPDATEINFO_EN( "UpdateInfo_EN" ),
        BODY_FW_UPDATEINFO_JA( "UpdateInfo_JA" );
        String  columName;
        BODY_FW_INFO_TABLE_COLUMNS( String  columName ) {
            this.columName = columName;
        }
        public String  getColumName() {
            return columName;
        }
    }

    public static abstract class AWSCallBackHandler extends Handler {
    }

    private enum NewsInfoTableColumns{
        ORDER_NUMBER( "OrderNumber" ),
        NEWS_FILE_NAME( "NewsFileName" );

        private String  columName;

        NewsInfoTableColumns( String  columName ) {
            this.columName = columName;
        }
        public String  getName() {
            return columName;
        }
    }

    private enum CameraInfoTableColumns{
        RECORD_VERSION( "RecordVersion" ),
        CATEGORY1( "Category1" ),
        CATEGORY2( "Category2" ),
        ORDER_NUMBER( "OrderNumber" ),
        PRODUCT_NAME( "ProductName" ),
        CAMERA_SEND_PRODUCT_NAME( "CameraSendProductName" ),
        CAMERA_SEND_BLE_PRODUCT_NAME( "CameraSendBLEProductName" ),
        IMAGE_FILENAME( "ImageFileName" ),
        SUPPORT_PHOTO_RECEIVER_FUNC( "SupportPhotoReceiverFunc" ),
        SUPPORT_PHOTO_VIEWER_FUNC( "SupportPhotoViewerFunc" ),
        SUPPORT_GPS_ASSIST_FUNC( "SupportGPSAssistFunc" ),
        SUPPORT_REMOTE_FUNC( "SupportRemoteFunc" ),
        SUPPORT_SYNC_DATE_LOCATION_FUNC( "SupportSyncDateLocationFunc" ),
        SUPPORT_RESERVED_PHOTO_RCV_FUNC( "SupportReservedPhotoRcvFunc" ),
        SUPPORT_REMOTE_RELEASE_FUNC( "SupportRemoteReleaseFunc" ),
        SUPPORT_REMOTE_FWUP_FUNC( "SupportRemoteFWUPFunc" ),
        SUPPORT_SD_HOT_SWAP_FUNC( "SupportSDHotSwapFunc" );
        private String  columName;
        CameraInfoTableColumns( String  columName ) {
            this.columName = columName;
        }

        public String  getName() {
            return columName;
        }
    }

    /** コールバック用のインターフェース */
    public interface AWSUtilCallback {
        void complete(Exception error);
    }

    /* ペアリング済みカメラのファームウェア更新情報をクラウドから取得する */
    public void getFWUpInfoFromAWS( final AWSUtilCallback callback ) {
        {
            Log.d(LOG_TAG, "getFWUpInfoFromAWS Start.");
            PhotoGateUtil.writeLog(LOG_TAG,
                    "アップデート情報のチェック");

            PhotoGateUtil.writeLog(LOG_TAG, "---> getFWUpInfoFromAWS");

            // ペアリング済みカメラ情報取得
            List<BTManagerService.BTCameraInfo> listPairedCameraInfo = PhotoGateUtil.getPairedCameraInformations();
            // With a null pairing list the stored records are left untouched; an empty list skips
            // the loop and just saves the existing records again.
            if (listPairedCameraInfo == null) {
                PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWUpInfoFromAWS(No Data)");
                Log.d(LOG_TAG, "getFWUpInfoFromAWS End. No Data");
                callback.complete(null);
                return;
            }

            if (!checkNetWorkConnect()) {
                callback.complete(null);
                return;
            }

            // ファームウェア情報取得.未取得時は新規作成
            List<FWUpInfo> fwUpInfos = PhotoGateUtil.getFirmwareUpdateInfo();
            // Existing records are edited in place, and new ones are appended to this same list
            // before it is saved.
            if (fwUpInfos == null) {
                fwUpInfos = new ArrayList<FWUpInfo>();
            }

            byte[] byteArrayXMLdd = null;
            List<CameraFWInfo> byteArrayJsondd = null;
            try {
                // カメラファーム情報取得処理
                // ファームウェア更新関連情報を取得
                String fwInfoUrl = S3_URL + "camera_fw/" + CAMERA_FW_INFO_FILE;
                // Failures here complete with null rather than an exception, so
                // startDownLoadFWUpdateInfo marks the table DOWNLOADED instead of NOT_YET.
                String json = Utils.INSTANCE.downloadJsonData(fwInfoUrl);
                if (json == "") {
                    Log.e(LOG_TAG, "getFWUpInfoFromAWS End. Get camera_fw_info.json Failed.");
                    callback.complete(null);
                    return;
                }
                byteArrayJsondd = Utils.INSTANCE.getCameraFWInfoList(json);
                if (byteArrayJsondd == null) {
                    Log.e(LOG_TAG, "getFWUpInfoFromAWS End. Convert camera_fw_info.json Failed.");
                    callback.complete(null);
                    return;
                }

                // Downloaded once and reused for every camera in the loop below.
                String fwUDerrorUrl = S3_URL + S3_CR_DIR + DISABLE_FWUP_CAMERA_FILE;
                byteArrayXMLdd = Utils.INSTANCE.downloadFileData(fwUDerrorUrl);
                if (byteArrayXMLdd == null) {
                    Log.e(LOG_TAG, "getFWUpInfoFromAWS End. Get fw_update_disable_list.xml Failed.");
                    callback.complete(null);
                    return;
                }

            }catch (Exception e) {
                Log.e(LOG_TAG, "getFWUpInfoFromAWS End. Err=" + e.getMessage());
                callback.complete(e);
                return;
            }

            for (BTManagerService.BTCameraInfo curCameraInfo : listPairedCameraInfo) {
                // Checked before each camera, so a cancel takes effect between cameras and then
                // triggers the cleanup after the loop.
                if (getStatus(AWS_TABLE_NAME.BODY_FW_INFO) == GET_DATA_STATUS.CANCEL) {
                    break;
                }
                // Cameras need a product name, a firmware version and a BLE protocol version of at
                // least 2.0; for example a camera reporting 1.5 is skipped.
                if (curCameraInfo.productName == null || curCameraInfo.productName.equals("")) {
                    continue;
                }

                if (curCameraInfo.firmwareVersion == null || curCameraInfo.firmwareVersion.equals("")) {
                    continue;
                }

                if (curCameraInfo.bleProtocolVersion < 2.0) {
                    continue;
                }
                String rt = "getFWUpInfoFromAWS ";
                // checkUpdatableVersion also returns false when the XML or a version fails to
                // parse, so such cameras are skipped as prohibited as well.
                if(!checkUpdatableVersion(byteArrayXMLdd, curCameraInfo.productName,curCameraInfo.firmwareVersion)){
                    //強制ＦＷアップ無効
                    rt = rt + String.format("%s(%s) Update prohibited.",curCameraInfo.productName,curCameraInfo.firmwareVersion);
                    Log.d(LOG_TAG, rt);
                    continue;
                }

                // テーブルからファームウェア情報を取得
                CameraFWInfo fWInfo = null;
                try {
                    // A camera counts as RED when its address is non-empty; getFWBodyInfo copies
                    // that onto the chosen firmware entry.
                    boolean argIsRED = false;
                    if (curCameraInfo.address != null && !curCameraInfo.address.isEmpty())
                        argIsRED = true;
                    fWInfo = getFWBodyInfo(byteArrayJsondd, curCameraInfo.productName, curCameraInfo.firmwareVersion, argIsRED);
                } catch (Exception e) {
                    PhotoGateUtil.writeLog(LOG_TAG, "getFWBodyInfo failed.",
                            null, true);
                    Log.e(LOG_TAG, "getFWUpInfoFromAWS End. getFWBodyInfo Failed. Err=" + e.getMessage());
                    // A lookup failure stops the loop, leaving later cameras unprocessed, but the
                    // records are still saved after the loop.
                    break;
                }
                // No newer firmware: the first record whose camera name matches is removed. This
                // match ignores the serial number, unlike the search below.
                if (fWInfo == null) {
                    boolean exist = false;
                    // アップデート該当なし
                    int idx = 0;
                    for (idx = 0; idx < fwUpInfos.size(); idx++) {
                        FWUpInfo fwUpInfo = fwUpInfos.get(idx);
                        if (fwUpInfo.strCameraName.equals(curCameraInfo.localName)) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        if (idx < fwUpInfos.size()) {
                            fwUpInfos.remove(idx);
                        }
                    }
                    continue;
                }

                // Every record matching both name and serial is refreshed; isExist stops a
                // duplicate record from being created.
                boolean isExist = false;
                for (FWUpInfo fwUpInfo : fwUpInfos) {
                    if (fwUpInfo.strCameraName.equals(curCameraInfo.localName)
                            && fwUpInfo.strShortSerialNumber.equals(curCameraInfo.serialNo)
                    ) {
                        // Compares the stored version string with the text of the server version,
                        // e.g. stored "1.1" against 1.2 takes the changed-version branch and
                        // deletes the old download first.
                        if (!fwUpInfo.strFwVersion.equals(String.valueOf(fWInfo.FWVersion))) {
                            // ダウロード済みファイル削除
                            PhotoGateUtil.removeFWUpSavedDir(fwUpInfo);

                            // バージョン違い
                            fwUpInfo.strFwVersion = fWInfo.FWVersion.toString();
                            fwUpInfo.strFwFileName = fWInfo.FileName;
                            fwUpInfo.lFwSize = Long.valueOf(fWInfo.FileSize);
                            fwUpInfo.strSHA256 = fWInfo.Sha256;
                            fwUpInfo.strURL = fWInfo.URL;
                            fwUpInfo.strUpdateInfo = fWInfo.ProductName;
                            fwUpInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(fwUpInfo);
                            fwUpInfo.isDisplayed = false;
                            // nextInt(delayTime + 1) gives 0 to delayTime minutes inclusive; with
                            // delayTime 30 the record becomes visible 0 to 30 minutes from now.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            if( awsSettingsValue.delayTime > 0 ){
                                cal.add(Calendar.MINUTE, new Random().nextInt(awsSettingsValue.delayTime+1));
                            }else {
                                cal.add(Calendar.MINUTE, 0);
                            }
                            fwUpInfo.dateDelay = cal.getTime();
                            // Marks that new firmware is available for the UI; only an empty
                            // record list after the loop clears it again.
                            PhotoGateUtil.setIsNewFwExist(true);
                        } else {
                            // 同一バージョン
                            fwUpInfo.strFwVersion = fWInfo.FWVersion.toString();
                            fwUpInfo.strFwFileName = fWInfo.FileName;
                            fwUpInfo.lFwSize = Long.valueOf(fWInfo.FileSize);
                            fwUpInfo.strSHA256 = fWInfo.Sha256;
                            fwUpInfo.strURL = fWInfo.URL;
                            fwUpInfo.strUpdateInfo = fWInfo.ProductName;
                            // Only this same-version branch copies isREDCamera; the
                            // changed-version branch keeps the record's earlier value.
                            fwUpInfo.isREDCamera = fWInfo.isREDCamera;
                        }

                        // Deletes the saved download and update info when the record's version is
                        // not above the camera's. Example: stored "1.1", camera "1.10.00" shortens
                        // to "1.10", both parse to 1.1, 1.1 <= 1.1, so the cleanup runs.
                        float f1 = Float.valueOf(fwUpInfo.strFwVersion);
                        float f2 = Float.valueOf(toTwoPartVersion(curCameraInfo.firmwareVersion));
                        if (f1 <= f2) {
                            if (fwUpInfo.strSaveDir != null) {
                                // 値が有った場合のみ
                                File dir = new File(fwUpInfo.strSaveDir);
                                if (dir.exists()) {
                                    String strFileName = fwUpInfo.strURL.substring(fwUpInfo.strURL.lastIndexOf("/"));
                                    File file = new File(fwUpInfo.strSaveDir, strFileName);
                                    if (file.exists()) {
                                        PhotoGateUtil.writeLog(LOG_TAG,
                                                "ダウンロードファイルの削除");
                                        file.delete();
                                        dir.delete();
                                    } else {
                                        dir.delete();
                                    }
                                }
                            }
                            PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                        }

                        isExist = true;
                    // Rewrites the update info file and saves the whole record list after each
                    // matched record; on failure the info file is deleted and its path cleared so
                    // no stale path remains.
                    try {
                        if (fWInfo != null) {
                            fwUpInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(fwUpInfo);
                            PhotoGateUtil.writeUpdateInfoFile(fwUpInfo, fWInfo);
                        }
                        PhotoGateUtil.setFirmwareUpdateInfo(fwUpInfos);
                    } catch (Exception e1) {
                        PhotoGateUtil.writeLog(LOG_TAG,
                                "ダウンロードファイル名称未登録 " + fwUpInfo.strUpdateInfo);
                        PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                        fwUpInfo.strSaveUpdateInfoFullPath = null;
                    }
                    }

                }

                // A paired camera with new firmware but no record gets one, keyed by local name
                // and serial number.
                if (!isExist) {
                    FWUpInfo fwUpInfo = new FWUpInfo();
                    fwUpInfo.strCameraName = curCameraInfo.localName;
                    fwUpInfo.strShortSerialNumber = curCameraInfo.serialNo;
                    fwUpInfo.strFwProductName = curCameraInfo.productName;
                    fwUpInfo.strFwVersion = fWInfo.FWVersion.toString();
                    fwUpInfo.strFwFileName = fWInfo.FileName;
                    fwUpInfo.lFwSize = Long.valueOf(fWInfo.FileSize);
                    fwUpInfo.strSHA256 = fWInfo.Sha256;
                    fwUpInfo.strURL = fWInfo.URL;
                    fwUpInfo.strUpdateInfo = fWInfo.ProductName;
                    fwUpInfo.isDisplayed = false;
                    fwUpInfo.isREDCamera = fWInfo.isREDCamera;
                    // nextInt(delayTime) + 1 gives 1 to delayTime minutes; with delayTime 30 that
                    // is 1 to 30, unlike the 0-based range used for changed versions.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    if( awsSettingsValue.delayTime > 0 ){
                        cal.add(Calendar.MINUTE, new Random().nextInt(awsSettingsValue.delayTime)+1);
                    }else {
                        cal.add(Calendar.MINUTE, 0);
                    }
                    fwUpInfo.dateDelay = cal.getTime();
                    try {
                        // Removes any info file left under this record's path before a fresh one
                        // is written.
                        PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                        if (fWInfo != null) {
                            fwUpInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(fwUpInfo);
                            PhotoGateUtil.writeUpdateInfoFile(fwUpInfo, fWInfo);
                        }
                        PhotoGateUtil.setFirmwareUpdateInfo(fwUpInfos);
                    } catch (Exception e1) {
                        PhotoGateUtil.writeLog("ダウンロードファイル名称未登録",fwUpInfo.strUpdateInfo);
                        PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                        fwUpInfo.strSaveUpdateInfoFullPath = null;
                    }
                    fwUpInfos.add(fwUpInfo);
                    PhotoGateUtil.setIsNewFwExist(true);
                }
            }

            // キャンセルを受けたらリソースをすべて削除して返す
            if (getStatus(AWS_TABLE_NAME.BODY_FW_INFO) == GET_DATA_STATUS.CANCEL) {
                fwUpInfos = PhotoGateUtil.getFirmwareUpdateInfo();
                if (fwUpInfos == null) {
                    fwUpInfos = new ArrayList<FWUpInfo>();
                }
                if (fwUpInfos != null) {
                    for (FWUpInfo fwUpInfo : fwUpInfos) {
                        if (fwUpInfo.strSaveDir != null) {
                            // 値が有った場合のみ
                            File dir = new File(fwUpInfo.strSaveDir);
                            if (dir.exists()) {
                                String strFileName = fwUpInfo.strURL.substring(fwUpInfo.strURL.lastIndexOf("/"));
                                File file = new File(fwUpInfo.strSaveDir, strFileName);
                                if (file.exists()) {
                                    PhotoGateUtil.writeLog("Reset",
                                            "ダウンロードファイルの削除");
                                    file.delete();
                                    dir.delete();
                                } else {
                                    dir.delete();
                                }
                            }
                        }
                        PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                    }
                    PhotoGateUtil.writeLog("Reset",
                            "アップデート情報の削除");
                    fwUpInfos.clear();
                    PhotoGateUtil.setFirmwareUpdateInfo(fwUpInfos);
                }
            }

            // Final save; an empty list also clears the new-firmware flag, so a camera list with
            // no candidates hides any earlier notice.
            PhotoGateUtil.setFirmwareUpdateInfo(fwUpInfos);
            if (fwUpInfos.size() == 0) {
                PhotoGateUtil.setIsNewFwExist(false);
            }

            PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWUpInfoFromAWS");
            Log.d(LOG_TAG, "getFWUpInfoFromAWS End.");

            callback.complete(null);

        }
    }

    /**
     * Returns true whenever ConnectivityManager reports an active network object; the app needs
     * the network-state permission for this call.
     */
    private boolean checkNetWorkConnect(){
        Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first entry in list order whose product name matches, whose version is strictly
     * above the camera's and whose English update text is non-empty. Example: camera "1.00.00"
     * becomes 1.0; with entries 1.20 then 1.10 listed in that order, 1.20 is returned. Returns
     * null when nothing qualifies.
     */
    public CameraFWInfo getFWBodyInfo(
            List<CameraFWInfo> byteArrayJsondd,
            String argCameraName,           // カメラ名
            String argFwVersion,            // ファームウェアバージョン
            boolean argIsRED)               // REDカメラならtrue
    {
        PhotoGateUtil.writeLog(
                LOG_TAG,
                String.format(
                        "---> getFWBodyInfo" +
                                "(productName : %s, fwVersion : %s, isRED : %s)",
                        argCameraName,
                        argFwVersion,
                        argIsRED));

        // ファームウェアバージョンが本体からくる値では「1.00.00」になるので、
        // サーバーのバージョン定義に合わせるため、XX.XX.XX -> XX.XX(例:1.00.00　-> 1.00)にする。
        argFwVersion = toTwoPartVersion(argFwVersion);

        CameraFWInfo cFWInfo = null;
        try {
            // A non-numeric camera version makes the BigDecimal constructor throw; the exception
            // is logged and rethrown, and the caller then stops its camera loop.
            for(CameraFWInfo info: byteArrayJsondd){
                if (info.ProductName.equals(argCameraName)) {
                    if (compareFWVersion(
                            BigDecimal.valueOf(info.FWVersion.doubleValue()).doubleValue(),
                            new BigDecimal(argFwVersion).doubleValue()) &&
                            !info.UpdateInfo_EN.equals("")) {
                        cFWInfo = info;
                        // Sets the flag on the shared list entry itself and never sets it back to
                        // false, so the value stays on that entry for later lookups in the same
                        // list.
                        if (argIsRED) {
                            cFWInfo.isREDCamera = true;
                        }
                        break;
                    }
                }
            }
            PhotoGateUtil.writeLog(
                    LOG_TAG, String.format(
                            "<--- getFWBodyInfo  , result [count = %d]",
                            (cFWInfo != null ? 1 : 0) ) );
        } catch (Exception e1) {
            PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWBodyInfo", e1, true);
            throw e1;
        }

        return  cFWInfo;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 1.1 compares as exactly 1.1; compareTo
     * returns 1 only when inVersion is strictly greater, so equal versions give false.
     */
    private boolean compareFWVersion(Double inVersion, Double baseVersion) {
        return (Boolean)(BigDecimal.valueOf(inVersion).compareTo(BigDecimal.valueOf(baseVersion)) == 1);
    }

    /**
     * Returns false when the disable list has an entry for productName whose text equals fwVersion
     * as a double, and also on any exception. That includes a fwVersion (after X.Y.Z is shortened
     * to X.Y) or listed version that Double.parseDouble rejects. A false result makes the caller
     * treat the camera as update prohibited.
     */
    private static boolean checkUpdatableVersion(byte[] xmlFileData, String productName, String fwVersion)  {
        String rt = "checkUpdatableVersion ";
        boolean flag = false;
        try {
            // Parsed before the XML, so "1.10.00" becomes "1.10" and then 1.1, which matches a
            // listed "1.1" or "1.10".
            double version = Double.parseDouble(toTwoPartVersion(fwVersion));

            // ▼ Build DocumentBuilderFactory
            DocumentBuilderFactory documentBuilderFactory =DocumentBuilderFactory.newInstance();

            // DOCTYPE宣言を拒否する（パーサーが対応している場合のみ）
            try {
                // Rejects documents with a DOCTYPE when the parser supports that feature; when it
                // does not, the exception is ignored and parsing continues without it.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }

            //コメントを読み飛ばす
            documentBuilderFactory.setIgnoringComments(true);

            //名前空間を有効にする
            documentBuilderFactory.setNamespaceAware(true);

            // ▼ Build DocumentBuilder
            DocumentBuilder dBuilder =documentBuilderFactory.newDocumentBuilder();
            // The whole downloaded byte array is parsed as one document.
            InputStream is= new ByteArrayInputStream(xmlFileData);
            // ▼ Parseのインスタンス生成
            Document doc = dBuilder.parse(is);

            // ▼ root要素の取得
            Element rootElement = doc.getDocumentElement();

            // ▼ root属性の子孫で指定したtag名の要素をすべて抽出
            NodeList productNames = rootElement.getElementsByTagName("product");

            for (int i = 0; i < productNames.getLength(); i++) {

                // ▼ 取得した要素のi番目のノードを取得
                Node pNode = productNames.item(i);

                if (pNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element productElement = (Element) pNode;

                    // getAttribute returns "" for a missing attribute, so a product without a name
                    // only matches an empty productName.
                    String strProductName = productElement.getAttribute("name");

                    if( strProductName.equals(productName) ){
                        NodeList epNodes = productElement.getChildNodes();
                        // Whitespace text children have no first child and are skipped; an element
                        // whose text is not numeric throws NumberFormatException, which lands in
                        // the final catch and returns false.
                        for (int j=0; j < epNodes.getLength(); j++){
                            Node node = epNodes.item(j).getFirstChild();
                            if (node == null) continue;
                            String strVersion = node.getNodeValue();
                            if (strVersion != null && version == Double.parseDouble(strVersion)) {
                                return false;
                            }
                        }
                    }
                }
            }
            // Reached only when the document parsed and no listed version for this product
            // equalled the camera's version.
            flag = true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "get XML File failed.", e, true);
            Log.e(LOG_TAG, rt + "get XML File failed. Err=" + e.getMessage());
        }
        return flag;
    }

    /**
     * "1.00.00" becomes "1.00" and "1.00" or "1" are returned as given. split drops trailing empty
     * parts, so "1.00." has two parts and is also returned as given. A null argument throws.
     */
    public static String toTwoPartVersion(String fwVersion) {
        String[] temp = fwVersion.split("\\.", 0);
        return temp.length > 2 ? temp[0] + "." + temp[1] : fwVersion;
    }

    /**
     * Blocks the caller until the disable list is downloaded on a separate thread and checked. It
     * returns false for null arguments, a failed download, an interrupted join or any exception.
     */
    public static boolean checkUpdatable(String productName, String fwVersion)  {
        if (productName == null || fwVersion == null) {
            return false;
        }
        String rt = "checkUpdatable ";
        // A one-element array lets the anonymous thread hand its result back, since captured
        // locals must be effectively final.
        byte[][] xmlFileData = {null};
        try {
            // XMLFILEダウンロード
            String xmlURL = S3_URL + S3_CR_DIR + DISABLE_FWUP_CAMERA_FILE;
            Thread downloadThread = new Thread() {
                public void run() {
                    xmlFileData[0] = Utils.INSTANCE.downloadFileData(xmlURL);
                }
            };
            // The download runs on a new thread so it never runs on the main thread, but join
            // still waits for it to finish.
            downloadThread.start();
            downloadThread.join();
            if (xmlFileData[0] == null) {
                PhotoGateUtil.writeLog(LOG_TAG, "XML File download failed.");
                Log.e(LOG_TAG, rt + "XML File download failed.");
                return false;
            }
            return checkUpdatableVersion(xmlFileData[0], productName, fwVersion);
        } catch (Exception e) {
            Log.e(LOG_TAG, rt + "get XML File failed. Err=" + e.getMessage());
        }
        return false;
    }

    public boolean getCameraInfoDownloaded() {
        return isCameraInfoDownloaded;
    }

    /**
     * Runs on the calling thread. It stores the raw camera info JSON in private storage, at most
     * once per process unless UIUtils requests reacquisition.
     */
    public void getXAppCameraInfoJsonFromAWS( final AWSUtilCallback callback ) {
        if( !checkNetWorkConnect() ){
            callback.complete(null);
            return;
        }

        if (isCameraInfoDownloaded && !UIUtils.isReacquisitionCameraInfo()) {
            callback.complete(null);
            return;
        }

        // Cleared before the download, so any failure leaves it false and the next call tries
        // again.
        isCameraInfoDownloaded = false;
        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        Exception lastException = null;
        try {
            String url = S3_URL + S3_CR_DIR + CAMERA_INFO_FILE;
            String json = Utils.INSTANCE.downloadJsonData(url);
            if (json == "") {
                Log.e(LOG_TAG, "getXappCameraInfoJsonFromAWS End. Get camera_info.json(XAppSupportInfo) Failed.");
                callback.complete(null);
                return;
            }

            // ファイル出力
            File outputFile = null;
            FileOutputStream fos = null;
            try {
                // getDir creates the directory when it is missing.
                File dir = context.getDir(XAPP_CAMERA_INFO_SAVE_DIR_NAME, Context.MODE_PRIVATE);
                File file = new File(dir, XAPP_CAMERA_INFO_SAVE_NAME);
                if (file.exists()) {
                    // すでに作成されているので削除
                    file.delete();
                }
                outputFile = file;
                fos = new FileOutputStream(outputFile);
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                fos.write(bytes);
                fileStatus = GET_FILE_STATUS.DOWNLOADED;
                isCameraInfoDownloaded = true;
            } catch (IOException e1) {
                PhotoGateUtil.writeLog(LOG_TAG,"getCameraInfoJsonFromAWS Output File failed.",e1,true);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException eClose) {
                    }
                }
            }

        } catch (Exception e) {
            // Only exceptions outside the file write reach the callback.
            lastException = e;
            Log.d(LOG_TAG, String.format("getCameraInfoJsonFromAWS Download Failed. Other Error: %s", e.getMessage()));
        }
        Log.d(LOG_TAG, String.format("getCameraInfoJsonFromAWS End. Download=%s",(isCameraInfoDownloaded?"Success":"Failed")));
        callback.complete(lastException);
        return;
    }

    /* カメラ情報の取得 クラウドからDLする */
    public void getCameraInfoFromAWS( final AWSUtilCallback callback ) {
        if (!checkNetWorkConnect()) {
            callback.complete(null);
            return;
        }

        Log.d(LOG_TAG, "getCameraInfoFromAWS Start.");
        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();

        Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                Exception lastException = null;
                List<CameraInfoFromAws> dataList = null;
                try{
                    String url = S3_URL + S3_CR_DIR + CAMERA_INFO_FILE;
                    String json = Utils.INSTANCE.downloadJsonData(url);
                    // JsonからList<CameraInfo>に変換して処理
                    if (json == null) {
                        // ダウンロード失敗
                        Log.e(LOG_TAG, "  getCameraInfoFromAWS End. Get camera_info.json Failed.");
                        callback.complete(null);
                        return;
                    }
                    dataList = Utils.INSTANCE.getCameraInfoList(json);
                    if (dataList == null) {
                        // Json→CameraInfoFromAwsList変換失敗
                        Log.e(LOG_TAG, "  getCameraInfoFromAWS End. Convert camera_info.json Failed.");
                        callback.complete(null);
                        return;
                    }
                }catch(Exception e){
                    lastException = e;
                    PhotoGateUtil.writeLog("AWS DownLoad","getCameraInfoFromAWS finish by error.",e,true);
                }

                // Reached with a null list only when an exception was caught, because the other
                // null cases returned above.
                if( lastException != null || dataList == null ){
                    Log.e(LOG_TAG, "  getCameraInfoFromAWS End. Err="+lastException.getMessage());
                    callback.complete(lastException);
                    return;
                }
                // ダウンロードしてきたCameraInfo情報を処理する
                final List<CameraInfoFromAws> lDataList = dataList;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "  getCameraInfoFromAWS Check Start.");
                        // Local list used both to decide which cloud entries need work and to find
                        // existing items to update in place.
                        ArrayList<CameraInfo> cameraInfoList = CategoryCameraInfoManager.getInstance().getUpdateCameraInfoArray();

                        // 取得したカメラ情報の内容が
                        // 本体に保持しているカメラ情報と更新内容が異なるものかの確認してINDEXの一覧を取得する
                        List<Integer> listUpdateCameraIndex = new ArrayList<>();
                        // Selects an index when its product is unknown locally or its record
                        // version differs, e.g. local version 3 and cloud version 4 is selected,
                        // equal versions are skipped.
                        for( int i =0; i < lDataList.size(); i++ ){
                            boolean isNewInfo = true;
                            CameraInfoFromAws dataItem = lDataList.get(i);
                            String productName = dataItem.ProductName;
                            int updateRecordVersion = dataItem.RecordVersion;

                            for( CameraInfo info : cameraInfoList ){
                                if( info.getProductName().equals(productName)){
                                    isNewInfo = false;
                                    // クラウドとアプリ側のレコードバージョンが異なる場合のみ更新する
                                    int recordVersion = info.getRecordVersion();
                                    if( recordVersion != updateRecordVersion ){
                                        listUpdateCameraIndex.add(i);
                                    }
                                    break;
                                }
                            }
                            if( isNewInfo ){
                                listUpdateCameraIndex.add(i);
                            }
                        }

                        // 更新対象カメラの画像のダウンロードを実行する
                        ArrayList<CameraInfo> listAddCameraInfo = new ArrayList<>();

                        // Checks the BODY_FW_INFO status for cancellation before each item; a
                        // failed image download stops all remaining items.
                        for( int idx : listUpdateCameraIndex ) {
                            // ダウンロードキャンセルしているかの確認を行う
                            if( getStatus( AWS_TABLE_NAME.BODY_FW_INFO ) == GET_DATA_STATUS.CANCEL ){
                                break;
                            }
                            CameraInfoFromAws item = lDataList.get(idx);
                            String productName = item.ProductName;
                            if( productName == null || productName.isEmpty()){
                                continue;
                            }

                            // 画像をカメラクラウドからダウンロードして、プライベート領域に保存
                            String fileName = item.ImageFileName;
                            String imgUrl = S3_URL + S3_CR_DIR + "img/" + fileName;
                            byte[] fileData = Utils.INSTANCE.downloadFileData(imgUrl);
                            if (fileData == null) {
                                Log.e(LOG_TAG, "download file failed. [" + fileName + "]");
                                break;
                            }

                            // リストに保持しているカメラ情報とAWS上のカメラ情報のデータの比較
                            CameraInfo newItem = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(productName);
                            for( CameraInfo cameraInfo : cameraInfoList){
                                if(cameraInfo.getProductName().equals(productName)){
                                    newItem = cameraInfo;
                                    break;
                                }
                            }
                            boolean isNewItem = false;

                            // AWS上のカメラの情報がローカルのリストに登録されていなかった場合は新規作成
                            if( newItem == null ){
                                isNewItem = true;
                                newItem = new CameraInfo();
                            }

                            newItem.setRecordVersion(item.RecordVersion);
                            newItem.setOrderNumber(item.OrderNumber);
                            newItem.setCategory1(item.Category1);
                            newItem.setCategory2(item.Category2);
                            newItem.setProductName(item.ProductName);
                            // Null send names are stored as "", so the item never holds null for
                            // these.
                            newItem.setCameraSendProductName(
                                    item.CameraSendProductName != null ? item.CameraSendProductName : "");
                            newItem.setCameraSendBLEProductName(
                                    item.CameraSendBLEProductName != null ? item.CameraSendBLEProductName : "");
                            newItem.setbSupportPhotoReceiverFunc(item.SupportPhotoReceiverFunc);
                            newItem.setbSupportPhotoViewerFunc(item.SupportPhotoViewerFunc);
                            newItem.setbSupportGPSAssistFunc(item.SupportGPSAssistFunc);
                            newItem.setbSupportRemoteFunc(item.SupportRemoteFunc);
                            newItem.setbSupportSyncDateLocationFunc(item.SupportSyncDateLocationFunc);
                            newItem.setbSupportReservedPhotoRcvFunc(item.SupportReservedPhotoRcvFunc);
                            newItem.setbSupportRemoteReleaseFunc(item.SupportRemoteReleaseFunc);
                            newItem.setbSupportRemoteFWUPFunc(item.SupportRemoteFWUPFunc);
                            newItem.setbSupportSDHotSwapFunc(item.SupportSDHotSwapFunc);
                            newItem.setXAppSupportVersion(item.XAppSupportVersion);
                            newItem.setRe_later((item.re_later));
                            newItem.setRe_earlier((item.re_earlier));

                            // ダウンロードした画像ファイルを保存する
                            boolean isSaved = true;
                            File outputFile = null;
                            FileOutputStream fos = null;
                            try {
                                // Images are saved under the private "cameraInfo" directory with
                                // the file name from the cloud entry.
                                File dir = context.getDir("cameraInfo", Context.MODE_PRIVATE);
                                File file = new File(dir, fileName);
                                if (file.exists()) {
                                    // すでに作成されているので削除
                                    file.delete();
                                }
                                outputFile = file;
                                fos = new FileOutputStream(outputFile);
                                fos.write(fileData);
                            } catch (IOException e1) {
                                Log.e(LOG_TAG, "  getCameraInfoFromAWS Check :download file save failed. [" + fileName + "]", e1);
                                isSaved = false;
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            newItem.setImageFileName(fileName);

                            // A new item is only registered if its image was saved; existing items
                            // keep their updates even when saving failed.
                            if( isNewItem == true && isSaved ){
                                newItem.setImageFileName(fileName);
                                listAddCameraInfo.add(newItem);
                            }

                        }

                        // ダウンロードキャンセルしているかの確認を行う
                        if( getStatus( AWS_TABLE_NAME.CAMERA_INFO ) == GET_DATA_STATUS.CANCEL ){
                            callback.complete(null);
                            if ( mCallBackHandler != null ) mCallBackHandler.sendEmptyMessage( AWS_EVENT_DOWNLOAD_FIN_CAMERA_INFO );
                            return;
                        }

                        // 新規に追加する場合はここで登録
                        for (CameraInfo addItem : listAddCameraInfo ) {
                          CategoryCameraInfoManager.getInstance().addNewCameraInfo(addItem);
                        }

                        callback.complete(null);
                        if ( mCallBackHandler != null ) mCallBackHandler.sendEmptyMessage( AWS_EVENT_DOWNLOAD_FIN_CAMERA_INFO );
                        Log.d(LOG_TAG, "  getCameraInfoFromAWS Check End. (Success)");
                    }
                });
                t.start();

            }
        });
        downloadThread.start();

        // Logged as soon as the thread starts, before any download has finished.
        Log.d(LOG_TAG, "getCameraInfoFromAWS End.");
    }

    /* お知らせ情報の取得 クラウドからDLする */
    public void getNewsInfoFromAWS( final AWSUtilCallback callback ) {
        if (!checkNetWorkConnect()) {
            callback.complete(null);
            return;
        }

        Log.d(LOG_TAG, "getNewsInfoFromAWS Start.");
        PhotoGateUtil.writeLog(LOG_TAG,"---> getNewsInfoFromAWS");

        final Context lContext = RemoteshooterApplication.getRemoteshooterApplicationContext();
        Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                Exception lastException = null;
                List<NewsInfoFromAws> dataInfoList = null;
                try{
                    String url = S3_URL + S3_CR_DIR + NEWS_INFO_FILE;
                    String json = Utils.INSTANCE.downloadJsonData(url);
                    if (json == "") {
                        // ダウンロード失敗
                        Log.e(LOG_TAG, "  getNewsInfoFromAWS Get News Data End. Get Json Failed.");
                        callback.complete(null);
                        return;
                    }
                    dataInfoList = Utils.INSTANCE.getNewsInfoInfoList(json);
                    if (dataInfoList == null) {
                        // Json→NewsInfoFromAwsList変換失敗
                        Log.e(LOG_TAG, "  getNewsInfoFromAWS Convert News Data End. Convert Json Failed.");
                        callback.complete(null);
                        return;
                    }
                }catch(Exception e){
                    lastException = e;
                    PhotoGateUtil.writeLog("AWS DownLoad","getNewsInfoFromAWS finish by error.",e,true);
                }

                if( lastException != null ){
                    Log.e(LOG_TAG, "  getNewsInfoFromAWS Get News Data End. Other Error. "+lastException.getMessage());
                    callback.complete(lastException);
                    return;
                }

                // お知らせ情報の内容をチェック
                final List<NewsInfoFromAws> lInfoList = dataInfoList;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "  getNewsInfoFromAWS Check Start.");

                        // クラウド側から削除されているデータを確認してローカルのデータを削除する
                        List<Integer> listDeleteOrderNumber = new ArrayList<>();
                        // Local news whose order number is absent from the cloud list is marked
                        // for deletion, e.g. local 1, 2, 3 and cloud 2, 3, 4 removes 1; an empty
                        // cloud list removes every local item.
                        List<NewsInfo> listNewsInfo = NewsInfoManager.getInstance().getNewsInfoList();
                        if( listNewsInfo.size() > 0 ){
                            for(NewsInfo info : listNewsInfo) {
                                boolean bExist = false;
                                for (NewsInfoFromAws data : lInfoList) {
                                    int orderNumber = data.OrderNumber;
                                    if (info.orderNumber == orderNumber) {
                                        bExist = true;
                                        break;
                                    }
                                }
                                if (!bExist) {
                                    listDeleteOrderNumber.add(info.orderNumber);
                                }
                            }
                        }
                        if( listDeleteOrderNumber.size() > 0 ){
                            // クラウド側からお知らせが削除されている場合はローカルのデータからも削除する
                            for (int del : listDeleteOrderNumber ){
                                NewsInfoManager.getInstance().removeNewInfo(del);
                            }

                            // お知らせのjsonファイルを保存
                            NewsInfoManager.getInstance().saveNewsInfos();
                        }

                        // 新規データのみを取得
                        if( lInfoList.isEmpty() ){
                            Log.d(LOG_TAG, "  getNewsInfoFromAWS Check End. Get News is Empty.");
                            callback.complete(null);
                            return;
                        }

                        List<Integer> isNewList = new ArrayList<>();
                        for( int i=0; i < lInfoList.size(); i++ ){
                            NewsInfoFromAws newsItem = lInfoList.get(i);
                            int orderNumber = newsItem.OrderNumber;
                            // NewsInfoManager decides which order numbers count as new, so already
                            // known items are not rewritten.
                            if( NewsInfoManager.getInstance().checkIsNewNews(orderNumber)){
                                isNewList.add(i);
                            }
                        }

                        if( isNewList.isEmpty() ){
                            Log.d(LOG_TAG, "  getNewsInfoFromAWS Check End. Checked News is Empty.");
                            callback.complete(null);
                            return;
                        }

                        // 新規お知らせのjsonデータを作成
                        for( int idx : isNewList ){
                            NewsInfoFromAws info = lInfoList.get(idx);
                            NewsInfo newItem = new NewsInfo();
                            newItem.orderNumber = info.OrderNumber;
                            // Name is DispDateStr, an underscore and the order number, e.g. "abc"
                            // and 7 give "abc_7"; the ".json" suffix is added only to the file
                            // name, not to the record's fileName.
                            String saveFileName = String.format("%s_%d",info.DispDateStr,info.OrderNumber);
                            newItem.fileName = saveFileName;

                            // 保存用のファイル名を取得
                            if( saveFileName == null || saveFileName.isEmpty() ){
                                PhotoGateUtil.writeLog(LOG_TAG,"saveFileName is null.");
                                continue;
                            }

                            if( !saveFileName.endsWith("json")){
                                saveFileName += ".json";
                            }

                            String saveContents = null;

                            PrintWriter out = null;
                            try {
                                // json作成
                                JSONObject newsJson = new JSONObject();
                                newsJson.put("DispDateStr", info.DispDateStr);
                                newsJson.put("OrderNumber", info.OrderNumber);
                                JSONObject Title = new JSONObject();
                                Title.put("Japanese",info.Title_JA);
                                Title.put("English",info.Title_EN);
                                newsJson.put("Title",Title);
                                JSONObject Message = new JSONObject();
                                Message.put("Japanese",info.BODY_JA);
                                Message.put("English",info.BODY_EN);
                                newsJson.put("Message",Message);
                                saveContents = newsJson.toString();
                                File dir = lContext.getDir("newsInfo",Context.MODE_PRIVATE);
                                File file = new File(dir, saveFileName);
                                if(file.exists()) {
                                    // すでに作成されているので削除
                                    file.delete();
                                }
                                FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
                                out = new PrintWriter(fileWriter);
                                out.write(saveContents);
                                Log.d(LOG_TAG, "  getNewsInfoFromAWS Check NewsFile Save Success. ["+saveFileName+"]");
                            } catch (Exception e1){
                                newItem.fileName = "";
                                PhotoGateUtil.writeLog(LOG_TAG,
                                        "download file save failed.: [" + saveFileName + "]",
                                        e1,
                                        true);
                                Log.d(LOG_TAG, "  getNewsInfoFromAWS Check NewsFile Save Error. "+e1.getMessage());
                                continue;
                            } finally {
                                if (out != null) {
                                    out.close();
                                }
                            }
                            // お知らせリストに追加
                            NewsInfoManager.getInstance().addNewInfo(newItem);
                        }

                        // 保存実行
                        NewsInfoManager.getInstance().saveNewsInfos();

                        PhotoGateUtil.writeLog(LOG_TAG, "<--- getNewsInfoFromAWS (Success)");
                        Log.d(LOG_TAG, "  getNewsInfoFromAWS Check End. (Success)");
                        callback.complete(null);
                    }
                });
                t.start();
            }
        });
        downloadThread.start();
        Log.d(LOG_TAG, "getNewsInfoFromAWS End.");
    }

    /**
     * Runs only with a network, a residence country set and at least a day since the last
     * completed check. It then downloads the rules on a thread and checks them on a second one,
     * leaving the first passing entry's URL in updateURL.
     */
    public void getUpdateInfoFromAWS( final AWSUtilCallback callback ) {
        if( !checkNetWorkConnect() ){
            Log.d(LOG_TAG, "getUpdateInfoFromAWS Not Start. NetWork Disconnected.");
            callback.complete(null);
            return;
        }

        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        String countryCode = Utils.INSTANCE.getCountryCode(context);
        // 居住国が未設定の場合はスルー
        if( countryCode.isEmpty() ){
            Log.d(LOG_TAG, "getUpdateInfoFromAWS Not Start. Residence No Set.");
            callback.complete(null);
            return;
        }
        // 再取得が必要かの確認
        if( !isReacquisitionUpdateInfo() ){
            Log.d(LOG_TAG, "getUpdateInfoFromAWS Not Start. No Need Reacquisition.");
            callback.complete(null);
            return;
        }

        Log.d(LOG_TAG, "getUpdateInfoFromAWS Start.");
        // スレッド開始
        new Thread(new Runnable() {
            public void run() {
                Exception lastException = null;
                List<ForcedUpdateInfo> dataInfoList = null;
                try{
                    String url = S3_URL + S3_CR_DIR + UPDATE_INFO_FILE;
                    String json = Utils.INSTANCE.downloadJsonData(url);
                    if (json == null || json.isEmpty()) {
                        // ダウンロード失敗
                        Log.e(LOG_TAG, "  getUpdateInfoFromAWS End. Get cr_update_android.json Failed.");
                        callback.complete(null);
                        return;
                    }
                    dataInfoList = Utils.INSTANCE.getForcedUpdateInfoList(json);
                    if (dataInfoList == null) {
                        // Json→ForcedUpdateInfoList変換失敗
                        Log.e(LOG_TAG, "  getUpdateInfoFromAWS End. Convert cr_update_android.json Failed.");
                        callback.complete(null);
                        return;
                    }
                }catch(Exception e){
                    lastException = e;
                    PhotoGateUtil.writeLog("AWS DownLoad","getUpdateInfoFromAWS finish by error.",e,true);
                }

                if( lastException != null ){
                    Log.e(LOG_TAG, "  getUpdateInfoFromAWS End. Err="+lastException.getMessage());
                    callback.complete(lastException);
                    return;
                }
                // 強制アップデートの必要があるか確認する
                final List<ForcedUpdateInfo> lInfoList = dataInfoList;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "  getUpdateInfoFromAWS Check Start.");

                        List<ForcedUpdateInfo> checkInfoList = new ArrayList<>();
                        for( int i=0; i < lInfoList.size(); i++ ) {
                            ForcedUpdateInfo info = lInfoList.get(i);
                            // Entries without a required version or an update URL are dropped
                            // before matching.
                            if( info.required_version.isEmpty() || info.update_url.isEmpty() ) continue;
                            checkInfoList.add(info);
                        }

                        if( checkInfoList.size() == 0 ){
                            Log.d(LOG_TAG, "  getUpdateInfoFromAWS Check End. No Update Info.");
                            callback.complete(null);
                            return;
                        }

                        Exception lastException = null;
                        // Reset before matching so a run that finds nothing leaves "" rather than
                        // a URL from an earlier run.
                        updateURL = "";
                        try {
                            // Each entry's required_version is compared against this fixed string,
                            // and only entries for which checkForcedUpdateVersion returns 2 go on.
                            final String BASE_VERSION = "4.10.2.0";
                            // The device's Android release string, compared below with the entry's
                            // minimum OS version.
                            String osVersion = Build.VERSION.RELEASE;
                            if (osVersion == null ||osVersion.isEmpty()) {
                                callback.complete(null);
                                return;
                            }

                            // 居住国
                            String countryCode = Utils.INSTANCE.getCountryCode(context);
                            if (countryCode.isEmpty()) {
                                callback.complete(null);
                                return;
                            }

                            int opResult = -1;
                            for (ForcedUpdateInfo info : checkInfoList) {
                                // 居住国の条件
                                if (!info.target_country.isEmpty() &&
                                        !info.target_country.equals("all") &&
                                        !Utils.INSTANCE.checkForcedUpdateResidence(info.target_country, countryCode)) {
                                    continue;
                                }

                                // 比較基準バージョンとの比較
                                opResult = Utils.INSTANCE.checkForcedUpdateVersion(BASE_VERSION, info.required_version, 0);
                                if (opResult != 2) {
                                    continue;
                                }

                                String targetOSVersion = info.target_os_version_or_later;

                                // target_os_version_or_laterが空の場合は無視
                                if (!targetOSVersion.isEmpty()) {
                                    opResult = Utils.INSTANCE.checkForcedUpdateVersion(osVersion, targetOSVersion, 0);
                                    if (opResult == 2) {
                                        continue;
                                    }
                                }

                                // The first entry passing every filter wins and ends the scan.
                                updateURL = info.update_url;
                                Log.d(LOG_TAG, "  getUpdateInfoFromAWS ForcedUpdate Exists.");
                                break;
                            }

                        } catch (Exception e) {
                            lastException = e;
                            Log.e(LOG_TAG, "  getUpdateInfoFromAWS Check Error. ["+lastException.getMessage()+"]");
                        }
                        // ここで終了日時を設定
                        setUpdateInfoFinishTime();
                        callback.complete(lastException);
                        Log.d(LOG_TAG, "  getUpdateInfoFromAWS Check End. (Success)");
                    }
                });
                t.start();
            }
        }).start();
        Log.d(LOG_TAG, "getUpdateInfoFromAWS End.");
    }

    public void setUpdateInfoFinishTime() {
        lastModified = new Date();
    }

    public void clearUpdateInfoFinishTime() {
        lastModified = null;
    }

    /**
     * True when no check has completed yet, or when the last one is more than a day old. Example:
     * a check at 10:00, asked again the next day at 09:59, gives false; at 10:01 it gives true.
     * Any exception yields false.
     */
    public static boolean isReacquisitionUpdateInfo() {
        boolean bRe = false;
        try {
            if (lastModified == null) {
                bRe = true;
            } else {
                // 前回の取得から1日以上経過していれば再取得する
                Date currentDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                Date queryDate = cal.getTime();
                int num = queryDate.compareTo(lastModified);
                if (num > 0) {
                    bRe = true;
                }
            }
        } catch (Exception e) {
        }

        return bRe;
    }

    /**
     * Starts only from NOT_YET and always ends in DOWNLOADED, even on error, so the camera table
     * is fetched at most once until initializeProperty resets the map.
     */
    public void startDownLoadCameraInfo( final AWSUtilCallback callBack ) {
        // テーブル取得状態の取得。NOT_YET以外ならテーブルダウンロードしない
        if( !this.isNotYet( AWS_TABLE_NAME.CAMERA_INFO ) ){
            callBack.complete(null);
            return;
        }

        // 現在のテーブルの状態をダウンロード中に変更
        updateStatus( AWS_TABLE_NAME.CAMERA_INFO , GET_DATA_STATUS.DOWNLOADING );

        AWSDownloadTask downloader = new AWSDownloadTask();
        downloader.setCallBack( new AWSUtilCallback() {
            @Override
            public void complete(Exception error) {
                // 読み込みステータスをダウンロード済みに変更
                updateStatus( AWS_TABLE_NAME.CAMERA_INFO , GET_DATA_STATUS.DOWNLOADED );
                callBack.complete(error);
            }
        });

        // Runs on the AsyncTask thread pool with the table name as its only argument.
        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWS_TABLE_NAME.CAMERA_INFO.getTableName());
    }
    /**
     * Refuses only while DOWNLOADING, so it also restarts after DOWNLOADED or CANCEL; an error
     * resets the table to NOT_YET and success marks it DOWNLOADED.
     */
    public void startDownLoadFWUpdateInfo( final AWSUtilCallback callBack ) {
        // テーブル取得状態の取得。ダウンロード中ならテーブルダウンロードしない
        if( this.isDownloading( AWS_TABLE_NAME.BODY_FW_INFO ) ){
            callBack.complete(null);
            return;
        }

        // 現在のテーブルの状態をダウンロード中に変更
        updateStatus( AWS_TABLE_NAME.BODY_FW_INFO , GET_DATA_STATUS.DOWNLOADING );

        AWSDownloadTask downloader = new AWSDownloadTask();
        downloader.setCallBack( new AWSUtilCallback() {
            @Override
            public void complete(Exception error) {
                // エラー時は未取得、成功時はダウンロード済みに変更
                updateStatus( AWS_TABLE_NAME.BODY_FW_INFO , error != null ? GET_DATA_STATUS.NOT_YET : GET_DATA_STATUS.DOWNLOADED );

                callBack.complete(error);
            }
        });

        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWS_TABLE_NAME.BODY_FW_INFO.getTableName());

    }
    /**
     * Starts only from NOT_YET and sets DOWNLOADED when the task's callback runs, whatever the
     * error, as the camera table does.
     */
    public void startDownLoadNewsInfo( final AWSUtilCallback callBack ) {
        // テーブル取得状態の取得。NOT_YET以外ならテーブルダウンロードしない
        if( !this.isNotYet( AWS_TABLE_NAME.NEWS_INFO ) ){
            callBack.complete(null);
            return;
        }

        // 現在のテーブルの状態をダウンロード中に変更
        updateStatus( AWS_TABLE_NAME.NEWS_INFO , GET_DATA_STATUS.DOWNLOADING );

        AWSDownloadTask downloader = new AWSDownloadTask();
        downloader.setCallBack( new AWSUtilCallback() {
            @Override
            public void complete(Exception error) {
                // 読み込みステータスをダウンロード済みに変更
                updateStatus( AWS_TABLE_NAME.NEWS_INFO , GET_DATA_STATUS.DOWNLOADED );

                callBack.complete(error);
            }
        });

        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWS_TABLE_NAME.NEWS_INFO.getTableName());
    }
    /**
     * Refuses only while DOWNLOADING and marks DOWNLOADED on completion whatever the error; how
     * often the check really runs is limited separately by isReacquisitionUpdateInfo inside
     * getUpdateInfoFromAWS.
     */
    public void startDownLoadUpdateInfo( final AWSUtilCallback callBack ) {
        // テーブル取得状態の取得。ダウンロード中ならテーブルダウンロードしない
        {
            if( this.isDownloading( AWS_TABLE_NAME.UPDATE_INFO ) ){
                callBack.complete(null);
                return;
            }

            // 現在のテーブルの状態をダウンロード中に変更
            updateStatus( AWS_TABLE_NAME.UPDATE_INFO , GET_DATA_STATUS.DOWNLOADING );

            AWSDownloadTask downloader = new AWSDownloadTask();
            downloader.setCallBack( new AWSUtilCallback() {
                @Override
                public void complete(Exception error) {
                    // 読み込みステータスをダウンロード済みに変更
                    updateStatus( AWS_TABLE_NAME.UPDATE_INFO , GET_DATA_STATUS.DOWNLOADED );

                    callBack.complete(error);
                }
            });
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWS_TABLE_NAME.UPDATE_INFO.getTableName());
        }
    }

}

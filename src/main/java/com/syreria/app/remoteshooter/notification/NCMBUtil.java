/*
 * Fetches app data from NIFCLOUD mobile backend tables and its file store (camera catalogue
 * entries with images, news XML files, launch-count settings, a firmware notice delay and
 * per-camera firmware records) and merges it into local managers and app storage. A single shared
 * instance keeps one status per table in NCMBResultMap. Each startDownLoad method moves its table
 * from NOT_YET to DOWNLOADING, hands the table name to an NCMBDownloadTask on the AsyncTask thread
 * pool, and sets a final status in that task's callback. startDownLoadAll resets every status and
 * chains the five downloads in a fixed order, stopping at the first error. A cancel is signalled
 * by setting statuses to CANCEL, which the firmware loop and the camera image loop check between
 * items, while backend settings are kept in the static ncmbSettingsValue.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.FWUpInfo;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.news.NewsInfo;
import com.syreria.app.remoteshooter.news.NewsInfoManager;
import com.nifcloud.mbaas.core.FindCallback;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBFile;
import com.nifcloud.mbaas.core.NCMBObject;
import com.nifcloud.mbaas.core.NCMBQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * GetInstance returns the one instance built in the static field, and the constructor is
 * package-private. Table statuses and the callback handler live on that instance, while
 * ncmbSettingsValue is static and shared across any reset.
 */
public class NCMBUtil {
    public final static int DEFINE_DOWNLOAD_TIMEOUT = 10000;

    /**
     * Table names queried directly by the fetch methods below; each equals the tableName of the
     * matching NCMB_TABLE_NAME constant, which is what the start methods hand to the download
     * task.
     */
    private static final String SETTINGS_INFO_TABLE = "SETTINGS_INFO";
    private static final String CAMERA_INFO_TABLE = "CAMERA_INFO";
    private static final String FW_UPDATE_SETTING_TABLE_NAME = "FW_UPDATE_SETTING";
    private static final String BODY_FW_INFO_TABLE_NAME = "BODY_FW_INFO_V2";
    private static final String NEWS_INFO_TABLE = "NEWS_INFO";

    /**
     * Message code posted to mCallBackHandler when the camera catalogue worker ends, whether it
     * was cancelled or not, always after the callback's complete has returned.
     */
    public final static int NCMB_EVENT_DOWNLOAD_FIN_CAMERA_INFO = 100;
    private final static String LOG_TAG = "NCMBUtil";

    /**
     * Static, so values read by getFwUpdateSettingInfo and getSettingsInfoFromNCMB survive
     * initializeProperty, which creates the holder only while it is still null.
     */
    private static NCMBSettings ncmbSettingsValue;
    private static NCMBUtil instance = new NCMBUtil();

    /**
     * Optional listener; only the camera catalogue download posts to it. initializeProperty sets
     * it back to null, so a caller that wants the message must assign it again after any reset.
     */
    public android.os.Handler mCallBackHandler = null;

    //各テーブルの取得ステータス管理
    private HashMap NCMBResultMap = new HashMap() {{
        // Filled by an instance initializer of an anonymous HashMap subclass, which runs before
        // the constructor body. updateStatus only writes keys already present, so without these
        // five puts initializeProperty would change nothing. ALL is never a key, so its status
        // reads as null.
        put(NCMB_TABLE_NAME.CAMERA_INFO, GET_DATA_STATUS.NOT_YET);
        put(NCMB_TABLE_NAME.SETTINGS_INFO, GET_DATA_STATUS.NOT_YET);
        put(NCMB_TABLE_NAME.FW_UPDATE_SETTING, GET_DATA_STATUS.NOT_YET);
        put(NCMB_TABLE_NAME.BODY_FW_INFO, GET_DATA_STATUS.NOT_YET);
        put(NCMB_TABLE_NAME.NEWS_INFO, GET_DATA_STATUS.NOT_YET);
    }};

    /**
     * A table with no entry, such as ALL, gives null here and so false from this check and from
     * the two checks below.
     */
    public boolean isNotYet(NCMBUtil.NCMB_TABLE_NAME NCMBTableName) {
        NCMBUtil.GET_DATA_STATUS status = getStatus(NCMBTableName);
        if (status == null) {
            return false;
        }
        return status == NCMBUtil.GET_DATA_STATUS.NOT_YET;
    }

    public boolean isDownloading(NCMBUtil.NCMB_TABLE_NAME NCMBTableName) {
        NCMBUtil.GET_DATA_STATUS status = getStatus(NCMBTableName);
        if (status == null) {
            return false;
        }
        return status == NCMBUtil.GET_DATA_STATUS.DOWNLOADING;
    }

    public boolean isDownLoaded(NCMBUtil.NCMB_TABLE_NAME NCMBTableName) {
        NCMBUtil.GET_DATA_STATUS status = getStatus(NCMBTableName);
        if (status == null) {
            return false;
        }
        return status == NCMBUtil.GET_DATA_STATUS.DOWNLOADED;
    }

    /**
     * The scan over enum constants is just a lookup by key; ALL, which has no map entry, and a
     * null argument both fall through to null.
     */
    private NCMBUtil.GET_DATA_STATUS getStatus(NCMBUtil.NCMB_TABLE_NAME NCMBTableName) {
        for (NCMBUtil.NCMB_TABLE_NAME key : NCMBUtil.NCMB_TABLE_NAME.values()) {
            if (key.equals(NCMBTableName)) {
                return (NCMBUtil.GET_DATA_STATUS) NCMBResultMap.get(key);
            }
        }
        return null;
    }

    /**
     * Marks every tracked table CANCEL; ALL is passed as well but ignored by updateStatus. The
     * start methods that require NOT_YET then complete at once with null until initializeProperty
     * or startDownLoadAll resets the statuses.
     */
    public void updateNSMBStatusCancel() {
        NCMB_TABLE_NAME[] keys = NCMB_TABLE_NAME.values();
        for (NCMB_TABLE_NAME key : keys) {
            updateStatus(key, GET_DATA_STATUS.CANCEL);
        }
    }

    /**
     * Tables missing from the map are silently ignored, so a new table constant also needs an
     * initial entry in NCMBResultMap.
     */
    private void updateStatus(NCMBUtil.NCMB_TABLE_NAME NCMBTableName, NCMBUtil.GET_DATA_STATUS newStatus) {
        if (NCMBResultMap.containsKey(NCMBTableName)) {
            NCMBResultMap.put(NCMBTableName, newStatus);
        }
    }
    //各テーブルの取得ステータス管理

    public interface NCMBUtilCallback {
        /**
         * Gets null on success or when a step is skipped, otherwise the backend exception; the
         * camera and news paths call it from a newly started Thread.
         */
        void complete(NCMBException e);
    }

    public abstract static class NCMBCallBackHandler extends Handler {

    }


    /**
     * Every field starts at Integer.MIN_VALUE. The firmware code only uses delayTime when it is
     * above zero, so an unread setting means no notification delay.
     */
    public class NCMBSettings {
        int delayTime;
        int photoReceiverAutoLaunchCount;
        int photoViewerAutoLaunchCount;

        int INIT_VALUE = Integer.MIN_VALUE;

        NCMBSettings() {
            initializeProperty();
        }

        void initializeProperty() {
            delayTime = INIT_VALUE;
            photoReceiverAutoLaunchCount = INIT_VALUE;
            photoViewerAutoLaunchCount = INIT_VALUE;
        }
    }

    /**
     * Status keys, and the names handed to NCMBDownloadTask; BODY_FW_INFO maps to the
     * BODY_FW_INFO_V2 table, and ALL is not tracked in NCMBResultMap.
     */
    public enum NCMB_TABLE_NAME {
        CAMERA_INFO("CAMERA_INFO", 0),
        SETTINGS_INFO("SETTINGS_INFO", 1),
        FW_UPDATE_SETTING("FW_UPDATE_SETTING", 2),
        BODY_FW_INFO("BODY_FW_INFO_V2", 3),
        NEWS_INFO("NEWS_INFO", 4),
        ALL("All", 99);

        private final String tableName;
        private final int index;

        NCMB_TABLE_NAME(String tableName, int index) {
            this.tableName = tableName;
            this.index = index;
        }

        public String getTableName() {
            return tableName;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * A table goes from NOT_YET to DOWNLOADING to DOWNLOADED, and the two firmware tables drop
     * back to NOT_YET on error; CANCEL is only set by updateNSMBStatusCancel.
     */
    public enum GET_DATA_STATUS {
        NOT_YET("Not_Yet"),
        DOWNLOADING("Downloading"),
        DOWNLOADED("Downloaded"),
        CANCEL("Cancel");

        private String status;

        GET_DATA_STATUS(String str) {
            this.status = str;
        }

        public String getStatus() {
            return status;
        }
    }

    NCMBUtil() {
        initializeProperty();
    }

    public static NCMBUtil GetInstance() {
        return instance;
    }

    /**
     * Resets the instance for reuse: the settings holder is created only once, the handler is
     * dropped and every table goes back to NOT_YET, so the guarded start methods will fetch again.
     */
    public void initializeProperty() {
        if (ncmbSettingsValue == null) {
            ncmbSettingsValue = new NCMBSettings();
        }
        mCallBackHandler = null;

        //各テーブルの取得ステータス初期化
        NCMB_TABLE_NAME[] keys = NCMB_TABLE_NAME.values();
        for (NCMB_TABLE_NAME key : keys) {
            updateStatus(key, GET_DATA_STATUS.NOT_YET);
        }
    }

    /**
     * Synchronously asks BODY_FW_INFO_V2 for rows of this product whose FWVersion is greater than
     * the camera's version, sorted highest first, and copies every BODY_FW_INFO_TABLE_COLUMNS
     * column of the first row as strings. The map is empty when no newer release exists, which the
     * caller reads as up to date; backend errors are logged and rethrown.
     */
    public HashMap<String, String> getFWBodyInfo(String strProductName, String strFwVersion) throws NCMBException {
        PhotoGateUtil.writeLog(LOG_TAG, String.format("---> getFWBodyInfo(productName : %s, fwVersion : %s)", strProductName, strFwVersion));

        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(BODY_FW_INFO_TABLE_NAME);
        query.whereEqualTo(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_PRODUCTNAME.getColumName(), strProductName);

        //3桁以上のバージョンは先頭2桁のみで比較する
        float floatFwVersion;
        // Example: "2.01.5" splits into three parts and becomes 2.01f, while "2.01", or a version
        // with no dot, is parsed whole. Only the first two parts take part in the greater-than
        // filter.
        String[] fwArray = strFwVersion.split("\\.", 0);
        if(fwArray.length > 2){
            floatFwVersion =  Float.valueOf(fwArray[0] + "." + fwArray[1]);
        }
        else {
            floatFwVersion = Float.valueOf(strFwVersion);
        }

        query.whereGreaterThan(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName(), floatFwVersion);
        query.addOrderByDescending(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName());

        HashMap<String, String> ncmbSelectResult;
        try {
            List<NCMBObject> data = query.find();
            ncmbSelectResult = new HashMap<String, String>();
            // Because of the descending order, data.get(0) holds the highest FWVersion; lower
            // releases that are still newer are ignored.
            if (data != null && data.size() != 0) {
                for (BODY_FW_INFO_TABLE_COLUMNS fwInfo : BODY_FW_INFO_TABLE_COLUMNS.values()) {
                    String strValue = data.get(0).getString(fwInfo.getColumName());
                    ncmbSelectResult.put(fwInfo.getColumName(), strValue);
                }
            }
            PhotoGateUtil.writeLog(LOG_TAG, String.format("<--- getFWBodyInfo  , ncmbSelectResult [count = %d]", ncmbSelectResult.size()));
            return ncmbSelectResult;
        } catch (NCMBException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWBodyInfo", e, true);
            throw e;
        }
    }

    /**
     * Blocks the calling thread on a find over FW_UPDATE_SETTING and reads only the first row. If
     * no row comes back or UpdateDisplayDelay is missing, delayTime keeps its previous value, at
     * first Integer.MIN_VALUE. The callback gets the NCMBException or null.
     */
    public void getFwUpdateSettingInfo(final NCMBUtilCallback callbBack) {
        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(FW_UPDATE_SETTING_TABLE_NAME);
        HashMap<String, String> ncmbSelectResult = new HashMap<>();
        NCMBException exception = null;

        try {
            List<NCMBObject> data = query.find();
            if (data != null && data.size() != 0) {
                for (FW_UPDATE_SETTING_TABLE_COLUMNS fwInfo : FW_UPDATE_SETTING_TABLE_COLUMNS.values()) {
                    String strValue = data.get(0).getString(fwInfo.getColumName());
                    ncmbSelectResult.put(fwInfo.getColumName(), strValue);
                }
            }
            String delayColumnName = FW_UPDATE_SETTING_TABLE_COLUMNS.BODY_FW_INFO_COLUM_UPDATEDISPLAYDELAY.getColumName();
            String strDelay_Time = ncmbSelectResult.get(delayColumnName);
            // Example: a stored "30" sets delayTime to 30, so later new-firmware notices are
            // spread over up to 30 minutes.
            if (strDelay_Time != null) {
                ncmbSettingsValue.delayTime = (ncmbSelectResult.containsKey(delayColumnName)) ? Integer.valueOf(strDelay_Time) : 0;
            }
        } catch (NCMBException e) {
            exception = e;
        }

        callbBack.complete(exception);
    }


    /**
     * For each paired camera, looks up the newest firmware above its version and merges it into
     * the saved FWUpInfo list. Entries for the same local name and serial are refreshed, new ones
     * get a randomly delayed notification time, and the fetched update-info XML is written for
     * them. Runs synchronously, stops at the first backend error and still saves the list before
     * passing that error on. A CANCEL on BODY_FW_INFO ends the loop, and the saved firmware list
     * and its files are then cleared.
     */
    public void getFWUpInfoFromNCMB(final NCMBUtilCallback callBack) {
        PhotoGateUtil.writeLog(LOG_TAG, "アップデート情報のチェック");
        PhotoGateUtil.writeLog(LOG_TAG, "---> getFWUpInfoFromNCMB");
        List<BTManagerService.BTCameraInfo> listPairedCameraInformations;
        listPairedCameraInformations = PhotoGateUtil.getPairedCameraInformations();
        // With no paired cameras, the saved list and the new-firmware flag are left unchanged.
        if (listPairedCameraInformations == null) {
            PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWUpInfoFromNCMB(No Data)");
            callBack.complete(null);
            return;
        }

        List<FWUpInfo> listFWUpInfo = PhotoGateUtil.getFirmwareUpdateInfo();
        if (listFWUpInfo == null) {
            listFWUpInfo = new ArrayList<FWUpInfo>();
        }

        NCMBException exception = null;
        for (BTManagerService.BTCameraInfo ci : listPairedCameraInformations) {

            // Checked before each camera, so a cancel takes effect between backend calls; results
            // for earlier cameras are then wiped by the cleanup after the loop.
            if (getStatus(NCMB_TABLE_NAME.BODY_FW_INFO) == GET_DATA_STATUS.CANCEL) {
                break;
            }

            // Cameras without a product name or firmware version cannot be queried and are skipped
            // without touching their saved entry.
            if (ci.productName == null || ci.productName.equals("")) continue;
            if (ci.firmwareVersion == null || ci.firmwareVersion.equals("")) continue;

            // 対象カメラがBLE2.0未満の場合はアップデートの対象外
            if (ci.bleProtocolVersion < 2.0) continue;

            // 対象カメラのバージョンが更新不可リストに含まれていないか
            boolean isUpdatable = checkUpdatable(ci.productName, ci.firmwareVersion);
            // checkUpdatable also returns false when its list cannot be fetched or parsed, so such
            // a failure skips this camera instead of ending the run.
            if (!isUpdatable) continue;

            HashMap<String, String> ncmbSelectResult = null;

            try {
                // A failure here ends the whole loop; remaining cameras are not checked and the
                // exception reaches the callback.
                ncmbSelectResult = getFWBodyInfo(ci.productName, ci.firmwareVersion);
            } catch (NCMBException e) {
                PhotoGateUtil.writeLog(LOG_TAG, "getFWBodyInfo failed.", null, true);
                exception = e;
                break;
            }

            // An empty map means the server has nothing above the camera's version: the first
            // saved entry with this camera's local name is dropped and the camera is skipped.
            if (ncmbSelectResult == null || ncmbSelectResult.size() == 0) {
                if (ncmbSelectResult != null) {
                    // Example: with saved names [A, B] and localName B the walk stops at index 1
                    // and removes it; a name not in the list leaves the index equal to the size,
                    // so nothing is removed.
                    int iFirmwareUpdateInfoNumber = 0;
                    for (FWUpInfo firmwareUpdateInfo : listFWUpInfo) {
                        if (firmwareUpdateInfo.strCameraName.equals(ci.localName)) {
                            break;
                        }
                        iFirmwareUpdateInfoNumber++;
                    }
                    if (iFirmwareUpdateInfoNumber < listFWUpInfo.size()) {
                        listFWUpInfo.remove(iFirmwareUpdateInfoNumber);
                    }
                }
                continue;
            }

            byte[] xmlFile = null;
            try {
                // The UpdateInfo column names a file in the backend file store; the name passes
                // through PhotoGateUtil.setFileExtension before the fetch, and a fetch error ends
                // the loop like a query error.
                String strDownLoadFileName = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_UPDATEINFO.getColumName());
                NCMBFile file = new NCMBFile(PhotoGateUtil.setFileExtension(strDownLoadFileName));

                xmlFile = file.fetch();

            } catch (NCMBException e) {
                exception = e;
                PhotoGateUtil.writeLog(LOG_TAG, "get XML File failed.", e, true);
                break;
            }


            // The scan does not stop at a match, so every saved entry matching both local name and
            // serial number is updated; only when none match is a new entry appended below.
            boolean isSameFWInfoFound = false;
            for (FWUpInfo firmwareUpdateInfo : listFWUpInfo) {

                if (firmwareUpdateInfo.strCameraName.equals(ci.localName) &&
                        firmwareUpdateInfo.strShortSerialNumber.equals(ci.serialNo)) {

                    // ファームアップデート情報を整理
                    float serverFirmware;
                    // A server version that differs from the saved one, compared as floats, counts
                    // as new: the old download folder is removed, all fields are replaced,
                    // isDisplayed is reset and a fresh notification time is drawn. An equal
                    // version only refreshes the fields and keeps the old dateDelay and
                    // isDisplayed.
                    serverFirmware = Float.valueOf(ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName()));
                    if (!Float.valueOf(firmwareUpdateInfo.strFwVersion).equals(serverFirmware)){
                        PhotoGateUtil.removeFWUpSavedDir(firmwareUpdateInfo);
                        firmwareUpdateInfo.strFwVersion = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName());
                        firmwareUpdateInfo.strFwFileName = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILENAME.getColumName());
                        firmwareUpdateInfo.lFwSize = Long.valueOf(ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILESIZE.getColumName()));
                        firmwareUpdateInfo.strMD5 = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_MD5.getColumName());
                        firmwareUpdateInfo.strURL = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_URL.getColumName());
                        firmwareUpdateInfo.strUpdateInfo = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_UPDATEINFO.getColumName());
                        firmwareUpdateInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(firmwareUpdateInfo);
                        // 新しいバージョンのため表示済みフラグをリセット
                        firmwareUpdateInfo.isDisplayed = false;

                        // ディレイ時間を算出
                        // 通知完了時間
                        Calendar notificationTimer = Calendar.getInstance();  // 通知完了時間の　カレンダーインスタンス　を作成
                        notificationTimer.setTime( new Date() );                   // 現在日時を設定
                        int delayTime = 0;
                        // 通知リリースの遅延時間設定があれば、乱数で遅延時間を算出
                        if(ncmbSettingsValue.delayTime > 0){
                            Random rnd = new Random();
                            // A changed version waits 0 to delayTime minutes inclusive; example:
                            // delayTime 30 gives nextInt(31), so 0 to 30 minutes from now.
                            delayTime = rnd.nextInt(ncmbSettingsValue.delayTime + 1); // 乱数を作成 （0 ～ 最大時間の範囲）
                            notificationTimer.add(Calendar.MINUTE, delayTime);
                        }
                        else{
                            notificationTimer.add(Calendar.MINUTE, 0);  // 最大時間：なし、便宜上0分後を設定
                        }
                        // dateDelay is an absolute time; with no positive delay setting it is
                        // simply the current time.
                        firmwareUpdateInfo.dateDelay = notificationTimer.getTime();

                        PhotoGateUtil.setIsNewFwExist(true);
                    }
                    else{
                        firmwareUpdateInfo.strFwVersion = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName());
                        firmwareUpdateInfo.strFwFileName = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILENAME.getColumName());
                        firmwareUpdateInfo.lFwSize = Long.valueOf(ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILESIZE.getColumName()));
                        firmwareUpdateInfo.strMD5 = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_MD5.getColumName());
                        firmwareUpdateInfo.strURL = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_URL.getColumName());
                        firmwareUpdateInfo.strUpdateInfo = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_UPDATEINFO.getColumName());
                    }

                    // サーバのバージョンがカメラのバージョン以下であれば保存済みのものを削除
                    if (Float.valueOf(firmwareUpdateInfo.strFwVersion) <= Float.valueOf(AWSUtil.toTwoPartVersion(ci.firmwareVersion))) {
                        // ダウンロードされているものを削除
                        if(firmwareUpdateInfo.strSaveDir != null){
                            // Reached when the stored server version is not above the camera's
                            // version as returned by AWSUtil.toTwoPartVersion. The downloaded
                            // firmware file and its folder are deleted, then the update-info file.
                            File deleteDir = new File(firmwareUpdateInfo.strSaveDir);
                            if(deleteDir.exists()){
                                String strDownLoadFileName = firmwareUpdateInfo.strURL;
                                // lastIndexOf keeps the slash, so a URL ending in "/fw/body.bin"
                                // yields "/body.bin", and File(parent, child) still resolves it
                                // inside strSaveDir. The file goes first because File.delete only
                                // removes empty directories.
                                String cameraUpdateInfoName = strDownLoadFileName.substring(strDownLoadFileName.lastIndexOf("/"));

                                File deleteFile = new File(firmwareUpdateInfo.strSaveDir, cameraUpdateInfoName);
                                if(deleteFile.exists()){
                                    PhotoGateUtil.writeLog(LOG_TAG, "ダウンロードファイルの削除");
                                    deleteFile.delete();
                                    deleteDir.delete();
                                }
                                else{
                                    deleteDir.delete();
                                }
                            }
                        }
                        // ファイルが存在している場合削除
                        PhotoGateUtil.deleteUpdateInfoFile(firmwareUpdateInfo);
                    }

                    // Records that this camera already had an entry, so no duplicate is appended
                    // after the scan.
                    isSameFWInfoFound = true;

                try {
                    // The XML is rewritten for every matched entry and the whole list is saved
                    // each time; on any failure the update-info file is removed and its path
                    // cleared, so the entry keeps no path to it.
                    if (xmlFile != null) {
                        firmwareUpdateInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(firmwareUpdateInfo);
                        PhotoGateUtil.writeUpdateInfoFile(firmwareUpdateInfo, xmlFile);
                    }
                    PhotoGateUtil.setFirmwareUpdateInfo(listFWUpInfo);
                } catch (Exception ex) {
                    PhotoGateUtil.writeLog(LOG_TAG, "ダウンロードファイル名称未登録 " + firmwareUpdateInfo.strUpdateInfo);
                    PhotoGateUtil.deleteUpdateInfoFile(firmwareUpdateInfo);
                    firmwareUpdateInfo.strSaveUpdateInfoFullPath = null;
                }
                }
            }

            // Only reached when no saved entry matched: a new entry is built from the server row,
            // and the new-firmware flag is always set.
            if (!isSameFWInfoFound) {
                FWUpInfo fwUpInfo = new FWUpInfo();

                fwUpInfo.strCameraName = ci.localName;
                fwUpInfo.strShortSerialNumber = ci.serialNo;
                fwUpInfo.strFwProductName = ci.productName;
                fwUpInfo.strFwVersion = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FWVERSION.getColumName());
                fwUpInfo.strFwFileName = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILENAME.getColumName());
                fwUpInfo.lFwSize = Long.valueOf(ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_FILESIZE.getColumName()));
                fwUpInfo.strMD5 = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_MD5.getColumName());
                fwUpInfo.strURL = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_INFO_URL.getColumName());
                fwUpInfo.strUpdateInfo = ncmbSelectResult.get(BODY_FW_INFO_TABLE_COLUMNS.BODY_FW_UPDATEINFO.getColumName());
                fwUpInfo.isDisplayed = false;

                // ディレイ時間を算出
                // 通知完了時間
                Calendar notificationTimer = Calendar.getInstance();  // 通知完了時間の　カレンダーインスタンス　を作成
                notificationTimer.setTime( new Date() );                   // 現在日時を設定
                int delayTime = 0;
                // 通知リリースの遅延時間設定があれば、乱数で遅延時間を算出
                if(ncmbSettingsValue.delayTime > 0){
                    Random rnd = new Random();
                    // New entries wait 1 to delayTime minutes; example: delayTime 30 gives
                    // nextInt(30) + 1, so 1 to 30 minutes, unlike the 0 to 30 range used for a
                    // changed version.
                    delayTime = rnd.nextInt(ncmbSettingsValue.delayTime) + 1; // 乱数を作成 （1 ～ 最大時間の範囲）
                    notificationTimer.add(Calendar.MINUTE, delayTime);
                }
                else{
                    notificationTimer.add(Calendar.MINUTE, 0);  // 最大時間：なし、便宜上0分後を設定
                }
                fwUpInfo.dateDelay = notificationTimer.getTime();

                try {
                    // Any old update-info file for this camera is removed before the new XML is
                    // written. The list saved here does not hold fwUpInfo yet; it is appended
                    // below and saved again after the loop.
                    PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                    if (xmlFile != null) {
                        // アップデート情報を保存
                        fwUpInfo.strSaveUpdateInfoFullPath = PhotoGateUtil.makeSaveUpdateInfoFullPath(fwUpInfo);
                        PhotoGateUtil.writeUpdateInfoFile(fwUpInfo, xmlFile);
                    }
                    PhotoGateUtil.setFirmwareUpdateInfo(listFWUpInfo);
                } catch (Exception ex) {
                    PhotoGateUtil.writeLog("ダウンロードファイル名称未登録", fwUpInfo.strUpdateInfo);
                    PhotoGateUtil.deleteUpdateInfoFile(fwUpInfo);
                    fwUpInfo.strSaveUpdateInfoFullPath = null;
                }
                listFWUpInfo.add(fwUpInfo);
                PhotoGateUtil.setIsNewFwExist(true);
            }
        }
        // After a cancel, the in-memory list is replaced by the saved one, then every downloaded
        // firmware file and its folder and every update-info file are deleted, and an empty list
        // is saved.
        if (getStatus(NCMB_TABLE_NAME.BODY_FW_INFO) == GET_DATA_STATUS.CANCEL) {
            listFWUpInfo = PhotoGateUtil.getFirmwareUpdateInfo();
            if (listFWUpInfo != null) {
                for (FWUpInfo firmwareUpdateInfo : listFWUpInfo) {
                    if (firmwareUpdateInfo.strSaveDir != null) {
                        File deleteDir = new File(firmwareUpdateInfo.strSaveDir);
                        if (deleteDir.exists()) {
                            String strDownLoadFileName = firmwareUpdateInfo.strURL;
                            String cameraUpdateInfoName = strDownLoadFileName.substring(strDownLoadFileName.lastIndexOf("/"));
                            File deleteFile = new File(firmwareUpdateInfo.strSaveDir, cameraUpdateInfoName);
                            if (deleteFile.exists()) {
                                PhotoGateUtil.writeLog("Reset", "ダウンロードファイルの削除");
                                deleteFile.delete();
                                deleteDir.delete();
                            } else {
                                deleteDir.delete();
                            }
                        }
                    }
                    // ファイルが存在している場合削除
                    PhotoGateUtil.deleteUpdateInfoFile(firmwareUpdateInfo);
                }
                PhotoGateUtil.writeLog("Reset", "アップデート情報の削除");
                listFWUpInfo.clear();
                PhotoGateUtil.setFirmwareUpdateInfo(listFWUpInfo);
            }
        }
        // The final list is saved on every path through the method. The new-firmware flag is only
        // cleared here when the list is empty, never for a non-empty list.
        PhotoGateUtil.setFirmwareUpdateInfo(listFWUpInfo);
        if(listFWUpInfo == null || listFWUpInfo.size() == 0){
            PhotoGateUtil.setIsNewFwExist(false);
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- getFWUpInfoFromNCMB");
        callBack.complete(exception);
    }

    /**
     * Loads the CAMERA_INFO catalogue in the background, ordered by OrderNumber descending. On a
     * new Thread it downloads the image of each new or changed product, writes it to the
     * app-private cameraInfo folder and fills CameraInfo objects. New objects reach
     * CategoryCameraInfoManager only if their image was saved and CAMERA_INFO is not CANCEL. An
     * error, null or empty result completes with the error or null without starting the thread.
     */
    public void getCameraInfoFromNCMB(final NCMBUtilCallback callBack) {

        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(CAMERA_INFO_TABLE);
        query.addOrderByDescending(CameraInfoTableColumns.ORDER_NUMBER.getName());

        query.findInBackground(new FindCallback<NCMBObject>() {
            @Override
            public void done(final List<NCMBObject> list, NCMBException e) {
                if (e == null && list != null && !list.isEmpty()) {
                    Thread imageDownloader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<CameraInfo> updateCameraInfoList = CategoryCameraInfoManager.getInstance().getUpdateCameraInfoArray();
                            List<Integer> listChangeIndex = new ArrayList<Integer>();
                            // First pass picks the record indices to download: products missing
                            // from the update list, or ones whose RecordVersion differs. Example:
                            // server A v3 and B v1 against local A v2 selects both; against local
                            // A v3 only B is selected.
                            for (int i = 0; i < list.size(); i++) {
                                NCMBObject data = list.get(i);
                                String productName = data.getString(CameraInfoTableColumns.PRODUCT_NAME.getName());
                                int recodeVersion = data.getInt(CameraInfoTableColumns.RECORD_VERSION.getName());
                                boolean isNewRecode = true;
                                for (CameraInfo info : updateCameraInfoList) {
                                    if (info.getProductName().equals(productName)) {
                                        if (info.getRecordVersion() != recodeVersion) {
                                            listChangeIndex.add(i);
                                        }
                                        isNewRecode = false;
                                        break;
                                    }
                                }
                                if (isNewRecode) {
                                    listChangeIndex.add(i);
                                }
                            }

                            ArrayList<CameraInfo> updateList = new ArrayList<CameraInfo>();
                            NCMBException exception = null;
                            for (Integer index : listChangeIndex) {

                                // Reads the BODY_FW_INFO status; updateNSMBStatusCancel sets it
                                // together with CAMERA_INFO, so a cancel stops the image downloads
                                // between records.
                                if (getStatus(NCMB_TABLE_NAME.BODY_FW_INFO) == GET_DATA_STATUS.CANCEL) {
                                    break;
                                }

                                NCMBObject data = list.get(index);
                                String productName = data.getString(CameraInfoTableColumns.PRODUCT_NAME.getName());
                                if (productName == null || productName.isEmpty()) {
                                    continue;
                                }
                                String downLoadFileName = data.getString(CameraInfoTableColumns.IMAGE_FILENAME.getName());
                                byte[] downLoadFile;
                                try {
                                    NCMBFile file = new NCMBFile(downLoadFileName);
                                    downLoadFile = file.fetch();
                                } catch (NCMBException e1) {
                                    exception = e1;
                                    e1.printStackTrace();
                                    Log.e(LOG_TAG, "download file failed.: [" + downLoadFileName + "]", e1);
                                    break;
                                }

                                CameraInfo updateInfo = null;
                                // A match in the update list takes precedence over the manager
                                // lookup; a new CameraInfo is created only when both find nothing.
                                updateInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(productName);
                                for (CameraInfo info : updateCameraInfoList) {
                                    if (info.getProductName().equals(productName)) {
                                        updateInfo = info;
                                        break;
                                    }
                                }
                                boolean isNewInfo = false;
                                if (updateInfo == null) {
                                    updateInfo = new CameraInfo();
                                    isNewInfo = true;
                                }
                                updateInfo.setRecordVersion(data.getInt(CameraInfoTableColumns.RECORD_VERSION.getName()));
                                updateInfo.setOrderNumber(data.getInt(CameraInfoTableColumns.ORDER_NUMBER.getName()));
                                updateInfo.setCategory1(data.getInt(CameraInfoTableColumns.CATEGORY1.getName()));
                                updateInfo.setCategory2(data.getInt(CameraInfoTableColumns.CATEGORY2.getName()));
                                updateInfo.setProductName(data.getString(CameraInfoTableColumns.PRODUCT_NAME.getName()));
                                String cameraSendProductName = data.getString(CameraInfoTableColumns.CAMERA_SEND_PRODUCT_NAME.getName());
                                // Missing send-name columns become empty strings, so CameraInfo
                                // never gets null for these two names.
                                if (cameraSendProductName == null) {
                                    cameraSendProductName = "";
                                }
                                updateInfo.setCameraSendProductName(cameraSendProductName);
                                String cameraSendBLEProductName = data.getString(CameraInfoTableColumns.CAMERA_SEND_BLE_PRODUCT_NAME.getName());
                                if (cameraSendBLEProductName == null) {
                                    cameraSendBLEProductName = "";
                                }
                                updateInfo.setCameraSendBLEProductName(cameraSendBLEProductName);
                                updateInfo.setbSupportPhotoReceiverFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_PHOTO_RECEIVER_FUNC.getName()));
                                updateInfo.setbSupportPhotoViewerFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_PHOTO_VIEWER_FUNC.getName()));
                                updateInfo.setbSupportGPSAssistFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_GPS_ASSIST_FUNC.getName()));
                                updateInfo.setbSupportRemoteFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_REMOTE_FUNC.getName()));
                                updateInfo.setbSupportSyncDateLocationFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_SYNC_DATE_LOCATION_FUNC.getName()));
                                updateInfo.setbSupportReservedPhotoRcvFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_RESERVED_PHOTO_RCV_FUNC.getName()));
                                updateInfo.setbSupportRemoteReleaseFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_REMOTE_RELEASE_FUNC.getName()));
                                updateInfo.setbSupportRemoteFWUPFunc(data.getBoolean(CameraInfoTableColumns.SUPPORT_REMOTE_FWUP_FUNC.getName()));
                                // SupportSDHotSwapFunc goes through the containsKey helper, so
                                // records without that column read as false.
                                updateInfo.setbSupportSDHotSwapFunc(getBoolValueFromNCMBObjectWithKey(data, CameraInfoTableColumns.SUPPORT_SD_HOT_SWAP_FUNC.getName()));

                                boolean isSave = false;
                                FileOutputStream fos = null;
                                try {
                                    // Each image is written under its backend name in the private
                                    // cameraInfo folder, replacing an older copy. A write failure
                                    // leaves isSave false, yet the image file name is still set
                                    // below.
                                    File path = context.getDir("cameraInfo", Context.MODE_PRIVATE);
                                    File file = new File(path, downLoadFileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    fos = new FileOutputStream(file);
                                    fos.write(downLoadFile);
                                    isSave = true;
                                } catch (IOException io) {
                                    isSave = false;
                                    Log.e(LOG_TAG, "download file save failed.: [" + downLoadFileName + "]", io);
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e1) {
                                        }
                                    }
                                }
                                updateInfo.setImageFileName(downLoadFileName);
                                // Products that already existed were updated through the object
                                // found above and are not re-added; only newly created infos with
                                // a written image are collected.
                                if (isNewInfo && isSave) {
                                    updateList.add(updateInfo);
                                }
                            }

                            // When CAMERA_INFO was cancelled the collected new infos are dropped,
                            // but the callback and handler message are still sent in the same
                            // order as on success.
                            if (getStatus(NCMB_TABLE_NAME.CAMERA_INFO) == GET_DATA_STATUS.CANCEL) {
                                callBack.complete(exception);
                                if (mCallBackHandler != null) {
                                    mCallBackHandler.sendEmptyMessage(NCMB_EVENT_DOWNLOAD_FIN_CAMERA_INFO);
                                }
                                return;
                            }

                            for (CameraInfo info : updateList) {
                                CategoryCameraInfoManager.getInstance().addNewCameraInfo(info);
                            }
                            callBack.complete(exception);
                            if (mCallBackHandler != null) {
                                mCallBackHandler.sendEmptyMessage(NCMB_EVENT_DOWNLOAD_FIN_CAMERA_INFO);
                            }
                        }
                    });
                    imageDownloader.start();
                } else {
                    if (e != null) {
                        PhotoGateUtil.writeLog("NCMB DownLoad", "getCameraInfoFromNCMB finish by error.", e, true);
                    } else if (list == null) {
                        PhotoGateUtil.writeLog("NCMB DownLoad", "getCameraInfoFromNCMB finish by Data is null.");
                    } else {
                        PhotoGateUtil.writeLog("NCMB DownLoad", "getCameraInfoFromNCMB finish by Data is Empty.");
                    }
                    callBack.complete(e);
                }
            }
        });
    }

    /**
     * Returns false when the record has no such column; getBoolean is only called when the key
     * exists.
     */
    private boolean getBoolValueFromNCMBObjectWithKey(NCMBObject object, String key) {
        if (object.containsKey(key)) {
            return object.getBoolean(key);
        }
        return false;
    }

    /**
     * Syncs news with NEWS_INFO in the background. On a new Thread it first removes local news
     * whose OrderNumber is no longer on the server, then downloads the XML of each entry that
     * checkIsNewNews reports as new into the private newsInfo folder. Unlike the camera path, an
     * empty server list counts as success and prunes every local entry. A query error goes
     * straight to the callback.
     */
    public void getNewsInfoFromNCMB(final NCMBUtilCallback callBack) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> getNewsInfoFromNCMB");
        final Context context = RemoteshooterApplication.getRemoteshooterApplicationContext();
        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(NEWS_INFO_TABLE);
        query.addOrderByDescending(NewsInfoTableColumns.ORDER_NUMBER.getName());

        query.findInBackground(new FindCallback<NCMBObject>() {
            @Override
            public void done(final List<NCMBObject> list, NCMBException e) {
                if (e == null && list != null) {
                    Thread newsDownLoader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<Integer> deleteOrderNumber = new ArrayList<Integer>();
                            List<NewsInfo> newInfoList = NewsInfoManager.getInstance().getNewsInfoList();
                            if (newInfoList.size() > 0) {
                                for (NewsInfo newsInfo : newInfoList) {
                                    boolean isFound = false;
                                    for (NCMBObject data : list) {
                                        int orderNumber = data.getInt(NewsInfoTableColumns.ORDER_NUMBER.getName());
                                        if (newsInfo.orderNumber == orderNumber) {
                                            isFound = true;
                                            break;
                                        }
                                    }
                                    if (!isFound) {
                                        deleteOrderNumber.add(newsInfo.orderNumber);
                                    }
                                }
                            }
                            // Saved only when something was removed; the download path saves again
                            // at its end.
                            if (deleteOrderNumber.size() > 0) {
                                for (int number : deleteOrderNumber) {
                                    NewsInfoManager.getInstance().removeNewInfo(number);
                                }
                                NewsInfoManager.getInstance().saveNewsInfos();
                            }

                            if (list.isEmpty()) {
                                callBack.complete(null);
                                return;
                            }

                            List<Integer> listNewInfoIndex = new ArrayList<Integer>();
                            for (int i = 0; i < list.size(); i++) {
                                NCMBObject data = list.get(i);
                                int orderNumber = data.getInt(NewsInfoTableColumns.ORDER_NUMBER.getName());
                                // Example: server records with OrderNumber 5, 4, 3 where only 5 is
                                // new give the index list [0].
                                if (NewsInfoManager.getInstance().checkIsNewNews(orderNumber)) {
                                    listNewInfoIndex.add(i);
                                }
                            }

                            if (listNewInfoIndex.isEmpty()) {
                                callBack.complete(null);
                                return;
                            }

                            NCMBException exception = null;
                            for (int index : listNewInfoIndex) {
                                NCMBObject data = list.get(index);
                                NewsInfo newsInfo = new NewsInfo();
                                newsInfo.orderNumber = data.getInt(NewsInfoTableColumns.ORDER_NUMBER.getName());
                                newsInfo.fileName = data.getString(NewsInfoTableColumns.NEWS_FILE_NAME.getName());

                                String downLoadFileName = newsInfo.fileName;
                                // Records without a file name are logged and skipped, not treated
                                // as errors.
                                if (downLoadFileName == null || downLoadFileName.isEmpty()) {
                                    PhotoGateUtil.writeLog(LOG_TAG, "downLoadFileName is null.");
                                    continue;
                                }
                                // Names are fetched with an xml suffix: "news05" becomes
                                // "news05.xml", while any name already ending in the letters xml
                                // is kept as is.
                                if (!downLoadFileName.endsWith("xml")) {
                                    downLoadFileName += ".xml";
                                }

                                byte[] downLoadFile;
                                try {
                                    NCMBFile file = new NCMBFile(downLoadFileName);
                                    downLoadFile = file.fetch();
                                } catch (NCMBException e1) {
                                    exception = e1;
                                    newsInfo.fileName = "";
                                    PhotoGateUtil.writeLog(LOG_TAG, "download file failed.: [" + downLoadFileName + "]", e1, true);
                                    break;
                                }

                                boolean isSave = false;
                                FileOutputStream fos = null;
                                try {
                                    File path = context.getDir("newsInfo", Context.MODE_PRIVATE);
                                    File file = new File(path, downLoadFileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    fos = new FileOutputStream(file);
                                    fos.write(downLoadFile);
                                    isSave = true;
                                } catch (IOException io) {
                                    newsInfo.fileName = "";
                                    PhotoGateUtil.writeLog(LOG_TAG, "download file save failed.: [" + downLoadFileName + "]", io, true);
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e1) {
                                        }
                                    }
                                }

                                // Only news whose file was written is added to the manager.
                                if (isSave) {
                                    NewsInfoManager.getInstance().addNewInfo(newsInfo);
                                }
                            }
                            NewsInfoManager.getInstance().saveNewsInfos();
                            PhotoGateUtil.writeLog(LOG_TAG, "<--- getNewsInfoFromNCMB (Success)");
                            callBack.complete(exception);
                        }
                    });
                    newsDownLoader.start();
                } else {
                    callBack.complete(e);
                }
            }
        });
    }

    /**
     * Blocks on a find over SETTINGS_INFO, reads both launch counts from the first row as ints and
     * passes them to PhotoGateUtil; with no row nothing changes. An NCMBException goes to the
     * callback, while any other exception while reading the row is only logged and the callback
     * gets null.
     */
    public void getSettingsInfoFromNCMB(NCMBUtilCallback callBack) {
        NCMBQuery<NCMBObject> query = new NCMBQuery<NCMBObject>(SETTINGS_INFO_TABLE);
        HashMap<String, Object> ncmbSelectResult = new HashMap<String, Object>();
        NCMBException exception = null;
        try {
            List<NCMBObject> data = query.find();
            if (data != null && data.size() != 0) {
                for (SETTINGS_INFO_COLUMS fwInfo : SETTINGS_INFO_COLUMS.values()) {
                    int intValue = data.get(0).getInt(fwInfo.getColumName());
                    ncmbSelectResult.put(fwInfo.getColumName(), intValue);
                }
            }
            if (ncmbSelectResult.size() != 0) {
                String photoReceiver = SETTINGS_INFO_COLUMS.PHOTO_RECEIVER_AUTO_LAUNCH_COUNT.getColumName();
                ncmbSettingsValue.photoReceiverAutoLaunchCount = (ncmbSelectResult.containsKey(photoReceiver)) ? (int) ncmbSelectResult.get(photoReceiver) : 0;
                String photoViewer = SETTINGS_INFO_COLUMS.PHOTO_VIEWER_AUTO_LAUNCH_COUNT.getColumName();
                ncmbSettingsValue.photoViewerAutoLaunchCount = (ncmbSelectResult.containsKey(photoViewer)) ? (int) ncmbSelectResult.get(photoViewer) : 0;
                PhotoGateUtil.setFunctionAutoLaunchCount(PhotoGateUtil.AUTO_COUNT.PHOTORECEIVER_AUTO_LAUNCH_COUNT, ncmbSettingsValue.photoReceiverAutoLaunchCount);
                PhotoGateUtil.setFunctionAutoLaunchCount(PhotoGateUtil.AUTO_COUNT.PHOTOVIEWER_AUTO_LAUNCH_COUNT, ncmbSettingsValue.photoViewerAutoLaunchCount);
            }
        } catch (NCMBException e) {
            PhotoGateUtil.writeLog("getSettingsInfoFromNCMB", "", e, true);
            exception = e;
        } catch (Exception e) {
            PhotoGateUtil.writeLog("getSettingsInfoFromNCMB", "Failed Analyze Download Data.", e, true);
        }
        callBack.complete(exception);
    }

    /**
     * Column keys in CAMERA_INFO; each is read by name, so their order here has no effect.
     */
    private enum CameraInfoTableColumns {
        RECORD_VERSION("RecordVersion"),
        CATEGORY1("Category1"),
        CATEGORY2("Category2"),
        ORDER_NUMBER("OrderNumber"),
        PRODUCT_NAME("ProductName"),
        CAMERA_SEND_PRODUCT_NAME("CameraSendProductName"),
        CAMERA_SEND_BLE_PRODUCT_NAME("CameraSendBLEProductName"),
        IMAGE_FILENAME("ImageFileName"),
        SUPPORT_PHOTO_RECEIVER_FUNC("SupportPhotoReceiverFunc"),
        SUPPORT_PHOTO_VIEWER_FUNC("SupportPhotoViewerFunc"),
        SUPPORT_GPS_ASSIST_FUNC("SupportGPSAssistFunc"),
        SUPPORT_REMOTE_FUNC("SupportRemoteFunc"),
        SUPPORT_SYNC_DATE_LOCATION_FUNC("SupportSyncDateLocationFunc"),
        SUPPORT_RESERVED_PHOTO_RCV_FUNC("SupportReservedPhotoRcvFunc"),
        SUPPORT_REMOTE_RELEASE_FUNC("SupportRemoteReleaseFunc"),
        SUPPORT_REMOTE_FWUP_FUNC("SupportRemoteFWUPFunc"),
        SUPPORT_SD_HOT_SWAP_FUNC("SupportSDHotSwapFunc");
        private String columName;

        CameraInfoTableColumns(String columnName) {
            columName = columnName;
        }

        public String getName() {
            return columName;
        }
    }

    private enum NewsInfoTableColumns {
        ORDER_NUMBER("OrderNumber"),
        NEWS_FILE_NAME("NewsFileName");
        private String columName;

        NewsInfoTableColumns(String columnName) {
            columName = columnName;
        }

        public String getName() {
            return columName;
        }
    }

    /**
     * Iterated in getSettingsInfoFromNCMB, which reads each listed column with getInt.
     */
    private enum SETTINGS_INFO_COLUMS {
        PHOTO_RECEIVER_AUTO_LAUNCH_COUNT("PhotoReceiverAutoLaunchCount"),
        PHOTO_VIEWER_AUTO_LAUNCH_COUNT("PhotoViewerAutoLaunchCount");

        private String columName;

        SETTINGS_INFO_COLUMS(String columnName) {
            columName = columnName;
        }

        public String getColumName() {
            return columName;
        }
    }

    /**
     * Iterated in getFwUpdateSettingInfo, so each constant added becomes one more string copied
     * from the first row.
     */
    public enum FW_UPDATE_SETTING_TABLE_COLUMNS {
        BODY_FW_INFO_COLUM_UPDATEDISPLAYDELAY("UpdateDisplayDelay");

        String columName;

        FW_UPDATE_SETTING_TABLE_COLUMNS(String colName) {
            columName = colName;
        }

        public String getColumName() {
            return columName;
        }
    }

    /**
     * Iterated in getFWBodyInfo to copy every column of the newest row as strings;
     * getFWUpInfoFromNCMB later parses FWVersion as a float and FileSize as a long from that map.
     */
    public enum BODY_FW_INFO_TABLE_COLUMNS {
        BODY_FW_INFO_PRODUCTNAME("ProductName"),
        BODY_FW_INFO_FWVERSION("FWVersion"),
        BODY_FW_INFO_FILENAME("FileName"),
        BODY_FW_INFO_FILESIZE("FileSize"),
        BODY_FW_INFO_MD5("MD5"),
        BODY_FW_INFO_URL("URL"),
        BODY_FW_UPDATEINFO("UpdateInfo");

        String columName;

        BODY_FW_INFO_TABLE_COLUMNS(String colName) {
            this.columName = colName;
        }

        public String getColumName() {
            return columName;
        }
    }

    /**
     * Resets every status to NOT_YET, then runs camera catalogue, settings, firmware update
     * setting, firmware info and news in that order, each started from the previous step's
     * callback. The first non-null exception goes to callBack and the remaining steps are skipped;
     * the news result is passed through as is.
     */
    public void startDownLoadAll(final NCMBUtilCallback callBack) {

        NCMB_TABLE_NAME[] keys = NCMB_TABLE_NAME.values();
        for (NCMB_TABLE_NAME key : keys) {
            updateStatus(key, GET_DATA_STATUS.NOT_YET);
        }

        startDownLoadCameraInfo(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                if (e != null) {
                    callBack.complete(e);
                    return;
                }
                startDownLoadSettingsInfo(new NCMBUtilCallback() {
                    @Override
                    public void complete(NCMBException e) {
                        if (e != null) {
                            callBack.complete(e);
                            return;
                        }
                        startDownLoadFWUpdateSetting(new NCMBUtilCallback() {
                            @Override
                            public void complete(NCMBException e) {
                                if (e != null) {
                                    callBack.complete(e);
                                    return;
                                }
                                startDownLoadFWUpdateInfo(new NCMBUtilCallback() {
                                    @Override
                                    public void complete(NCMBException e) {
                                        if (e != null) {
                                            callBack.complete(e);
                                            return;
                                        }
                                        startDownLoadNewsInfo(new NCMBUtilCallback() {
                                            @Override
                                            public void complete(NCMBException e) {
                                                callBack.complete(e);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs only from NOT_YET and otherwise completes at once with null. The status becomes
     * DOWNLOADED even on error, so this table is not fetched again until a reset.
     */
    public void startDownLoadCameraInfo(final NCMBUtilCallback callBack) {
        if (!isNotYet(NCMB_TABLE_NAME.CAMERA_INFO)) {
            callBack.complete(null); //既に通信中・終了の場合は即complete
            return;
        }
        updateStatus(NCMB_TABLE_NAME.CAMERA_INFO, GET_DATA_STATUS.DOWNLOADING);
        NCMBDownloadTask task = new NCMBDownloadTask();
        task.setCallBack(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                updateStatus(NCMB_TABLE_NAME.CAMERA_INFO, NCMBUtil.GET_DATA_STATUS.DOWNLOADED);
                callBack.complete(e);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NCMB_TABLE_NAME.CAMERA_INFO.getTableName());
    }

    public void startDownLoadSettingsInfo(final NCMBUtilCallback callBack) {
        if (!isNotYet(NCMB_TABLE_NAME.SETTINGS_INFO)) {
            callBack.complete(null); //既に通信中・終了の場合は即complete
            return;
        }
        updateStatus(NCMB_TABLE_NAME.SETTINGS_INFO, GET_DATA_STATUS.DOWNLOADING);
        NCMBDownloadTask task = new NCMBDownloadTask();
        task.setCallBack(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                updateStatus(NCMB_TABLE_NAME.SETTINGS_INFO, NCMBUtil.GET_DATA_STATUS.DOWNLOADED);
                callBack.complete(e);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NCMB_TABLE_NAME.SETTINGS_INFO.getTableName());
    }


    /**
     * Unlike the catalogue, settings and news steps, an error puts this table back to NOT_YET, so
     * a later call fetches it again.
     */
    public void startDownLoadFWUpdateSetting(final NCMBUtilCallback callBack) {
        if (!isNotYet(NCMB_TABLE_NAME.FW_UPDATE_SETTING)) {
            callBack.complete(null); //既に通信中・終了の場合は即complete
            return;
        }
        updateStatus(NCMB_TABLE_NAME.FW_UPDATE_SETTING, GET_DATA_STATUS.DOWNLOADING);
        NCMBDownloadTask task = new NCMBDownloadTask();
        task.setCallBack(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                if (e == null) {
                    updateStatus(NCMB_TABLE_NAME.FW_UPDATE_SETTING, NCMBUtil.GET_DATA_STATUS.DOWNLOADED);
                } else {
                    updateStatus(NCMB_TABLE_NAME.FW_UPDATE_SETTING, NCMBUtil.GET_DATA_STATUS.NOT_YET);
                }
                callBack.complete(e);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NCMB_TABLE_NAME.FW_UPDATE_SETTING.getTableName());
    }

    /**
     * Only DOWNLOADING blocks this step, so it runs again when the table is already DOWNLOADED or
     * CANCEL.
     */
    public void startDownLoadFWUpdateInfo(final NCMBUtilCallback callBack) {
        if (isDownloading(NCMB_TABLE_NAME.BODY_FW_INFO)) {
            callBack.complete(null); //既に通信中の場合は即complete
            return;
        }
        updateStatus(NCMB_TABLE_NAME.BODY_FW_INFO, GET_DATA_STATUS.DOWNLOADING);
        NCMBDownloadTask task = new NCMBDownloadTask();
        task.setCallBack(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                if (e == null) {
                    updateStatus(NCMB_TABLE_NAME.BODY_FW_INFO, NCMBUtil.GET_DATA_STATUS.DOWNLOADED);
                } else {
                    updateStatus(NCMB_TABLE_NAME.BODY_FW_INFO, NCMBUtil.GET_DATA_STATUS.NOT_YET);
                }
                callBack.complete(e);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NCMB_TABLE_NAME.BODY_FW_INFO.getTableName());
    }

    public void startDownLoadNewsInfo(final NCMBUtilCallback callBack) {
        if (!isNotYet(NCMB_TABLE_NAME.NEWS_INFO)) {
            callBack.complete(null); //既に通信中・終了の場合は即complete
            return;
        }
        updateStatus(NCMB_TABLE_NAME.NEWS_INFO, GET_DATA_STATUS.DOWNLOADING);
        NCMBDownloadTask task = new NCMBDownloadTask();
        task.setCallBack(new NCMBUtilCallback() {
            @Override
            public void complete(NCMBException e) {
                updateStatus(NCMB_TABLE_NAME.NEWS_INFO, NCMBUtil.GET_DATA_STATUS.DOWNLOADED);
                callBack.complete(e);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NCMB_TABLE_NAME.NEWS_INFO.getTableName());
    }


    /**
     * Returns false when the camera's firmware version is listed for its product in
     * fw_update_disable_list.xml from the backend file store, and also when either argument is
     * null or the file cannot be fetched or parsed; otherwise true. The file is fetched on every
     * call.
     */
    public static boolean checkUpdatable(String cameraid, String strFWVersion) {

        if (cameraid == null || strFWVersion == null) return false;
        //3桁以上のバージョンは先頭2桁のみで比較する
        double productFWVersion = Double.parseDouble(AWSUtil.toTwoPartVersion(strFWVersion));

        try {
            NCMBFile XmlFile = new NCMBFile("fw_update_disable_list.xml");

            byte[] XmlByteData = XmlFile.fetch();

            //Xmlからバイトデータからそのままオブジェクト展開
            DocumentBuilderFactory xmlDocBuilderFactory = DocumentBuilderFactory
                    .newInstance();

            // Comments are dropped and entity references left unexpanded while the fetched bytes
            // are parsed.
            xmlDocBuilderFactory.setIgnoringComments(true);
            xmlDocBuilderFactory.setNamespaceAware(true);
            xmlDocBuilderFactory.setExpandEntityReferences(false);

            DocumentBuilder xmlDocBuilder = xmlDocBuilderFactory
                    .newDocumentBuilder();

            Document doc;
            InputStream inputStream = new ByteArrayInputStream(XmlByteData);
            doc = xmlDocBuilder.parse(inputStream);

            // Expected shape: product elements whose name attribute equals cameraid, with child
            // elements holding version numbers as text. Whitespace text children have no first
            // child and are skipped.
            NodeList rootList = doc.getDocumentElement()
                    .getElementsByTagName("product");

            for (int i = 0; i < rootList.getLength(); i++) {
                Node node = rootList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element productElement = (Element) node;
                    String cmpCameraType = productElement.getAttribute("name");

                    if (cmpCameraType.equals(cameraid)) {
                        NodeList nodeList = productElement.getChildNodes();
                        for (int j = 0; j < nodeList.getLength(); j++) {

                            // 更新不可リストのバージョンと一致すればアップデート対象外
                            Node nodeFW = nodeList.item(j);
                            Node fileNameNode = nodeFW.getFirstChild();

                            if (fileNameNode != null) {
                                String fileName = fileNameNode.getNodeValue();
                                if (fileName != null) {
                                    // Versions are compared as doubles, so "1.10" and "1.1" both
                                    // parse to 1.1 and match each other.
                                    double cmpFWVersion = Double.parseDouble(fileName);
                                    if (productFWVersion == cmpFWVersion) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (NCMBException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "get XML File failed.", e, true);
            return false;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        }

        // Reached when no product matches or none of its listed versions equals the camera's.
        return true;
    }
}

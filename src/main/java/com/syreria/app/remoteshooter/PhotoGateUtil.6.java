package com.syreria.app.remoteshooter;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.notification.aws.CameraFWInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Helpers for firmware update information (stored as JSON and in shared preferences),
 * update info files on storage, Bluetooth and BLE capability checks, product support checks,
 * and image file validation.
 */
public class PhotoGateUtil {

    /**
     * Read once when the class is initialized; every method without a Context argument uses this
     * value.
     */
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();
    /**
     * Registered in getFirmwareUpdateInfo so int and long fields of FWUpInfo are read through
     * UNRELIABLE_INTEGER and UNRELIABLE_LONG.
     */
    static final TypeAdapterFactory UNRELIABLE_INTEGER_FACTORY = TypeAdapters.newFactory(int.class, Integer.class,
            PhotoGateUtil.UNRELIABLE_INTEGER);
    static final TypeAdapterFactory UNRELIABLE_LONG_FACTORY = TypeAdapters.newFactory(long.class, Long.class,
            PhotoGateUtil.UNRELIABLE_LONG);


    /** 言語とチャネルの組み合わせ
     */
    public enum LanguageAndChannel {
        /** 日本語*/
        JAPANESE("ja", "Japanese"),

        /** フランス語*/
        FRENCH("fr", "French"),

        /** ドイツ語*/
        GERMAN("de", "German"),

        /** スペイン語*/
        SPANISH("es", "Spanish"),

        /** イタリア語*/
        ITALIAN("it", "Italian"),

        /** 中国語*/
        CHINESE("zh", "Chinese"),

        /** 韓国語*/
        KORIAN("ko", "Korean"),

        /** ポルトガル語*/
        PORTUGUESE("pt", "Portuguese"),

        /** ロシア語*/
        RUSSIAN("ru", "Russian"),

        /** 英語*/
        ENGLISH("en", "English"),

        /** タイ語*/
        THAI("th", "Thai"),

        /** インドネシア語*/
        INDONESIA("in", "Indonesia"),

        /** テスト用*/
        TEST("ffpush", "ffpush");

        /**
         * コンストラクタ
         * @param language 言語
         * @param channel チャンネル
         */
        private LanguageAndChannel(String language, String channel) {
            this.language = language;
            this.channel = channel;
        }

        /** 言語*/
        private String language;
        /** チャンネル*/
        private String channel;

        public String getLanguage() {
            return language;
        }

        public String getChannel() {
            return channel;
        }
    }

    /** Counter Log機能に対応したプロダクト */
    public enum COUNTERLOG_SUPPORT_PRODUCT {
        /** X-E3 */
        PRODUCT_X_E3("X-E3"),
        /** X-H1 */
        PRODUCT_X_H1("X-H1"),
        /** X-T3 */
        PRODUCT_X_T3("X-T3");

        private String supportProductame;
        /**
         * コンストラクタ
         * @param supportProductame 対応プロダクト名
         */
        private COUNTERLOG_SUPPORT_PRODUCT(String supportProductame) {
            this.supportProductame = supportProductame;
        }

        /** 対応プロダクト名を取得する
         * @return 対応プロダクト名
         */
        private String getSupportProductName() {
            return supportProductame;
        }
    }

    /** 画像ダウンロード後にEOI検証対応外のプロダクト */
    public enum VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT {
        /** S8200W */
        PRODUCT_S8200W("S8200W"),
        /** S8400W */
        PRODUCT_S8400W("S8400W"),
        /** S8450W */
        PRODUCT_S8450W("S8450W"),
        /** S9400W */
        PRODUCT_S9400W("S9400W"),
        /** S9450W */
        PRODUCT_S9450W("S9450W"),
        /** S9900W */
        PRODUCT_S9900W("S9900W"),
        /** S9950W */
        PRODUCT_S9950W("S9950W"),
        ;

        /** 非対応プロダクト名 */
        private String unSupportProductName;

        /**
         * コンストラクタ
         * @param unSupportProductName EOI検証対応外プロダクト名
         */
        private VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT(String unSupportProductName){
            this.unSupportProductName = unSupportProductName;
        }

        /** 非対応プロダクト名 */
        private String getUnSupportProductName(){
            return unSupportProductName;
        }
    }

    /**
     * カレントのBLE接続対象機器情報を設定する
     * @param serial カメラの最新シリアル番号
     */
    public static void setCurrentBLETarget(Context ctx,String serial){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit() writes synchronously; its result is ignored.
        prefs.edit().putString("CurrentSerial",serial).commit();
    }

    /**
     * カレントのBLE接続対象機器のシリアル番号を取得する
     * @return カメラの最新シリアル番号
     */
    public static String getCurrentBLETargetSerial(){
        return getCurrentBLETargetSerial(ctx_target);
    }

    /**
     * カレントのBLE接続対象機器のシリアル番号を取得する
     * @return カメラの最新シリアル番号
     */
    public static String getCurrentBLETargetSerial(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // null until setCurrentBLETarget has been called.
        return prefs.getString("CurrentSerial",null);
    }

    /** CounterLogに対応したプロダクト名かを判定
     * @param productName 対応表に確認したいプロダクト名
     * @return true:対応、false:対応外
     */
    public static boolean isCounterLogSupported(String productName){
        writeLog("[CounterLog Support Check]","--->CounterLog Support Check Start");
        if (productName == null || productName.length() == 0){
            writeLog("[CounterLog Support Check]","----CounterLog is not support Product.(product Name is null)");
            writeLog("[CounterLog Support Check]","<---CounterLog Support Check Finish");
            return false;
        }

        boolean result = false;
        for (COUNTERLOG_SUPPORT_PRODUCT product : COUNTERLOG_SUPPORT_PRODUCT.values()) {
            // Exact match after upper-casing: "x-t3" matches, "X-T3 " does not.
            if (product.getSupportProductName().equals(productName.toUpperCase())){
                result = true;
                break;
            }
        }
        writeLog("[CounterLog Support Check]",String.format(Locale.JAPANESE,String.format("----CounterLog is %s support Product.(product Name is %s)",result ? "":"not" ,productName)));
        writeLog("[CounterLog Support Check]","<---CounterLog Support Check Finish");
        return result;
    }

    /**
     * Remote Shooterで使用するBluetooth機能に対応した端末か判定する。
     * @param context コンテキスト
     * @return true:対応端末 false:非対応端末
     */
    public static boolean isBluetoothSupportedDevice(Context context){

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only checks that an adapter exists, not that Bluetooth is on.
        if (adapter != null) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportedBLEPeripheral(){
        boolean isSupported = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null){
            // The advertiser is null when the device cannot advertise and also while Bluetooth is
            // switched off, so both report false.
            if (adapter.getBluetoothLeAdvertiser() != null){
                isSupported = true;
            }
        }
        return isSupported;
    }

    /** EOI検証対象のプロダクトか否かを判定する
     * @param productName チェックを行いたいプロダクト名
     * @return true:検証対象 false:検証対象外
     */
    public static boolean isSupportValidateImageCheckProduct(String productName){
        if (productName == null || productName.length() == 0){
            return true;
        }
        //対象外プロダクトと一致した場合、検証対象外とする
        boolean result = false;
        for (VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT product : VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT.values()) {
            // Matching is a substring test on the upper-cased name, so "FinePix s9900w" matches
            // S9900W and is excluded. A null or empty name counts as a product to check.
            if (productName.toUpperCase().contains(product.getUnSupportProductName())){
                result = false;
                break;
            }else {
                result = true;
            }
        }
        return result;
    }
    /**
     * jpgファイルのデータ(byte[])のSOI,EOIをチェックする
     * @param jpgFileData チェック対象jpgファイル
     * @return true:SOI,EOIあり、false:SOI,EOIなし(=異常ファイル)
     */
    public static boolean validateImageFileOnMemory(byte[] jpgFileData, int dataLen){
        byte[] SOI = {(byte)0xFF, (byte)0xD8};
        byte[] EOI = {(byte)0xFF, (byte)0xD9};
        boolean isEOK = false;
        boolean soiCheckResult = false;
        try {
            // dataLen is the number of valid bytes and may be smaller than the array. A null or
            // shorter-than-2 array is caught below and gives false.
            byte[] bufSOI = {jpgFileData[0], jpgFileData[1]};
            if (bufSOI[0] == SOI[0] && bufSOI[1] == SOI[1]) {
                soiCheckResult = true;
            }
            if (soiCheckResult) {
                byte[] bufEOI = {jpgFileData[dataLen - 2], jpgFileData[dataLen - 1]};
                if (bufEOI[0] == EOI[0] && bufEOI[1] == EOI[1]) {
                    isEOK = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // EOIを読み取れない場合はSOIの判定結果を返す
            return soiCheckResult;
        }
        // A failure while logging does not change the EOI result.
        try {
            if(!isEOK){
                writeLog("画像ファイルSOI/EOIチェック", "エラー");
            }
        }catch (Exception e){
            e.printStackTrace();
            return isEOK;
        }

        return isEOK;
    }

    /**
     * PRファイル受取用フォルダを作成（空の場合）。既にフォルダが存在していれば何もしない。
     * @return downloadDir
     */
    public static String createDownloadDir() {

        // ダウンロードするディレクトリを作成
        String downloadDir = Environment.getExternalStorageDirectory().toString() +
                "/Android/data/" + ctx_target.getPackageName()
                + "/" + dateStringFormat("%04d%02d%02d%02d%02d%02d%s");
        // ディレクトリがなければ作成
        File f = new File(downloadDir);
        if( ! f.exists() ) {
            if( ! f.mkdirs() ) {
                // Returns "" when the directory cannot be created; callers must check for it. An
                // existing directory is returned unchanged.
                downloadDir = "";
            }
        }
        return downloadDir;
    }

    /**
     * FirmwareUpdateに必要な情報を取得する
     * @return null :取得失敗時、保存されていない場合
     */
    public static List<FWUpInfo> getFirmwareUpdateInfo(){
        List<FWUpInfo> info = null;
        SharedPreferences pref = ctx_target.getSharedPreferences("FWUpInfo", Context.MODE_PRIVATE);
        try {
            Type type = new TypeToken<ArrayList<FWUpInfo>>() {}.getType();
            // The stored list keeps each short serial bare, and this method appends "_" plus the
            // product or camera name, so "1234" on disk becomes "1234_X-T3" in memory.
            // setFirmwareUpdateInfo strips it again, and the round trip depends on both sides
            // keeping this format. When nothing is stored, the empty default parses to null.
            info = new GsonBuilder()
                    .registerTypeAdapterFactory(UNRELIABLE_INTEGER_FACTORY)
                    .registerTypeAdapterFactory(UNRELIABLE_LONG_FACTORY)
                    .create().fromJson(pref.getString("FWUpInfo", ""), type);
        } catch (Exception e) {
            writeLog("getFirmwareUpdateInfo", "getFirmwareUpdateInfo Failed.", e, true);
            return null;
        }
        /**
         * 短縮シリアルNoと製品名を付け足す
         */
        if(info != null) {
            for (int i = 0; i < info.size(); i++) {
                String shortSerial = null;
                // RED cameras are suffixed with the firmware product name, others with the camera
                // name.
                if (info.get(i).isREDCamera) {
                    shortSerial = info.get(i).strShortSerialNumber + "_" + info.get(i).strFwProductName;
                } else {
                    shortSerial = info.get(i).strShortSerialNumber + "_" + info.get(i).strCameraName;
                }
                info.get(i).strShortSerialNumber = shortSerial;
            }
        }

        return info;
    }

    /**
     * FirmwareUpdateに必要な情報を保存する
     * @param info 保存するFirmwareUpdate情報
     */
    public static void setFirmwareUpdateInfo(List<FWUpInfo> info){
        //値保存

        List<FWUpInfo> setInfo = new ArrayList<FWUpInfo>();
        for (int i = 0; i < info.size(); i++) {
            // Works on clones so the caller's list keeps its suffixed serials after saving.
            FWUpInfo tmp = info.get(i).clone();
            // Every entry must carry the suffix added by getFirmwareUpdateInfo. Without "_",
            // indexOf gives -1 and substring throws. A serial that itself contains "_" is cut at
            // its first underscore.
            int index = tmp.strShortSerialNumber.indexOf("_");
            String shortSerial = tmp.strShortSerialNumber.substring(0, index);
            tmp.strShortSerialNumber = shortSerial;
            setInfo.add(tmp);
        }
        // With no context the list is neither saved nor reported to the caller, only logged.
        if(ctx_target != null) {
            SharedPreferences pref = ctx_target.getSharedPreferences("FWUpInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("FWUpInfo", new Gson().toJson(setInfo));
            editor.commit();
        } else {
            writeLog("setFirmwareUpdateInfo", "context null");
        }
    }

    //FirmwareUpdate情報比較
    private static boolean equalsFwupInformations(List<FWUpInfo> beforeData, List<FWUpInfo> afterData) {

        if(beforeData == null && afterData == null) {
            return true;
        } else if(beforeData != null && afterData == null){
            return false;
        } else if(beforeData == null && afterData != null){
            return false;
        }

        if(beforeData.size() != afterData.size()) {
            return false;
        }
        for(int i = 0; i < beforeData.size(); i++) {
            FWUpInfo before = beforeData.get(i);
            FWUpInfo after = afterData.get(i);
            if(!PhotoGateUtil.equalsString(before.strCameraName, after.strCameraName)) {
                return false;
            }
            if(!PhotoGateUtil.equalsString(before.strShortSerialNumber, after.strShortSerialNumber)) {
                return false;
            }
        }
        return true;
    }


    /**
     * FirmwareUpdateに必要な情報を取得する
     * @param cameraName カメラ名
     * @param shortSerialNum SenderID(short型に変換からの文字列)
     * @return null:見当たらない場合
     */
    public static FWUpInfo getFWUpInfo(String cameraName, String shortSerialNum){
        FWUpInfo ret = null;
        List<FWUpInfo> fwInfos = PhotoGateUtil.getFirmwareUpdateInfo();
        if (fwInfos == null) {
            return null;
        }
        for(int i = 0; i < fwInfos.size(); i++) {
            FWUpInfo info = fwInfos.get(i);
            // shortSerialNum is compared with the suffixed form from getFirmwareUpdateInfo, so it
            // must look like "1234_X-T3", not "1234". Both arguments must be non-null.
            if(cameraName.equals(info.strCameraName) && shortSerialNum.equals(info.strShortSerialNumber)) {
                ret = info;
                break;
            }
        }
        return ret;
    }

    /**
     * ダウンロードファイルを保存したディレクトリを削除する。
     * @param info ダウンロードしたFirmwareUpdate情報
     */
    public static void removeFWUpSavedDir(FWUpInfo info) {

        writeLog("PhotoGateUtil", "ダウンロードファイルの削除");

        // Json除去
        PhotoGateUtil.deleteUpdateInfoFile(info);

        if(info.strSaveDir != null) {
            File d = new File(info.strSaveDir);
            if( d.exists() ) {
                // fileName keeps the leading "/" from the URL; new File(dir, "/name") still
                // resolves inside dir. strURL must be non-null whenever the directory exists.
                int pos = info.strURL.lastIndexOf("/");
                String fileName = info.strURL.substring(pos);
                // ファイルが存在する場合は除去
                File f = new File(info.strSaveDir, fileName);
                if (f.exists()) {
                    f.delete();
                }
                // Only the file named by the URL is removed first; a directory that still holds
                // other files is not deleted.
                d.delete();
            }
        }

    }

    /**
     * 自動受信設定を取得する
     * @return true 自動受信有効
     */
    public static boolean isAutoRecieve(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        // Defaults to true when never set.
        return prefs.getBoolean("autoRecieve",true);
    }

    public static void setAutoRecieve(boolean isAuto){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        prefs.edit().putBoolean("autoRecieve",isAuto).commit();
    }

    /**
     * Serviceの稼働状態を取得する
     * @param context コンテキスト
     * @param serviceClassName チェックしたいサービスクラス名(パッケージ名含む)
     * @return true:稼働中 false 非稼働中
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will list.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        String className = null;
        for (ActivityManager.RunningServiceInfo service : services) {
            className = service.service.getClassName();
            if (serviceClassName.equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * パスで指定された領域のストレージの空き領域を取得する
     *
     * @param path 空き領域を調べるストレージのパス
     * @return -1の場合は例外発生
     */
    public static long getAvailableSize(String path) {
        long size = -1;
        try {
            StatFs statFs = new StatFs(path);
            long blockSize;
            long availableBlocks;
            blockSize = statFs.getBlockSizeLong(); // パーティションのブロックサイズ（バイト）
            availableBlocks = statFs.getAvailableBlocksLong(); // 空き領域のブロック数
            // Bytes free to the app, e.g. 4096-byte blocks × 1000 available = 4,096,000. Any
            // failure, such as a bad path, gives -1.
            size = blockSize * availableBlocks;
        } catch( Exception e ) {
            size = -1;
        }
        return size;
    }

    /**
     * ディスプレイの大きさを取得する
     * @param context コンテキスト
     * @return Point
    */
    public static Point getDisplaySize(Context context) {
        Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize;
    }

    /**
     * 画面の密度比を取得する
     * @param context コンテキスト
     * @return float
     */
    public static float getDisplayDensity(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Scale relative to 160 dpi, e.g. 2.0 on a 320 dpi screen.
        return metrics.density;
    }

    /**
     * FWアップデートの内容をJsonファイルで保存する
     * @param fwupInfo 本体から取得したFWUpdate情報
     * @param fwInfo AWSから取得したFW最新アップデート情報
     */
    public static void writeUpdateInfoFile(FWUpInfo fwupInfo, CameraFWInfo fwInfo) {
        // Without a target path nothing is written and no directory is created.
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
            return;
        }

        Log.d("PhotoGateUtil", "writeUpdateInfoFile Start. [" + fwupInfo.strSaveUpdateInfoFullPath + "]");

        PrintWriter printWriter = null;
        try {
            // Creates the update info directory, not necessarily the parent of the target file.
            File dir = new File(getUpdateInfoPath());
            if(!dir.exists()) {
                dir.mkdirs();
            }

            //各項目の取得
            JSONObject jObj = new JSONObject();
            jObj.put("ProductName", fwupInfo.strFwProductName);

            JSONObject updateInfo = new JSONObject();
            updateInfo.put("FWversion", fwupInfo.strFwVersion);
            // The keys are the channel names "Japanese" and "English", the same keys
            // getUpdateInfoFromJson reads back. The file holds {"ProductName":…,
            // "UpdateInfo":{"FWversion":…, "Japanese":…, "English":…}}.
            updateInfo.put(LanguageAndChannel.JAPANESE.getChannel(), fwInfo.UpdateInfo_JA);
            updateInfo.put(LanguageAndChannel.ENGLISH.getChannel(), fwInfo.UpdateInfo_EN);
            jObj.put("UpdateInfo", updateInfo);
            String str = jObj.toString();
            File file = new File(fwupInfo.strSaveUpdateInfoFullPath);
            //新しく作成し直すので、もともとあったファイルを削除
            if (file.exists()){
                file.delete();
            }
            // Write errors are only logged; the caller cannot tell whether the file was written.
            // Closing the PrintWriter in finally also closes this FileWriter.
            FileWriter filewrite = new FileWriter(file.getAbsolutePath());
            printWriter = new PrintWriter(filewrite);
            printWriter.write(str);
            Log.d("PhotoGateUtil", "writeUpdateInfoFile FWInfo Json Save Success.");
        } catch (FileNotFoundException e){
            Log.d("PhotoGateUtil", "writeUpdateInfoFile Err. [1]: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e){
            Log.d("PhotoGateUtil", "writeUpdateInfoFile Err. [2]: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.d("PhotoGateUtil", "writeUpdateInfoFile Err. [3]: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if(printWriter != null){
                printWriter.close();
            }
            Log.d("PhotoGateUtil", "writeUpdateInfoFile End.");
        }
    }

    /**
     * UpdateInfoを抜き出してMapに格納する
     * @param jsonStr jsonファイルの中身
     * @param FWVersionFromCamera カメラから取得したFWVer
     * @param channel 言語設定
     * @return 各項目毎のmap
     */
    public static HashMap<String, String> getUpdateInfoFromJson(final String jsonStr, final String FWVersionFromCamera, final String channel){
        Log.d("PhotoGateUtil", "getUpdateInfoFromJson Start.");
        String errStr = "";
        String strValue = errStr;
        String strProductName = errStr;
        String strFwVersion = errStr;
        try {
            final JSONObject jsonMain = new JSONObject(jsonStr);
            strProductName = jsonMain.getString("ProductName");
            // "UpdateInfo" is fetched as a string and parsed again into its own object.
            final JSONObject updateInfo = new JSONObject(jsonMain.getString("UpdateInfo"));
            strFwVersion = updateInfo.getString("FWversion");

            /**
             *  FWバージョンが最新の場合取得する
             */
            float localVersion = Float.parseFloat(strFwVersion);
            float cameraVersion = Float.parseFloat(FWVersionFromCamera);
            if (localVersion == cameraVersion) {
                //言語を識別し、日本語と英語の内容を取得する。
                if (channel.equals(LanguageAndChannel.JAPANESE.getChannel()) || channel.equals(LanguageAndChannel.ENGLISH.getChannel())) {
                    String strJa = updateInfo.getString(channel);
                    strValue = strJa;
                    strValue = getReplaceJsonString(strValue);
                }
                String strEn = updateInfo.getString(LanguageAndChannel.ENGLISH.getChannel());
                strEn = getReplaceJsonString(strEn);
                if (strValue.equals(errStr)) {
                    strValue = strEn;
                }
                // An empty English text empties the result even when the Japanese text was found,
                // so the method then returns null.
                if (strEn.equals(errStr)) {
                    strValue = errStr;
                }
            } else {
                //取得した内容と一致しない場合は保存ファイルを破棄する
                strValue = errStr;
                strFwVersion = errStr;
            }
        } catch (Exception e){
            strValue = errStr;
            Log.d("PhotoGateUtil", "getUpdateInfoFromJson Err=" + e.getMessage() );
            e.printStackTrace();
        }

        // Any parse failure, version mismatch or empty text ends here, so callers get either null
        // or a map holding all three keys.
        if(strValue.isEmpty()) {
            Log.d("PhotoGateUtil", "getUpdateInfoFromJson Err. [strValue.isEmpty()]");
            return null;
        }
        //Mapに格納する
        final HashMap<String, String> updateInfoMap = new HashMap<>();
        updateInfoMap.put("ProductName", strProductName);
        updateInfoMap.put("FWversion", strFwVersion);
        updateInfoMap.put("UpdateInfo", strValue);
        Log.d("PhotoGateUtil", "getUpdateInfoFromJson End.");
        return updateInfoMap;
    }

    /** Jsonの文字列のエスケープをリプレースする
     * @param value 置換対象の文字列
     * @return 置換結果
     */
    private static String getReplaceJsonString(String value){
        // Backslashes become ¥ first, then each ¥n becomes a real newline. A stored backslash
        // followed by n turns into a line break; other backslashes stay as ¥. A ¥n already present
        // in the text also becomes a newline.
        return value.replace("\\","¥").replace("¥n","\n");
    }

    public static HashMap<String, String> getUpdateInfo(final FWUpInfo fwupInfo) {
        HashMap<String, String> updateInfoMap = null;
        try {
            // A missing file gives "", which fails to parse inside getUpdateInfoFromJson, so the
            // result is null.
            final String jsonFromSaveFile = readUpdateInfoFile(fwupInfo);
            Log.d("AWSUtil", "Save FW File JSON=" + jsonFromSaveFile);
            updateInfoMap = getUpdateInfoFromJson(jsonFromSaveFile, fwupInfo.strFwVersion, getLaunguage(ctx_target));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfoMap;
    }

    /**
     * FW更新情報のファイルを読み込む
     *
     * @param fwupInfo フルパス
     * @return String 失敗した場合は空文字
     */
    private static String readUpdateInfoFile(FWUpInfo fwupInfo) {
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
            return "";
        }

        try {
            String filePath = fwupInfo.strSaveUpdateInfoFullPath;
            File file = new File(filePath);
            if (!file.exists()) { //ファイルが存在しない
                return "";
            }
            InputStream stream = new FileInputStream(new File(file.getAbsolutePath()));
            return UIUtils.getJson(stream);
        } catch (Exception e) {
            Log.e("", "readUpdateInfoFile failed. Err="+e.getMessage());
            return "";
        }
    }

    /** 更新情報ファイルを削除する
     * @param fwupInfo 更新情報
     */
    public static void deleteUpdateInfoFile(FWUpInfo fwupInfo){
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
         return;
        }
        File file = new File(fwupInfo.strSaveUpdateInfoFullPath);
        if (file.exists()) { //ファイルが存在する場合
            file.delete();
        }
    }

    /**
     * 更新情報をセーブするファイル名を作成
     *
     * @param fwupInfo 保存ファイル名を作成したい更新情報
     * @return String ファイル名
     */
    public static String makeUpdateInfoFileName(FWUpInfo fwupInfo) {
        //ファイル名を作製
        String dstName = fwupInfo.strShortSerialNumber + "_" + fwupInfo.strFwProductName;
        //拡張子セット
        dstName = setFileExtension(dstName);
        return dstName;
    }

    /** 拡張子を設定する
     * @param dstName jsonファイルの拡張子を追加したいファイル名
     * @return 結果出力
     */
    public static String setFileExtension(String dstName){
        // "a" becomes "a.json", "a.json" is kept, "a.txt" becomes "a.txt.json". The check is
        // case-sensitive, so "a.JSON" becomes "a.JSON.json".
        int pos = dstName.lastIndexOf(".");
        if(pos != -1) {
            //拡張子追加、違う拡張子の場合も追記
            if(!dstName.substring(pos).equals(".json")) {
                dstName += ".json";
            }
        } else {
            //無ければ追記
            dstName += ".json";
        }
        return dstName;
    }

    public static boolean isExistDetailFile(FWUpInfo fwupInfo){
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
            return false;
        }
        File file = new File(fwupInfo.strSaveUpdateInfoFullPath);
        return file.exists();
    }

    public static String getUpdateInfoPath() {
        String  savedir = Environment.getExternalStorageDirectory().toString()
                + "/Android/data/"
                + RemoteshooterApplication.getRemoteshooterApplicationContext().getPackageName()
                + "/updateInfo/";
        return savedir;
    }

}

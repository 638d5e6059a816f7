package com.syreria.app.remoteshooter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.component.mention.MentionInfo;
import com.syreria.app.remoteshooter.news.NewsInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PhotoGateUtil {
    /**
     * Captured once when the class loads. Methods that check it for null fall back to false or do
     * nothing.
     */
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();
    private static String RELATIVE_PATH = "relative_path";
    private static String IS_PENDING = "is_pending";

    public enum LanguageAndChannel {
        JAPANESE("ja", "Japanese"),
        FRENCH("fr", "French"),
        GERMAN("de", "German"),
        SPANISH("es", "Spanish"),
        ITALIAN("it", "Italian"),
        CHINESE("zh", "Chinese"),
        KORIAN("ko", "Korean"),
        PORTUGUESE("pt", "Portuguese"),
        RUSSIAN("ru", "Russian"),
        ENGLISH("en", "English"),
        THAI("th", "Thai"),
        /**
         * Locale.getLanguage() reports Indonesian with the legacy code "in", so that is the code
         * matched here.
         */
        INDONESIA("in", "Indonesia"),
        TEST("ffpush", "ffpush");


        private String language;
        private String channel;

        LanguageAndChannel(String language, String channel) {
            this.language = language;
            this.channel = channel;
        }

        public String getLanguage() {
            return this.language;
        }

        public String getChannel() {
            return this.channel;
        }
    }

    public static String makeSaveUpdateInfoFullPath(FWUpInfo fwInformation) {
        // With no update text, any earlier file is removed. The empty string tells callers that
        // there is nothing to save.
        if (fwInformation.strUpdateInfo == null || fwInformation.strUpdateInfo.isEmpty()) {
            deleteUpdateInfoFile(fwInformation);
            return "";
        }
        return getUpdateInfoPath() + makeUpdateInfoFileName(fwInformation);
    }

    public static void saveBinaryToTargetFolder(byte[] binary, String savePath, String fileName) {
        PhotoGateUtil.writeLog(getName(), "---> saveBinaryToTargetFolder");
        PhotoGateUtil.writeLog(getName(), "---- savePath : " + savePath);

        File file = new File(savePath);
        // savePath must end up as a directory. A plain file at that path is deleted first, and a
        // failed delete or mkdirs only logs and returns.
        if (file.exists() && file.isFile()) {
            PhotoGateUtil.writeLog(getName(), "--- delete File : " + savePath);
            if (file.delete()) {
                PhotoGateUtil.writeLog(getName(), "--- delete File Success");
            } else {
                PhotoGateUtil.writeLog(getName(), "--- delete File : Failed");
                PhotoGateUtil.writeLog(getName(), "<--- saveBinaryToTargetFolder");
                return;
            }
        }

        if (!file.exists()) {
            PhotoGateUtil.writeLog(getName(), "--- create Dir : " + savePath);
            if (file.mkdirs()) {
                PhotoGateUtil.writeLog(getName(), "--- create Dir Success");
            } else {
                PhotoGateUtil.writeLog(getName(), "--- create Dir Failed");
                PhotoGateUtil.writeLog(getName(), "<--- saveBinaryToTargetFolder");
                return;
            }
        }

        FileChannel fc = null;
        PhotoGateUtil.writeLog(getName(), "--- write binary Data Start");
        try {
            ByteBuffer bb = ByteBuffer.wrap(binary);
            // Byte order only affects multi-byte get/put. The channel writes the array bytes
            // unchanged.
            bb.order(ByteOrder.BIG_ENDIAN);
            // Writes into the directory at savePath, and FileOutputStream truncates any existing
            // file of the same name.
            fc = new FileOutputStream(file.getAbsolutePath() + "/" + fileName).getChannel();
            fc.write(bb);
        } catch (Exception e) {
            // Failures are only logged, and the "Finish" lines below are still written.
            PhotoGateUtil.writeLog(getName(), "--- write binary Data Failed");
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }

        PhotoGateUtil.writeLog(getName(), "--- write binary Data Finish");
        PhotoGateUtil.writeLog(getName(), "<--- saveBinaryToTargetFolder");

    }

    public static String getTerminalLaunguageSetting(Context context) {
        String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
        // 中国語かつCountryがTaiwanの場合は英語とする。
        if (Locale.CHINESE.getLanguage().equals(currentLanguage)
                && Locale.TAIWAN.getCountry().equals(context.getResources().getConfiguration().locale.getCountry())) {
            currentLanguage = Locale.ENGLISH.getLanguage();
        }
        return currentLanguage;
    }

    /**
     * サービスの起動
     *
     * @return true    起動する
     * false   起動しない
     */
    public static boolean isStartUpService() {
        if (ctx_target == null) {
            return false;
        }

        boolean isStart = false;
        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList != null) {
            for (BTManagerService.BTCameraInfo cameraInfo : btCameraList) {
                if (cameraInfo.isBLESupportCamera()) {
                    // Only read when at least one paired camera supports BLE, and it defaults to
                    // true. With no such camera the result is always false.
                    isStart = PreferenceManager.getDefaultSharedPreferences(ctx_target)
                            .getBoolean("startupService", true);
                    break;
                }
            }
        }

        return isStart;
    }

    public static void setStartUpService(boolean isStart) {
        if (ctx_target == null) {
            return;
        }

        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList != null) {
            for (BTManagerService.BTCameraInfo cameraInfo : btCameraList) {
                if (cameraInfo.isBLESupportCamera()) {
                    PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                            .putBoolean("startupService", isStart).commit();
                    return;
                }
            }
        }
        // If no paired camera supports BLE, false is stored regardless of the argument.
        isStart = false;

        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("startupService", isStart).commit();
    }

    public static boolean isStartUpServiceForceMode(Context ctx) {
        if (ctx == null) {
            return false;
        }

        boolean isStart = false;
        if (PhotoGateUtil.getPairedCameraInformations() != null
                && PhotoGateUtil.getPairedCameraInformations().size() != 0) {
            // Needs at least one paired camera, and it defaults to false.
            isStart = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("startupServiceForceMode", false);
        }

        return isStart;
    }

    public static void setStartUpServiceForceMode(Context ctx, boolean isForce) {
        if (ctx == null) {
            return;
        }

        // Without any paired camera, false is stored whatever isForce says.
        boolean isStart = false;
        if (PhotoGateUtil.getPairedCameraInformations() != null
                && PhotoGateUtil.getPairedCameraInformations().size() != 0) {
            isStart = isForce;
        }

        // ctx is only checked for null. The flag is written to the default preferences of the
        // application context.
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("startupServiceForceMode", isStart).commit();
    }

    /**
     * 言語とチャンネルの取得
     *
     * @return チャンネル名
     */
    public static String getLaunguage(Context context) {
        // デバイス言語からチャンネルを取得
        String channel = LanguageAndChannel.ENGLISH.getChannel();
        for (LanguageAndChannel lngAndChannel : LanguageAndChannel.values()) {
            if (lngAndChannel.getLanguage().equals(PhotoGateUtil.getTerminalLaunguageSetting(context))) {
                channel = lngAndChannel.getChannel();
                break;
            }
        }

        return channel;
    }


    /**
     * ギャラリー起動用Intentの取得
     *
     * @return ギャラリー起動用Intent
     */
    public static Intent getPhotoLaunchIntent(Context context, boolean isChooser) {
        // ギャラリー一覧を取得
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        List<ResolveInfo> galleryList = context.getPackageManager().queryIntentActivities(galleryIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // launcher一覧を取得
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherList = context.getPackageManager().queryIntentActivities(launchIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        List<ResolveInfo> candidateList = new ArrayList<>();
        // Collects galleries that also have a launcher entry. A package with several matching
        // activities can appear more than once.
        for (ResolveInfo launchRi : launcherList) {
            for (ResolveInfo galleryRi : galleryList) {
                if (launchRi.activityInfo.packageName.equals(galleryRi.activityInfo.packageName)) {
                    candidateList.add(launchRi);
                }
            }
        }

        // ギャラリーがない場合
        if (galleryList.size() < 1) {
            PhotoGateUtil.writeLog("ギャラリー", "ギャラリーアプリがインストールされていません");
            return null;
        }

        // ギャラリーが１つ もしくは ピッカーを使用しない場合
        else if (galleryList.size() == 1 || !isChooser) {
            Intent intent = new Intent();
            ActivityInfo galleryInfo;
            if (candidateList.size() > 0) {
                galleryInfo = candidateList.get(0).activityInfo;
            } else {
                galleryInfo = galleryList.get(0).activityInfo;
            }
            intent.setClassName(galleryInfo.packageName, galleryInfo.name);
            intent.setAction(Intent.ACTION_PICK_ACTIVITY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }

        // ピッカーを使う場合
        // ギャラリーが２つ以上の場合
        else {
            // ギャラリーピッカー呼び出し
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            Intent pickerintent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            pickerintent.putExtra(Intent.EXTRA_INTENT, intent);
            return pickerintent;
        }
    }

    /**
     * IPアドレス（xxx.xxx.xxx.xxxの形式) をInteger（ネットワークバイトオーダ）に変換
     */
    public static int convertIPAddressFromStringToInt(String serverAddress) {
        int servAddress = -1;
        try {
            String[] serverAddressArray = null;
            if (serverAddress != null) {
                // split() takes a regular expression, so the dot must be quoted. An unquoted "."
                // would match every character.
                serverAddressArray = serverAddress.split(Pattern.quote("."));
            }
            if (serverAddressArray != null && serverAddressArray.length == 4) {

                //network byte method
                servAddress = Integer.valueOf(serverAddressArray[0]) << 8;
                servAddress |= Integer.valueOf(serverAddressArray[1]);
                servAddress = servAddress << 8;
                servAddress |= Integer.valueOf(serverAddressArray[2]);
                servAddress = servAddress << 8;
                servAddress |= Integer.valueOf(serverAddressArray[3]);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("convertIPAddressFromStringToLong", String.format("Failed Convert Tartget IPAddress(%s)", serverAddress), e, true);

        }
        return servAddress;
    }

    /**
     * IPアドレス（xxx.xxx.xxx.xxxの形式) をByte配列に変換
     */
    public static byte[] convertIPAddressFromStringToByteArray(String serverAddress) {
        byte[] servAddressByteArray = null;

        try {
            String[] serverAddressArray = null;
            if (serverAddress != null) {
                serverAddressArray = serverAddress.split(Pattern.quote("."));
            }
            if (serverAddressArray != null && serverAddressArray.length == 4) {

                servAddressByteArray = new byte[4];
                // The cast keeps only the low 8 bits, so octets above 127 become negative bytes
                // (192 is stored as -64). A non-numeric octet throws, and the method returns null.
                servAddressByteArray[0] = (byte) Integer.valueOf(serverAddressArray[0]).intValue();
                servAddressByteArray[1] = (byte) Integer.valueOf(serverAddressArray[1]).intValue();
                servAddressByteArray[2] = (byte) Integer.valueOf(serverAddressArray[2]).intValue();
                servAddressByteArray[3] = (byte) Integer.valueOf(serverAddressArray[3]).intValue();
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("convertIPAddressFromStringToLong", String.format("Failed Convert Tartget IPAddress(%s)", serverAddress), e, true);

            servAddressByteArray = null;
        }
        return servAddressByteArray;
    }

    public static boolean isServiceTermAgreement() {
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getBoolean("serviceTermAgreement", false);
    }

    public static void setServiceTermAgreement(boolean isAgreement) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("serviceTermAgreement", isAgreement).commit();
    }

    public static boolean isReceveReservedPhotoReceiveFromAllCamera() {
        // This defaults to receiving from all cameras.
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getBoolean("rcvReservedPhotoReceiveAll", true);
    }

    public static void setReceveReservedPhotoReceiveFromAllCamera(boolean isAllCamera) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("rcvReservedPhotoReceiveAll", isAllCamera).commit();
    }

    public static List<CameraInfo> getCameraInfo() {
        SharedPreferences _prefs = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("CameraInfo", 0);
        Type listType = new TypeToken<ArrayList<CameraInfo>>() {
        }.getType();
        String strPrefs = _prefs.getString("CameraInfo", "");
        Gson gson = new Gson();
        // Gson returns null for the empty default string, so callers get null when nothing has
        // been stored. The same holds for the mention and news lists.
        List<CameraInfo> cameraInfoList = gson.fromJson(strPrefs, listType);
        return cameraInfoList;
    }

    public static void setCameraInfo(ArrayList<CameraInfo> cameraInfoArrayList) {
        List<CameraInfo> addCameraInfoList = new ArrayList<>();
        for (int i = 0; i < cameraInfoArrayList.size(); i++) {
            addCameraInfoList.add(cameraInfoArrayList.get(i).clone());
        }

        SharedPreferences.Editor _prefEditor = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("CameraInfo", 0).edit();
        Gson gson = new Gson();
        _prefEditor.putString("CameraInfo", gson.toJson(addCameraInfoList));
        _prefEditor.commit();
    }

    public static String getLoadCameraInfoAppVersion() {
        return PreferenceManager.getDefaultSharedPreferences(RemoteshooterApplication.getRemoteshooterApplicationContext())
                .getString("loadCameraInfoVersionKey", "0.0");
    }

    public static void setLoadCameraInfoAppVersion(String loadedVersion) {
        PreferenceManager.getDefaultSharedPreferences(RemoteshooterApplication.getRemoteshooterApplicationContext()).
                edit().putString("loadCameraInfoVersionKey", loadedVersion).commit();
    }

    public static boolean isNewImageReceived() {
        return PreferenceManager.getDefaultSharedPreferences(RemoteshooterApplication.getRemoteshooterApplicationContext())
                .getBoolean("isNewImageReceived", false);
    }

    public static void setNewReceiveImageFromCamera(boolean isNewImage) {
        PreferenceManager.getDefaultSharedPreferences(RemoteshooterApplication.getRemoteshooterApplicationContext())
                .edit().putBoolean("isNewImageReceived", isNewImage).commit();
    }

    public static List<MentionInfo> getMentionInfos() {
        SharedPreferences _prefs = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("MentionInfo", 0);
        Type listType = new TypeToken<ArrayList<MentionInfo>>() {
        }.getType();
        String strPrefs = _prefs.getString("MentionInfo", "");
        Gson gson = new Gson();
        List<MentionInfo> mentionInfos = gson.fromJson(strPrefs, listType);
        return mentionInfos;
    }

    public static MentionInfo getMentionInfo(String cameraName, String shortSerialNumber) {
        if (cameraName == null || shortSerialNumber == null) {
            return null;
        }

        List<MentionInfo> mentionInfos = PhotoGateUtil.getMentionInfos();
        if (mentionInfos == null || mentionInfos.size() == 0) {
            return null;
        }

        for (MentionInfo mentionInfo : mentionInfos) {
            if (mentionInfo.mCameraName.compareTo(cameraName) == 0
                    && mentionInfo.mShortSerialNumber.compareTo(shortSerialNumber) == 0) {
                // This returns a copy. Changes are persisted only through updateMentionInfo or
                // setMentionInfo.
                return mentionInfo.clone();
            }
        }

        return null;
    }

    public static void setMentionInfo(ArrayList<MentionInfo> mentionInfoArrayList) {
        List<MentionInfo> addMentionInfoList = new ArrayList<>();
        for (int i = 0; i < mentionInfoArrayList.size(); i++) {
            addMentionInfoList.add(mentionInfoArrayList.get(i).clone());
        }

        SharedPreferences.Editor _prefEditor = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("MentionInfo", 0).edit();
        Gson gson = new Gson();
        _prefEditor.putString("MentionInfo", gson.toJson(addMentionInfoList));
        _prefEditor.commit();
    }

    public static void updateMentionInfo(MentionInfo mentionInfo) {
        List<MentionInfo> mentionInfos = PhotoGateUtil.getMentionInfos();
        if (mentionInfos == null || mentionInfos.size() == 0) {
            PhotoGateUtil.setMentionInfo(new ArrayList<MentionInfo>() {{
                add(mentionInfo);
            }});

        } else {
            boolean isExist = false;
            for (MentionInfo info : mentionInfos) {
                if (info.mCameraName.compareTo(mentionInfo.mCameraName) == 0
                        && info.mShortSerialNumber.compareTo(mentionInfo.mShortSerialNumber) == 0) {
                    // Entries match on camera name and short serial. For an existing entry only
                    // this flag is copied, and the other fields of the argument are ignored.
                    info.mIsNeedShowPairedMention = mentionInfo.mIsNeedShowPairedMention;
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mentionInfos.add(mentionInfo);
            }

            // The whole list is rewritten each time.
            PhotoGateUtil.setMentionInfo(new ArrayList<MentionInfo>(mentionInfos));
        }
    }

    public static void deleteTargerMentionInfo(String cameraName, String shortSerialNumber) {
        List<MentionInfo> mentionInfos = PhotoGateUtil.getMentionInfos();
        if (mentionInfos == null || mentionInfos.size() == 0) {
            return;
        }

        int index = 0;
        for (MentionInfo info : mentionInfos) {
            if (info.mCameraName.compareTo(cameraName) == 0
                    && info.mShortSerialNumber.compareTo(shortSerialNumber) == 0) {
                break;
            }
            index++;
        }

        // index equals the size when nothing matched, and then nothing is written. Only the first
        // match is removed.
        if (index < mentionInfos.size()) {
            mentionInfos.remove(index);
            PhotoGateUtil.setMentionInfo(new ArrayList<>(mentionInfos));
        }
    }

    public static void setNewsInfos(List<NewsInfo> newsInfos) {
        SharedPreferences.Editor _prefEditor = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("NewsInfo", 0).edit();
        Gson gson = new Gson();
        // A null list is stored as JSON null and reads back as null.
        _prefEditor.putString("NewsInfo", gson.toJson(newsInfos));
        _prefEditor.commit();
    }

    public static List<NewsInfo> getNewsInfos() {
        SharedPreferences _prefs = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("NewsInfo", 0);
        Type listType = new TypeToken<ArrayList<NewsInfo>>() {
        }.getType();
        String strPrefs = _prefs.getString("NewsInfo", "");
        Gson gson = new Gson();
        List<NewsInfo> newsInfos = gson.fromJson(strPrefs, listType);
        return newsInfos;
    }

    public static CameraInfo getSelectCameraInfo(Context context) {
        CameraInfo cameraInfo = new CameraInfo();
        String currentSerial = PhotoGateUtil.getCurrentBLETargetSerial(context);
        for (BTManagerService.BTCameraInfo btCameraInfo : PhotoGateUtil.getPairedCameraInformations()) {
            // Without a serial match, the empty CameraInfo created above is returned.
            if (currentSerial.compareTo(btCameraInfo.serialNo) == 0) {
                cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(btCameraInfo.productName);
                break;
            }
        }
        return cameraInfo;
    }

    public static long getAvailableStorageSize() {
        String saveDestination = PhotoGateUtil.getSaveDestination();
        // A destination other than the internal files directory counts as SD storage. Its parent
        // path is measured, so "/storage/X/DCIM/Camera Remote" becomes "/storage/X/DCIM".
        if (saveDestination != null && !saveDestination.equals(PhotoGateUtil.getFilesDirPath())) {
            return getSdCardAvailableSize(saveDestination.substring(0, saveDestination.lastIndexOf('/')));
        }
        return getExteranlMemoryAvailableSize();
    }

    public static boolean canRegisterTargetProduct(String productName) {
        if (productName == null) {
            return false;
        }
        return getNextregDummySerialNumberTargetProduct(productName) != null;
    }

    /**
     * 登録済みのWiFi用ダミーシリアル番号のうち、未使用の最小番号を取得
     *
     * @return 4桁の番号。登録できない場合はnull
     */
    public static String getNextregDummySerialNumberTargetProduct(String productName) {
        if (productName == null) {
            return null;
        }

        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList == null || btCameraList.size() == 0) {
            // With no paired cameras, or no WiFi entries for this product, numbering starts at
            // "0000".
            return "0000";
        }

        CameraInfo targetCameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(productName);
        // The caller's name is replaced by the catalogue's product name, so the suffix and
        // comparison below use that spelling.
        if (targetCameraInfo != null) {
            productName = targetCameraInfo.getProductName();
        }

        List<Integer> serialNumbers = new ArrayList<>();
        for (BTManagerService.BTCameraInfo btCameraInfo : btCameraList) {
            CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance()
                    .getCameraInfoWithProductName(btCameraInfo.productName);
            // The two branches reduce to the same test, so only the product name decides the
            // match. cameraInfo being null or not makes no difference.
            if (btCameraInfo.localName.endsWith("__WiFi") && (cameraInfo == null
                    && productName.equals(btCameraInfo.productName)
                    || cameraInfo != null && productName.equals(btCameraInfo.productName))) {
                // The dummy serial is the number followed by "_<product>__WiFi". Removing that
                // suffix leaves the digits, for example "0003_X__WiFi" gives 3 when the product is
                // X. Any other remainder makes Integer.valueOf throw, and that exception leaves
                // this method.
                String suffix = String.format("_%s%s", productName, "__WiFi");
                serialNumbers.add(Integer.valueOf(btCameraInfo.serialNo.replace(suffix, "")));
            }
        }

        int registerableMax = getWlanRegisterableax();
        if (serialNumbers.size() == 0) {
            return "0000";
        }
        // When every allowed slot is already taken, no number is offered.
        if (registerableMax <= serialNumbers.size()) {
            return null;
        }

        Collections.sort(serialNumbers);
        Iterator<Integer> iterator = serialNumbers.iterator();
        int nextNumber;
        // This walks the sorted numbers until the first gap. For example, used numbers [0, 1, 3]
        // stop at 2, which is returned as "0002". With no gap, the result is one past the highest
        // number.
        for (nextNumber = 0; iterator.hasNext() && nextNumber == iterator.next().intValue(); nextNumber++) {
        }
        if (nextNumber > registerableMax) {
            return null;
        }
        return String.format("%04d", Integer.valueOf(nextNumber));
    }

    public static BTManagerService.BTCameraInfo getSelectedBTCameraInfo() {
        String currentSerial = PhotoGateUtil.getCurrentBLETargetSerial();
        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList != null) {
            for (BTManagerService.BTCameraInfo btCameraInfo : btCameraList) {
                if (btCameraInfo.serialNo.compareTo(currentSerial) == 0) {
                    return btCameraInfo;
                }
            }
        }
        return null;
    }

    public static boolean createSaveSDDir(Context context, String sdCardPath) {
        if (sdCardPath == null) {
            return false;
        }

        String targetSDPath = getTargetSDPath(sdCardPath);
        String sdVolumeName = getSDVolumeName(targetSDPath);
        boolean isSuccess = true;
        String relativePath = String.format("%s/%s", Environment.DIRECTORY_DCIM, "Camera Remote");
        File dir = new File(String.format("%s/%s", targetSDPath, relativePath));
        // If the folder is already there, no placeholder entry is created.
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }

        // 一時ファイルをMediaStoreに登録してフォルダを作成させる
        ContentValues values = new ContentValues();
        values.put("_display_name", "temp.jpg");
        values.put("mime_type", "image/jpeg");
        values.put(RELATIVE_PATH, relativePath);
        values.put(IS_PENDING, Integer.valueOf(1));
        ContentResolver resolver = context.getContentResolver();
        // MediaStore creates the RELATIVE_PATH folder on the volume when it inserts a pending
        // item. The volume name is lower-cased before building the content URI.
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(sdVolumeName.toLowerCase()), values);
        try {
            // Opening with "rwt" makes the provider create the file itself, so the folder exists
            // on disk.
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "rwt", null);
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        values.clear();
        values.put(IS_PENDING, Integer.valueOf(0));
        // Only the placeholder row and its file are removed. The created folder is kept.
        resolver.delete(uri, null, null);
        return isSuccess;
    }
}

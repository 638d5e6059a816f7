package com.syreria.app.remoteshooter;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class PhotoGateUtil {

    /**
     * Each folder starts with "/" so it can be appended directly to a storage root.
     */
    public static final String RECEIVE_FOLDER_ANDROID10 = String.format("/%s", "fujifilm/Camera Remote");
    public static final String RECEIVE_FOLDER = String.format("/%s", Environment.DIRECTORY_PICTURES + "/Camera Remote");

    /**
     * Read once when the class loads; every preference helper and the one-argument
     * setCurrentBLETarget use this context.
     */
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();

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
         * "in" is the code Java's Locale reports for Indonesian, so the match needs it rather than
         * "id".
         */
        INDONESIA("in", "Indonesia"),
        TEST("ffpush", "ffpush");

        private String language;
        private String channel;

        private LanguageAndChannel(String language, String channel) {
            this.language = language;
            this.channel = channel;
        }

        public String getLanguage() {
            return language;
        }

        public String getChannel() {
            return this.channel;
        }
    }

    /**
     * Maps a raw property value to its display label. Unknown properties give null; 20496, 53290
     * and 53291 give an empty map, which is not the same as null.
     */
    public static HashMap<Long, String> createPropertyValues(Context context, int cameraProperty) {
        HashMap<Long, String> hashMap = new HashMap<Long, String>();
        switch (cameraProperty) {
            case 53249:
                hashMap.put(1L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_PROVIA));
                hashMap.put(2L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_VELVIA));
                hashMap.put(3L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ASTIA));
                hashMap.put(4L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_BW));
                hashMap.put(5L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_SEPIA));
                hashMap.put(6L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_NEG_HI));
                hashMap.put(7L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_NEG_STD));
                hashMap.put(8L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_BW_Y));
                hashMap.put(9L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_BW_R));
                hashMap.put(10L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_BW_G));
                hashMap.put(11L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_CLASSICCHROME));
                hashMap.put(20L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_REALA));
                hashMap.put(17L, context.getString(R.string.M_TITLE_FILMSIM_CLASSICNEG));
                hashMap.put(16L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ETERNA));
                hashMap.put(12L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ACROS));
                hashMap.put(13L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ACROS_Y));
                hashMap.put(14L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ACROS_R));
                hashMap.put(15L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FS_ACROS_G));
                hashMap.put(18L, context.getString(R.string.M_TITLE_FILMSIM_BLEACHBYPASS));
                hashMap.put(19L, context.getString(R.string.M_TITLE_FILMSIM_NOSTALGICNEG));
                break;

            case 53273:
                hashMap.put(0L, "動画撮影ボタン無");
                hashMap.put(1L, "動画撮影ボタン有");
                // this property yields no map
                hashMap = null;
                break;

            case 20490:
                hashMap.put(1L, "MF");
                hashMap.put(32769L, "シングルAF");
                hashMap.put(32770L, "コンティニュアスAF");
                break;

            case 20494:
                // Keys are parsed as unsigned hex, so "ffff8001" becomes the positive long
                // 4294934529; a value read as a signed int must be widened without sign extension
                // to match.
                hashMap.put(Long.parseLong("0001", 16), "Manual(Mモード)");
                hashMap.put(Long.parseLong("0002", 16), "Program(Pモード)");
                hashMap.put(Long.parseLong("0003", 16), "AperturePriority(Aモード)");
                hashMap.put(Long.parseLong("0004", 16), "ShutterPriority(Sモード)");
                hashMap.put(Long.parseLong("0006", 16), "AUTOモード");
                hashMap.put(Long.parseLong("ffff8001", 16), "EXRモード");
                hashMap.put(Long.parseLong("ffff8002", 16), "SPモード");
                hashMap.put(Long.parseLong("ffff8003", 16), "動画モード");
                hashMap.put(Long.parseLong("ffff8004", 16), "Advモード");
                hashMap.put(Long.parseLong("ffff8005", 16), "SRAUTO");
                hashMap.put(Long.parseLong("ffff8006", 16), "カスタムモード");
                hashMap.put(Long.parseLong("ffff8007", 16), "カスタム1モード");
                hashMap.put(Long.parseLong("ffff8008", 16), "カスタム2モード");
                break;

            case 20492:
                hashMap.put(0L, "Undefined");
                hashMap.put(1L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_AUTO));
                hashMap.put(2L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_OFF));
                hashMap.put(3L, "Fill Flash(日中シンクロ)");
                hashMap.put(4L, "Red eye auto(赤目自動)");
                hashMap.put(5L, "Red eye fill(赤目シンクロ)");
                hashMap.put(6L, "External Sync(外部フラッシュ)");
                hashMap.put(32769L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_ON));
                hashMap.put(32770L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_REDEYE));
                hashMap.put(32771L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_REDEYE_ON));
                hashMap.put(32772L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_REDEYE_SYNC));
                hashMap.put(32773L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_REDEYE_REAR));
                hashMap.put(32774L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_SLOW_SYNC));
                hashMap.put(32775L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_REAR_SYNC));
                hashMap.put(32776L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_COMMANDER));
                hashMap.put(32777L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_DISABLE));
                hashMap.put(32778L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_FLASH_ENABLE));
                break;

            case 20485:
                hashMap.put(32782L, context.getString(R.string.M_VALM_WB_AUTOA));
                hashMap.put(32781L, context.getString(R.string.M_VALM_WB_AUTOW));
                hashMap.put(2L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_AUTO));
                hashMap.put(32780L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_CUSTOM));
                hashMap.put(32776L, "カスタムホワイトバランス１");
                hashMap.put(32777L, "カスタムホワイトバランス２");
                hashMap.put(32779L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_KELVIN));
                hashMap.put(4L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_CLEAR_SKY));
                hashMap.put(32774L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_SHUDOW));
                hashMap.put(32769L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_FLUORESCENT1));
                hashMap.put(32770L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_FLUORESCENT2));
                hashMap.put(32771L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_FLUORESCENT3));
                hashMap.put(6L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_LIGHTBULBE));
                hashMap.put(32778L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_WB_WATAER));
                break;

            case 20498:
                hashMap.put(0L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_TIMER_OFF));
                hashMap.put(1L, "1000 msec");
                hashMap.put(2L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_TIMER_2SEC));
                hashMap.put(3L, "5000 msec");
                hashMap.put(4L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_TIMER_10SEC));
                break;

            case 20496:
                break;

            case 53290:
                break;

            case 53291:
                break;

            case 53277:
                hashMap.put(1L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_MACRO_OFF));
                hashMap.put(2L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_MACRO_ON));
                hashMap.put(3L, context.getString(R.string.CAMERAPROPERTY_CONTENTS_SUPERMACRO_ON));
                break;

            default:
                hashMap = null;
                break;
        }

        return hashMap;
    }

    public static String getISOString(int isoVal, boolean isAuto) {
        String strIso = "";
        // -1 is checked first; its top bits are 11, so it would not reach the auto branch anyway.
        if (isoVal == -1) {
            strIso = "AUTO";
        } else if ((isoVal & 0xC0000000) == 0x80000000) {
            // Top two bits 10 mark an auto value; the shifts sign-extend the low 16 bits. Example:
            // 0x80000190 gives 400, shown as "400" when isAuto is true and "AUTO(400)" when false.
            int num = isoVal << 16 >> 16;
            if (isAuto) {
                strIso = String.valueOf(num);
            } else {
                strIso = "AUTO" + "(" + String.valueOf(num) + ")";
            }
        } else if ((isoVal & 0xC0000000) == 0x40000000) {
            // Top two bits 01 mark an extended value; clearing bit 30 leaves the number. Example:
            // 0x40000064 gives "L100" and 0x40006400 gives "H25600"; exactly 400 still counts as
            // L.
            isoVal ^= 0x40000000;
            if (isoVal <= 400) {
                strIso = "L" + String.valueOf(isoVal);
            } else {
                strIso = "H" + String.valueOf(isoVal);
            }
        } else {
            // Plain values, and any top-bits-11 value other than -1, print as signed decimal.
            strIso = String.valueOf(isoVal);
        }

        return strIso;
    }

    public static String getLanguageChannel(Context context, boolean isDebugMode) {
        String language = null;
        // Debug mode forces the "ffpush" language so the lookup lands on the TEST channel.
        if (!isDebugMode) {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } else {
            language = LanguageAndChannel.TEST.language;
        }
        String channel = null;
        l:
        for (LanguageAndChannel lac : LanguageAndChannel.values()) {
            if (language.equals(lac.getLanguage())) {
                // For Chinese, the country TW leaves channel null, so the loop still stops and the
                // English fallback below applies.
                if (language.equals(LanguageAndChannel.CHINESE.language)) {
                    String country = context.getResources().getConfiguration().locale.getCountry();
                    if (!country.equals("TW")) {
                        channel = lac.getChannel();
                    }
                } else {
                    channel = lac.getChannel();
                }
                break l;
            }
        }
        // Any language with no entry, including the TW case, falls back to English.
        if (channel == null) {
            channel = "English";
        }

        return channel;
    }

    public static boolean isLanguageChnnel(String channel) {
        boolean isLanguage = false;
        l:
        for (LanguageAndChannel lac : LanguageAndChannel.values()) {
            // Compares channel names, so "ffpush" also counts; a null channel throws
            // NullPointerException.
            if (channel.equals(lac.getChannel())) {
                isLanguage = true;
                break l;
            }
        }

        return isLanguage;
    }

    //指定拡張子ヘッダーファイルかどうか
    public static boolean isJpegFile(String fileName) {
        // Case-sensitive substring check anywhere in the name: "a.jpg.tmp" is true and "A.JPG" is
        // false.
        if (fileName.contains(".jpg")) {
            return true;
        } else {
            return false;
        }
    }

    //Shortデータを文字列データに変換
    public static String chageShortToString(short[] shortArray) {
        // Stays null when the array is empty, starts with 0, or is null, because the
        // NullPointerException is caught below.
        String shortToString = null;
        try {
            List<Byte> byteList = new ArrayList<Byte>();
            for (int i = 0; i < shortArray.length; i++) {
                if (shortArray[i] == 0) {
                    //終端コードなので終了
                    break;
                }
                byte[] bytes = convertShortTobyte(shortArray[i]);
                // Indexes i*2 and i*2+1 are always the current list size, so these inserts only
                // append.
                byteList.add(i * 2, bytes[0]);
                byteList.add(i * 2 + 1, bytes[1]);
            }

            if (byteList.size() != 0) {
                byte[] byteData = new byte[byteList.size()];
                for (int i = 0; i < byteList.size(); i++) {
                    byteData[i] = byteList.get(i);
                }
                // ByteBuffer writes the high byte first, matching the big-endian order UTF-16
                // assumes when no byte-order mark is present.
                shortToString = new String(byteData, "UTF16");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortToString;
    }

    private static byte[] convertShortTobyte(short byte_short) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(byte_short);
        ((Buffer)byteBuffer).rewind();
        byte[] rtnData = new byte[2];
        byteBuffer.get(rtnData);

        return rtnData;
    }

    public static String getLongToHexStr(long lValue) {
        // Pads to at least eight digits and keeps the last eight, so only the low 32 bits appear.
        // Example: 31 gives "0x0000001f".
        String num = String.format("00000000%s", Long.toHexString(lValue));
        return String.format("0x%s", num.substring(num.length() - 8));
    }

    public static String getIntToHexStr(int iValue) {
        // Long.toHexString sign-extends a negative int to 16 digits; keeping the last four yields
        // the low 16 bits. Example: 0x5005 gives "0x5005" and -1 gives "0xffff".
        String num = String.format("0000%s", Long.toHexString(iValue));
        return String.format("0x%s", num.substring(num.length() - 4));
    }

    //カメラアドレス保持
    public static void setCurrentBLETarget(String address) {
        setCurrentBLETarget(ctx_target, address);
    }

    public static boolean isOverMarshmarrow() {
        return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
    }

    public static boolean isOverN() {
        return Build.VERSION_CODES.N <= Build.VERSION.SDK_INT;
    }

    public static boolean isOverO() {
        return Build.VERSION_CODES.O <= Build.VERSION.SDK_INT;
    }

    public static boolean isOverP() {
        return Build.VERSION_CODES.P <= Build.VERSION.SDK_INT;
    }

    public static boolean isOverQ() {
        // P < SDK_INT is the same test as SDK_INT >= Q.
        return Build.VERSION_CODES.P < Build.VERSION.SDK_INT;
    }

    public static boolean isOverR() {
        // Q < SDK_INT is the same test as SDK_INT >= R.
        return Build.VERSION_CODES.Q < Build.VERSION.SDK_INT;
    }

    //カメラのローカルネーム保持
    public static void setCameraLocalName(String localname) {
        // commit() writes synchronously, and its success flag is discarded here.
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString("localName", localname).commit();
    }

    public static String getCameraLocalName() {
        // Unlike the firmware and lens getters, which default to "", this returns null when
        // nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getString("localName", null);
    }

    public static String getFilesDirPath() {
        StringBuilder path = new StringBuilder();
        path.append(Environment.getExternalStorageDirectory().toString());
        // Android 11 and later save under Pictures/Camera Remote; earlier versions save under
        // fujifilm/Camera Remote.
        if (isOverR()) {
            path.append(RECEIVE_FOLDER);
        } else {
            path.append(RECEIVE_FOLDER_ANDROID10);
        }
        return path.toString();
    }

    public static List<String> getSdCardFilesDirPathListForLollipop(Context context) {
        List<String> pathList = new ArrayList<String>();
        File[] files = context.getExternalFilesDirs(null);
        for (File file : files) {
            // getExternalFilesDirs can return null entries for volumes that are not available, so
            // they are skipped.
            if (file != null) {
                String path = file.getAbsolutePath();

                // Only removable volumes are kept, and duplicate paths are added once.
                boolean isRemovable = Environment.isExternalStorageRemovable(file);

                if (isRemovable) {
                    if (!pathList.contains(path)) {
                        pathList.add(path);
                    }
                }
            }
        }

        return pathList;
    }

    public static List<String> getSdCardFilesDirPathListForAndroid10() {
        List<String> basePaths = getSdCardFilesDirPathListForLollipop(RemoteshooterApplication.getRemoteshooterApplicationContext());

        // Returns null when no removable directory exists, but returns an empty list when none
        // contain "/Android/data".
        if (basePaths == null || basePaths.size() == 0) {
            return null;
        }

        List<String> rootFilePathList = new ArrayList<String>();
        for (String path : basePaths) {
            // Cuts each app-specific directory back to its volume root. Example:
            // "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234".
            int index = path.indexOf("/Android/data");
            if (index != -1) {
                rootFilePathList.add(path.substring(0, index));
            }
        }
        return rootFilePathList;
    }

    public static List<String> getSdCardFilesDirPathList(Context context) {
        List<String> pathList = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumeList, getPath and isRemovable are called by reflection. getDeclaredMethod
            // finds only methods declared on the runtime class itself, not inherited ones.
            Object[] volumes = (Object[]) storageManager.getClass().getDeclaredMethod("getVolumeList").invoke(storageManager);
            for (Object volume : volumes) {
                String path = (String) volume.getClass().getDeclaredMethod("getPath").invoke(volume);
                boolean isRemovable = (Boolean) volume.getClass().getDeclaredMethod("isRemovable").invoke(volume);

                if (isRemovable) {
                    // A volume is kept only if it is removable and its path appears in
                    // /proc/mounts.
                    if (isMountedBasePath(path)) {
                        if (!pathList.contains(path)) {
                            pathList.add(path);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        } catch (InvocationTargetException invocationTargetException) {
            invocationTargetException.printStackTrace();
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        }

        return pathList;
    }

    public static String makeSdCardStoragePath(String sdCardBasePath, Context context) {
        if (sdCardBasePath == null) {
            throw new IllegalArgumentException();
        }

        String receiveFolder;

        // Android 10 and later use DCIM/Camera Remote on the card; earlier versions use
        // fujifilm/Camera Remote(SD).
        if (isOverQ()) {
            receiveFolder = String.format("%s/%s/%s", sdCardBasePath, Environment.DIRECTORY_DCIM, "Camera Remote");
        }else{
            receiveFolder = sdCardBasePath + "/fujifilm/Camera Remote(SD)";
        }

        return receiveFolder;
    }

    /**
     * mountしているか
     */
    private static boolean isMountedBasePath(String mntRoot) {
        // /proc/mountsが存在しなければ即false
        File file = new File("/proc/mounts");
        if (!file.exists()) {
            return false;
        }

        boolean result = false;
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(file));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Any line containing the path as a substring counts as mounted. A read error
                // leaves the result false.
                if (line.contains(mntRoot)) {
                    // 見つかったらマウントされているとみなす
                    result = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void setCameraFirmwareVersion(String firmwareVersion) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString("CameraFirmwareVersion", firmwareVersion).commit();
    }

    public static String getCameraFirmwareVersion() {
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getString("CameraFirmwareVersion", "");
    }

    public static void setLensProductName(String productName) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString("LensProductName", productName).commit();
    }

    public static String getLensProductName() {
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getString("LensProductName", "");
    }

    public static void setLensFirmwareVersion(String firmwareVersion) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString("LensFirmwareVersion", firmwareVersion).commit();
    }

    public static String getLensFirmwareVersion() {
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getString("LensFirmwareVersion", "");
    }

    public static String trimEnd(String targetStr) {
        char[] charArray = targetStr.toCharArray();
        char[] retArray = new char[charArray.length];
        for (int index = charArray.length - 1; index >= 0; index--) {
            if (charArray[index] != ' ' && charArray[index] != '\u3000') {
                retArray[index] = charArray[index];
            }
        }
        String retData = new String(retArray);

        return retData;

    }
}

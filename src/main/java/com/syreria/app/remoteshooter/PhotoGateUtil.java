package com.syreria.app.remoteshooter;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class PhotoGateUtil {

    public static enum PhotoDateType {
        PhotoReceiver, Zoom
    }

    /**
     * Fields are assigned before start(), and start() makes them visible to run().
     */
    private static class WriteLog extends Thread {
        public Throwable Throwable = null;
        public boolean isError = false;
        public String msg = null;
        public String Tag = null;

        public void run() {
            StringBuilder sb = new StringBuilder();
            if (isError) {
                sb.append("ERROR [");
            } else {
                sb.append("DEBUG [");
            }
            // Without a Throwable, the entry goes through Log.d even when isError is set; only the
            // SD prefix shows ERROR.
            if (Throwable == null) {
                Log.d(Tag, msg);
                SdLog.put(sb.append(Tag).append("] ").append(msg).toString());
            } else {
                Log.e(Tag, msg, Throwable);
                StringWriter writer = new StringWriter();
                PrintWriter pWriter = new PrintWriter(writer);
                Throwable.printStackTrace(pWriter);
                SdLog.put(sb.append(Tag).append("] ").append(msg).append("\n").append(writer.toString()).toString());
            }
        }
    }


    public static int CONNECT_TYPE_WIFI = 0;
    public static final String CAMERA_SSID_FILTER = "FUJIFILM-";
    public static final String WIFI_CAMERA_DUMMY_SERIAL_NUMBER_LOWER_LIMIT = "0000";
    public static final String WIFI_CAMERA_DUMMY_SERIAL_NUMBER_UPPER_LIMIT = "9999";
    public static final String WIFI_CAMERA_DUMMY_NAME_SUFFIX = "__WiFi";
    public static int CONNECT_TYPE_BT = 1;
    /**
     * 10,000 ms. With the 500 ms loop wait, 20 waits fit in it.
     */
    public static final int CREATE_SOCKET_TIMEOUT = 10 * 1000;
    public static final int CREATE_SOCKET_LOOP_WAIT_TIME = 500;
    public static final int CAMERA_CONNECT_TIMEOUT = 5000;
    public static final int CAMERA_CONNECT_TIMES = 7;
    /**
     * 180,000 ms, which is 3 minutes.
     */
    public static final int CAMERA_SEARCH_TIMEOUT = 3 * 60 * 1000;
    public static final int WAIT_TIME_DEFAULT = 60;
    public static final int EVENTTYPE_ACTIVITY_FINISH = 501;

    public static final String RECEIVE_FOLDER_PATH = "Pictures/Camera Remote";
    public static final String RECEIVE_FOLDER_PATH_ANDROID10 = "fujifilm/Camera Remote";
    /**
     * Gives "/Pictures/Camera Remote".
     */
    public static final String RECEIVE_FOLDER = String.format("/%s", RECEIVE_FOLDER_PATH);
    public static final String RECEIVE_FOLDER_ANDROID10 = String.format("/%s", RECEIVE_FOLDER_PATH_ANDROID10);
    public static final String RECEIVE_FOLDER_SD_OVER_ANDROID10 = "Camera Remote";
    public static final String RECEIVE_FOLDER_SD = "/fujifilm/Camera Remote(SD)";
    private static final String TEMP_FOLDER = "/fujifilm/temp";

    public static final String JPG_MIME_TYPE = "image/jpeg";
    public static final String MP4_MIME_TYPE = "video/mp4";
    public static final String INTENT_MIME_TYPE = "image/*";
    public static final String MOV_MIME_TYPE = "video/quicktime";
    public static final String INTENT_MIME_TYPE_MOVIE = "image/*";
    private static final String JPG_EXTENTION = ".jpg";
    /**
     * (2020, 1, 2, 3, 4, 5, ".jpg") gives "2020_0102_030405.jpg".
     */
    private static final String IMAGE_FILE_FORMAT = "%04d_%02d%02d_%02d%02d%02d%s";
    public static final String MP4_EXTENTION = ".mp4";
    public static final String MOV_EXTENTION = ".mov";

    public static final int JPG_FORMAT = 7;
    public static final int MOV_FORMAT = 8;

    /**
     * Every argument is a string, so no padding is applied; callers must pass values already
     * zero-padded.
     */
    private static final String DATETIME_FORMAT = "%s_%s%s_%s%s%s%s";
    /**
     * (2020, 1, 2, 3, 4, 5, suffix) gives "20200102030405" followed by the suffix.
     */
    private static final String DL_DIR_FORMAT = "%04d%02d%02d%02d%02d%02d%s";

    /**
     * The major brand is the first 4 bytes of the ftyp payload, compared against "mp42" or "qt  ".
     */
    private static final int MAJOR_BRAND_BEGIN = 0;
    private static final int MAJOR_BRAND_END = 4;

    public static final long FREE_RESERVE_SIZE = 200 * 1024 * 1024; // 200MB
    /**
     * The cast must come before the multiplication: 2 * 1024^3 = 2,147,483,648 is one more than
     * Integer.MAX_VALUE and would overflow in int.
     */
    public static final long MAX_FILE_SIZE = (long) 2 * 1024 * 1024 * 1024;

    public static final long MAX_SELECTED_SIZE = (long) 1948 * 1024 * 1024;

    public static final int FILE_SEZE_3M = 3 * 1024 * 1024;
    public static final int RECEIVE_FILE_SIZE = 12582880;

    private static final String NO_MEDIA_FILE = ".nomedia";
    private static final String TEMP_FILE_NAME = "temp";
    private static final char PATH_SEPARATOR = '/';

    /**
     * Each value is a distinct bit, so functions can be combined and tested with a bitmask.
     */
    public static final int FUNC_RECEIVER = 1;
    public static final int FUNC_ASSIST = 2;
    public static final int FUNC_VIEWER = 4;
    public static final int FUNC_REMOTE = 8;
    public static final int FUNC_RESERVED = 16;

    /**
     * This is the sign bit, so the int constant is negative. Test it with (value & MASK_ISO_AUTO)
     * != 0, not with a comparison against zero.
     */
    public static final int MASK_ISO_AUTO = 0x80000000;
    public static final int MASK_ISO_H = 0x40000000;

    private static final int MAX_FONT_SIZE = 72;
    private static final int MIN_FONT_SIZE = 2;

    public static String FFDBG_PHONE_NAME = "ffdbg";

    public static int PROP_CODE_STORAGE_OBJECT_COUNT_REMOTE = 0xD401;

    /**
     * ISO base media atom header: a 4-byte big-endian size followed by a 4-byte type.
     */
    private static final int    ATOM_HEADER_LENGTH               = 8;
    private static final int    ATOM_SIZE_LENGTH                 = 4;

    private static final int    EXIF_TAG_CODE_OFFSET             = 0;
    private static final int    EXIF_TAG_CODE_LENGTH             = 2;
    private static final int    EXIF_ENTRY_NUM_LENGTH            = 2;
    private static final int    EXIF_COUNT_OFFSET                = 4;
    private static final int    EXIF_COUNT_LENGTH                = 4;
    private static final int    EXIF_VALUE_OFFSET                = 8;
    private static final int    EXIF_VALUE_LENGTH                = 4;
    /**
     * A TIFF/EXIF IFD entry is 12 bytes: tag 2, type 2, count 4 at offset 4, value or offset 4 at
     * offset 8.
     */
    private static final int    EXIF_ENTRY_LENGTH                = 12;

    private static final String EXIF_BOX_FTYP                    = "ftyp";
    private static final String EXIF_BOX_MP42                    = "mp42";
    private static final String EXIF_BOX_FTYQT                   = "qt  ";
    private static final String EXIF_BOX_UDTA                    = "udta";
    private static final String EXIF_BOX_MVTG                    = "MVTG";
    private static final String EXIF_BOX_MOOV                    = "moov";

    /**
     * TIFF/EXIF DateTime tag.
     */
    private static final int    EXIF_TAG_DATE_TIME               = 0x0132;


    public static final int FORMAT_MP4_CODE = 47490;
    public static final int FORMAT_MOV_CODE = 12301;

    private static final int SKIP_TO_TAG_SAMPLE = 16;

    public static final String IS_STORAGE_PERMISSION_UNDETERMINED_KEY = "isStoragePermissionDetermined";

    public static final String MODIFY_PUSH_NOTIFICATION_KEY = "modifyPushNotification";

    public static final String VERSION_KEY = "version";
    public static final String NAME_KEY = "name";
    public static final String DEVICETOKEN_KEY = "deviceToken";
    public static final String WAIT_TIME_KEY = "time";
    public static final String CAMERA_SSID_KEY = "ssid";
    public static final String CAMERA_LOCALNAME_KEY = "localName";
    public static final String CAMERA_REMOTE_VERSION_KEY = "remoteVersion";
    public static final String LANGUAGE_KEY = "language";
    public static final String SERVICE_TERM_AGREEMENT_KEY = "serviceTermAgreement";
    public static final String STARTUP_SERVICE_KEY = "startupService";
    public static final String STARTUP_SERVICE_FORCE_MODE_KEY = "startupServiceForceMode";
    public static final String CAMERA_PHOTO_VIEWERE_VERSION_KEY = "photoViewerVersion";
    public static final String CAMERA_GPS_SET_VERSION_KEY = "GPSSetVersion";
    public static final String AUTO_RECIEVE_KEY = "autoRecieve";
    public static final String IS_NEW_IMAGE_RECEIVED_KEY = "isNewImageReceived";
    public static final String IS_NEW_FW_EXIST_KEY = "IsNewFwExist";
    public static final String RECIEVE_RESERVED_PHOTO_RECEIVE_ALL_KEY = "rcvReservedPhotoReceiveAll";
    public static final String UPDATEINFO_UPDATEINFO = "UpdateInfo";
    public static final String UPDATEINFO_PRODUCTNAME = "ProductName";
    public static final String UPDATEINFO_FWVERSION = "FWversion";
    public static final String INTRODUCTION_PAGE_URL_KEY = "introductionPageUrl";

    /**
     * Inside the brackets, ",-." is a range from ',' to '.', which covers ',', '-' and '.'. Any
     * character other than letters, digits and * , - . / : = _ matches.
     */
    public static final String TERMINAL_NAME_FORBIDDEN_CHARACTER = "[^A-Za-z0-9*,-./:=_]";

    public static float listFontSize = -1;

    public static Handler m_MainHandler = null;
    public static Handler m_ServiceHandler = null;
    /**
     * Read once when the class loads. If it is null at that moment, none of the logging methods
     * ever write.
     */
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();

    private static String m_tempOutPath = null;
    private static File m_tempOutFile = null;
    private static FileOutputStream m_tempOutputStream = null;
    private static boolean finishingResetFlag = false;
    public static boolean debugMode = false;
    private static View waitDialog = null;
    public static boolean isActivityBehind = false;

    public static String KEY_CAMERA_PRODUCT_NAME = "CAMERA_PRODUCT_NAME";
    public static String KEY_CAMERA_SSID = "CAMERA_SSID";
    public static String KEY_CAMERA_SERIALNUMBER = "CAMERA_SERIALNUMBER";

    private static String PREFERENCE_COMMON_SETTING_FILE_NAME = "common_info";

    public static int FIRMWARE_DATA_TRANSFER_VERSION = 1;

    public static final String LOAD_CAMERAINFO_VERSION_KEY = "loadCameraInfoVersionKey";

    public static final int REMOTE_RECEIVE_FILE_SIZE = 200 * 1024;

    public static int REMOTE_MODE_VERSION = 131084;
    public static int PHOTO_VIEWER_VERSION = 5;
    public static int PHOTO_VIEWER_VERSION_2 = 2;
    public static int REMOTE_PHOTO_VIEWER_VERSION = 5;
    public static int REMOTE_PHOTO_VIEWER_VERSION_V5 = 5;
    public static int VERSION_REMOTE_PHOTO_VIEW_SUPPORT_SD_HOTSWAP = 4;
    public static int PHOTO_RECEIVER_VERSION = 4;
    public static int VERSION_PHOTO_RECEIVER_SUPPORT_SD_HOTSWAP = 4;
    public static int VERSION_REMOTE_SUPPORT_SD_HOTSWAP = 131082;
    public static int RESERVED_PHOTO_RECEIVER_VERSION = 1;

    public static int GPS_SET_VERSION = 2;

    static String KEY_CONNECTED_CAMERA_AP = "KeyConnectedCameraAP";
    private static int DEFAULT_AUTO_LAUNCH_COUNT = 3;
    static String KEY_AUTO_LAUNCHED_FUNCTION = "AutoLaunchedFunction";

    private static String IS_PENDING = "is_pending";
    private static String RELATIVE_PATH = "relative_path";

    private final static String TEMP_SHARED_IMAGE_FOLDER_NAME = "ShareImageFolder";

    // Reads an integer that may arrive as a string; null or malformed values become 0
    static final TypeAdapter<Number> UNRELIABLE_INTEGER = new TypeAdapter<Number>() {
        @Override
        public Number read(JsonReader reader) throws IOException {
            Integer defaultValue = 0;
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return defaultValue;
            }
            try {
                // Gson's nextString also accepts a numeric token, so both 5 and "5" read as 5.
                // Values like "5.0" or ones beyond the int range become 0. A boolean, object or
                // array token throws IllegalStateException, which is not caught here.
                return Integer.valueOf(reader.nextString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public void write(JsonWriter writer, Number value) throws IOException {
            // Null is written as JSON null, so writing and reading again turns null into 0.
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    };
    /**
     * Registered for both int and Integer, so primitive and boxed fields both go through the
     * lenient reader.
     */
    static final TypeAdapterFactory UNRELIABLE_INTEGER_FACTORY = TypeAdapters.newFactory(int.class, Integer.class,
            UNRELIABLE_INTEGER);

    // Reads a long that may arrive as a string; null or malformed values become 0
    static final TypeAdapter<Long> UNRELIABLE_LONG = new TypeAdapter<Long>() {
        @Override
        public Long read(JsonReader reader) throws IOException {
            Long defaultValue = 0L;
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return defaultValue;
            }
            try {
                return Long.valueOf(reader.nextString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public void write(JsonWriter writer, Long value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    };
    static final TypeAdapterFactory UNRELIABLE_LONG_FACTORY = TypeAdapters.newFactory(long.class, Long.class,
            UNRELIABLE_LONG);

    private static int getWlanRegisterableax() {
        // "9999" + 1 = 10000.
        return Integer.valueOf(WIFI_CAMERA_DUMMY_SERIAL_NUMBER_UPPER_LIMIT).intValue() + 1;
    }

    public static void writeLog(String tag, String msg, Throwable t, boolean isError) {
        if (msg == null) {
            return;
        }
        // Logging happens only when the context exists and debug mode is on. Each call starts its
        // own thread, so lines from separate calls may reach the log out of order.
        if (null != ctx_target && getDebugMode()) {
            WriteLog wlog = new WriteLog();
            wlog.Tag = tag;
            wlog.msg = msg;
            wlog.Throwable = t;
            wlog.isError = isError;
            wlog.start();
        }
    }

    public static void setupAppLog() {
        SdLog.setupAppLog();
    }

    public static boolean isReleaseDebugMode() {
        return getName().startsWith(FFDBG_PHONE_NAME);
    }

    public static void writeLogBuildTypeDebug(String message) {
        if (isDebuggableType()) {
            writeLog("[DEBUG]", message);
        }
    }

    public static void writeLog(String tag, String msg) {
        writeLog(tag, msg, null, false);
    }

    public static void writeLogWithSync(String tag, String msg, boolean withSync) {
        if (msg == null) {
            return;
        }
        if (!withSync) {
            writeLog(tag, msg);
            return;
        }
        // With withSync set, the entry is written on the calling thread, keeping it in order with
        // the caller's own steps.
        if (null != ctx_target && getDebugMode()) {
            Log.d(tag, msg);
            SdLog.put("DEBUG ["+tag+"] "+msg);
        }
    }

    public static void writeLog(String tag, Throwable e) {
        // The stack trace logged is the cause's, not e's own. When e has no cause, the entry
        // carries the ERROR prefix but no trace.
        if (e.getMessage() == null) {
            writeLog(tag, e.toString(), e.getCause(), true);
        } else {
            writeLog(tag, e.getMessage().toString(), e.getCause(), true);
        }
    }

    public static void writeNativeHeapLog(String tag) {
        if (null != ctx_target && getDebugMode()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Free=");
            // Free native heap is shown in KB. The other figures are shown in MB, followed by the
            // raw byte count.
            sb.append(Long.toString(Debug.getNativeHeapFreeSize() / 1024));
            sb.append("KB, Allocated=");
            sb.append(Long.toString(Debug.getNativeHeapAllocatedSize() / 1024 / 1024));
            sb.append("MB(");
            sb.append(Long.toString(Debug.getNativeHeapAllocatedSize()));
            sb.append("), Size=");
            sb.append(Long.toString(Debug.getNativeHeapSize() / 1024 / 1024));
            sb.append("MB(");
            sb.append(Long.toString(Debug.getNativeHeapSize()));
            sb.append("), JavaHeap=");
            Runtime tempRuntime = Runtime.getRuntime();
            long usedHeapSize = tempRuntime.totalMemory() - tempRuntime.freeMemory();
            sb.append(Long.toString(usedHeapSize / 1024 / 1024));
            sb.append("MB(");
            sb.append(Long.toString(usedHeapSize));
            sb.append(")");
            Log.d(tag, sb.toString());
            SdLog.put("メモリ ["+tag+"] "+sb.toString());
        }
    }

    public static final void cleanupView(View view) {
        // The order of these checks matters: ImageButton extends ImageView and Button extends
        // TextView, so the subclass must be tested first.
        if (view instanceof ImageButton) {
            ImageButton imageButton = (ImageButton) view;
            imageButton.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
        } else if (view instanceof Button) {
            Button button = (Button) view;
            button.setText(null);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(null);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            progressBar.setProgressDrawable(null);
        } else if (view instanceof CustomItemView) {
            CustomItemView customItemView = (CustomItemView) view;
            if (customItemView.m_IconView != null) {
                customItemView.m_IconView.setVisibility(View.GONE);
                customItemView.m_IconView.setImageDrawable(null);
            }
            if (customItemView.m_ImageView != null) {
                customItemView.m_ImageView.setVisibility(View.GONE);
                customItemView.m_ImageView.setImageDrawable(null);
            }
        }

        // Every view, including each ViewGroup, loses its background before its children are
        // visited. The view passed in must not be null.
        view.setBackground(null);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, icount = vg.getChildCount(); i < icount; ++i) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    public static String getPhotoDateForDisplay(final String path) {
        return getPhotoDateForDisplay(path, PhotoDateType.PhotoReceiver);
    }

    public static String getPhotoDateForDisplayInZoom(final String path) {
        String result = getPhotoDateForDisplay(path, PhotoDateType.Zoom);

        // The file is deleted after its date is read, so the path must point to a copy the caller
        // no longer needs. If the delete fails, the failure is only logged and the date is still
        // returned.
        File file = new File(path);
        if (file.exists()) {
            boolean ret = file.delete();
            if (ret == false) {
                writeLog("ファイル削除失敗", file.getAbsolutePath());
            }
        }

        return result;
    }

    public static String getPhotoDateForDisplay(final String path, PhotoDateType type) {
        String photoData = "";
        try {
            final ExifInterface exif = new ExifInterface(path);
            final String date = (isOverN()) ? exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) : exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (date != null) {
                switch (type) {
                    case PhotoReceiver:
                        // Only the first two colons, the date separators, are replaced:
                        // "2020:01:02 03:04:05" becomes "2020/01/02 03:04:05".
                        photoData =  date.replaceFirst(":","/").replaceFirst(":","/");
                        break;
                    case Zoom:
                        // An EXIF date such as "2020:01:02 03:04:05" is cut to 16 characters and
                        // its first two colons become slashes, giving "2020/01/02 03:04" without
                        // seconds. A shorter value makes substring throw, and the method returns
                        // null.
                        photoData = date.substring(0, 16).replaceFirst(":","/").replaceFirst(":","/");
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file or a short date, returns null, while a file
            // without the date tag returns "". Callers must handle both results.
            photoData = null;
        }
        return photoData;
    }

    public static String saveImageFile(byte[] pictureData, int selectedFuncCode) {
        // When isOverR() holds, the image always goes to saveImageFileOverAndroid10. When only
        // isOverQ() holds, it goes there only if a destination other than the files directory is
        // set; otherwise the flag-true overload is used.
        if (isOverR()) {
            return saveImageFileOverAndroid10(pictureData, selectedFuncCode);
        }
        if (isOverQ()) {
            String dstDir = getSaveDestination();
            if (dstDir != null && !dstDir.equals(getFilesDirPath())) {
                return saveImageFileOverAndroid10(pictureData, selectedFuncCode);
            }
        }

        return saveImageFile(pictureData, selectedFuncCode, true);
    }

    public static String saveThumbnailFile(byte[] pictureData, int selectedFuncCode) {
        // This is the same overload as the image path but with false in place of true.
        return saveImageFile(pictureData, selectedFuncCode, false);
    }

}

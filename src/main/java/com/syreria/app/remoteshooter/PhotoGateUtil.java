/*
 * Collects the static helpers the app uses to save received photos and videos, keep settings in
 * shared preferences, write debug logs and turn raw camera values into display text. Images go
 * through saveImageFile, which reads the target from getSaveDestination and either writes a file
 * directly or inserts a pending MediaStore row on newer Android versions. Videos arrive in chunks
 * through saveImageCreate, saveImageAppend and the five-argument saveImageFile, which share one
 * static temporary stream and file. Many preference helpers go through ctx_target, captured once
 * at class load, while the pairing, firmware, camera, mention and news lists are stored as Gson
 * JSON in their own preference files. Paired-camera and firmware records carry a suffixed serial
 * in memory that their setters strip again before saving.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.mention.MentionInfo;
import com.syreria.app.remoteshooter.news.NewsInfo;
import com.syreria.app.remoteshooter.notification.aws.CameraFWInfo;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;
import org.json.JSONObject;

/*
 * Helpers for firmware update information (stored as JSON and in shared preferences),
 * update info files on storage, Bluetooth and BLE capability checks, product support checks,
 * and image file validation.
 * Helpers for storage paths, shared preference access, launch counters, log writing,
 * and the enums and small types they use.
 */
@SuppressWarnings("unused")
public class PhotoGateUtil {
    //=============================================================================================.
    //==
    //== 変数定義
    //==
    //=============================================================================================.

    public static int CONNECT_TYPE_WIFI = 0;
    public static final String CAMERA_SSID_FILTER = "FUJIFILM-";
    /**
     * Bounds of the four-digit serial numbers given to Wi-Fi-only registrations;
     * getWlanRegisterableax parses the upper bound and adds one, so 10000 numbers, 0000 to 9999,
     * can be handed out per product.
     */
    public static final String WIFI_CAMERA_DUMMY_SERIAL_NUMBER_LOWER_LIMIT = "0000";
    public static final String WIFI_CAMERA_DUMMY_SERIAL_NUMBER_UPPER_LIMIT = "9999";
    /**
     * getNextregDummySerialNumberTargetProduct treats a paired entry as a Wi-Fi dummy only when
     * its localName ends with this suffix, and it strips "_" + product name + this suffix from
     * serialNo to recover the number.
     */
    public static final String WIFI_CAMERA_DUMMY_NAME_SUFFIX = "__WiFi";
    public static int CONNECT_TYPE_BT = 1;
    public static final int CREATE_SOCKET_TIMEOUT = 10 * 1000;
    public static final int CREATE_SOCKET_LOOP_WAIT_TIME = 500;
    public static final int CAMERA_CONNECT_TIMEOUT = 5000;
    public static final int CAMERA_CONNECT_TIMES = 7;
    public static final int CAMERA_SEARCH_TIMEOUT = 3 * 60 * 1000;
    public static final int WAIT_TIME_DEFAULT = 60;
    /**
     * MediaScannerNotifier sends a Message whose what is this same value, 501, once a scan
     * completes.
     */
    public static final int EVENTTYPE_ACTIVITY_FINISH = 501;

    /**
     * getRelativePath uses the same text as the MediaStore relative path for internal saves, and
     * RECEIVE_FOLDER below is built from it.
     */
    public static final String RECEIVE_FOLDER_PATH = "Pictures/Camera Remote";
    public static final String RECEIVE_FOLDER_PATH_ANDROID10 = "fujifilm/Camera Remote";
    /**
     * Each folder starts with "/" so it can be appended directly to a storage root.
     * Gives "/Pictures/Camera Remote".
     */
    public static final String RECEIVE_FOLDER = String.format("/%s", RECEIVE_FOLDER_PATH);
    /**
     * getFilesDirPath appends this folder when the SDK is Q or lower, and RECEIVE_FOLDER from R
     * on, so this is the pre-R default despite its name.
     */
    public static final String RECEIVE_FOLDER_ANDROID10 = String.format("/%s", RECEIVE_FOLDER_PATH_ANDROID10);
    /**
     * Folder name placed under DCIM on a removable card; getRelativePath, makeSdCardStoragePath
     * and createSaveSDDir build DCIM plus this name from literals.
     */
    public static final String RECEIVE_FOLDER_SD_OVER_ANDROID10 = "Camera Remote";
    /**
     * makeSdCardStoragePath appends this to the card root below Q, where the card folder does not
     * sit under DCIM.
     */
    public static final String RECEIVE_FOLDER_SD = "/fujifilm/Camera Remote(SD)";
    /**
     * createTempFileName appends this folder to the chosen root for the temporary video file, and
     * on Q with a card passes it to getExternalFilesDirs.
     */
    private static final String TEMP_FOLDER = "/fujifilm/temp";

    public static final String JPG_MIME_TYPE = "image/jpeg";
    public static final String MP4_MIME_TYPE = "video/mp4";
    public static final String INTENT_MIME_TYPE = "image/*";
    public static final String MOV_MIME_TYPE = "video/quicktime";
    public static final String INTENT_MIME_TYPE_MOVIE = "image/*";
    private static final String JPG_EXTENTION = ".jpg";
    /**
     * dateStringFormat supplies year, month, day, hour, minute, second and a two-character
     * hundredths string in that order, giving a four-digit year, an underscore, month and day, an
     * underscore, then hour, minute, second and hundredths.
     */
    private static final String IMAGE_FILE_FORMAT = "%04d_%02d%02d_%02d%02d%02d%s";
    public static final String MP4_EXTENTION = ".mp4";
    public static final String MOV_EXTENTION = ".mov";

    /**
     * Any type code other than the MOV and MP4 codes maps to the JPEG extension in createFileName
     * and saveImagePath; callers in this class pass the literal 7.
     */
    public static final int JPG_FORMAT = 7;
    public static final int MOV_FORMAT = 8;

    /**
     * Seven string slots; the video save fills the last with "00" so names built from a capture
     * time match the layout getDateTimeFromExif produces for photos.
     */
    private static final String DATETIME_FORMAT = "%s_%s%s_%s%s%s%s";
    /**
     * Same fields as IMAGE_FILE_FORMAT without separators; createDownloadDir formats it into a
     * 16-character folder name.
     */
    private static final String DL_DIR_FORMAT = "%04d%02d%02d%02d%02d%02d%s";

    /**
     * Byte range of the major brand at the start of the ftyp box payload, which
     * getVideoCaptureDateTime reads as bytes 0 to 4.
     */
    private static final int MAJOR_BRAND_BEGIN = 0;
    private static final int MAJOR_BRAND_END = 4;

    /**
     * 200 * 1024 * 1024 = 209715200 bytes, which still fits in int arithmetic.
     */
    public static final long FREE_RESERVE_SIZE = 200 * 1024 * 1024; // 200MB
    /**
     * The cast makes the multiplication long; in int arithmetic 2 * 1024 * 1024 * 1024 would
     * overflow to a negative number instead of 2147483648.
     */
    public static final long MAX_FILE_SIZE = (long) 2 * 1024 * 1024 * 1024;

    /**
     * 1948 MiB is 2042626048 bytes, 100 MiB below MAX_FILE_SIZE; the long cast keeps it in the
     * same type as MAX_FILE_SIZE.
     */
    public static final long MAX_SELECTED_SIZE = (long) 1948 * 1024 * 1024;

    public static final int FILE_SEZE_3M = 3 * 1024 * 1024;
    public static final int RECEIVE_FILE_SIZE = 12582880;

    /**
     * saveImageCreate creates a file of this name in the temporary folder; the Android media
     * scanner skips folders that contain it, so partly received videos are not indexed.
     */
    private static final String NO_MEDIA_FILE = ".nomedia";
    private static final String TEMP_FILE_NAME = "temp";
    private static final char PATH_SEPARATOR = '/';

    /**
     * Powers of two, so functions can be combined as bits: FUNC_RECEIVER | FUNC_REMOTE is 9 and
     * each bit can be tested separately.
     */
    public static final int FUNC_RECEIVER = 1;
    public static final int FUNC_ASSIST = 2;
    public static final int FUNC_VIEWER = 4;
    public static final int FUNC_REMOTE = 8;
    public static final int FUNC_RESERVED = 16;

    /**
     * getISOString tests the top two bits of an ISO value against these same patterns, written
     * there as literals: binary 10 for the auto form and 01 for the L/H form.
     */
    public static final int MASK_ISO_AUTO = 0x80000000;
    public static final int MASK_ISO_H = 0x40000000;

    /**
     * fontTestXY starts at 72 and stops above 2, literals equal to these two constants.
     */
    private static final int MAX_FONT_SIZE = 72;
    private static final int MIN_FONT_SIZE = 2;

    /**
     * isReleaseDebugMode checks that the stored terminal name starts with this text, and SdLog
     * writes into a folder of the same name.
     */
    public static String FFDBG_PHONE_NAME = "ffdbg";

    public static int PROP_CODE_STORAGE_OBJECT_COUNT_REMOTE = 0xD401;

    /**
     * A box header is a 4-byte big-endian size followed by a 4-byte type, read eight bytes at a
     * time in getVideoCaptureDateTime.
     */
    private static final int    ATOM_HEADER_LENGTH               = 8;
    private static final int    ATOM_SIZE_LENGTH                 = 4;

    /**
     * Layout of one 12-byte entry in the MVTG box: 2-byte tag at 0, 4-byte count at 4, 4-byte
     * value offset at 8; the table opens with a 2-byte entry count. getVideoCaptureDateTime reads
     * these offsets as literals.
     */
    private static final int    EXIF_TAG_CODE_OFFSET             = 0;
    private static final int    EXIF_TAG_CODE_LENGTH             = 2;
    private static final int    EXIF_ENTRY_NUM_LENGTH            = 2;
    private static final int    EXIF_COUNT_OFFSET                = 4;
    private static final int    EXIF_COUNT_LENGTH                = 4;
    private static final int    EXIF_VALUE_OFFSET                = 8;
    private static final int    EXIF_VALUE_LENGTH                = 4;
    private static final int    EXIF_ENTRY_LENGTH                = 12;

    /**
     * Four-character box and brand types compared with bytes read from the file; "qt  " carries
     * two trailing spaces so it fills four bytes.
     */
    private static final String EXIF_BOX_FTYP                    = "ftyp";
    private static final String EXIF_BOX_MP42                    = "mp42";
    private static final String EXIF_BOX_FTYQT                   = "qt  ";
    private static final String EXIF_BOX_UDTA                    = "udta";
    private static final String EXIF_BOX_MVTG                    = "MVTG";
    private static final String EXIF_BOX_MOOV                    = "moov";

    /**
     * 0x0132 is 306; getVideoCaptureDateTime looks for this tag among the MVTG entries.
     */
    private static final int    EXIF_TAG_DATE_TIME               = 0x0132;


    /**
     * createFileName and saveImagePath choose ".mp4" for 47490 and ".mov" for 12301, and the video
     * save picks the matching MediaStore MIME type from the same codes.
     */
    public static final int FORMAT_MP4_CODE = 47490;
    public static final int FORMAT_MOV_CODE = 12301;

    /**
     * Bytes between the start of the MVTG payload and its 2-byte entry count; value offsets inside
     * the entries are counted from that same point.
     */
    private static final int SKIP_TO_TAG_SAMPLE = 16;

    /**
     * isStoragePermissionUndetermined reads this key from the common_info file with a default of
     * true.
     */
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
     * Used by createName. Inside the brackets ",-." is a range from ',' to '.', so the kept
     * characters are letters, digits and * , - . / : = _ and every other character becomes '-'.
     */
    public static final String TERMINAL_NAME_FORBIDDEN_CHARACTER = "[^A-Za-z0-9*,-./:=_]";

    public static float listFontSize = -1;

    public static Handler m_MainHandler = null;
    public static Handler m_ServiceHandler = null;
    /**
     * Read once when the class loads. If it is null at that moment, none of the logging methods
     * ever write.
     * This is taken once when the class is initialised, so the application context must exist
     * before this class is first used.
     * Read once when the class loads; every preference helper and the one-argument
     * setCurrentBLETarget use this context.
     * Read once when the class is initialized; every method without a Context argument uses this
     * value.
     * Captured once when the class loads. Methods that check it for null fall back to false or do
     * nothing.
     */
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();

    /**
     * Temporary video transfer state shared by saveImageCreate, saveImageAppend, the five-argument
     * saveImageFile, closeSaveImageFile and getVideoCaptureDateTime; as single static fields they
     * describe one transfer at a time.
     */
    private static String m_tempOutPath = null;
    private static File m_tempOutFile = null;
    private static FileOutputStream m_tempOutputStream = null;
    private static boolean finishingResetFlag = false;
    /**
     * writeLog, writeLogWithSync and writeNativeHeapLog produce no output while this is false.
     */
    public static boolean debugMode = false;
    private static View waitDialog = null;
    public static boolean isActivityBehind = false;

    public static String KEY_CAMERA_PRODUCT_NAME = "CAMERA_PRODUCT_NAME";
    public static String KEY_CAMERA_SSID = "CAMERA_SSID";
    public static String KEY_CAMERA_SERIALNUMBER = "CAMERA_SERIALNUMBER";

    /* Shared preference */
    private static String PREFERENCE_COMMON_SETTING_FILE_NAME = "common_info";

    public static int FIRMWARE_DATA_TRANSFER_VERSION = 1;

    public static final String LOAD_CAMERAINFO_VERSION_KEY = "loadCameraInfoVersionKey";

    /**
     * 200 * 1024 = 204800 bytes.
     */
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
    /**
     * Starting value of each AUTO_COUNT entry, restored by resetFunctionAutoLaunchCount and
     * returned when nothing is stored.
     */
    private static int DEFAULT_AUTO_LAUNCH_COUNT = 3;
    static String KEY_AUTO_LAUNCHED_FUNCTION = "AutoLaunchedFunction";

    /**
     * Raw MediaStore column names put into ContentValues by the MediaStore save paths and by
     * createSaveSDDir.
     */
    private static String IS_PENDING = "is_pending";
    private static String RELATIVE_PATH = "relative_path";

    /**
     * copyToShareImageFolder and deleteImageInShareImageFolder use the same folder name as a
     * literal under getExternalFilesDir(null).
     */
    private final static String TEMP_SHARED_IMAGE_FOLDER_NAME = "ShareImageFolder";

    // Reads an integer that may arrive as a string; null or malformed values become 0
    static final TypeAdapter<Number> UNRELIABLE_INTEGER = new TypeAdapter<Number>() {
        @Override
        public Number read(JsonReader reader) throws IOException {
            Integer defaultValue = 0;
            // A JSON null has to be consumed with nextNull so the reader moves past it; it then
            // reads as 0, the same as a malformed value.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return defaultValue;
            }
            try {
                // nextString accepts a JSON string or a JSON number, so both 12 and "12" give 12,
                // while "1.5" or "" throw NumberFormatException and become 0.
                return Integer.valueOf(reader.nextString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public void write(JsonWriter writer, Number value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            // Always written as a JSON number, so a value read from "12" is saved back as 12
            // without quotes.
            writer.value(value);
        }
    };
    /**
     * Registered for both int and Integer, so primitive and boxed fields both go through the
     * lenient reader.
     * Registered in getFirmwareUpdateInfo so int and long fields of FWUpInfo are read through
     * UNRELIABLE_INTEGER and UNRELIABLE_LONG.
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
                // Same leniency for long: "3000000000" reads as 3000000000, beyond int range, and
                // anything unparsable becomes 0.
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
    /**
     * Counterpart of UNRELIABLE_INTEGER_FACTORY, covering both long and Long fields.
     */
    static final TypeAdapterFactory UNRELIABLE_LONG_FACTORY = TypeAdapters.newFactory(long.class, Long.class,
            UNRELIABLE_LONG);

    //=============================================================================================.
    //==
    //== メソッド定義
    //==
    //=============================================================================================.
    private static int getWlanRegisterableax() {
        // Parses the upper dummy serial "9999" and adds one, so the limit checked in
        // getNextregDummySerialNumberTargetProduct is 10000.
        return Integer.valueOf(WIFI_CAMERA_DUMMY_SERIAL_NUMBER_UPPER_LIMIT).intValue() + 1;
    }

    /**
     * Central logging entry: a null message is dropped, and output happens only while debugMode is
     * set and ctx_target was available when the class loaded.
     */
    public static void writeLog(String tag, String msg, Throwable t, boolean isError) {
        if (msg == null) {
            return;
        }
        if (null != ctx_target && getDebugMode()) {
            // Each call starts its own WriteLog thread, so the caller never waits for file I/O;
            // lines from separate calls are not guaranteed to reach the file in call order.
            WriteLog wlog = new WriteLog();
            wlog.Tag = tag;
            wlog.msg = msg;
            wlog.Throwable = t;
            wlog.isError = isError;
            wlog.start();
        }
    }

    public static void setupAppLog() {
        // Creates the log folder; SdLog.put opens its file inside that folder, and while the
        // folder is missing the open fails and the line is lost.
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

    /**
     * With withSync true the line goes to logcat and the log file on the calling thread, so it is
     * written before the method returns and in call order; with false it behaves like writeLog.
     */
    public static void writeLogWithSync(String tag, String msg, boolean withSync) {
        if (msg == null) {
            return;
        }
        if (!withSync) {
            writeLog(tag, msg);
            return;
        }
        if (null != ctx_target && getDebugMode()) {
            Log.d(tag, msg);
            SdLog.put("DEBUG ["+tag+"] "+msg);
        }
    }

    public static void writeLog(String tag, Throwable e) {
        // Falls back to toString when the exception has no message. The Throwable handed on is e's
        // cause, so the stack trace written belongs to the cause, and there is none when the cause
        // is null.
        if (e.getMessage() == null) {
            writeLog(tag, e.toString(), e.getCause(), true);
        } else {
            writeLog(tag, e.getMessage().toString(), e.getCause(), true);
        }
    }

    /**
     * Native free size is shown in KB; allocated and total native size and Java heap use are shown
     * in MB followed by the raw byte count. Java heap use is totalMemory minus freeMemory.
     */
    public static void writeNativeHeapLog(String tag) {
        if (null != ctx_target && getDebugMode()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Free=");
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

    /**
     * Drops drawables and text from a view tree so their bitmaps can be released. ImageButton is
     * tested before ImageView and Button before TextView because ImageButton extends ImageView and
     * Button extends TextView, so the subclass branches would never be reached in the other order.
     */
    public static final void cleanupView(View view) {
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
            // The icon and image children of the item view are hidden as well as emptied.
            if (customItemView.m_IconView != null) {
                customItemView.m_IconView.setVisibility(View.GONE);
                customItemView.m_IconView.setImageDrawable(null);
            }
            if (customItemView.m_ImageView != null) {
                customItemView.m_ImageView.setVisibility(View.GONE);
                customItemView.m_ImageView.setImageDrawable(null);
            }
        }

        // Every view loses its background, whichever branch above matched.
        view.setBackground(null);

        // Recurses into children, so calling this on a root clears the whole hierarchy.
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

    /**
     * The file is only read for its date and then deleted, so callers must pass a disposable copy;
     * a failed delete is logged and the date is still returned.
     */
    public static String getPhotoDateForDisplayInZoom(final String path) {
        String result = getPhotoDateForDisplay(path, PhotoDateType.Zoom);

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
            // From Android N the original capture time is read, on older versions the DateTime
            // tag.
            final String date = (isOverN()) ? exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) : exif.getAttribute(ExifInterface.TAG_DATETIME);
            // A missing tag leaves the result as an empty string, while any exception, for example
            // an unreadable file, makes the method return null.
            if (date != null) {
                switch (type) {
                    case PhotoReceiver:
                        // Only the first two colons, the date separators, are replaced:
                        // "YYYY:MM:DD HH:MM:SS" becomes "YYYY/MM/DD HH:MM:SS".
                        photoData =  date.replaceFirst(":","/").replaceFirst(":","/");
                        break;
                    case Zoom:
                        // The first 16 characters drop the seconds, giving "YYYY/MM/DD HH:MM"; a
                        // shorter value throws and the method returns null.
                        photoData = date.substring(0, 16).replaceFirst(":","/").replaceFirst(":","/");
                        break;
                }
            }
        } catch (Exception e) {
            photoData = null;
        }
        return photoData;
    }

    /**
     * From Android R every original goes through MediaStore; on Q only when the destination
     * differs from getFilesDirPath, that is a card; otherwise the file is written directly.
     */
    public static String saveImageFile(byte[] pictureData, int selectedFuncCode) {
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

    /**
     * Thumbnails always take the direct-write path into the cache directory and skip the
     * free-space check.
     */
    public static String saveThumbnailFile(byte[] pictureData, int selectedFuncCode) {
        return saveImageFile(pictureData, selectedFuncCode, false);
    }

    /**
     * Writes the first length bytes of imageBuf under a name built from the current time, verifies
     * the size on disk and, for originals, renames the file after its EXIF capture time. Returns
     * the final path, or null when the folder cannot be made, space is short or the write fails.
     */
    private static String saveImageFile(final byte[] imageBuf, final int length, final boolean isOriginal) {
		writeLog("ファイル保存処理", "受信ファイルサイズ=" + length);

	    int maxlength = length;
	    boolean isSaveSDCard = false;
	    // Free-space checks apply only to originals.
	    if (isOriginal) {
	    	String saveDest = getSaveDestination();
			if (saveDest != null && !saveDest.equals(getFilesDirPath())) {
				isSaveSDCard = true;
			}
			if (isSaveSDCard) {
				// The mount path is the parent of the destination, for example
				// "/storage/XXXX-XXXX/DCIM/Folder" gives "/storage/XXXX-XXXX/DCIM".
				String strMountPath = saveDest.substring(0, saveDest.lastIndexOf('/'));
				boolean isCreateFolder = createImageSaveFolder(strMountPath);
				if (!isCreateFolder) {
					return null;
				}
				// getSdCardAvailableSize returns -1 on failure, and -1 is smaller than any
				// positive length, so an unreadable card also aborts the save.
				if (getSdCardAvailableSize(strMountPath) < maxlength) {
					return null;
				}
			} else {
		        if(getExteranlMemoryAvailableSize() < maxlength){
		            return null;
		        }
			}
	    }
	    // Time-based name first, "YYYY_MMDD_HHMMSSCC" with CC the hundredths of a second; it is
	    // replaced after the write when the image carries an EXIF date.
	    String photoDate = dateStringFormat("%04d_%02d%02d_%02d%02d%02d%s");
		String strSdcardPath;
		if (isOriginal) {
			// 7 selects the .jpg extension in createFileName.
			strSdcardPath = createFileName(photoDate, 7);
		} else {
			strSdcardPath = createThumbnailName(photoDate, 7);
		}
		File photoFile = null;
		// Parent of the target file, created with its parents if missing.
		String saveFolderPath = strSdcardPath.substring(0, strSdcardPath.lastIndexOf('/'));
		boolean isCreateFolder = createImageSaveFolder(saveFolderPath);
		if (!isCreateFolder) {
			return null;
		}
		photoFile = new File(strSdcardPath);
		// A file already holding this name is removed so the stream below starts from an empty
		// file.
		if(photoFile.exists()){
			if(!photoFile.delete()){
				writeLog("ファイル削除失敗", photoFile.getAbsolutePath());
			}
		}
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(strSdcardPath);
			outStream.write(imageBuf, 0, length);
			outStream.flush();
		} catch (IOException e) {
			return null;
		} finally {
			if(outStream != null){
				try {
					outStream.close();
				} catch(Exception e){
					// クローズに失敗
				}
			}
		}
		// A file whose length differs from length, for example after a partial write, is deleted
		// and the save reports failure with null.
		if(photoFile.exists()){
			if(photoFile.length() != length){
				if(!photoFile.delete()){
					writeLog("ファイル削除失敗", photoFile.getAbsolutePath());
				}
				return null;
			}
			// Thumbnails keep the time-based cache name; only originals go on to the rename.
			if (!isOriginal) {
				return strSdcardPath;
			}
		} else {
			return null;
		}
		// メインファイルのリネーム
		String photoDateInImage;
    	// Renames to "YYYY_MMDD_HHMMSS00.jpg" from DateTimeOriginal; when that name is already
    	// taken, saveImagePath adds "(2)", "(3)" and so on.
    	photoDateInImage = getPhotoDateFromPath(strSdcardPath);
		if (photoDateInImage != null && photoDateInImage != "") {
			try {
				String strNewSdcardPath = createFileName(photoDateInImage, 7);
				File newPhotoFile = new File(strNewSdcardPath);
				if (photoFile.exists()) {
					if (!newPhotoFile.exists()) {
						if(!photoFile.renameTo(newPhotoFile)){
							writeLog("ファイルリネーム失敗", photoFile.getAbsolutePath());
						}
					} else {
				        strNewSdcardPath = saveImagePath(strNewSdcardPath, 7);
						File saveFile = new File(strNewSdcardPath);
						if(!photoFile.renameTo(saveFile)){
							writeLog("ファイルリネーム失敗", photoFile.getAbsolutePath());
						}
					}
				}
				strSdcardPath = strNewSdcardPath;
			} catch (Exception e) {
				// Any exception during the rename keeps the time-based path as the result.
				;
			}
		}
	    return strSdcardPath;
	}

    /**
     * MediaStore variant: checks space, names the image after its EXIF date or the current time,
     * inserts a pending row in the internal or card volume, copies the bytes through a file
     * descriptor and then clears the pending flag. Returns saveDest + "/" + name, or null on
     * failure.
     */
    private static String saveImageFileOverAndroid10(final byte[] imageBuf, final int length) {
        boolean isSaveSDCard = false;
        Uri images;
        String fileName;
        String saveDest = getSaveDestination();
        if (saveDest != null && !saveDest.equals(getFilesDirPath())) {
            isSaveSDCard = true;
        }
        if (isSaveSDCard) {	// SDカードモードのチェック
            String strMountPath = saveDest.substring(0, saveDest.lastIndexOf('/'));
            boolean isCreateFolder = createSaveSDDir(RemoteshooterApplication.getRemoteshooterApplicationContext(), strMountPath);
            if (!isCreateFolder) {
                return null;
            }
            if (getSdCardAvailableSize(strMountPath) < length) {
                return null;
            }
            // The card's volume name is the last segment of its root path, lowercased before it is
            // passed to MediaStore.getContentUri.
            images = MediaStore.Images.Media.getContentUri(getSDVolumeName(getTargetSDPath(strMountPath)).toLowerCase());
        } else {
            if (getExteranlMemoryAvailableSize() < length) {
                return null;
            }
            // Internal saves only need the destination folder to exist before inserting into the
            // primary external volume.
            boolean isCreateFolder = createImageSaveFolder(saveDest);
            if (!isCreateFolder) {
                return null;
            }
            images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // 画像の撮影日時からファイル名を決める
        ByteArrayInputStream bais = null;
        // EXIF is parsed from an in-memory stream over the same bytes, so nothing is written
        // before the final name is known.
        String photoDateInImage = null;
        try {
            bais = new ByteArrayInputStream(imageBuf);
            photoDateInImage = getPhotoDateFromStream(bais);
        } catch (Exception e) {
            ;
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                    bais = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Either branch yields "YYYY_MMDD_HHMMSS" plus a two-digit tail and ".jpg"; the null dir
        // gives a bare file name, which is what DISPLAY_NAME takes.
        if (photoDateInImage != null) {
            fileName = createFileName(photoDateInImage, null, 7);
        } else {
            String photoDate = dateStringFormat("%04d_%02d%02d_%02d%02d%02d%s");
            fileName = createFileName(photoDate, null, 7);
        }
        File saveFile = new File(saveDest, fileName);
        // Collisions are checked on the file system under saveDest; saveImagePath picks the first
        // free "(n)" name and the directory prefix is stripped off again.
        if (saveFile.exists()) {
            String strSdcardPath = saveDest + "/" + fileName;
            strSdcardPath = saveImagePath(strSdcardPath, 7);
            fileName = strSdcardPath.replace(saveDest + "/", "");
        }

        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(RELATIVE_PATH, getRelativePath(isSaveSDCard));
        // While pending is 1 the row is hidden from other apps, so no reader sees a half-written
        // image.
        values.put(IS_PENDING, 1);

        ContentResolver contentResolver = RemoteshooterApplication.getRemoteshooterApplicationContext().getContentResolver();
        Uri uri = contentResolver.insert(images, values);
        FileOutputStream os = null;
        byte[] buf = new byte[4096];
        int len;
        // Try-with-resources closes the descriptor; the two streams are closed in finally.
        try (ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri, "w", null)) {
            os = new FileOutputStream(pdf.getFileDescriptor());
            bais = new ByteArrayInputStream(imageBuf);
            while ((len = bais.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the inserted row so no empty entry remains.
            contentResolver.delete(uri, null, null);
            return null;
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        values.clear();
        // Clearing the pending flag publishes the finished image.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        contentResolver.update(uri, values, null, null);
        // A file-system style path is returned, not the content URI.
        return  (String.format("%s/%s", saveDest, fileName));
    }

    /**
     * Relative path inside the chosen volume: internal saves go under Pictures, card saves under
     * DCIM, both ending in the same folder name as RECEIVE_FOLDER_PATH.
     */
    private static String getRelativePath(boolean isSaveSDCard) {
        String relativePath;
        if (!isSaveSDCard) {
            relativePath = "Pictures/Camera Remote";
        } else {
            relativePath = String.format("%s/%s", Environment.DIRECTORY_DCIM, "Camera Remote");
        }
        return relativePath;
    }

	/**
	 * True whenever the destination differs from the default folder; since getSaveDestination
	 * falls back to that folder when the stored one is gone, a removed card reads as false.
	 */
	public static boolean isSaveSDCard() {
		boolean ret = false;
    	String saveDest = getSaveDestination();
		if (saveDest != null && !saveDest.equals(getFilesDirPath())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * First step of a chunked video save: checks free shared storage for the whole
	 * videoFileLength, prepares the temporary folder and opens the temp file for appending. It
	 * must be followed by saveImageAppend calls and the five-argument saveImageFile, or by
	 * closeSaveImageFile to abort.
	 */
	public static boolean saveImageCreate(final long videoFileLength, final int line){
		try{
		    if(getExteranlMemoryAvailableSize() < videoFileLength){
		        return false;
		    }
			// line is the file type code, so the temp file gets .mov, .mp4 or .jpg by
			// createFileName's rule.
			m_tempOutPath = createTempFileName("temp", line);
			int futterPos = m_tempOutPath.lastIndexOf('/');
			String folder = m_tempOutPath.substring(0, futterPos);
	    	boolean ret = createImageSaveFolder(folder);
			if(!ret){
				return false;
			}
			// The .nomedia marker keeps media scanners out of the temporary folder.
			File file = new File(folder + "/.nomedia");
			if(!file.exists()){
				file.createNewFile();
			}
			m_tempOutFile = new File(m_tempOutPath);
			// A leftover temp file is deleted; if it cannot be, the transfer does not start.
			if(m_tempOutFile.exists()){
				if(!m_tempOutFile.delete()){
					return false;
				}
			}
			// Append mode on a freshly emptied file means each chunk lands right after the
			// previous one.
			m_tempOutputStream = new FileOutputStream(m_tempOutFile, true);
			return true;
		} catch(Exception e){
			return false;
		}
	}

	/**
	 * Adds one chunk. On any error the stream is closed and the temp file deleted, so the transfer
	 * has to start over with saveImageCreate.
	 */
	public static boolean saveImageAppend(final byte[] videoBuf, final int length){
		try{
			m_tempOutputStream.write(videoBuf, 0, length);
			m_tempOutputStream.flush();
			return true;
		} catch(Exception e){
			closeSaveImageFile();
			return false;
		}
	}

	/**
	 * <div lang="ja">
	 * 一時ファイルに書き込んだ動画を保存先へ保存する
	 * </div>
	 */
	public static String saveImageFile(final byte[] videoBuf, final int length, final long videoFileLength, final int fileFormat, final String vdTime){
    	writeLog("ファイル保存処理（動画）", "書き込みファイルサイズ=" + length + ",受信ファイルサイズ="  + videoFileLength);
		// Writes the final chunk; an exception here is ignored because the size check below
		// rejects an incomplete file.
		try{
			m_tempOutputStream.write(videoBuf, 0, length);
			m_tempOutputStream.flush();
		} catch(Exception e){
		} finally {
			// The temp stream is closed before the size check and before the file is renamed or
			// copied.
			if(m_tempOutputStream != null) {
				try {
					m_tempOutputStream.close();
				} catch(Exception ex) {
				}
			}
			if(m_tempOutFile.exists()){
				// Total bytes on disk must equal videoFileLength; otherwise the temp file is
				// removed and null returned.
				if(m_tempOutFile.length() != videoFileLength){
					if(!m_tempOutFile.delete()){
						writeLog("ファイル削除失敗", m_tempOutFile.getAbsolutePath());
					}
					return null;
				}
			} else {
				return null;
			}
		}

		String fileNameFromVideo = null;
		// The name prefers the date stored in the file's MVTG box and falls back to vdTime.
		fileNameFromVideo = getVideoCaptureDateTime();
    	if (fileNameFromVideo == null) {
        	// vdTime needs at least 14 digits once "T" is removed: "YYYYMMDDTHHMMSS" becomes
        	// "YYYYMMDDHHMMSS" and then "YYYY_MMDD_HHMMSS00".
        	String datePhotoFile = vdTime;
        	datePhotoFile = datePhotoFile.replace("T", "");
			fileNameFromVideo = String.format("%s_%s%s_%s%s%s%s",
				datePhotoFile.subSequence(0, 4), datePhotoFile.subSequence(4, 6), datePhotoFile.subSequence(6, 8),
				datePhotoFile.subSequence(8, 10), datePhotoFile.subSequence(10, 12), datePhotoFile.subSequence(12, 14), "00");
    	} else {
    		// A value such as "YYYY:MM:DD HH:MM:SS" loses its colons and space to "YYYYMMDDHHMMSS"
    		// and is cut into the same "YYYY_MMDD_HHMMSS00" form.
    		fileNameFromVideo = fileNameFromVideo.replace(":", "").replace(" ", "");
			fileNameFromVideo = String.format("%s_%s%s_%s%s%s%s",
				fileNameFromVideo.subSequence(0, 4), fileNameFromVideo.subSequence(4, 6), fileNameFromVideo.subSequence(6, 8),
				fileNameFromVideo.subSequence(8, 10), fileNameFromVideo.subSequence(10, 12), fileNameFromVideo.subSequence(12, 14), "00");
    	}
		boolean isSaveSD = isSaveSDCard();
        // MediaStore copy on R and later, and on Q when saving to a card; otherwise the temp file
        // is renamed into the destination below.
        if ((isOverQ() && isSaveSD) || isOverR()) {
            String fileName;
            String saveDest = getSaveDestination();
            fileName = createFileName(fileNameFromVideo, null, fileFormat);
            File saveFile = new File(saveDest, fileName);
            // Collision handling matches the image path, passing the format code so the extension
            // is kept.
            if (saveFile.exists()) {
                String strSdcardPath = fileName;
                if (fileFormat == 12301) {
                    strSdcardPath = saveDest + "/" + fileName;
                    strSdcardPath = saveImagePath(strSdcardPath, 12301);
                } else if (fileFormat == 47490) {
                    strSdcardPath = saveDest + "/" + fileName;
                    strSdcardPath = saveImagePath(strSdcardPath, 47490);
                }
                fileName = strSdcardPath.replace(saveDest + "/", "");
            }
            try {
                Uri contentUri;
                if (isSaveSD) {
                    // A card save needs at least one removable card root; without one the method
                    // returns null and the temp file stays where it is.
                    if (getSdCardFilesDirPathListForAndroid10() == null) {
                        return null;
                    }
                    contentUri = MediaStore.Video.Media
                            .getContentUri(getSDVolumeName(getTargetSDPath(getSaveDestination())).toLowerCase());
                } else {
                    // "external" is the primary shared volume.
                    contentUri = MediaStore.Video.Media.getContentUri("external");
                }
                ContentValues values = new ContentValues();
                // Only the two video codes get a MIME type; any other code is inserted without
                // one.
                if (fileFormat == 12301) {
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/quicktime");
                } else if (fileFormat == 47490) {
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                }

                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(RELATIVE_PATH, getRelativePath(isSaveSD));
                values.put(IS_PENDING, 1);
                ContentResolver contentResolver = RemoteshooterApplication.getRemoteshooterApplicationContext().getContentResolver();
                Uri uri = contentResolver.insert(contentUri, values);
                // The verified temp file is streamed into the new row 4 KB at a time.
                File tempFile = new File(m_tempOutFile.getAbsolutePath());

                InputStream fileInputStream = new FileInputStream(tempFile);
                byte[] buf = new byte[4096];
                int len;
                try (ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri, "w", null)) {
                    FileOutputStream outputStream = new FileOutputStream(pdf.getFileDescriptor());
                    while ((len = fileInputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                    fileInputStream.close();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a copy failure the row is deleted and null returned; the temp file
                    // remains.
                    contentResolver.delete(uri, null, null);
                    return null;
                }
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING,0);
                contentResolver.update(uri,values,null,null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // After the copy the temp file is no longer needed.
            m_tempOutFile.delete();
            return String.format("%s/%s", getSaveDestination(), fileName);
        }
		// Legacy path: the destination name is built under getSaveDestination and the temp file is
		// moved there by rename.
		String filePath = createFileName(fileNameFromVideo, fileFormat);
		String shortFolderPath = filePath.substring(0, filePath.lastIndexOf('/'));
		boolean isCreateFolder = createImageSaveFolder(shortFolderPath);
		if (!isCreateFolder) {
			return null;
		}
		File saveFile = new File(filePath);
		if (saveFile.exists()) {
	        filePath = saveImagePath(filePath, fileFormat);
	        saveFile = new File(filePath);
		}
		// A failed rename leaves the temp file in place and returns null.
		if (!m_tempOutFile.renameTo(saveFile)) {
			writeLog("ファイルリネーム失敗", m_tempOutFile.getAbsolutePath());
	        filePath = null;
		}

		return filePath;
	}

	private static String utfString(byte[] src) {
		// Four-byte box types are compared as text; UTF-8 decoding leaves ASCII type codes
		// unchanged.
		return new String(src, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the capture date stored inside the temporary video. It requires an ftyp box with a "qt
	 * " or "mp42" brand, requires moov to follow directly, walks moov's children to udta, walks
	 * udta's children to MVTG, then scans MVTG's entry table for tag 0x0132 and returns that text.
	 * Any mismatch or exception gives null.
	 */
	private static String getVideoCaptureDateTime() {
		String fileDateTime = null;
		ByteBuffer byteBuffer;
		try {
			RandomAccessFile randomFile = new RandomAccessFile(m_tempOutFile, "r");
			// 整数：4バイト、文字列：1バイト
			randomFile.seek(0);
			byte[] b = new byte[8];
			randomFile.read(b);
			int ligne = 8;
			// ByteBuffer defaults to big-endian, the byte order of box sizes.
			byteBuffer = ByteBuffer.wrap(b, 0, 4);
			// ファイルタイプボックスの長さ（サイズ、4バイト）
			int cabinetLength = byteBuffer.getInt();
			// ファイルタイプボックスタイプ（タグ、4バイト）
			String cabinetType = utfString(Arrays.copyOfRange(b, 4, 8));
			if(!"ftyp".equals(cabinetType)) {
				return null;
			}
			randomFile.seek(ligne);
			// The rest of the ftyp box after its 8-byte header is read in one piece; a size of 8
			// or less leaves no brand, so there is no date.
			cabinetLength -= ligne;
			if (cabinetLength <= 0) {
				return null;
			}
			b = new byte[cabinetLength];
			randomFile.read(b);
			ligne += cabinetLength;
			String fileMode = utfString(Arrays.copyOfRange(b, 0, 4));
			boolean isQuickTime = false;
			// The major brand is the first four bytes of that payload.
			if("qt  ".equals(fileMode) || "mp42".equals(fileMode)) {
				isQuickTime = true;
			}
			if (!isQuickTime) {
				return null;
			}
			// ligne now points at the box right after ftyp, which must be moov.
			randomFile.seek(ligne);
			b = new byte[8];
			randomFile.read(b);
			ligne += 8;
			byteBuffer = ByteBuffer.wrap(b, 0, 4);
			// ムービーボックスの長さ（サイズ、4バイト）
			cabinetLength = byteBuffer.getInt();
			// ムービーボックスタイプ（タグ、4バイト）
			cabinetType = utfString(Arrays.copyOfRange(b, 4, 8));
			if(!"moov".equals(cabinetType)) {
				return null;
			}
			int udtaLength = 0;
			// Walks the direct children of moov, which begin right after its header; each step
			// jumps ahead by the child's size and subtracts it from the remaining length.
			while(cabinetLength > 0) {
				randomFile.seek(ligne);
				b = new byte[8];
				randomFile.read(b);
				byteBuffer = ByteBuffer.wrap(b, 0, 4);
				// ボックスの長さ（サイズ、4バイト）
				int boxLeng = byteBuffer.getInt();
				// A zero or negative size ends the walk, since it would never advance ligne.
				if (boxLeng <= 0) {
					break;
				}
				// ユーザーデータボックスタイプ（タグ、4バイト）
				String boxType = utfString(Arrays.copyOfRange(b, 4, 8));
				if("udta".equals(boxType)) {
					// ligne now points at udta's first child.
					ligne += 8;
					udtaLength = boxLeng;
					break;
				} else {
					ligne += boxLeng;
					cabinetLength -= boxLeng;
				}
			}
			if (udtaLength == 0) {
				return null;
			}
			// ユーザーデータボックス内を探索する
			cabinetLength = udtaLength;
			long mvtgPos = 0;
			// Same walk inside udta, bounded by udta's size, looking for MVTG.
			while(cabinetLength > 0) {
				randomFile.seek(ligne);
				b = new byte[8];
				randomFile.read(b);
				byteBuffer = ByteBuffer.wrap(b, 0, 4);
				// ボックスの長さ（サイズ、4バイト）
				int boxLeng = byteBuffer.getInt();
				if (boxLeng <= 0) {
					break;
				}
				// ボックスタイプ（タグ、4バイト）
				String boxType = utfString(Arrays.copyOfRange(b, 4, 8));
				if("MVTG".equals(boxType)) {
					ligne += 8;
					mvtgPos = ligne;
					break;
				} else {
					ligne += boxLeng;
					cabinetLength -= boxLeng;
				}
			}
			if (mvtgPos == 0) {
				return null;
			}
			// データ位置の基準
			long bodyBase = mvtgPos + 16;
			// Value offsets in MVTG entries are counted from bodyBase, 16 bytes into MVTG's
			// payload, where the 2-byte entry count also sits.
			randomFile.seek(bodyBase);
			b = new byte[2];
			randomFile.read(b);
			ligne = (int)(mvtgPos + 18);
			// Unlike the box headers, the MVTG table is little-endian.
			byteBuffer = ByteBuffer.wrap(b, 0, 2)
					.order(ByteOrder.LITTLE_ENDIAN);
			// エントリー数（バイナリ、2バイト）
			short entryCount = byteBuffer.getShort();
			// Entries follow the count, 12 bytes each; only the first matching tag is used.
			for (int i = 0; i < entryCount; i++) {
				randomFile.seek(ligne);
				b = new byte[12];
				randomFile.read(b);
				ligne += 12;
				byteBuffer = ByteBuffer.wrap(b, 0, 2)
						.order(ByteOrder.LITTLE_ENDIAN);
				// タグID（バイナリ、2バイト）
				short tagID = byteBuffer.getShort();
				if (tagID == 0x0132) {
					byteBuffer = ByteBuffer.wrap(b, 4, 4)
							.order(ByteOrder.LITTLE_ENDIAN);
					// データ長（4バイト）
					int dataLen = byteBuffer.getInt();
					// The count sits at entry bytes 4 to 8 and the value offset at bytes 8 to 12.
					byteBuffer = ByteBuffer.wrap(b, 8, 4)
							.order(ByteOrder.LITTLE_ENDIAN);
					int bodyPos = byteBuffer.getInt();
					// Example: bodyBase 1000 and bodyPos 40 read the text starting at file offset
					// 1040.
					randomFile.seek(bodyBase + bodyPos);
					b = new byte[dataLen];
					randomFile.read(b);
					// dataLen bytes are read and the last character dropped, so a 20-byte value
					// yields 19 characters.
					fileDateTime = utfString(b).substring(0, dataLen - 1);
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return fileDateTime;
	}

	/**
	 * <div lang="ja">
	 * ファイルへのストリームのクローズ
	 * </div>
	 */
	public static void closeSaveImageFile() {
		// Abort path for a chunked save: closes the stream if it is open and deletes the temp file
		// so the next saveImageCreate starts clean.
		if(m_tempOutputStream != null) {
			try {
				m_tempOutputStream.close();
			} catch(Exception e) {
				writeLog("ファイルへのストリームのクローズに失敗", e);
			}
		}
		if(m_tempOutFile != null && m_tempOutFile.exists()){
			if(!m_tempOutFile.delete()){
				writeLog("ファイル削除失敗", m_tempOutFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Free bytes on the primary shared storage; -1 when the directory is unavailable or StatFs
	 * fails.
	 */
	public static long getExteranlMemoryAvailableSize() {
		long size = -1L;
		File file = Environment.getExternalStorageDirectory();
		if (file != null) {
			size = PhotoGateUtil.getAvailableSize(file.getPath());
		}
		return size;
	}
	
	/**
	 * Free bytes per removable app-files directory, in the same order as the path list;
	 * isOverLollipop always returns true, so the Lollipop listing is used. An empty list means no
	 * card.
	 */
	public static List<Long> getSdCardAvailableSize(Context ctx) {
		List<Long> size = new ArrayList<Long>();
		List<String> path;
		if (PhotoGateUtil.isOverLollipop()) {
			path = PhotoGateUtil.getSdCardFilesDirPathListForLollipop(ctx);
		} else {
			path = PhotoGateUtil.getSdCardFilesDirPathList(ctx);
		}
		if (path.size() == 0) {
			return size;
		}
		for (String str : path) {
			size.add(PhotoGateUtil.getAvailableSize(str));
		}
		return size;
	}

	/**
	 * @param filesDirPath
	 * @return アプリ空き容量
	 */
	private static long getSdCardAvailableSize(String filesDirPath) {
		// A null path gives -1, which the save paths treat as too little space.
		long size = -1L;
		if (filesDirPath != null) {
			size = PhotoGateUtil.getAvailableSize(filesDirPath);
		}
		return size;
	}

	/**
	 * 
	 * @param format
	 *            日付フォーマット（年, 月, 日, 時, 分, 秒, ミリ秒上2桁の順に渡す）
	 *            ※Locale.getDefault()で出力
	 * @return フォーマット文字列
	 */
	public static String dateStringFormat(String format) {
		// The format receives year, month from 1 to 12, day, 24-hour hour, minute, second and a
		// two-character string of hundredths, in that order.
		String dateString = "";
		int year, month, day, hour, minute, second;
		String milli;
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR); 
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH); 
		hour = calendar.get(Calendar.HOUR_OF_DAY); 
		minute = calendar.get(Calendar.MINUTE); 
		second = calendar.get(Calendar.SECOND);
		// Milliseconds are padded to three digits and the last digit dropped: 57 ms gives "057",
		// then "05".
		String milli_w = String.format("%03d", calendar.get(Calendar.MILLISECOND));
		milli = milli_w.substring(0, milli_w.length() - 1);

		dateString = String.format(format, year, month, day, hour, minute,
				second, milli);

		return dateString;
	}

	/**
	 * ファイル名作成 保存先はPhotoGateUtil.getSaveDestination()、未設定時はgetFilesDirPath()を使用
	 * 
	 * @param ファイル名
	 * @return ファイルパス
	 */
	private static String createFileName(String fileName, int itemFileType) {
		// Builds the path under the save destination, using getFilesDirPath when that value is
		// null.
		String saveDestination = PhotoGateUtil.getSaveDestination();
		return PhotoGateUtil.createFileName(fileName,
				saveDestination == null ? PhotoGateUtil.getFilesDirPath() : saveDestination, itemFileType);
	}

	/**
	 * Thumbnails are named inside the app's cache directory obtained through ctx_target.
	 */
	public static String createThumbnailName(String fileName, int itemFileType) {
		return PhotoGateUtil.createFileName(fileName, ctx_target.getCacheDir()
				.getAbsolutePath(), itemFileType);
	}

	/**
	 * 一時ファイル名作成
	 */
	private static String createTempFileName(String fileName, int itemFileType) {
		String savePath;
		StringBuilder sb = new StringBuilder();
		// On Q with a card, the temp file goes to the app's files folder on that card; the right
		// removable entry is found by matching its path against the volume name taken from the
		// save destination.
		if (isOverQ() && isSaveSDCard()) {
			String sdCardPath = PhotoGateUtil
					.getTargetSDPath(PhotoGateUtil.getSaveDestination(RemoteshooterApplication
							.getRemoteshooterApplicationContext()));
			String volumeName = PhotoGateUtil.getSDVolumeName(sdCardPath);
			File[] files = RemoteshooterApplication
					.getRemoteshooterApplicationContext()
					.getExternalFilesDirs("/fujifilm/temp");
			for (File file : files) {
				if (file != null) {
					String path = file.getAbsolutePath();
					if (Environment.isExternalStorageRemovable(file)
							&& path.contains(volumeName)) {
						sb.append(path);
						break;
					}
				}
			}
		} else {
			// On R and later the temp file sits in the app's private files directory; before R it
			// sits under the save destination.
			if (isOverR()) {
				savePath = RemoteshooterApplication
						.getRemoteshooterApplicationContext().getFilesDir()
						.toString();
			} else {
				savePath = PhotoGateUtil.getSaveDestination();
			}

			// A null destination falls back to the shared storage root.
			if (savePath == null) {
				savePath = Environment.getExternalStorageDirectory().toString();
			}
			sb.append(savePath);
			sb.append("/fujifilm/temp");
		}
		return PhotoGateUtil.createFileName(fileName, sb.toString(),
				itemFileType);
	}

	/**
	 * ファイル名作成
	 * 
	 * @param dir
	 *            パス名
	 * @param ファイル名
	 * @return ファイルフルパス
	 */
	private static String createFileName(String fileName, String dir,
			int itemFileType) {
		// Joins dir, '/', fileName and the extension for the type: ("A", "/d", 47490) gives
		// "/d/A.mp4", and a null dir gives just "A.mp4", the form used for MediaStore display
		// names.
		StringBuilder sb = new StringBuilder();
		if (dir != null) {
			sb.append(dir).append('/');
		}
		sb.append(fileName);
		// 12301: MOV, 47490: MP4, それ以外: JPEG
		if (itemFileType == 12301) {
			sb.append(".mov");
		} else if (itemFileType == 47490) {
			sb.append(".mp4");
		} else {
			sb.append(".jpg");
		}
		return sb.toString();
	}

	/**
	 * 日付からの名前付けファイルの保存ディレクトリを作成
	 * 
	 * @param filePath
	 *            ex."/aaa/bbb"
	 */
	private static boolean createImageSaveFolder(String filePath) {
		// mkdirs also creates missing parents; true when the directory already existed or was
		// created.
		File dir = new File(filePath);

		if ((dir.exists()) || (dir.mkdirs())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 写真の日付の取得
	 * 
	 * @param フルパス
	 * @return String 以下の形式 YYYY_MMDD_HHMMSSCC <br />
	 *         ※DateTimeOriginalが存在しない場合、Null
	 */
	private static String getPhotoDateFromPath(String fullPath) {
		// Null when the file cannot be opened or lacks a usable DateTimeOriginal.
		String dateString = null;
		try {
			ExifInterface exif = new ExifInterface(fullPath);
			dateString = getDateTimeFromExif(exif);

		} catch (Exception e) {
			dateString = null;
		}
		return dateString;
	}

	/**
	 * 写真の日付の取得
	 * 
	 * @param inputストリーム
	 * @return String 以下の形式 YYYY_MMDD_HHMMSSCC ※DateTimeOriginalが存在しない場合、Null
	 */
	private static String getPhotoDateFromStream(InputStream is) {
		String dateString = null;
		try {
			ExifInterface exif = new ExifInterface(is);
			dateString = getDateTimeFromExif(exif);

		} catch (Exception e) {
			dateString = null;
		}
		return dateString;
	}

	/**
	 * 写真の日付の取得
	 * 
	 * @param ExifInterface
	 * @return String 以下の形式 YYYY_MMDD_HHMMSSCC
	 */
	private static String getDateTimeFromExif(ExifInterface exif) {
		// Turns DateTimeOriginal "YYYY:MM:DD HH:MM:SS" into "YYYY_MMDD_HHMMSS00"; a value without
		// a space makes str[1] throw, which gives null.
		String dateString = null;

		try {
			String strDt = exif
					.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

			String[] str, dt, pict_time;
			if (strDt == null) {
				dt = null;
				pict_time = null;
			} else {
				str = strDt.split(" ");

				if (str[0] != null) {
					dt = str[0].split(":");
				} else {
					dt = null;
				}
				if (str[1] != null) {
					pict_time = str[1].split(":");
				} else {
					pict_time = null;
				}
			}
			if (dt != null && pict_time != null) {
				for (String string : dt) {
					if (string == null) {
						return null;
					}
				}
				for (String string : pict_time) {
					if (string == null) {
						return null;
					}
				}
				dateString = String.format("%s_%s%s_%s%s%s%s", dt[0], dt[1],
						dt[2], pict_time[0], pict_time[1], pict_time[2], "00");
			}
		} catch (Exception e) {
			dateString = null;
		}
		return dateString;
	}

	/**
	 * 保存先ファイル名取得 (追記保存先ファイル取得)<br/>
	 * 
	 * @param 元パス名
	 * @return 追番付与時の保存先ファイル名
	 */
	private static String saveImagePath(String origPath, int itemFileType) {
		// Given "/d/A.jpg" it builds the pattern "/d/A(%d).jpg" and returns the first missing file
		// among "/d/A(2).jpg", "/d/A(3).jpg" and so on. The extension is rebuilt from the type
		// code, so "/d/A.JPG" with type 7 probes "/d/A(2).jpg". A path without '.' gives null.
		String increaseStr = null;
		StringBuilder sb = new StringBuilder();
		// 最後の'.'より前を元に追番付きの書式を作る
		int index = origPath.lastIndexOf(".");
		if (index != -1) {
			sb.append(origPath.substring(0, index));
			sb.append("(%d)");
			if (itemFileType == 12301) {
				sb.append(".mov");
			} else if (itemFileType == 47490) {
				sb.append(".mp4");
			} else {
				sb.append(".jpg");
			}
			increaseStr = sb.toString();
		}
		if (increaseStr != null) {
			for (int i = 2; i < Integer.MAX_VALUE; i++) {
				String filePath = String.format(increaseStr, i);
				File file = new File(filePath);
				if (!file.exists()) {
					return filePath;
				}
			}
		}
		return null;
	}

	/**
	 * 影付き画像を作成する
	 * 
	 * @param src
	 *            元画像
	 * @param rotate
	 *            回転角度
	 * @return 影付き画像
	 */
	public static Bitmap imageShadow(Bitmap src, int rotate) {
		// Builds a translucent black silhouette the size of src and draws src onto it shifted by
		// 3% of the longer side, in a direction chosen by rotate.
		Bitmap black = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		// -16777216 is 0xFF000000, opaque black.
		black.eraseColor(-16777216);
		// Every non-transparent pixel loses 229 of its alpha, leaving 255 - 229 = 26.
		Bitmap shadow = imageTransmit(229, black);
		Canvas canvas = new Canvas(shadow);
		// 影のずらし幅（長辺の3%）
		int offset = (src.getWidth() > src.getHeight() ? src.getWidth() : src.getHeight()) * 3 / 100;
		// A 1000 x 600 image gives an offset of 30 pixels. Destination shifts: 90 moves the
		// drawing down by offset, 180 down and right, 270 right, and any other value leaves it at
		// the origin; parts pushed past the edge are clipped by the canvas.
		if (rotate == 90) {
			canvas.drawBitmap(src, new Rect(0, 0, shadow.getWidth() + offset, shadow.getHeight()),
					new Rect(0, offset, src.getWidth(), src.getHeight() + offset), null);
		} else if (rotate == 180) {
			canvas.drawBitmap(src, new Rect(0, 0, shadow.getWidth(), shadow.getHeight()),
					new Rect(offset, offset, src.getWidth() + offset, src.getHeight() + offset), null);
		} else if (rotate == 270) {
			canvas.drawBitmap(src, new Rect(0, 0, shadow.getWidth(), shadow.getHeight() + offset),
					new Rect(offset, 0, src.getWidth() + offset, src.getHeight()), null);
		} else {
			canvas.drawBitmap(src, new Rect(0, 0, shadow.getWidth() + offset, shadow.getHeight() + offset),
					new Rect(0, 0, src.getWidth(), src.getHeight()), null);
		}
		return shadow;
	}

	/**
	 * 透過がある画素のアルファ値を指定分下げる
	 * 
	 * @param alphaDecrease
	 *            アルファ値の減少量
	 * @param src
	 *            元画像
	 * @return 透過処理後の画像
	 */
	private static Bitmap imageTransmit(int alphaDecrease, Bitmap src) {
		// Works on a mutable ARGB copy, so src keeps its pixels.
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				// The unsigned shift gives alpha in 0..255 even when the top bit makes pixel
				// negative.
				int alpha = pixel >>> 24;
				if (alpha != 0) {
					alpha -= alphaDecrease;
					if (alpha < 0) {
						alpha = 0;
					}
				}
				// pixel << 8 >>> 8 clears the alpha byte and the XOR inserts the new one:
				// 0xFF123456 with a decrease of 229 becomes 0x1A123456; fully transparent pixels
				// stay at alpha 0.
				pixels[index] = pixel << 8 >>> 8 ^ alpha << 24;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Registers an existing file by path in the DATA column, as a video for the two video MIME
	 * types and as an image otherwise; images also record their EXIF rotation in degrees.
	 */
	public static void ContentResolverInsert(Context context,
			String imagePathFileName, String contentType) {

		ContentValues values = new ContentValues();

		if (contentType.equals("video/quicktime")
				|| contentType
						.equals("video/mp4")) {
			values.put(MediaStore.Video.Media.DATE_TAKEN,
					System.currentTimeMillis());
			values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
			values.put(MediaStore.MediaColumns.DATA, imagePathFileName);
			context.getContentResolver().insert(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			values.put(MediaStore.Images.Media.DATE_TAKEN,
					System.currentTimeMillis());
			values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
			values.put(MediaStore.Images.ImageColumns.ORIENTATION,
					PhotoGateUtil.getRotateFromExif(imagePathFileName));
			values.put(MediaStore.MediaColumns.DATA, imagePathFileName);
			context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	/**
	 * 最適なフォントサイズを定数で回答する。<br/>
	 * 絶対座標での表示向け
	 * 
	 * @param text
	 *            対象文字列
	 * @param width
	 *            サイズ幅
	 * @param height
	 *            サイズ高さ
	 * @param textPaint
	 *            テキストペイント
	 * @return 最適なフォントサイズ
	 */
	public static final int fontTestXY(String text, int width, int height,
			Paint textPaint) {
		// Tries sizes 72, 70 and so on down to 4, and returns the first whose line height fits
		// height and whose text width fits width.
		final int nMaxFont = 72;
		for (int nFont = nMaxFont; nFont > 2; nFont -= 2) {
			textPaint.setTextSize(nFont);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Line height is the ascent's magnitude plus the descent.
			int nFontHeight = (int) (Math.abs(fm.ascent) + fm.descent);
			if (height < nFontHeight) {
				continue;
			}
			final float fWidth = textPaint.measureText(text);
			if (width >= fWidth) {
				return nFont;
			}
		}
		// When no tried size fits, 12 is returned.
		return 12; // minsize
	}

	/**
	 * Terminal name stored under "name" in the default preferences; null when never set.
	 */
	public static String getName() {
		String baseKey = "name";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getString(baseKey, null);
	}
	
	public static String getName(Context ctx) {
		String baseKey = "name";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getString(baseKey, null);
	}

	/**
	 * A change to or from a name containing the TEST language code marks push settings as
	 * modified; the name itself is written through ctx_target.
	 */
	public static void setName(Context ctx, String value) {
		String previousName = getName(ctx);
		boolean previousTest = false;
		if (previousName != null && previousName.contains(LanguageAndChannel.TEST.getLanguage())) {
			previousTest = true;
		}
		boolean nowTest = value.contains(LanguageAndChannel.TEST.getLanguage());
		if (previousTest || nowTest) {
			if (!value.equals(previousName)) {
				PhotoGateUtil.setModifyPushNotification(ctx, true);
			}
		}
		String baseKey = "name";
		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString(baseKey, value).commit();
	}

	/**
	 * アプリケーション名作成
	 * 
	 */
	public static String createName() {
		// Model name, '-' and four random digits, cut to 26 characters, then every character
		// outside the set allowed by TERMINAL_NAME_FORBIDDEN_CHARACTER replaced by '-'.
		String str = Build.MODEL;
		StringBuilder sb = new StringBuilder();
		sb.append(str);

		str = getRandomNumericString(4);
		sb.append("-").append(str);
		// 26文字までにする。
		if (sb.length() > 26) {
			// A 22-character model makes 27 characters in total, so the last digit is cut; from 25
			// characters on no digit remains.
			sb.delete(26, sb.length());
		}
		PhotoGateUtil.writeLog("Application Name", sb.toString());

		// The log above records the name before replacement, so a space in the model shows in the
		// log while the returned name has '-'.
		return sb.toString().replaceAll("[^A-Za-z0-9*,-./:=_]", "-");
	}

	// ランダムな数字列を生成します
	private static String getRandomNumericString(int length) {
		// Each digit is drawn independently, so repeats such as "0070" can occur.
		Random rand = new Random();
		StringBuffer buf = new StringBuffer(); // 結果を連結する
		for (int i = 0; i < length; i++) {
			// 0-9のランダムな数字を選びます
			int n = rand.nextInt(10);
			char ch = "0123456789".charAt(n);

			// 結果に追加します
			buf.append(ch);
		}

		// ランダムな数字列を返します
		return buf.toString();
	}

	/**
	 * 0 when the package lookup fails.
	 */
	public static int getApplicationVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;

		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return (versionCode);
	}

	/**
	 * -1 until setSavedVersionCode has stored a value.
	 */
	public static int getSavedVersionCode(Context ctx) {
		int vcode = -1;
		String baseKey = "version";

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return pref.getInt(baseKey, vcode);
	}

	public static void setSavedVersionCode(Context ctx) {

		int value = getApplicationVersionCode(ctx);
		String baseKey = "version";

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		pref.edit().putInt(baseKey, value).commit();
	}

	//デフォルトValueをfalseにしてください。
	public static boolean getModifyPushNotification() {
		// Set to true by the setters for name, language, device token, channel product and paired
		// cameras; it stays false until one of them runs.
		String baseKey = "modifyPushNotification";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getBoolean(baseKey, false);
	}
	
	public static void setModifyPushNotification(boolean value) {
		setModifyPushNotification(ctx_target, value);
	}

	public static void setModifyPushNotification(Context ctx, boolean value) {
		String baseKey = "modifyPushNotification";

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(baseKey, value).commit();
	}

	public static String getLanguage() {
		return getLanguage(ctx_target);
	}
	
	public static String getLanguage(Context ctx) {
		String baseKey = "language";

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Empty string when no language is saved.
		return pref.getString(baseKey, "");
	}

	public static void setLanguage(String value) {
		setLanguage(ctx_target, value);
	}
	
	public static void setLanguage(Context ctx, String value) {
		String baseKey = "language";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Writes and flags push settings only when the value differs from the stored one.
		if (!PhotoGateUtil.getLanguage((ctx)).equals(value)) {
			pref.edit().putString(baseKey, value).commit();
			PhotoGateUtil.setModifyPushNotification(ctx, true);
		}
	}

	public static String getDeviceToken() {

		String baseKey = "deviceToken";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		// Empty string by default, so the first non-empty token always counts as a change.
		return pref.getString(baseKey, "");
	}

	public static void setDeviceToken(String value) {

		String baseKey = "deviceToken";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		if (!PhotoGateUtil.getDeviceToken().equals(value)) {
			pref.edit().putString(baseKey, value).commit();
			PhotoGateUtil.setModifyPushNotification(true);
		}
	}
	
	public static boolean getFinishingResetFlag() {
		return finishingResetFlag;
	}

	public static void setFinishingResetFlag(boolean flag) {
		finishingResetFlag = flag;
	}
	
	public static boolean getDebugMode() {
		return debugMode;
	}

	public static void setDebugMode(boolean flag) {
		debugMode = flag;
	}



	public static int getWaitTime() {
		String baseKey = "time";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		// -1 when no wait time is stored.
		return pref
				.getInt(baseKey, -1);
	}

	public static void setWaitTime(int loopNum) {
		String baseKey = "time";
		PreferenceManager
				.getDefaultSharedPreferences(ctx_target).edit()
				.putInt(baseKey, loopNum).commit();
	}

	public static String getCameraSSID() {
		String baseKey = "ssid";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getString(baseKey, null);
	}
	
	public static void setCameraSSID(String value) {
		setCameraSSID(ctx_target, value);
	}
	
	public static void setCameraSSID(Context ctx, String value) {
		String baseKey = "ssid";

		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(baseKey, value).commit();
	}
	/**
	 * Loads the pairing list from the PairingData file and, in memory only, extends each serialNo
	 * to serial + '_' + localName when the entry has no address, or serial + '_' + productName
	 * otherwise. Returns null when nothing is stored, since Gson parses an empty string to null.
	 */
	public static List<BTManagerService.BTCameraInfo> getPairedCameraInformations() {
		SharedPreferences pref = RemoteshooterApplication
				.getRemoteshooterApplicationContext().getSharedPreferences(
						"PairingData", Context.MODE_PRIVATE);
		
		// The anonymous TypeToken subclass keeps the generic element type available to Gson.
		Type type = new TypeToken<ArrayList<BTManagerService.BTCameraInfo>>(){}.getType();
		Gson gson = new Gson();
		
		List<BTManagerService.BTCameraInfo> pairedCameraInformations = gson.fromJson(pref.getString(
				"PairingCamera", ""), type);
		if (pairedCameraInformations != null) {
			for(int i = 0; i < pairedCameraInformations.size(); ++i){
				String strSerialNo = "";
				if (pairedCameraInformations.get(i).address == null
						|| pairedCameraInformations.get(i).address.isEmpty()) {
					strSerialNo = pairedCameraInformations.get(i).serialNo
							+ "_" + pairedCameraInformations.get(i).localName;

				} else {
					strSerialNo = pairedCameraInformations.get(i).serialNo
							+ "_" + pairedCameraInformations.get(i).productName;
				}
				pairedCameraInformations.get(i).serialNo = strSerialNo;
			}
		}
		return pairedCameraInformations;
	}
	/**
	 * PairingCameraに保存する
	 *
	 * @param cameras
	 */
	public static void setPairedCameraInformations(
			List<BTManagerService.BTCameraInfo> cameras) {
		writeLog("PhotoGateUtil", "---> setPairedCameraInformations");
		// Stores a clone of each entry with serialNo cut at the first '_', undoing the suffix
		// added by getPairedCameraInformations; every serialNo must contain '_', or substring
		// throws.
		List<BTManagerService.BTCameraInfo> list = new ArrayList<BTManagerService.BTCameraInfo>();

		// camerasにはローカル名を含むシリアルナンバーが含まれているため、シリアル名をローカル名に含まないように生成し直す
		for (int i = 0; i < cameras.size(); ++i) {
			BTManagerService.BTCameraInfo temp = cameras.get(i).clone();
			String strSerialNo = temp.serialNo;
			strSerialNo = strSerialNo.substring(0, strSerialNo.indexOf("_"));
			temp.serialNo = strSerialNo;
			list.add(temp);
		}

		SharedPreferences pref = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("PairingData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		Gson gson = new Gson();
		editor.putString("PairingCamera", gson.toJson(list));
		editor.commit();
		// Every save marks push settings as modified, even when the list is unchanged.
		PhotoGateUtil.setModifyPushNotification(true);
		writeLog("PhotoGateUtil", "<--- setPairedCameraInformations");
	}
	
	/**
	 * BTCameraInfoの比較を行う
	 * @param cIA 比較側0
	 * @param cIB 比較側1
	 * @return 同値の場合true、それ以外の場合false
	 */
	private static boolean equalsCameraInformations(List<BTManagerService.BTCameraInfo> cIA, List<BTManagerService.BTCameraInfo> cIB) {
		// Lists are compared position by position, so the same cameras in another order are
		// unequal; pairing keys compare by content, and address and firmwareVersion take no part.
		if (cIA == null && cIB == null) {
			return true;
		}
		if (cIA != null && cIB == null) {
			return false;
		}
		if (cIA == null && cIB != null) {
			return false;
		}
		if (cIA.size() != cIB.size()) {
			return false;
		}
		
		for (int i = 0; i < cIA.size(); i++) {
			BTManagerService.BTCameraInfo btA = cIA.get(i);
			BTManagerService.BTCameraInfo btB = cIB.get(i);
			if (!Arrays.equals(btA.byPairingKey, btB.byPairingKey)) {
				return false;
			}
			if (!equalsString(btA.productName, btB.productName)) {
				return false;
			}
			if (!equalsString(btA.serialNo, btB.serialNo)) {
				return false;
			}
			if (!equalsString(btA.serialNumber, btB.serialNumber)) {
				return false;
			}
			if (!equalsString(btA.localName, btB.localName)) {
				return false;
			}
			if (btA.wakeupMode != btB.wakeupMode) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, a single null is not.
	 */
	private static boolean equalsString(String strA, String strB) {
		if (strA == null && strB == null) {
			return true;
		}
		if (strA != null && strB != null) {
			if (strA.equals(strB) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * ペアリングしたカメラの機種とFW番号を取得
	 *
	 * @return 「機種名_FWバージョン」の一覧（重複なし）
	 */
	public static List<String> getPairedCameraProductFirmwareVersions() {
		// Returns "product_firmware" strings in first-seen order, skipping entries missing either
		// part; two cameras of the same model and firmware add a single string.
		List<BTManagerService.BTCameraInfo> pairedCameraInfoList = PhotoGateUtil.getPairedCameraInformations();
		if (pairedCameraInfoList == null) {
			return new ArrayList<String>();
		} else {
			List<String> versionList = new ArrayList<String>();
			for (BTManagerService.BTCameraInfo info : pairedCameraInfoList) {
				if (info.productName != null && info.firmwareVersion != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(info.productName);
					sb.append("_");
					sb.append(info.firmwareVersion);
					String str = sb.toString();
					if (versionList.contains(str)) {
						continue;
					} else {
						versionList.add(str);
					}
				}
			}
			return versionList;
		}
	}

	public static long getCameraPhotoViewerVersion() {
		String baseKey = "photoViewerVersion";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		// -1 when no version is stored; the remote and GPS version getters below use the same
		// default.
		return pref.getLong(baseKey, -1);
	}

	public static void setCameraPhotoViewerVersion(long value) {
		String baseKey = "photoViewerVersion";

		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
				.putLong(baseKey, value).commit();
	}

	public static long getCameraRemoteVersion() {
		String baseKey = "remoteVersion";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getLong(baseKey, -1);
	}
	
	public static void setCameraRemoteVersion(long value) {
		String baseKey = "remoteVersion";

		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
				.putLong(baseKey, value).commit();
	}
	
	public static long getCameraGPSSetVersion() {
		String baseKey = "GPSSetVersion";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getLong(baseKey, -1);
	}
	
	public static void setCameraGPSSetVersion(long value) {
		String baseKey = "GPSSetVersion";

		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
				.putLong(baseKey, value).commit();
	}


	/**
	 * 新規ファームウェアの有無を保存する
	 *
	 * @param value 新規ファームウェアがある場合true
	 */
	public static void setIsNewFwExist(boolean value) {
		String baseKey = "IsNewFwExist";

		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
				.putBoolean(baseKey, value).commit();
	}

	public static void setChannelCameraProduct(String value) {
		if (!PhotoGateUtil.getChannelCameraProduct().equals(value)) {
			// Getter and setter use the same key literal; the value is written and push settings
			// flagged only on change.
			String baseKey = "ChannelCameaProductName";

			PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
					.putString(baseKey, value).commit();
			PhotoGateUtil.setModifyPushNotification(true);
		}
	}

	public static String getChannelCameraProduct() {

		String baseKey = "ChannelCameaProductName";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getString(baseKey, "");
	}

	/**
	 * Generic string entry in the default preferences; getStringValueFromPreference reads it back.
	 */
	public static void setStringValueToPreference(String baseKey, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
				.putString(baseKey, value).commit();
	}

	// 未設定の場合はnull
	public static String getStringValueFromPreference(String baseKey) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getString(baseKey, null);
	}

    public static boolean getIsNewFwExist() { 
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        boolean newFlg = sp.getBoolean("IsNewFwExist", false);
        
        return newFlg;
    }
    
    /***********************************************************
     * 保存先の更新                                               
     ***********************************************************/
    public static void setSaveDestination(String value) {
    	setSaveDestination(ctx_target, value);
    }
    
    /**
     * The preference is written through ctx_target; ctx is not used.
     */
    public static void setSaveDestination(Context ctx, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        pref.edit().putString("DestinationPath", value).commit();
    }
    
    /***********************************************************
     * 保存先の設定
     * 設定されていない場合、またはフォルダが存在しない場合はアプリの格納フォルダ
     ***********************************************************/
    public static String getSaveDestination() {
    	return getSaveDestination(ctx_target);
    }
    
    /**
     * 保存先の設定 設定されていない場合、またはフォルダが存在しない場合はアプリの格納フォルダ
     */
    public static String getSaveDestination(Context ctx) {
        // A stored path counts only while it still exists, so a removed card folder makes callers
        // fall back to getFilesDirPath and the card checks elsewhere then see the default folder.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String tmpPath = pref.getString("DestinationPath", null);
    	File tmpDir = null;
    	if (null != tmpPath) {
    	    tmpDir = new File(tmpPath);
    	}
    	if (null != tmpDir && true == tmpDir.exists()) {
            return tmpPath;
		}
        return getFilesDirPath();
    }

    /**
     * ローカル画像表示用の一時フォルダを作成し画像のコピーを写す
     * @param sourcePath
     * @return コピー先のファイル。失敗した場合はnull
     */
    public static File copyToShareImageFolder(Context context, String sourcePath) {
        // Copies one file into a share folder under the app's external files directory, first
        // deleting any files already there so the folder holds only the latest copy. Returns the
        // copy, or null if the folder cannot be created or the copy fails.
        File tmpFolder = context.getExternalFilesDir(null);
        File shareImageFolder = new File(tmpFolder, "ShareImageFolder");
        if (shareImageFolder.exists() && shareImageFolder.isDirectory()) {
            PhotoGateUtil.deleteFilesInDir(shareImageFolder);
        } else if (!shareImageFolder.mkdir()) {
            return null;
        }
        File sourceFile = new File(sourcePath);
        // The name keeps its leading '/', which File(parent, child) still resolves inside
        // shareImageFolder.
        String fileName = sourcePath.substring(sourcePath.lastIndexOf("/"));
        File desFile = new File(shareImageFolder, fileName);
        
        FileChannel src = null, dst = null;
        try {
            src = new FileInputStream(sourceFile).getChannel();
            dst = new FileOutputStream(desFile).getChannel();
            // transferTo copies from position 0 for the full source size between the two channels.
            src.transferTo(0, src.size(), dst);
            src.size();
            return desFile;
        } catch (FileNotFoundException e){
            e.printStackTrace();
            return null;
        } catch (IOException e){
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            try {
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 共有用一時フォルダ内の画像を削除する
     */
    public static void deleteImageInShareImageFolder(Context context){
        File tmpFolder = context.getExternalFilesDir(null);
        File shareImageFolder = new File(tmpFolder, "ShareImageFolder");
        PhotoGateUtil.deleteFilesInDir(shareImageFolder);
    }
    
    /**
     * Deletes plain files directly inside dir; subfolders and their contents are left alone. Null,
     * missing or empty folders return at once.
     */
    public static void deleteFilesInDir(File dir) {
        if (null != dir && dir.exists()) {
        	if (dir.exists() && dir.listFiles().length == 0) {
        		return;
        	}
		}
        else
        	return;
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (false == file.isDirectory()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            writeLog("deleteFilesInDir", "Failed Delete Files", e, true);
        }
    }
    
    /** 画像を縮小して読み込む
     * @param jpegImage 画像データ
     * @param offset 読み込むデータの長さ
     * @param sampleSize 縮小後の辺の長さの目安
     * @return 読み込んだ画像
     */
    public static Bitmap resizedImage(byte[] jpegImage, int offset, int sampleSize) {
    	
        // First pass decodes only the bounds, learning the full size without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegImage, 0, offset, options);
        
        //画像の横幅と縦幅どちらを基準に拡縮するか
        int desiredSize = Math.min((options.outWidth / sampleSize), (options.outHeight / sampleSize));
        sampleSize = desiredSize < 1 ? 1 : desiredSize;

        // 1/sampleSizeで読み込み
         options.inJustDecodeBounds = false;
         options.inSampleSize = sampleSize;
	        
        // Second pass decodes the first offset bytes at the reduced size.
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(jpegImage, 0, offset, options);
        return srcBitmap;
    }
    
    /** 画像のResizeと回転、トリミング（サムネイル作成）
     * @param jpegImage 画像データ
     * @param offset 読み込むデータの長さ
     * @param quarity サムネイルの辺の長さ
     * @param rotate 回転角度
     * @return サムネイル
     */
    public static Bitmap getResizedThumbnail(byte[] jpegImage, int offset, int quarity, int rotate) {
    	
        // Builds a square thumbnail quarity pixels wide: decode at reduced size, take the centred
        // square of the shorter side, scale it to quarity and rotate it.
        Bitmap srcBitmap = resizedImage(jpegImage, offset, quarity);
        
        //リサイズ
        final int SIZY =  srcBitmap.getWidth();
        // SIZY holds the width and SIZX the height.
        final int SIZX =  srcBitmap.getHeight();
        int minLen = Math.min(SIZY, SIZX);
        float factor = ((float) quarity / minLen);

        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        matrix.postRotate(rotate);
        // Example: 400 x 300 with quarity 160 crops x 50..350 and y 0..300, scales by 160 / 300
        // and yields 160 x 160 before rotation.
        Bitmap bitmap = Bitmap.createBitmap(
        		srcBitmap, SIZY > SIZX ? (SIZY - SIZX) / 2: 0, 
        		SIZY > SIZX ? 0: (SIZX - SIZY) / 2, minLen, minLen, matrix, true);
        
        // The reduced source is recycled; only the cropped copy is returned.
        if (null != srcBitmap && srcBitmap.isRecycled() == false) {
        	srcBitmap.recycle();
        }
        return bitmap;
    }

    private static int getRotateFromExif(String filePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag gives Integer.valueOf(null), which throws NumberFormatException; it is
            // logged and 0 returned.
            rotate = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            // EXIF orientation codes map to degrees; flips and unknown codes count as 0.
            switch (rotate) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            	rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	rotate = 270;
                break;
            default:
            	rotate = 0;
                break;
            }
        } catch (Exception e) {
            writeLog("EXIF縦横情報取得", e);
        } catch (OutOfMemoryError o) {
        	writeLog("EXIF縦横情報取得", o);
        }
        
        return rotate;
    }

    /**
     * GPS接続がENABLEかを判断しています。
     * 
     * @param activity アクティビティ
     * @return boolean GPS接続状況。 true:ENABLEの状態。false:DISABLEの状態
     */
    public static boolean isGpsServiceEffectively(Activity activity){
       boolean isGpsEnable = false;
       LocationManager locationManage = (LocationManager)(activity.getSystemService(Context.LOCATION_SERVICE));
       // Only the GPS provider is checked; other location providers do not count.
       isGpsEnable = locationManage.isProviderEnabled(LocationManager.GPS_PROVIDER);
       return isGpsEnable;
    }
    
    /**
     * 受信フラグの更新とサムネイルの選択状態解除を行う
     * @param position
     * @param directory
     * @param fileName
     */
    public static void updateImageStatusReceived(int position, String directory, String fileName) {
        // Marks the thumbnail at position as received and deselected, then upserts the
        // receive-history entry keyed by directory + fileName with the current time.
        DrawImageStateManager manager = DrawImageStateManager.getInstance();
        DrawImageStateManager.DrawImageState state = manager.get(position);
        if (null != state) {
            state.isReceived  = true;
            state.isSelected = false;
        }
        
        String key = createKey(directory, fileName);
        CopyHistoryDB db = CopyHistoryDB.getInstance(ctx_target);
        Cursor cursor = db.exists(key);
        // A first row means the key is known and its date is updated; otherwise a new entry is
        // inserted. The cursor is closed in finally either way.
        try {
        	if (cursor.moveToFirst()) {
        		db.update(key, new Date());
        		writeLog("画像の受信履歴", "更新 key = " + key);
        	} else {
        		db.insert(key);
        		writeLog("画像の受信履歴", "追加 key = " + key);
        	}
        } finally {
        	cursor.close();
        }
    }

    /**
     * 受信履歴の保存用キー作成を行う
     *
     * @param directory
     * @param fileName
     * @return
     */
    public static String createKey(String directory, String fileName) {
        // Plain concatenation: "/DCIM/100/" and "A.JPG" give "/DCIM/100/A.JPG".
        return directory + fileName;
    }

    /**
     * Logs the name of a known event number, or the number itself for any other value.
     */
    public static void callbackWriteLog(String tag, int eventType) {
    	switch (eventType) {
        case -1:
            writeLog(tag,"SDK_EVENTTYPE_ERROR");
            break;

        case 1:
            writeLog(tag,"SDK_EVENTTYPE_ADDIMAGE");
            break;

        case 5:
            writeLog(tag,"SDK_EVENTTYPE_RECEIVING");
            break;

        case 6:
            writeLog(tag,"SDK_EVENTTYPE_RECEIVE_COMPLETE");
            break;

        case 7:
            writeLog(tag,"SDK_EVENTTYPE_CAMERA_DISCONNECT");
            break;

        case 8:
            writeLog(tag,"SDK_EVENTTYPE_SEARCHING");
            break;

        case 9:
            writeLog(tag,"SDK_EVENTTYPE_SEARCH_COMPLETE");
            break;

        case 11:
            writeLog(tag,"SDK_EVENTTYPE_GET_CAMERA_MODE");
            break;
        case 12:
            writeLog(tag,"SDK_EVENTTYPE_IMAGE_VIEW");
            break;
        case 13:
            writeLog(tag,"SDK_EVENTTYPE_CAMERA_REQUEST_GPS");
            break;
        case 14:
            writeLog(tag,"SDK_EVENTTYPE_SET_GPSINFO");
            break;
        default:
        	writeLog(tag,"アプリ内のコールバック Number=" + eventType);
            break;
        }
        return;
    }
    
    public static void imageInformationWriteLog(String tag, ImageInformation imageInfo) {
    	
        // Nothing is logged for a null information object.
        if(null == imageInfo)
            return;
        writeLog(tag,
                 "[ImageInformation]"
                +" strInternalName = "      + imageInfo.strInternalName
                +", format = "              + imageInfo.format
                +", formatThumbnail = "     + imageInfo.formatThumbnail
                +", dataSize = "            + imageInfo.dataSize
                +", dataSizeThumbnail = "    + imageInfo.dataSizeThumbnail
				+", pixelWidth = "          + imageInfo.pixelWidth
                +", pixelHeight = "         + imageInfo.pixelHeight
                +", pixelWidthThumbnail = " + imageInfo.pixelWidthThumbnail
                +", pixelHeightThumbnail = "+ imageInfo.pixelHeightThumbnail
                +", orientation = "         + imageInfo.orientation
	       );
                
       return;
    }
    
	/**
	 * Sums file lengths under DirPath recursively; a plain file returns its own length and a null
	 * path 0.
	 */
	public static long DirectorySize(File DirPath) throws IOException {
    	
		long lSize = 0;
        File[] files = null;
        // フォルダが存在しない場合は０を返す
    	if (null == DirPath) {
    		writeLog("フォルダサイズ取得","フォルダがない");
    		return 0;
		}
    	if (DirPath.isDirectory()) {
        	files = DirPath.listFiles();
        	// listFiles returns null when a folder cannot be listed; that folder then counts as 0.
        	if (files != null){
        		for(int ii=0; ii < files.length; ii++) {
        			lSize+= DirectorySize(files[ii]);
        		}
        	}
        } else {
        	lSize = DirPath.length();
        }
        return lSize;
    }

	/**
	 * Little-endian 4-byte read: bytes 01 02 00 00 at startIndex give 0x0201 = 513. Null or
	 * out-of-range input returns 0 instead of throwing.
	 */
	public static int getInteger(byte[] data, int startIndex)
			throws IllegalArgumentException {

		int value = 0;
		// 引数が不正な場合は0を返す
		if (data != null && data.length >= 4 && startIndex >= 0
				&& data.length - 4 >= startIndex) {
			for (int ii = 0; ii < 4; ii++) {
				value |= Integer.valueOf(data[startIndex + ii] & 0xFF) << (ii * 8);
			}
		}
		return value;
	}
	
	/**
	 * Little-endian 8-byte read; throws IllegalArgumentException when fewer than 8 bytes remain
	 * from startIndex.
	 */
	public static long getLong(byte[] data, int startIndex)
			throws IllegalArgumentException {

		if (data == null || data.length < 8 || startIndex < 0
				|| data.length - 8 < startIndex) {
			throw new IllegalArgumentException("Bat Param");
		}
		long value = 0;
		for (int ii = 0; ii < 8; ii++) {
			// Converted to long before the shift because an int shift uses only the low five bits
			// of its count: a byte shifted by 32 as an int would land back at bit 0.
			value |= Integer.valueOf(data[startIndex + ii] & 0xFF).longValue() << (ii * 8);
		}
		return value;
	}
	
	/**
	 * Little-endian 2-byte read: bytes 34 12 give 0x1234 = 4660; the compound |= narrows the int
	 * result back to short.
	 */
	public static short getShort(byte[] data, int startIndex)
			throws IllegalArgumentException {

		if (data == null || data.length < 2 || startIndex < 0
				|| data.length - 2 < startIndex) {
			throw new IllegalArgumentException("Bat Param");
		}
		short value = 0;
		for (int ii = 0; ii < 2; ii++) {
			value |= Integer.valueOf(data[startIndex + ii] & 0xFF).shortValue() << (ii * 8);
		}
		return value;
	}

    /**
     * Maps raw values of a camera property code to display text. Codes with a table return it,
     * 20496, 53290 and 53291 return an empty map, and 53273 and unknown codes return null.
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
                // Keys are parsed from hex, so "0001" is 1.
                hashMap.put(Long.parseLong("0001", 16), "Manual(Mモード)");
                hashMap.put(Long.parseLong("0002", 16), "Program(Pモード)");
                hashMap.put(Long.parseLong("0003", 16), "AperturePriority(Aモード)");
                hashMap.put(Long.parseLong("0004", 16), "ShutterPriority(Sモード)");
                hashMap.put(Long.parseLong("0006", 16), "AUTOモード");
                // "ffff8001" parses to 4294934529, a positive long; the same bits in an int are
                // -32767, so matching needs an unsigned conversion such as
                // convertIntToUnsignedLong, which maps -32767 to 4294934529.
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

            // These codes return an empty map rather than null.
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

    /**
     * Examples: -1 gives "AUTO"; 0x80000190 gives "400" when isAuto or "AUTO(400)" otherwise;
     * 0x40000064 gives "L100"; 0x40003200 gives "H12800"; 200 gives "200".
     */
    public static String getISOString(int isoVal, boolean isAuto) {
        String strIso = "";
        if (isoVal == -1) {
            strIso = "AUTO";
        } else if ((isoVal & 0xC0000000) == 0x80000000) {
            // Shifting left and then arithmetically right by 16 keeps the low 16 bits
            // sign-extended, so 0x8000FFFF gives -1.
            int num = isoVal << 16 >> 16;
            if (isAuto) {
                strIso = String.valueOf(num);
            } else {
                strIso = "AUTO" + "(" + String.valueOf(num) + ")";
            }
        } else if ((isoVal & 0xC0000000) == 0x40000000) {
            // XOR clears bit 30 and leaves the plain value; 400 and below are labelled L, above
            // that H.
            isoVal ^= 0x40000000;
            if (isoVal <= 400) {
                strIso = "L" + String.valueOf(isoVal);
            } else {
                strIso = "H" + String.valueOf(isoVal);
            }
        } else {
            strIso = String.valueOf(isoVal);
        }

        return strIso;
    }

    /**
     * Picks the push channel for the device locale, or for the TEST entry in debug mode. Chinese
     * with country TW finds no channel and falls to "English", as does any language absent from
     * LanguageAndChannel.
     */
    public static String getLanguageChannel(Context context, boolean isDebugMode) {
        String language = null;
        if (!isDebugMode) {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } else {
            language = LanguageAndChannel.TEST.language;
        }
        String channel = null;
        l:
        for (LanguageAndChannel lac : LanguageAndChannel.values()) {
            if (language.equals(lac.getLanguage())) {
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
        if (channel == null) {
            channel = "English";
        }

        return channel;
    }

    /**
     * Exact, case-sensitive match against the channel names: "Japanese" is true and "japanese"
     * false.
     */
    public static boolean isLanguageChnnel(String channel) {
        boolean isLanguage = false;
        l:
        for (LanguageAndChannel lac : LanguageAndChannel.values()) {
            if (channel.equals(lac.getChannel())) {
                isLanguage = true;
                break l;
            }
        }

        return isLanguage;
    }

    //指定拡張子ヘッダーファイルかどうか
    public static boolean isJpegFile(String fileName) {
        // Searches anywhere in the name and is case-sensitive: "a.jpg" and "a.jpg.tmp" are true,
        // "A.JPG" is false.
        if (fileName.contains(".jpg")) {
            return true;
        } else {
            return false;
        }
    }

    //Shortデータを文字列データに変換
    public static String chageShortToString(short[] shortArray) {
        // Each short becomes two big-endian bytes until the first 0, and the bytes are decoded as
        // UTF-16, which Java reads as big-endian without a byte-order mark: {0x0041, 0x0042, 0}
        // gives "AB". A leading 0 or an empty array returns null.
        String shortToString = null;
        try {
            List<Byte> byteList = new ArrayList<Byte>();
            for (int i = 0; i < shortArray.length; i++) {
                if (shortArray[i] == 0) {
                    //終端コードなので終了
                    break;
                }
                byte[] bytes = convertShortTobyte(shortArray[i]);
                // i * 2 equals the current list size, so these inserts append.
                byteList.add(i * 2, bytes[0]);
                byteList.add(i * 2 + 1, bytes[1]);
            }

            if (byteList.size() != 0) {
                byte[] byteData = new byte[byteList.size()];
                for (int i = 0; i < byteList.size(); i++) {
                    byteData[i] = byteList.get(i);
                }
                shortToString = new String(byteData, "UTF16");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortToString;
    }

    /**
     * Big-endian split of one short; the rewind after putShort moves the position back to 0 so get
     * reads both bytes instead of running past the end.
     */
    private static byte[] convertShortTobyte(short byte_short) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(byte_short);
        ((Buffer)byteBuffer).rewind();
        byte[] rtnData = new byte[2];
        byteBuffer.get(rtnData);

        return rtnData;
    }

    /**
     * Pads to at least eight hex digits and keeps the last eight: 255 gives "0x000000ff"; a
     * negative long shows only its low 32 bits.
     */
    public static String getLongToHexStr(long lValue) {
        String num = String.format("00000000%s", Long.toHexString(lValue));
        return String.format("0x%s", num.substring(num.length() - 8));
    }

    /**
     * The int is widened to long before toHexString, so negatives sign-extend, and the last four
     * digits show the low 16 bits: 0x1A gives "0x001a", -1 gives "0xffff".
     */
    public static String getIntToHexStr(int iValue) {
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

    /**
     * Greater than P means Q (29) or later; isOverR likewise means R (30) or later.
     */
    public static boolean isOverQ() {
        return Build.VERSION_CODES.P < Build.VERSION.SDK_INT;
    }

    public static boolean isOverR() {
        return Build.VERSION_CODES.Q < Build.VERSION.SDK_INT;
    }

    //カメラのローカルネーム保持
    public static void setCameraLocalName(String localname) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString("localName", localname).commit();
    }

    public static String getCameraLocalName() {
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getString("localName", null);
    }

    /**
     * Shared storage root plus RECEIVE_FOLDER from R on, or RECEIVE_FOLDER_ANDROID10 before; every
     * card check in this class compares the destination against this default.
     */
    public static String getFilesDirPath() {
        StringBuilder path = new StringBuilder();
        path.append(Environment.getExternalStorageDirectory().toString());
        if (isOverR()) {
            path.append(RECEIVE_FOLDER);
        } else {
            path.append(RECEIVE_FOLDER_ANDROID10);
        }
        return path.toString();
    }

    /**
     * App-specific files directories on removable volumes, without duplicates; null entries for
     * unavailable volumes are skipped.
     */
    public static List<String> getSdCardFilesDirPathListForLollipop(Context context) {
        List<String> pathList = new ArrayList<String>();
        File[] files = context.getExternalFilesDirs(null);
        for (File file : files) {
            if (file != null) {
                String path = file.getAbsolutePath();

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

    /**
     * Cuts each app-files path at "/Android/data" to get the card root:
     * "/storage/XXXX-XXXX/Android/data/<package>/files" gives "/storage/XXXX-XXXX". Returns null
     * when no removable volume is listed.
     */
    public static List<String> getSdCardFilesDirPathListForAndroid10() {
        List<String> basePaths = getSdCardFilesDirPathListForLollipop(RemoteshooterApplication.getRemoteshooterApplicationContext());

        if (basePaths == null || basePaths.size() == 0) {
            return null;
        }

        List<String> rootFilePathList = new ArrayList<String>();
        for (String path : basePaths) {
            int index = path.indexOf("/Android/data");
            if (index != -1) {
                rootFilePathList.add(path.substring(0, index));
            }
        }
        return rootFilePathList;
    }

    /**
     * Older listing through StorageManager's non-public getVolumeList and each volume's getPath
     * and isRemovable, called by reflection; a removable volume counts only if isMountedBasePath
     * finds its path in /proc/mounts. A reflection failure leaves the list empty or partial.
     */
    public static List<String> getSdCardFilesDirPathList(Context context) {
        List<String> pathList = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Object[] volumes = (Object[]) storageManager.getClass().getDeclaredMethod("getVolumeList").invoke(storageManager);
            for (Object volume : volumes) {
                String path = (String) volume.getClass().getDeclaredMethod("getPath").invoke(volume);
                boolean isRemovable = (Boolean) volume.getClass().getDeclaredMethod("isRemovable").invoke(volume);

                if (isRemovable) {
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

    /**
     * Card folder: DCIM plus the folder name from Q on, otherwise RECEIVE_FOLDER_SD appended to
     * the base; a null base throws IllegalArgumentException.
     */
    public static String makeSdCardStoragePath(String sdCardBasePath, Context context) {
        if (sdCardBasePath == null) {
            throw new IllegalArgumentException();
        }

        String receiveFolder;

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

        // Any line containing mntRoot as a substring counts, so a root that is a prefix of another
        // mount point also matches.
        boolean result = false;
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(file));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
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

    /**
     * Removes trailing ASCII spaces and ideographic spaces (U+3000) only; leading spaces and tabs
     * stay. "ab  " gives "ab", and a string of spaces alone gives "".
     */
    public static String trimEnd(String targetStr) {
        char[] charArray = targetStr.toCharArray();
        char[] retArray = new char[0];
        for (int index = charArray.length - 1; index >= 0; index--) {
            if (charArray[index] != ' ' && charArray[index] != '\u3000') {
                retArray = Arrays.copyOf(charArray, index + 1);
                break;
            }
        }
        String retData = new String(retArray);

        return retData;

    }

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

        /** インドネシア語
         * "in" is the code Java's Locale reports for Indonesian, so the match needs it rather than
         * "id".
         * Locale.getLanguage() reports Indonesian with the legacy code "in", so that is the code
         * matched here.
         */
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

        /**
         * Compared with Locale.getLanguage() in getLanguageChannel and getLaunguage; setName also
         * looks for TEST's value inside the terminal name.
         */
        public String getLanguage() {
            return language;
        }

        /**
         * Channel names also serve as JSON keys for update notes in writeUpdateInfoFile and
         * getUpdateInfoFromJson.
         */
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
            // isCounterLogSupported compares this against the upper-cased product name, so stored
            // names must be upper case to match.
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
            // isSupportValidateImageCheckProduct looks for this text inside the upper-cased
            // product name.
            return unSupportProductName;
        }
    }

    /**
     * カレントのBLE接続対象機器情報を設定する
     * @param serial カメラの最新シリアル番号
     */
    public static void setCurrentBLETarget(Context ctx,String serial){
        // Stored under "CurrentSerial"; getCurrentBLETargetSerial reads the same key and returns
        // null until a serial is set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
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
            // The input is upper-cased and then matched exactly, so lower-case input matches while
            // a longer name containing a supported one does not.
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

        // Only the presence of an adapter is checked; whether Bluetooth is switched on plays no
        // part.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * BLE peripheral support is judged by the adapter returning a non-null advertiser.
     */
    public static boolean isSupportedBLEPeripheral(){
        boolean isSupported = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null){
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
        // Validation is the default: null or empty names, and names containing none of the
        // excluded names, return true; a name containing an excluded one after upper-casing
        // returns false.
        if (productName == null || productName.length() == 0){
            return true;
        }
        //対象外プロダクトと一致した場合、検証対象外とする
        boolean result = false;
        for (VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT product : VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT.values()) {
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
        // Checks the JPEG start marker FF D8 in the first two bytes and the end marker FF D9 in
        // the last two of the first dataLen bytes, so data after dataLen is ignored: dataLen 1000
        // reads bytes 998 and 999.
        byte[] SOI = {(byte)0xFF, (byte)0xD8};
        byte[] EOI = {(byte)0xFF, (byte)0xD9};
        boolean isEOK = false;
        boolean soiCheckResult = false;
        try {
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
            // When indexing fails, for example dataLen below 2 or a null array, the start-marker
            // result alone is returned, false if that check never ran.
            e.printStackTrace();
            // EOIを読み取れない場合はSOIの判定結果を返す
            return soiCheckResult;
        }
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
        // The folder is the app's Android/data area on shared storage plus a 16-character
        // timestamp from DL_DIR_FORMAT; it is created with its parents if missing.
        if( ! f.exists() ) {
            if( ! f.mkdirs() ) {
                // An empty string signals that the folder could not be created.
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
        // Reads the firmware update list from the FWUpInfo file and, in memory, extends each
        // strShortSerialNumber with '_' plus strFwProductName for entries flagged isREDCamera, or
        // '_' plus strCameraName otherwise. Null when nothing is stored or parsing fails.
        List<FWUpInfo> info = null;
        SharedPreferences pref = ctx_target.getSharedPreferences("FWUpInfo", Context.MODE_PRIVATE);
        try {
            Type type = new TypeToken<ArrayList<FWUpInfo>>() {}.getType();
            // The lenient adapters let numeric fields stored as strings, nulls or garbage read as
            // numbers or 0 instead of failing the whole list.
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
        // Saves clones with the serial cut back at the first '_', the inverse of
        // getFirmwareUpdateInfo; every strShortSerialNumber must contain '_', or substring throws.
        for (int i = 0; i < info.size(); i++) {
            FWUpInfo tmp = info.get(i).clone();
            int index = tmp.strShortSerialNumber.indexOf("_");
            String shortSerial = tmp.strShortSerialNumber.substring(0, index);
            tmp.strShortSerialNumber = shortSerial;
            setInfo.add(tmp);
        }
        // With no context captured at class load the list is only logged, not saved.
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

        // Order-sensitive comparison of camera name and short serial; other fields are ignored.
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
        // Looks up an entry by camera name and the suffixed short serial as returned by
        // getFirmwareUpdateInfo; both arguments must be non-null. Returns the first match, or
        // null.
        FWUpInfo ret = null;
        List<FWUpInfo> fwInfos = PhotoGateUtil.getFirmwareUpdateInfo();
        if (fwInfos == null) {
            return null;
        }
        for(int i = 0; i < fwInfos.size(); i++) {
            FWUpInfo info = fwInfos.get(i);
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

        // Removes the saved notes file, then the downloaded file named after the last URL segment
        // inside strSaveDir, then strSaveDir itself.
        writeLog("PhotoGateUtil", "ダウンロードファイルの削除");

        // Json除去
        PhotoGateUtil.deleteUpdateInfoFile(info);

        if(info.strSaveDir != null) {
            File d = new File(info.strSaveDir);
            if( d.exists() ) {
                // The substring keeps the leading '/', which File(dir, name) still resolves as a
                // child of dir.
                int pos = info.strURL.lastIndexOf("/");
                String fileName = info.strURL.substring(pos);
                // ファイルが存在する場合は除去
                File f = new File(info.strSaveDir, fileName);
                if (f.exists()) {
                    f.delete();
                }
                // File.delete removes a directory only when it is empty, so any other leftover
                // file keeps it in place.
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
        // Auto receive is on unless stored as false.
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
        // Compares the fully qualified class names of the running services that ActivityManager
        // reports.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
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
        // Free bytes are block size times available blocks, e.g. 4096 x 250000 = 1024000000; -1
        // for an invalid path.
        long size = -1;
        try {
            StatFs statFs = new StatFs(path);
            long blockSize;
            long availableBlocks;
            blockSize = statFs.getBlockSizeLong(); // パーティションのブロックサイズ（バイト）
            availableBlocks = statFs.getAvailableBlocksLong(); // 空き領域のブロック数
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
        // Size of the default display as reported by Display.getSize.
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
        return metrics.density;
    }

    /**
     * FWアップデートの内容をJsonファイルで保存する
     * @param fwupInfo 本体から取得したFWUpdate情報
     * @param fwInfo AWSから取得したFW最新アップデート情報
     */
    public static void writeUpdateInfoFile(FWUpInfo fwupInfo, CameraFWInfo fwInfo) {
        // Writes {"ProductName": ..., "UpdateInfo": {"FWversion": ..., "Japanese": ..., "English":
        // ...}} to strSaveUpdateInfoFullPath, the shape getUpdateInfoFromJson reads back. An empty
        // path skips the write, and failures are only logged.
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
            return;
        }

        Log.d("PhotoGateUtil", "writeUpdateInfoFile Start. [" + fwupInfo.strSaveUpdateInfoFullPath + "]");

        PrintWriter printWriter = null;
        try {
            // Makes sure the updateInfo folder exists; makeSaveUpdateInfoFullPath builds the
            // target path under it.
            File dir = new File(getUpdateInfoPath());
            if(!dir.exists()) {
                dir.mkdirs();
            }

            //各項目の取得
            JSONObject jObj = new JSONObject();
            jObj.put("ProductName", fwupInfo.strFwProductName);

            JSONObject updateInfo = new JSONObject();
            updateInfo.put("FWversion", fwupInfo.strFwVersion);
            updateInfo.put(LanguageAndChannel.JAPANESE.getChannel(), fwInfo.UpdateInfo_JA);
            updateInfo.put(LanguageAndChannel.ENGLISH.getChannel(), fwInfo.UpdateInfo_EN);
            jObj.put("UpdateInfo", updateInfo);
            String str = jObj.toString();
            File file = new File(fwupInfo.strSaveUpdateInfoFullPath);
            //新しく作成し直すので、もともとあったファイルを削除
            if (file.exists()){
                // The old file is removed so the new JSON replaces it entirely.
                file.delete();
            }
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
            // Closing the PrintWriter flushes and closes the FileWriter beneath it.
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
        // Returns ProductName, FWversion and the update text only when the saved firmware version
        // equals the camera's; otherwise, or on any parse error, returns null.
        Log.d("PhotoGateUtil", "getUpdateInfoFromJson Start.");
        String errStr = "";
        String strValue = errStr;
        String strProductName = errStr;
        String strFwVersion = errStr;
        try {
            final JSONObject jsonMain = new JSONObject(jsonStr);
            strProductName = jsonMain.getString("ProductName");
            final JSONObject updateInfo = new JSONObject(jsonMain.getString("UpdateInfo"));
            strFwVersion = updateInfo.getString("FWversion");

            /**
             *  FWバージョンが最新の場合取得する
             */
            float localVersion = Float.parseFloat(strFwVersion);
            // Versions compare as floats, so "1.10" and "1.1" count as the same version.
            float cameraVersion = Float.parseFloat(FWVersionFromCamera);
            if (localVersion == cameraVersion) {
                //言語を識別し、日本語と英語の内容を取得する。
                if (channel.equals(LanguageAndChannel.JAPANESE.getChannel()) || channel.equals(LanguageAndChannel.ENGLISH.getChannel())) {
                    // Japanese and English channels read their own text; other channels start
                    // empty and fall back to English below.
                    String strJa = updateInfo.getString(channel);
                    strValue = strJa;
                    strValue = getReplaceJsonString(strValue);
                }
                String strEn = updateInfo.getString(LanguageAndChannel.ENGLISH.getChannel());
                strEn = getReplaceJsonString(strEn);
                if (strValue.equals(errStr)) {
                    strValue = strEn;
                }
                // An empty English text empties the whole result, so the method returns null even
                // when the Japanese text exists.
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
        // Every backslash becomes '¥' and then '¥n' becomes a real newline, so a backslash
        // followed by n turns into a line break while any other backslash remains as '¥'.
        return value.replace("\\","¥").replace("¥n","\n");
    }

    /**
     * Reads the saved notes file for fwupInfo and filters it by fwupInfo's firmware version and
     * the device's channel; null on any failure.
     */
    public static HashMap<String, String> getUpdateInfo(final FWUpInfo fwupInfo) {
        HashMap<String, String> updateInfoMap = null;
        try {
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
        // Empty string when the path is empty, the file is missing or reading fails;
        // getUpdateInfoFromJson then fails to parse it and returns null.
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
        // An empty path means no notes file was assigned, so there is nothing to delete.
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
        // The name is strShortSerialNumber, '_', strFwProductName and ".json": "1234" and "P" give
        // "1234_P.json".
        return dstName;
    }

    /** 拡張子を設定する
     * @param dstName jsonファイルの拡張子を追加したいファイル名
     * @return 結果出力
     */
    public static String setFileExtension(String dstName){
        // Appends ".json" unless the text from the last '.' on is exactly ".json": "a.txt" gives
        // "a.txt.json", "a" gives "a.json", "a.json" stays.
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
        // False when no path is assigned or the file is gone.
        if( fwupInfo.strSaveUpdateInfoFullPath == null || fwupInfo.strSaveUpdateInfoFullPath.isEmpty() ) {
            return false;
        }
        File file = new File(fwupInfo.strSaveUpdateInfoFullPath);
        return file.exists();
    }

    /**
     * Ends with '/', so file names can be appended directly.
     */
    public static String getUpdateInfoPath() {
        String  savedir = Environment.getExternalStorageDirectory().toString()
                + "/Android/data/"
                + RemoteshooterApplication.getRemoteshooterApplicationContext().getPackageName()
                + "/updateInfo/";
        return savedir;
    }

    public static String makeSaveUpdateInfoFullPath(FWUpInfo fwInformation) {
        // No update text means no notes file: any existing one is deleted and an empty path
        // returned, which the write, read and delete helpers treat as absent.
        if (fwInformation.strUpdateInfo == null || fwInformation.strUpdateInfo.isEmpty()) {
            deleteUpdateInfoFile(fwInformation);
            return "";
        }
        return getUpdateInfoPath() + makeUpdateInfoFileName(fwInformation);
    }

    /**
     * Treats savePath as a directory and writes binary to savePath/fileName. A regular file at
     * savePath is deleted first so the directory can be created; failure to delete or create ends
     * the method.
     */
    public static void saveBinaryToTargetFolder(byte[] binary, String savePath, String fileName) {
        PhotoGateUtil.writeLog(getName(), "---> saveBinaryToTargetFolder");
        PhotoGateUtil.writeLog(getName(), "---- savePath : " + savePath);

        File file = new File(savePath);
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
            bb.order(ByteOrder.BIG_ENDIAN);
            // FileChannel.write writes from the buffer's position, here the whole array.
            fc = new FileOutputStream(file.getAbsolutePath() + "/" + fileName).getChannel();
            fc.write(bb);
        } catch (Exception e) {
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
        // Chinese with country TW is reported as English; other languages pass through unchanged.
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
        // True only when a paired camera supports BLE and the stored flag, default true, is set; a
        // missing context or no BLE camera gives false.
        if (ctx_target == null) {
            return false;
        }

        boolean isStart = false;
        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList != null) {
            for (BTManagerService.BTCameraInfo cameraInfo : btCameraList) {
                if (cameraInfo.isBLESupportCamera()) {
                    isStart = PreferenceManager.getDefaultSharedPreferences(ctx_target)
                            .getBoolean("startupService", true);
                    break;
                }
            }
        }

        return isStart;
    }

    /**
     * The requested value is stored only while a BLE-capable camera is paired; otherwise false is
     * stored.
     */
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
        isStart = false;

        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("startupService", isStart).commit();
    }

    /**
     * The force-mode flag, default false, is read only when any camera is paired.
     */
    public static boolean isStartUpServiceForceMode(Context ctx) {
        if (ctx == null) {
            return false;
        }

        boolean isStart = false;
        if (PhotoGateUtil.getPairedCameraInformations() != null
                && PhotoGateUtil.getPairedCameraInformations().size() != 0) {
            isStart = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("startupServiceForceMode", false);
        }

        return isStart;
    }

    /**
     * Stores isForce when any camera is paired and false otherwise, always through ctx_target.
     */
    public static void setStartUpServiceForceMode(Context ctx, boolean isForce) {
        if (ctx == null) {
            return;
        }

        boolean isStart = false;
        if (PhotoGateUtil.getPairedCameraInformations() != null
                && PhotoGateUtil.getPairedCameraInformations().size() != 0) {
            isStart = isForce;
        }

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
        // The device language maps to a channel, Chinese in Taiwan counting as English and unknown
        // languages defaulting to English.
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
        // Finds activities answering an image pick and, among launcher entries, those from the
        // same packages. No gallery returns null; one gallery or isChooser false returns an
        // explicit intent to the first launcher-backed gallery, or to the first gallery; otherwise
        // an activity picker wrapping an image pick intent.
        galleryIntent.setType("image/*");
        List<ResolveInfo> galleryList = context.getPackageManager().queryIntentActivities(galleryIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // launcher一覧を取得
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherList = context.getPackageManager().queryIntentActivities(launchIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        List<ResolveInfo> candidateList = new ArrayList<>();
        // A package with several launcher or pick activities can add entries more than once; only
        // the first entry is used.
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
                // Pattern.quote is needed because split takes a regex, where '.' matches any
                // character.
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
        // Four octets as bytes in written order; values above 127 wrap, 200 becoming -56. A wrong
        // part count or a parse error gives null.
        byte[] servAddressByteArray = null;

        try {
            String[] serverAddressArray = null;
            if (serverAddress != null) {
                serverAddressArray = serverAddress.split(Pattern.quote("."));
            }
            if (serverAddressArray != null && serverAddressArray.length == 4) {

                servAddressByteArray = new byte[4];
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
        // False until agreement has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getBoolean("serviceTermAgreement", false);
    }

    public static void setServiceTermAgreement(boolean isAgreement) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("serviceTermAgreement", isAgreement).commit();
    }

    public static boolean isReceveReservedPhotoReceiveFromAllCamera() {
        // True unless stored as false.
        return PreferenceManager.getDefaultSharedPreferences(ctx_target).getBoolean("rcvReservedPhotoReceiveAll", true);
    }

    public static void setReceveReservedPhotoReceiveFromAllCamera(boolean isAllCamera) {
        PreferenceManager.getDefaultSharedPreferences(ctx_target).edit()
                .putBoolean("rcvReservedPhotoReceiveAll", isAllCamera).commit();
    }

    public static List<CameraInfo> getCameraInfo() {
        // Mode 0 is Context.MODE_PRIVATE; the list lives in its own CameraInfo file and is null
        // when nothing is stored.
        SharedPreferences _prefs = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("CameraInfo", 0);
        Type listType = new TypeToken<ArrayList<CameraInfo>>() {
        }.getType();
        String strPrefs = _prefs.getString("CameraInfo", "");
        Gson gson = new Gson();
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
        // "0.0" when no version is stored.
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
        // Null when no mention list is stored.
        SharedPreferences _prefs = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("MentionInfo", 0);
        Type listType = new TypeToken<ArrayList<MentionInfo>>() {
        }.getType();
        String strPrefs = _prefs.getString("MentionInfo", "");
        Gson gson = new Gson();
        List<MentionInfo> mentionInfos = gson.fromJson(strPrefs, listType);
        return mentionInfos;
    }

    public static MentionInfo getMentionInfo(String cameraName, String shortSerialNumber) {
        // Null for null arguments, an empty store or no match; a match is returned as a clone, so
        // edits to it are kept only after updateMentionInfo.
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
            // The double-brace initializer makes an anonymous ArrayList subclass holding the
            // single entry as the first stored list.
            PhotoGateUtil.setMentionInfo(new ArrayList<MentionInfo>() {{
                add(mentionInfo);
            }});

        } else {
            boolean isExist = false;
            for (MentionInfo info : mentionInfos) {
                if (info.mCameraName.compareTo(mentionInfo.mCameraName) == 0
                        && info.mShortSerialNumber.compareTo(mentionInfo.mShortSerialNumber) == 0) {
                    // For an existing camera only mIsNeedShowPairedMention is copied; the
                    // argument's other fields are not saved. A new camera is appended whole.
                    info.mIsNeedShowPairedMention = mentionInfo.mIsNeedShowPairedMention;
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mentionInfos.add(mentionInfo);
            }

            PhotoGateUtil.setMentionInfo(new ArrayList<MentionInfo>(mentionInfos));
        }
    }

    public static void deleteTargerMentionInfo(String cameraName, String shortSerialNumber) {
        List<MentionInfo> mentionInfos = PhotoGateUtil.getMentionInfos();
        if (mentionInfos == null || mentionInfos.size() == 0) {
            return;
        }

        int index = 0;
        // index stops at the first match, or reaches the list size when none matches, which skips
        // the removal below.
        for (MentionInfo info : mentionInfos) {
            if (info.mCameraName.compareTo(cameraName) == 0
                    && info.mShortSerialNumber.compareTo(shortSerialNumber) == 0) {
                break;
            }
            index++;
        }

        if (index < mentionInfos.size()) {
            mentionInfos.remove(index);
            PhotoGateUtil.setMentionInfo(new ArrayList<>(mentionInfos));
        }
    }

    /**
     * The list is stored as given, without cloning.
     */
    public static void setNewsInfos(List<NewsInfo> newsInfos) {
        SharedPreferences.Editor _prefEditor = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("NewsInfo", 0).edit();
        Gson gson = new Gson();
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
        // An empty CameraInfo is returned when nothing is paired or no serial matches; a match is
        // resolved by product name through CategoryCameraInfoManager. The current serial must be
        // set.
        CameraInfo cameraInfo = new CameraInfo();
        String currentSerial = PhotoGateUtil.getCurrentBLETargetSerial(context);
        List<BTManagerService.BTCameraInfo> pairedList = PhotoGateUtil.getPairedCameraInformations();
        if (pairedList == null) {
            return cameraInfo;
        }
        for (BTManagerService.BTCameraInfo btCameraInfo : pairedList) {
            if (currentSerial.compareTo(btCameraInfo.serialNo) == 0) {
                cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(btCameraInfo.productName);
                break;
            }
        }
        return cameraInfo;
    }

    /**
     * Free space at the parent of a card destination, or on shared storage otherwise.
     */
    public static long getAvailableStorageSize() {
        String saveDestination = PhotoGateUtil.getSaveDestination();
        if (saveDestination != null && !saveDestination.equals(PhotoGateUtil.getFilesDirPath())) {
            return getSdCardAvailableSize(saveDestination.substring(0, saveDestination.lastIndexOf('/')));
        }
        return getExteranlMemoryAvailableSize();
    }

    /**
     * Registration is possible whenever a free dummy serial exists.
     */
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

        // With no paired camera at all the first number, "0000", is free.
        List<BTManagerService.BTCameraInfo> btCameraList = PhotoGateUtil.getPairedCameraInformations();
        if (btCameraList == null || btCameraList.size() == 0) {
            return "0000";
        }

        CameraInfo targetCameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(productName);
        if (targetCameraInfo != null) {
            // The product name is replaced by the manager's own name when it knows the product.
            productName = targetCameraInfo.getProductName();
        }

        List<Integer> serialNumbers = new ArrayList<>();
        for (BTManagerService.BTCameraInfo btCameraInfo : btCameraList) {
            CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance()
                    .getCameraInfoWithProductName(btCameraInfo.productName);
            // An entry counts when its local name ends with the Wi-Fi suffix and its productName
            // equals the target name.
            if (btCameraInfo.localName.endsWith("__WiFi") && (cameraInfo == null
                    && productName.equals(btCameraInfo.productName)
                    || cameraInfo != null && productName.equals(btCameraInfo.productName))) {
                String suffix = String.format("_%s%s", productName, "__WiFi");
                // serialNo must reduce to a plain number once '_' + product + "__WiFi" is removed,
                // or Integer.valueOf throws.
                serialNumbers.add(Integer.valueOf(btCameraInfo.serialNo.replace(suffix, "")));
            }
        }

        int registerableMax = getWlanRegisterableax();
        if (serialNumbers.size() == 0) {
            return "0000";
        }
        // 10000 or more registrations leave no free number.
        if (registerableMax <= serialNumbers.size()) {
            return null;
        }

        Collections.sort(serialNumbers);
        Iterator<Integer> iterator = serialNumbers.iterator();
        int nextNumber;
        // Walks the sorted numbers while they equal 0, 1, 2 and so on, stopping at the first gap:
        // [0, 1, 3] gives 2 and [0, 1, 2] gives 3.
        for (nextNumber = 0; iterator.hasNext() && nextNumber == iterator.next().intValue(); nextNumber++) {
        }
        if (nextNumber > registerableMax) {
            return null;
        }
        // Zero-padded to four digits: 2 gives "0002".
        return String.format("%04d", Integer.valueOf(nextNumber));
    }

    public static BTManagerService.BTCameraInfo getSelectedBTCameraInfo() {
        // Matches the stored current serial against the suffixed serialNo values from
        // getPairedCameraInformations; null when none matches.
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

    /**
     * Ensures DCIM plus the folder name exists on the card at sdCardPath. If missing, a pending
     * placeholder image is inserted into the card volume with that relative path, opened and
     * closed once, and its row deleted, so no media entry remains; false when the descriptor
     * cannot be opened.
     */
    public static boolean createSaveSDDir(Context context, String sdCardPath) {
        if (sdCardPath == null) {
            return false;
        }

        String targetSDPath = getTargetSDPath(sdCardPath);
        String sdVolumeName = getSDVolumeName(targetSDPath);
        boolean isSuccess = true;
        String relativePath = String.format("%s/%s", Environment.DIRECTORY_DCIM, "Camera Remote");
        File dir = new File(String.format("%s/%s", targetSDPath, relativePath));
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
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(sdVolumeName.toLowerCase()), values);
        try {
            // "rwt" opens for reading and writing and truncates.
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
        resolver.delete(uri, null, null);
        return isSuccess;
    }

	/**
	 * Always true, so callers take their Lollipop-and-later branch.
	 */
	public static boolean isOverLollipop() {
		return true;
	}

	/**
	 * Get post fix of ex sd card
	 * @param basePath base path
	 * @return if target path exist in ex sd card, return path of ex sd card,if not,return null
	 */
	private static String getTargetSDPath(final String basePath){
		// Returns the first card root contained in basePath, e.g. "/storage/XXXX-XXXX" for a path
		// below it; null when no card is listed or none matches.
		String targetSDPath = null;

		List<String> sdcardPathList = getSdCardFilesDirPathListForAndroid10();
		if(sdcardPathList == null){
			return null;
		}
		for(String sdCardPath : sdcardPathList) {
			if(basePath.contains(sdCardPath)){
				targetSDPath = sdCardPath;
				break;
			}
		}
		if(targetSDPath == null){
			return null;
		}

		return targetSDPath;
	}

	/**
	 * Get sdcard volume name
	 * @param EXTERNAL_SD_PATH sdcard path
	 * ex. /storage/AD5F-0F-19/DCIM/100_FUJI/Photogate_System/slotA/zoomis/zoomis_BACK.JPG
	 * @return if argument is illegal, return null, if not, return slotName.
	 */
	private static String getSDVolumeName(String EXTERNAL_SD_PATH){

		// Last path segment: "/storage/XXXX-XXXX" gives "XXXX-XXXX"; null for null or a path
		// without '/'.
		if(EXTERNAL_SD_PATH == null){
			return null;
		}

		int index = EXTERNAL_SD_PATH.lastIndexOf("/");
		if(index == -1){
			return null;
		}

		String slotName = EXTERNAL_SD_PATH.substring(index + 1);

		return slotName;
	}

	/**
	 * Launch count for function from the common_info file, 0 when unset; -1 for a null argument.
	 */
	public static int getFunctionLaunchedCount(FUNCTION function) {
		for(FUNCTION f : FUNCTION.values()) {
			if (function == f) {
				return getPreferenceValue(function.getFunction(), 0);
			}
		}
		return -1;
	}

	/**
	 * Reads this function's count, resets every function's count to 0, then stores the old count
	 * plus one, so only the latest function keeps a count. Receiver at 2 launched again becomes 3;
	 * launching the viewer next sets the viewer to 1 and the receiver to 0.
	 */
	public static int updateFunctionLaunchedCount(FUNCTION function) {
		// set to 1 if launched function is not same as saved preference.
		int value;
		String functionName = function.getFunction();

		// get current function launched count
		value = getPreferenceValue(functionName, 0);

		// reset launched count
		resetFunctionLauncedCount();

		// autoIncrement
		value++;

		// save preference
		savePreference( functionName, value);

		return value;
	}

	public static void resetFunctionLauncedCount() {
		for(FUNCTION function : FUNCTION.values()) {
			savePreference( function.getFunction() , 0);
		}
		return;
	}


	/**
	 * Stored auto-launch count, default 3. A stored -1 resets every AUTO_COUNT entry to 3 and
	 * returns 3; a null argument returns -1.
	 */
	public static int getFunctionAutoLaunchCount(AUTO_COUNT auto) {
		for(AUTO_COUNT a_count : AUTO_COUNT.values()) {
			if(auto == a_count){
				int value = getPreferenceValue(auto.getAutoCount(), DEFAULT_AUTO_LAUNCH_COUNT);
				if(value == -1){
					value = DEFAULT_AUTO_LAUNCH_COUNT;
					resetFunctionAutoLaunchCount();
				}
                return value;
			}
		}
		return -1;
	}

	/**
	 * Stores count for the entry whose ordinal matches and returns it.
	 */
	public static int setFunctionAutoLaunchCount(AUTO_COUNT auto, int count) {
		for(int i=0; i<AUTO_COUNT.values().length; i++) {
			if(auto.ordinal() == i){
				savePreference(auto.getAutoCount(), count);
                return count;
			}
		}
		return -1;
	}

	public static void resetFunctionAutoLaunchCount() {
		for(AUTO_COUNT auto : AUTO_COUNT.values()) {
			savePreference( auto.getAutoCount() , DEFAULT_AUTO_LAUNCH_COUNT);
		}
		return;
	}

	/**
	 * Flag for the entry, default true; a null argument returns false.
	 */
	public static boolean isEnableLaunchFunctionCountUp(ENABLE_LAUNCH_COUNT_UP enable) {
		for(ENABLE_LAUNCH_COUNT_UP e :ENABLE_LAUNCH_COUNT_UP.values()) {
			if(enable == e){
				return getPreferenceValue(enable.getKey(), true);
			}
		}
		return false;
	}

	/**
	 * Sets the chosen entry to value and every other entry back to true.
	 */
	public static void updateEnableLaunchFunctionCountUp(ENABLE_LAUNCH_COUNT_UP enable, boolean value) {
		for(ENABLE_LAUNCH_COUNT_UP e :ENABLE_LAUNCH_COUNT_UP.values()) {
			if(e == enable) {
				savePreference(e.getKey() , value);
			}else{
				savePreference(e.getKey() , true);
			}
		}
		return;
	}

	public static void resetEnableLaunchFunctionCountUp() {
		for(ENABLE_LAUNCH_COUNT_UP enable : ENABLE_LAUNCH_COUNT_UP.values()) {
			savePreference( enable.getKey() , true);
		}
		return;
	}

	/*
	 * get common preference
	 */
	static int getPreferenceValue(String key, int defaultValue){
		// Read from the separate common_info file, not the default preferences, so these keys
		// never collide with PreferenceManager keys.
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		int value = sharedPreferences.getInt(key, defaultValue);
		return value;
	}
	/*
	 * get common preference
	 */
	static boolean getPreferenceValue(String key, boolean defaultValue){
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		boolean value = sharedPreferences.getBoolean(key, defaultValue);
		return value;
	}

	/*
	 * save common preference
	 */
	public static void savePreference(String key, int value){
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/*
	 * save common preference
	 */
	public static void savePreference(String key, boolean value){
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/*
     * Save shared preference asynchronously
     */
	public static void savePreferenceAsync(String key, boolean value) {
		// apply writes in the background and returns at once, while commit in savePreference waits
		// for the write.
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/*
	 * get preference that indicates which function is auto started
	 */
	public static String getPreferenceAutoStartFunction() {
		// Empty string when no function was recorded.
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		String value = sharedPreferences.getString( KEY_AUTO_LAUNCHED_FUNCTION , "" );
		return value;
	}
	/*
	 * update preference that indicates which function is auto started
	 */
	public static void savePreferenceAutoStartFunction( String value ) {
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences( PREFERENCE_COMMON_SETTING_FILE_NAME , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_AUTO_LAUNCHED_FUNCTION, value);
		editor.commit();
	}

	public static boolean isStoragePermissionUndetermined(){
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME,Context.MODE_PRIVATE);
		// True unless something has stored false under this key; no method in this class writes
		// it.
		return sharedPreferences.getBoolean("isStoragePermissionDetermined",true);
	}

	/** Converts an int to an unsigned long.
	 */
	public static long convertIntToUnsignedLong(int i){
		// Reassembles the two 16-bit halves into a long so the sign bit becomes an ordinary bit:
		// -1 gives 4294967295 and -32767 gives 4294934529; non-negative values pass through.
		return i < 0 ? (long) (i & 0xFFFF) | (((long)((i >> 16) & 0xFFFF)) << 16) : i;
	}

	public static void dismissDialog(Context context){
	}

	/**
	 * Codes 2, 3 and 4 map to 90, 180 and 270 degrees; any other value, including 1, gives 0.
	 */
	public static int getRotate(int orientation) {
		switch(orientation){
			case 2:
				return 90;

			case 3:
				return 180;

			case 4:
				return 270;

			default:
				return 0;
		}
	}
	/**
	 * Calculate sort order for a property value.
	 * @param id property code
	 * @param data property value
	 * @return sort order, 0 if the pair is unknown
	 */
	public static int getSortOrder(int id, long data){
		// Gives the display position of a property value for the codes createPropertyValues knows,
		// plus 53291; unknown codes or values give 0. data is cast to int, so only its low 32 bits
		// are compared.
		int sortOrder = 0;
		switch(id){
			case 20485:
				switch((int)data){
					case 2:
						return 2;
					case 4:
						return 8;
					case 6:
						return 13;
					case 32769:
						return 10;
					case 32770:
						return 11;
					case 32771:
						return 12;
					case 32774:
						return 9;
					case 32776:
						return 5;
					case 32777:
						return 6;
					case 32778:
						return 14;
					case 32779:
						return 7;
					case 32780:
						return 4;
					case 32781:
						return 1;
					case 32782:
						return 3;
					default:
						return 0;
				}
			case 20492:
				switch((int)data){
					case 0:
						return 1;
					case 1:
						return 2;
					case 2:
						return 12;
					case 3:
						return 13;
					case 4:
						return 4;
					case 5:
						return 14;
					case 6:
						return 15;
					case 32769:
						return 5;
					case 32770:
						return 3;
					case 32771:
						return 6;
					case 32772:
						return 8;
					case 32773:
						return 10;
					case 32774:
						return 7;
					case 32775:
						return 9;
					case 32776:
						return 11;
					case 32777:
						return 16;
					case 32778:
						return 17;
					default:
						return 0;
				}
			case 20498:
				switch((int)data){
					case 0:
						return 3;
					case 1:
						return 4;
					case 2:
						return 1;
					case 3:
						return 5;
					case 4:
						return 2;
					default:
						return 0;
				}
			case 53249:
				switch((int)data){
					case 0:
						return 1;
					case 1:
						return 2;
					case 2:
						return 3;
					case 3:
						return 4;
					case 4:
						return 17;
					case 5:
						return 21;
					case 6:
						return 7;
					case 7:
						return 8;
					case 8:
						return 18;
					case 9:
						return 19;
					case 10:
						return 20;
					case 11:
						return 5;
					case 12:
						return 13;
					case 13:
						return 14;
					case 14:
						return 15;
					case 15:
						return 16;
					case 16:
						return 11;
					case 17:
						return 9;
					case 18:
						return 12;
					case 19:
						return 10;
					case 20:
						return 6;
					default:
						return 0;
				}
			case 53277:
				switch((int)data){
					case 1:
						return 3;
					case 2:
						return 2;
					case 3:
						return 1;
					default:
						return 0;
				}
			case 53291:
				switch((int)data){
					// -1 ranks 12, after the numeric values, which rank from 1600 at 1 up to 100
					// at 11.
					case -1:
						return 12;
					case 100:
						return 11;
					case 200:
						return 10;
					case 250:
						return 9;
					case 320:
						return 8;
					case 400:
						return 7;
					case 500:
						return 6;
					case 640:
						return 5;
					case 800:
						return 4;
					case 1000:
						return 3;
					case 1250:
						return 2;
					case 1600:
						return 1;
					default:
						return 0;
				}
			default:
				return sortOrder;
		}
	}
	public static String getStringReplaceWithLinebreakToSpace(String text) {
		// Null or empty text is returned unchanged.
		if (TextUtils.isEmpty(text))
			return text;
		// Removes escaped "\n" sequences from the text.
		return text.replace("\\n", "");
	}

	public static boolean isTablet(Context context) {
		// Reads the is_tablet boolean resource, so the answer follows the resource qualifiers
		// matching the device configuration.
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	public static boolean isDebuggableType() {
		return false;
	}

	/**
	 * Selects the date layout in getPhotoDateForDisplay: full date and time, or date and time to
	 * the minute.
	 */
	public enum PhotoDateType {
		PhotoReceiver,
		Zoom
	}
	
	/**
	 * Each constant's text is its launch-count key in the common_info file.
	 */
	public enum FUNCTION{
		FUNCTION_PHOTO_RECEIVER("PhotoReceiver"),
		FUNCTION_PHOTO_VIEWER("PhotoViewer");
	
		private String function;
		
		FUNCTION(String fn){
			function = fn;
		}
		
		public String getFunction(){
			return function;
		}
	}

	/**
	 * Keys for auto-launch counts in common_info.
	 */
	public enum AUTO_COUNT{
		PHOTORECEIVER_AUTO_LAUNCH_COUNT("PhotoreceiverAutoLaunchCount"),
		PHOTOVIEWER_AUTO_LAUNCH_COUNT(("PhotoviewerAutoLaunchCount"));

		private String autoCount;

		AUTO_COUNT(String ac){
			autoCount = ac;
		}

		public String getAutoCount(){
			return autoCount;
		}
	}
	
	/**
	 * Keys for the count-up flags in common_info; updateEnableLaunchFunctionCountUp keeps all but
	 * one of them at true.
	 */
	public enum ENABLE_LAUNCH_COUNT_UP{
		ENABLE_PHOTORECEIVER_AUTO_LAUNCH_COUNT("EnablePhotoreceiverLaunchCountUp"),
		ENABLE_PHOTOVIEWER_AUTO_LAUNCH_COUNT("EnablePhotoviewerLaunchCountUp");
		
		private String key;
		
		ENABLE_LAUNCH_COUNT_UP(String k){
			key = k;
		}
		
		public String getKey(){
			return key;
		}
	}

	/**
	 * One-shot thread carrying a single log line: the fields are set before start and read only in
	 * run.
	 */
	private static class WriteLog extends Thread
	{
		public Throwable Throwable = null;
		public boolean isError = false;
		public String msg = null;
		public String Tag = null;
		@Override
		public void run()
		{
			StringBuilder builder = new StringBuilder();
			// Prefix ERROR or DEBUG, then the tag in brackets and the message.
			if(isError) {
				builder.append("ERROR [");
			}else {
				builder.append("DEBUG [");
			}
			// Without a Throwable the line goes to logcat at debug level; with one, at error
			// level, and the file also gets the full stack trace after a newline.
			if(Throwable == null) {
				Log.d(Tag , msg);
				builder.append(Tag);
				builder.append("] ");
				builder.append(msg);
				SdLog.put(builder.toString());
			} else {
				Log.e(Tag, msg, Throwable);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				Throwable.printStackTrace(pw);
				builder.append(Tag);
				builder.append("] ");
				builder.append(msg);
				builder.append("\n");
				builder.append(sw.toString());
				SdLog.put(builder.toString());
			}
		}
	}

	/**
	 * Appends timestamped lines to a text file in the public Documents folder; setupAppLog creates
	 * the folder.
	 */
	private static class SdLog {
		private static final boolean enable = true;

		/**
		 * Resolved once, when SdLog is first used.
		 */
		private static final String LOGDIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/ffdbg/";
		private static final String SDFILE = LOGDIR + "PhotoGateLog.txt";

		private SdLog() {
		}
		public static void setupAppLog() {
			File dir = new File(LOGDIR);
			if(!dir.exists()){
				boolean result = dir.mkdirs();
				if(!result){
					Log.d("PhotoGateUtil", "ffdbg mkdirs failed.");
				}
			}
		}

		public static void put(String s) {
			try {
				FileOutputStream output;
				// Each line opens the file in append mode and closes it again, so nothing stays
				// buffered between calls.
				output = new FileOutputStream(SDFILE, true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
				Calendar cal = Calendar.getInstance();
				// Timestamp fields are not padded: 9:05:03 and 7 ms prints as "9:5:3.7".
				writer.append(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "." + cal.get(Calendar.MILLISECOND) + "\t" + s + "\n");
				writer.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
     * Indicates existing version code.
     */
	public static class VERSION_CODES {
		/**
		 * Same numbers as the platform's Q and R API levels.
		 */
		public final static int Q = 29;
		public final static int R = 30;
	}

	/*
     * MediaScannerNotifier
     * Scans a media file and notifies the handler when the scan completes
     */
	public static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient{
		/**
		 * Scans one file and, when a Handler was given, notifies it on completion. Scanning is
		 * asynchronous: connect returns at once and the scan starts in onMediaScannerConnected.
		 */
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;

		private Handler mHandler;

		public MediaScannerNotifier(Context context, String path, String mimeType) {
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}
		public MediaScannerNotifier(Context context, String path, String mimeType, Handler handler) {
			mPath = path;
			mMimeType = mimeType;

			mHandler = handler;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}
		public void onMediaScannerConnected() {
			// Runs once the connection is up.
			mConnection.scanFile(mPath, mMimeType);
		}
		public void onScanCompleted(String path, Uri uri) {
			// Disconnects, then sends what = 501, the value of EVENTTYPE_ACTIVITY_FINISH.
			mConnection.disconnect();
			if( mHandler != null){
				Message  complete = Message.obtain();
				complete.what = 501;
				mHandler.sendMessage(complete);
			}
		}

	}

	public enum IntentKey{
		RECONNECTION,
		CAMERA_SSID,
		THUMBNAIL_SELECTED_NUM,
		THUMBNAIL_SELECTED_INDEXES,
		REMEMBER_SSID,
		THUMBNAIL_NUM,
		EVENTTYPE,
		THUMBNAIL_DUALSLOT_STATUS,
		THUMBNAIL_SELECTED_INDEX,
		THUMBNAIL_SELECTED_SIZE,
		CURRENT_SLOT_EJECTED,
		IS_PHOTO_VIEW_MODE
	}
}

package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

// Helpers for storage paths, shared preference access, launch counters, log writing,
// and the enums and small types they use.
public class PhotoGateUtil {

	/* Shared preference */
	private static String PREFERENCE_COMMON_SETTING_FILE_NAME = "common_info";
	private static int DEFAULT_AUTO_LAUNCH_COUNT = 3;

	public static boolean isOverLollipop() {
		return true;
	}

	/**
	 * Get post fix of ex sd card
	 * @param basePath base path
	 * @return if target path exist in ex sd card, return path of ex sd card,if not,return null
	 */
	private static String getTargetSDPath(final String basePath){
		String targetSDPath = null;

		List<String> sdcardPathList = getSdCardFilesDirPathListForAndroid10();
		if(sdcardPathList == null){
			return null;
		}
		// The first list entry contained anywhere in basePath wins. The result is null if the list
		// is null or nothing matches.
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

		if(EXTERNAL_SD_PATH == null){
			return null;
		}

		// This returns the text after the last '/', so "/storage/ABCD-1234" gives "ABCD-1234", a
		// trailing '/' gives "", and a path with no '/' gives null.
		int index = EXTERNAL_SD_PATH.lastIndexOf("/");
		if(index == -1){
			return null;
		}

		String slotName = EXTERNAL_SD_PATH.substring(index + 1);

		return slotName;
	}

	public static int getFunctionLaunchedCount(FUNCTION function) {
		// Every non-null enum value matches, so -1 is returned only for a null function.
		for(FUNCTION f : FUNCTION.values()) {
			if (function == f) {
				return getPreferenceValue(function.getFunction(), 0);
			}
		}
		return -1;
	}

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


	public static int getFunctionAutoLaunchCount(AUTO_COUNT auto) {
		for(AUTO_COUNT a_count : AUTO_COUNT.values()) {
			if(auto == a_count){
				int value = getPreferenceValue(auto.getAutoCount(), DEFAULT_AUTO_LAUNCH_COUNT);
				// A stored -1 resets every auto-launch count to DEFAULT_AUTO_LAUNCH_COUNT (3), not
				// just this one, and returns 3.
				if(value == -1){
					value = DEFAULT_AUTO_LAUNCH_COUNT;
					resetFunctionAutoLaunchCount();
				}
                return value;
			}
		}
		return -1;
	}

	public static int setFunctionAutoLaunchCount(AUTO_COUNT auto, int count) {
		for(int i=0; i<AUTO_COUNT.values().length; i++) {
			// A null auto throws NullPointerException here. Any non-null value matches its own
			// ordinal, so -1 is not returned for non-null input.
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

	public static boolean isEnableLaunchFunctionCountUp(ENABLE_LAUNCH_COUNT_UP enable) {
		// A null enable returns false. A key that has never been saved reads as true.
		for(ENABLE_LAUNCH_COUNT_UP e :ENABLE_LAUNCH_COUNT_UP.values()) {
			if(enable == e){
				return getPreferenceValue(enable.getKey(), true);
			}
		}
		return false;
	}

	public static void updateEnableLaunchFunctionCountUp(ENABLE_LAUNCH_COUNT_UP enable, boolean value) {
		// Only the given key gets value. Every other key is forced back to true.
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
		// commit() writes to disk synchronously before returning, so this blocks the calling
		// thread on file I/O.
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
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// apply() updates the in-memory values at once and writes to disk later, so a read
		// straight after this already sees the new value.
		editor.apply();
	}

	static String KEY_AUTO_LAUNCHED_FUNCTION = "AutoLaunchedFunction";
	/*
	 * get preference that indicates which function is auto started
	 */
	public static String getPreferenceAutoStartFunction() {
		SharedPreferences sharedPreferences = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences(PREFERENCE_COMMON_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// This returns "" when no function has been saved.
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
		// This returns true until a boolean has been stored under this key.
		return sharedPreferences.getBoolean("isStoragePermissionDetermined",true);
	}

	/** Converts an int to an unsigned long.
	 */
	public static long convertIntToUnsignedLong(int i){
		// For negative i this keeps the low 32 bits, the same as i & 0xFFFFFFFFL. For example, -1
		// gives 0xFFFF | (0xFFFF << 16) = 4294967295. The mask after >> 16 drops the sign bits
		// that the arithmetic shift copies in.
		return i < 0 ? (long) (i & 0xFFFF) | (((long)((i >> 16) & 0xFFFF)) << 16) : i;
	}

	public static void dismissDialog(Context context){
	}

	public static int getRotate(int orientation) {
		// Any orientation other than 2, 3 or 4 maps to 0.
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
		int sortOrder = 0;
		switch(id){
			case 20485:
				// The cast keeps only the low 32 bits of data, so 4294967295L reaches the inner
				// switch as -1 and matches case -1 under 53291. An unknown id or value gives 0.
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
		// null and "" are returned unchanged. Real newline characters are kept; only the
		// two-character backslash-n sequence is removed.
		if (TextUtils.isEmpty(text))
			return text;
		// Removes escaped "\n" sequences from the text.
		return text.replace("\\n", "");
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	public static boolean isDebuggableType() {
		return false;
	}

	public enum PhotoDateType {
		PhotoReceiver,
		Zoom
	}

	public enum LanguageAndChannel{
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
		INDONESIA("in", "Indonesia"),
		TEST("ffpush", "ffpush")
		;

		private String language;
		private String channel;

		LanguageAndChannel(String lang, String ch){
			language = lang;
			channel = ch;
		}

		public String getLanguage(){
			return language;
		}

		public String getChannel(){
			return channel;
		}
	}

    public enum COUNTERLOG_SUPPORT_PRODUCT{
        PRODUCT_X_E3("X-E3"),
        PRODUCT_X_H1("X-H1"),
        PRODUCT_X_T3("X-T3");

        private String supportProductame;

        COUNTERLOG_SUPPORT_PRODUCT (String productName){
            supportProductame = productName;
        }

        private String getSupportProductName(){
            return supportProductame;
        }
    }

    public enum VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT{
        PRODUCT_S8200W("S8200W"),
        PRODUCT_S8400W("S8400W"),
        PRODUCT_S8450W("S8450W"),
        PRODUCT_S9400W("S9400W"),
        PRODUCT_S9450W("S9450W"),
        PRODUCT_S9900W("S9900W"),
        PRODUCT_S9950W("S9950W");

        private String unSupportProductName;
        VALIDATE_IMAGE_CHECK_UNSUPPORT_PRODUCT (String productName){
            unSupportProductName = productName;
        }

        private String getUnSupportProductName(){
            return unSupportProductName;
        }
    }
	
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

	private static class WriteLog extends Thread
	{
		/**
		 * These fields are read in run(), so they must be set before start().
		 */
		public Throwable Throwable = null;
		public boolean isError = false;
		public String msg = null;
		public String Tag = null;
		@Override
		public void run()
		{
			// Output has the form "DEBUG [Tag] msg". The prefix follows isError only, so a
			// Throwable logged with isError false still goes to Log.e but is labelled DEBUG.
			StringBuilder builder = new StringBuilder();
			if(isError) {
				builder.append("ERROR [");
			}else {
				builder.append("DEBUG [");
			}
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

	private static class SdLog {
		private static final boolean enable = true;

		/**
		 * This is evaluated once when SdLog is first used, not on each write.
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
				// The file is opened in append mode and closed on every call, so each entry is
				// flushed before put returns. If LOGDIR does not exist the open fails with
				// FileNotFoundException, which is only printed, so setupAppLog has to run first.
				output = new FileOutputStream(SDFILE, true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
				Calendar cal = Calendar.getInstance();
				// Calendar.MONTH counts from 0, hence the +1. Fields are not zero-padded, so
				// 9:05:03.007 is written as "9:5:3.7".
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
		 * These are the same numbers as the platform API levels Q and R.
		 */
		public final static int Q = 29;
		public final static int R = 30;
	}

	/*
     * MediaScannerNotifier
     * Scans a media file and notifies the handler when the scan completes
     */
	public static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient{
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;

		private Handler mHandler;

		public MediaScannerNotifier(Context context, String path, String mimeType) {
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			// scanFile cannot be called until the connection callback arrives, so the scan starts
			// in onMediaScannerConnected.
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
			mConnection.scanFile(mPath, mMimeType);
		}
		public void onScanCompleted(String path, Uri uri) {
			// The connection is released once the single scan completes, so each instance scans
			// one path only.
			mConnection.disconnect();
			// The handler receives what = 501 after the scan. With no handler, completion is not
			// reported at all.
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

package com.syreria.app.remoteshooter;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class PhotoGateUtil {
	/**
	 * This is taken once when the class is initialised, so the application context must exist
	 * before this class is first used.
	 */
	private static Context ctx_target = RemoteshooterApplication
			.getRemoteshooterApplicationContext();

	/**
	 * This flag is held only in memory and is false again after each process start.
	 */
	private static boolean finishingResetFlag = false;
	public static boolean debugMode = false;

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
		INDONESIA("in", "Indonesia"),
		TEST("ffpush", "ffpush");
	
		private String language;
		private String channel;
		
		private LanguageAndChannel(String language, String channel) {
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


	/**
	 * Returns -1 when the external storage directory is null.
	 */
	public static long getExteranlMemoryAvailableSize() {
		long size = -1L;
		File file = Environment.getExternalStorageDirectory();
		if (file != null) {
			size = PhotoGateUtil.getAvailableSize(file.getPath());
		}
		return size;
	}
	
	public static List<Long> getSdCardAvailableSize(Context ctx) {
		List<Long> size = new ArrayList<Long>();
		List<String> path;
		if (PhotoGateUtil.isOverLollipop()) {
			path = PhotoGateUtil.getSdCardFilesDirPathListForLollipop(ctx);
		} else {
			path = PhotoGateUtil.getSdCardFilesDirPathList(ctx);
		}
		// The list is empty when no SD card files directory is found, and otherwise holds one size
		// per directory in the same order.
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
		String dateString = "";
		int year, month, day, hour, minute, second;
		String milli;
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR); 
		// Calendar.MONTH is zero-based, so 1 is added to get 1..12.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH); 
		hour = calendar.get(Calendar.HOUR_OF_DAY); 
		minute = calendar.get(Calendar.MINUTE); 
		second = calendar.get(Calendar.SECOND);
		String milli_w = String.format("%03d", calendar.get(Calendar.MILLISECOND));
		// The millisecond value is padded to three digits and the last digit is dropped, leaving
		// hundredths. 7 ms gives "007" and then "00"; 987 ms gives "98".
		milli = milli_w.substring(0, milli_w.length() - 1);

		// The arguments are passed to format in this fixed order: year, month, day, hour, minute,
		// second as ints, then milli as a String. The format must use a string conversion for the
		// seventh argument.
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
		// When no save destination is set, the app files directory is used.
		String saveDestination = PhotoGateUtil.getSaveDestination();
		return PhotoGateUtil.createFileName(fileName,
				saveDestination == null ? PhotoGateUtil.getFilesDirPath() : saveDestination, itemFileType);
	}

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
		// On Q and above, when saving to the SD card, temp files go in the app-specific external
		// files directory on the removable volume whose path contains the volume name. If none
		// matches, the builder stays empty and the result starts with "/".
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
			// On R and above, temp files always go under the internal files directory. Below R
			// they use the save destination, and fall back to the external storage root when it is
			// unset.
			if (isOverR()) {
				savePath = RemoteshooterApplication
						.getRemoteshooterApplicationContext().getFilesDir()
						.toString();
			} else {
				savePath = PhotoGateUtil.getSaveDestination();
			}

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
		StringBuilder sb = new StringBuilder();
		// A null dir yields just the file name plus extension, with no leading '/'.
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
		File dir = new File(filePath);

		// exists() also holds for a regular file with that name. A failed mkdirs gives false.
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
		String dateString = null;

		try {
			String strDt = exif
					.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

			String[] str, dt, pict_time;
			if (strDt == null) {
				dt = null;
				pict_time = null;
			} else {
				// The EXIF value has the form "YYYY:MM:DD HH:MM:SS". split never yields null
				// elements. A value without a space makes str[1] throw, and a part with fewer than
				// three fields makes the indexing below throw. The catch turns either case into
				// null.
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
				// "YYYY:MM:DD HH:MM:SS" becomes "YYYY_MMDD_HHMMSS00". The trailing "00" fills the
				// hundredths position that EXIF does not carry.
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
		String increaseStr = null;
		StringBuilder sb = new StringBuilder();
		// 最後の'.'より前を元に追番付きの書式を作る
		int index = origPath.lastIndexOf(".");
		if (index != -1) {
			sb.append(origPath.substring(0, index));
			sb.append("(%d)");
			// These type codes must stay the same as in createFileName(fileName, dir,
			// itemFileType).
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
			// Numbering starts at 2, and the first name that does not exist is returned.
			// "/a/b.jpg" becomes "/a/b(2).jpg", then "(3)", and so on.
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
		Bitmap black = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		// -16777216 is 0xFF000000, opaque black in ARGB.
		black.eraseColor(-16777216);
		// The shadow is the black layer at alpha 255 - 229 = 26, and the source is then drawn onto
		// it.
		Bitmap shadow = imageTransmit(229, black);
		Canvas canvas = new Canvas(shadow);
		// 影のずらし幅（長辺の3%）
		int offset = (src.getWidth() > src.getHeight() ? src.getWidth() : src.getHeight()) * 3 / 100;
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
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				// The unsigned shift keeps alpha in 0..255, so opaque pixels are not read as
				// negative.
				int alpha = pixel >>> 24;
				// Fully transparent pixels stay at alpha 0; the others are lowered and clamped at
				// 0.
				if (alpha != 0) {
					alpha -= alphaDecrease;
					if (alpha < 0) {
						alpha = 0;
					}
				}
				// Shifting left 8 and then unsigned right 8 clears the alpha byte and keeps RGB.
				// The top byte is then zero, so XOR with alpha << 24 sets the new alpha. For
				// example, 0xFF000000 with a decrease of 229 becomes 0x1A000000.
				pixels[index] = pixel << 8 >>> 8 ^ alpha << 24;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static void ContentResolverInsert(Context context,
			String imagePathFileName, String contentType) {

		ContentValues values = new ContentValues();

		// Only these two video MIME types go to the video table. Every other type is inserted as
		// an image, with its orientation read from EXIF.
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
		final int nMaxFont = 72;
		// Sizes are tried from 72 down to 4 in steps of 2. The first size whose height and width
		// both fit is returned. If none fits, 12 is returned and textPaint keeps the last size
		// tried, 4.
		for (int nFont = nMaxFont; nFont > 2; nFont -= 2) {
			textPaint.setTextSize(nFont);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			int nFontHeight = (int) (Math.abs(fm.ascent) + fm.descent);
			if (height < nFontHeight) {
				continue;
			}
			final float fWidth = textPaint.measureText(text);
			if (width >= fWidth) {
				return nFont;
			}
		}
		return 12; // minsize
	}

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

	public static void setName(Context ctx, String value) {
		String previousName = getName(ctx);
		boolean previousTest = false;
		// The push-notification change flag is raised only when the old or new name contains
		// "ffpush" and the name actually changes. value must not be null.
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
		// The name is read through ctx but written through ctx_target.
		PreferenceManager.getDefaultSharedPreferences(ctx_target).edit().putString(baseKey, value).commit();
	}

	/**
	 * アプリケーション名作成
	 * 
	 */
	public static String createName() {
		String str = Build.MODEL;
		StringBuilder sb = new StringBuilder();
		sb.append(str);

		str = getRandomNumericString(4);
		sb.append("-").append(str);
		// 26文字までにする。
		if (sb.length() > 26) {
			sb.delete(26, sb.length());
		}
		PhotoGateUtil.writeLog("Application Name", sb.toString());

		// In this class ",-." is a range that covers ',', '-' and '.'. The log above records the
		// name before replacement.
		return sb.toString().replaceAll("[^A-Za-z0-9*,-./:=_]", "-");
	}

	// ランダムな数字列を生成します
	private static String getRandomNumericString(int length) {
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
		return pref.getString(baseKey, "");
	}

	public static void setLanguage(String value) {
		setLanguage(ctx_target, value);
	}
	
	public static void setLanguage(Context ctx, String value) {
		String baseKey = "language";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The value is written and the flag raised only on a change. The stored default is "", so
		// the first non-empty language always counts as a change.
		if (!PhotoGateUtil.getLanguage((ctx)).equals(value)) {
			pref.edit().putString(baseKey, value).commit();
			PhotoGateUtil.setModifyPushNotification(ctx, true);
		}
	}

	public static String getDeviceToken() {

		String baseKey = "deviceToken";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		return pref.getString(baseKey, "");
	}

	public static void setDeviceToken(String value) {

		String baseKey = "deviceToken";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
		// The same change-only rule as setLanguage. The default is "", so the first token received
		// sets the flag.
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



	/**
	 * Returns -1 when no value has been stored.
	 */
	public static int getWaitTime() {
		String baseKey = "time";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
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
	public static List<BTManagerService.BTCameraInfo> getPairedCameraInformations() {
		SharedPreferences pref = RemoteshooterApplication
				.getRemoteshooterApplicationContext().getSharedPreferences(
						"PairingData", Context.MODE_PRIVATE);
		
		Type type = new TypeToken<ArrayList<BTManagerService.BTCameraInfo>>(){}.getType();
		Gson gson = new Gson();
		
		// When nothing is stored, Gson parses the default "" to null, so callers get null rather
		// than an empty list.
		List<BTManagerService.BTCameraInfo> pairedCameraInformations = gson.fromJson(pref.getString(
				"PairingCamera", ""), type);
		if (pairedCameraInformations != null) {
			for(int i = 0; i < pairedCameraInformations.size(); ++i){
				String strSerialNo = "";
				// serialNo is returned as serialNo_localName when address is empty, otherwise as
				// serialNo_productName. setPairedCameraInformations strips this back at the first
				// '_'. A stored serialNo that contains '_' would therefore be shortened on the
				// next save.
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
		List<BTManagerService.BTCameraInfo> list = new ArrayList<BTManagerService.BTCameraInfo>();

		// camerasにはローカル名を含むシリアルナンバーが含まれているため、シリアル名をローカル名に含まないように生成し直す
		for (int i = 0; i < cameras.size(); ++i) {
			BTManagerService.BTCameraInfo temp = cameras.get(i).clone();
			String strSerialNo = temp.serialNo;
			// Every serialNo passed in must contain '_'. If not, indexOf returns -1 and substring
			// throws.
			strSerialNo = strSerialNo.substring(0, strSerialNo.indexOf("_"));
			temp.serialNo = strSerialNo;
			list.add(temp);
		}

		SharedPreferences pref = RemoteshooterApplication.getRemoteshooterApplicationContext().getSharedPreferences("PairingData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		Gson gson = new Gson();
		editor.putString("PairingCamera", gson.toJson(list));
		editor.commit();
		// Every save raises the push-notification change flag, even if the list did not change.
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
		// Both null counts as equal; exactly one null counts as different.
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
		
		// The comparison is order-sensitive, element by element. address and firmwareVersion are
		// not compared.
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
		List<BTManagerService.BTCameraInfo> pairedCameraInfoList = PhotoGateUtil.getPairedCameraInformations();
		if (pairedCameraInfoList == null) {
			return new ArrayList<String>();
		} else {
			// Entries missing the product name or firmware version are skipped. Duplicates are
			// dropped while keeping the order of first appearance.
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

	/**
	 * Like the other version getters, this returns -1 when unset.
	 */
	public static long getCameraPhotoViewerVersion() {
		String baseKey = "photoViewerVersion";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx_target);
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
		// The stored default is "", and the write and the flag happen only when the product name
		// changes.
		if (!PhotoGateUtil.getChannelCameraProduct().equals(value)) {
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
}

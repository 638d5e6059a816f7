package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.syreria.app.photo_receiver.ImageInformation;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

public class PhotoGateUtil {
    
    private static Context ctx_target = RemoteshooterApplication.getRemoteshooterApplicationContext();

    /**
     * False until the flag has been stored.
     */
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
        File tmpFolder = context.getExternalFilesDir(null);
        File shareImageFolder = new File(tmpFolder, "ShareImageFolder");
        if (shareImageFolder.exists() && shareImageFolder.isDirectory()) {
            PhotoGateUtil.deleteFilesInDir(shareImageFolder);
        } else if (!shareImageFolder.mkdir()) {
            return null;
        }
        File sourceFile = new File(sourcePath);
        // The name keeps its leading slash, and File(parent, child) joins it under the folder. A
        // path without "/" makes substring(-1) throw, and that is not caught here.
        String fileName = sourcePath.substring(sourcePath.lastIndexOf("/"));
        File desFile = new File(shareImageFolder, fileName);
        
        FileChannel src = null, dst = null;
        try {
            src = new FileInputStream(sourceFile).getChannel();
            dst = new FileOutputStream(desFile).getChannel();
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
            // Each channel is closed in its own try, so a failure closing src still lets dst
            // close.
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
     * Deletes only the plain files directly in dir. Subfolders and their contents stay. A null or
     * missing dir is a no-op, and failures are logged, not thrown.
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
    	
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegImage, 0, offset, options);
        
        //画像の横幅と縦幅どちらを基準に拡縮するか
        int desiredSize = Math.min((options.outWidth / sampleSize), (options.outHeight / sampleSize));
        sampleSize = desiredSize < 1 ? 1 : desiredSize;

        // 1/sampleSizeで読み込み
         options.inJustDecodeBounds = false;
         options.inSampleSize = sampleSize;
	        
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
    	
        // Takes a centred square of side minLen and scales it by quarity/minLen, so the output
        // side is quarity. It is then rotated. For 250x187 with quarity 160, the crop starts at x
        // = 31, is 187 square, and the factor 0.856 gives 160x160. The intermediate bitmap is
        // recycled after the copy.
        Bitmap srcBitmap = resizedImage(jpegImage, offset, quarity);
        
        //リサイズ
        final int SIZY =  srcBitmap.getWidth();
        final int SIZX =  srcBitmap.getHeight();
        int minLen = Math.min(SIZY, SIZX);
        float factor = ((float) quarity / minLen);

        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        matrix.postRotate(rotate);
        Bitmap bitmap = Bitmap.createBitmap(
        		srcBitmap, SIZY > SIZX ? (SIZY - SIZX) / 2: 0, 
        		SIZY > SIZX ? 0: (SIZX - SIZY) / 2, minLen, minLen, matrix, true);
        
        if (null != srcBitmap && srcBitmap.isRecycled() == false) {
        	srcBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Converts the EXIF orientation code to degrees. Only the three rotate codes give a non-zero
     * angle, so normal and mirrored codes give 0. A missing tag makes Integer.valueOf throw; that
     * is caught and logged, and 0 is returned.
     */
    private static int getRotateFromExif(String filePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            rotate = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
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
        // The in-memory state is updated only when position is known. The history row is always
        // added or refreshed.
        DrawImageStateManager manager = DrawImageStateManager.getInstance();
        DrawImageStateManager.DrawImageState state = manager.get(position);
        if (null != state) {
            state.isReceived  = true;
            state.isSelected = false;
        }
        
        // No separator is added, so "a/" + "b.jpg" gives "a/b.jpg". Callers must split directory
        // and name the same way each time to hit existing rows.
        String key = createKey(directory, fileName);
        CopyHistoryDB db = CopyHistoryDB.getInstance(ctx_target);
        Cursor cursor = db.exists(key);
        try {
        	if (cursor.moveToFirst()) {
        		db.update(key, new Date());
        		writeLog("画像の受信履歴", "更新 key = " + key);
        	} else {
        		db.insert(key);
        		writeLog("画像の受信履歴", "追加 key = " + key);
        	}
        } finally {
        	// Closed in finally so the cursor is released even if update or insert throws.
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
        return directory + fileName;
    }

    /**
     * Codes not listed are logged with their number instead of a name.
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
	 * Recursive sum of file lengths. A null path gives 0, and a directory that cannot be listed
	 * adds 0.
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
	 * Little-endian: the byte at startIndex is the lowest. Bytes 01 02 00 00 give 0x0201 = 513.
	 * The & 0xFF stops negative bytes from sign-extending into the higher bytes. Bad or short
	 * input returns 0 rather than throwing.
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
	 * Little-endian read of 8 bytes. Each byte is widened to long before the shift, so the shifts
	 * of 32 to 56 bits are not taken modulo 32. Out-of-range arguments throw instead of returning
	 * 0.
	 */
	public static long getLong(byte[] data, int startIndex)
			throws IllegalArgumentException {

		if (data == null || data.length < 8 || startIndex < 0
				|| data.length - 8 < startIndex) {
			throw new IllegalArgumentException("Bat Param");
		}
		long value = 0;
		for (int ii = 0; ii < 8; ii++) {
			value |= Integer.valueOf(data[startIndex + ii] & 0xFF).longValue() << (ii * 8);
		}
		return value;
	}
	
	/**
	 * Same byte order, reading 2 bytes. Bytes FF 7F give 0x7FFF = 32767. The result is narrowed
	 * back to short by the compound assignment, so 00 80 gives -32768.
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
}

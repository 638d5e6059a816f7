package com.syreria.app.remoteshooter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PhotoGateUtil {
	//=============================================================================================.
	//==
	//== 変数定義
	//==
	//=============================================================================================.

	private static String m_tempOutPath                    = null;
	private static File   m_tempOutFile                    = null;
	private static FileOutputStream m_tempOutputStream     = null;
    private static String RELATIVE_PATH = MediaStore.Images.ImageColumns.RELATIVE_PATH;
	private static String IS_PENDING = MediaStore.Images.ImageColumns.IS_PENDING;

	//=============================================================================================.
	//==
	//== メソッド定義
	//==
	//=============================================================================================.
    private static String saveImageFile(final byte[] imageBuf, final int length, final boolean isOriginal) {
		writeLog("ファイル保存処理", "受信ファイルサイズ=" + length);

	    int maxlength = length;
	    boolean isSaveSDCard = false;
	    if (isOriginal) {
	    	String saveDest = getSaveDestination();
			if (saveDest != null && !saveDest.equals(getFilesDirPath())) {
				isSaveSDCard = true;
			}
			if (isSaveSDCard) {
				// The free-space check and folder creation use the parent directory of the save
				// destination.
				String strMountPath = saveDest.substring(0, saveDest.lastIndexOf('/'));
				boolean isCreateFolder = createImageSaveFolder(strMountPath);
				if (!isCreateFolder) {
					return null;
				}
				if (getSdCardAvailableSize(strMountPath) < maxlength) {
					return null;
				}
			} else {
		        if(getExteranlMemoryAvailableSize() < maxlength){
		            return null;
		        }
			}
	    }
	    String photoDate = dateStringFormat("%04d_%02d%02d_%02d%02d%02d%s");
		String strSdcardPath;
		if (isOriginal) {
			strSdcardPath = createFileName(photoDate, 7);
		} else {
			strSdcardPath = createThumbnailName(photoDate, 7);
		}
		File photoFile = null;
		String saveFolderPath = strSdcardPath.substring(0, strSdcardPath.lastIndexOf('/'));
		boolean isCreateFolder = createImageSaveFolder(saveFolderPath);
		if (!isCreateFolder) {
			return null;
		}
		photoFile = new File(strSdcardPath);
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
		if(photoFile.exists()){
			// A size mismatch means the write was short. The partial file is removed and null
			// returned.
			if(photoFile.length() != length){
				if(!photoFile.delete()){
					writeLog("ファイル削除失敗", photoFile.getAbsolutePath());
				}
				return null;
			}
			// Thumbnails keep the time-based name; only originals are renamed to the date read
			// from the saved file.
			if (!isOriginal) {
				return strSdcardPath;
			}
		} else {
			return null;
		}
		// メインファイルのリネーム
		String photoDateInImage;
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
				        // The date-based name is taken, so saveImagePath supplies an alternate
				        // full path.
				        strNewSdcardPath = saveImagePath(strNewSdcardPath, 7);
						File saveFile = new File(strNewSdcardPath);
						if(!photoFile.renameTo(saveFile)){
							writeLog("ファイルリネーム失敗", photoFile.getAbsolutePath());
						}
					}
				}
				strSdcardPath = strNewSdcardPath;
			} catch (Exception e) {
				;
			}
		}
	    return strSdcardPath;
	}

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
            // The SD volume name is lowercased before it is used as the MediaStore volume.
            images = MediaStore.Images.Media.getContentUri(getSDVolumeName(getTargetSDPath(strMountPath)).toLowerCase());
        } else {
            if (getExteranlMemoryAvailableSize() < length) {
                return null;
            }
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
        String photoDateInImage = null;
        try {
            // The date is read from the in-memory buffer so the display name is known before the
            // MediaStore insert.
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
        if (photoDateInImage != null) {
            fileName = createFileName(photoDateInImage, null, 7);
        } else {
            String photoDate = dateStringFormat("%04d_%02d%02d_%02d%02d%02d%s");
            fileName = createFileName(photoDate, null, 7);
        }
        File saveFile = new File(saveDest, fileName);
        if (saveFile.exists()) {
            String strSdcardPath = saveDest + "/" + fileName;
            // saveImagePath returns a full path; stripping the destination prefix leaves the bare
            // display name.
            strSdcardPath = saveImagePath(strSdcardPath, 7);
            fileName = strSdcardPath.replace(saveDest + "/", "");
        }

        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(RELATIVE_PATH, getRelativePath(isSaveSDCard));
        // The entry stays hidden from other apps until IS_PENDING is reset to 0 after the write.
        values.put(IS_PENDING, 1);

        ContentResolver contentResolver = RemoteshooterApplication.getRemoteshooterApplicationContext().getContentResolver();
        Uri uri = contentResolver.insert(images, values);
        FileOutputStream os = null;
        byte[] buf = new byte[4096];
        int len;
        try (ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri, "w", null)) {
            os = new FileOutputStream(pdf.getFileDescriptor());
            bais = new ByteArrayInputStream(imageBuf);
            while ((len = bais.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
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
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        contentResolver.update(uri, values, null, null);
        // The returned path is built from the save destination and display name, not from the
        // MediaStore uri.
        return  (String.format("%s/%s", saveDest, fileName));
    }

    private static String getRelativePath(boolean isSaveSDCard) {
        String relativePath;
        // Internal saves go under Pictures, SD saves under DCIM, both in a "Camera Remote" folder.
        if (!isSaveSDCard) {
            relativePath = "Pictures/Camera Remote";
        } else {
            relativePath = String.format("%s/%s", Environment.DIRECTORY_DCIM, "Camera Remote");
        }
        return relativePath;
    }

	public static boolean isSaveSDCard() {
		boolean ret = false;
    	String saveDest = getSaveDestination();
		if (saveDest != null && !saveDest.equals(getFilesDirPath())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * The temp path, file and stream are static, so only one video transfer can be in progress at
	 * a time.
	 */
	public static boolean saveImageCreate(final long videoFileLength, final int line){
		try{
		    if(getExteranlMemoryAvailableSize() < videoFileLength){
		        return false;
		    }
			m_tempOutPath = createTempFileName("temp", line);
			int futterPos = m_tempOutPath.lastIndexOf('/');
			String folder = m_tempOutPath.substring(0, futterPos);
	    	boolean ret = createImageSaveFolder(folder);
			if(!ret){
				return false;
			}
			// .nomedia keeps media scanners from indexing the temp folder.
			File file = new File(folder + "/.nomedia");
			if(!file.exists()){
				file.createNewFile();
			}
			m_tempOutFile = new File(m_tempOutPath);
			if(m_tempOutFile.exists()){
				if(!m_tempOutFile.delete()){
					return false;
				}
			}
			// Opened in append mode, which is why any leftover temp file is deleted first; its
			// bytes would otherwise precede the new data.
			m_tempOutputStream = new FileOutputStream(m_tempOutFile, true);
			return true;
		} catch(Exception e){
			return false;
		}
	}

	/**
	 * Requires a successful saveImageCreate. On a failure the stream is closed and the temp file
	 * deleted.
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
		try{
			m_tempOutputStream.write(videoBuf, 0, length);
			m_tempOutputStream.flush();
		} catch(Exception e){
		} finally {
			if(m_tempOutputStream != null) {
				try {
					m_tempOutputStream.close();
				} catch(Exception ex) {
				}
			}
			// Covers every chunk written through saveImageAppend plus the last one, so the total
			// must match videoFileLength exactly.
			if(m_tempOutFile.exists()){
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
		// Reads the finished temp file, so it must run after the stream is closed above.
		fileNameFromVideo = getVideoCaptureDateTime();
    	if (fileNameFromVideo == null) {
        	String datePhotoFile = vdTime;
        	datePhotoFile = datePhotoFile.replace("T", "");
			// Once "T" is removed, vdTime needs at least 14 characters. For example,
			// YYYYMMDDThhmmss becomes YYYY_MMDD_hhmmss00. A shorter value throws, and nothing here
			// catches it.
			fileNameFromVideo = String.format("%s_%s%s_%s%s%s%s",
				datePhotoFile.subSequence(0, 4), datePhotoFile.subSequence(4, 6), datePhotoFile.subSequence(6, 8),
				datePhotoFile.subSequence(8, 10), datePhotoFile.subSequence(10, 12), datePhotoFile.subSequence(12, 14), "00");
    	} else {
    		// After colons and spaces are stripped, the first 14 characters are cut into the same
    		// YYYY_MMDD_hhmmss00 shape.
    		fileNameFromVideo = fileNameFromVideo.replace(":", "").replace(" ", "");
			fileNameFromVideo = String.format("%s_%s%s_%s%s%s%s",
				fileNameFromVideo.subSequence(0, 4), fileNameFromVideo.subSequence(4, 6), fileNameFromVideo.subSequence(6, 8),
				fileNameFromVideo.subSequence(8, 10), fileNameFromVideo.subSequence(10, 12), fileNameFromVideo.subSequence(12, 14), "00");
    	}
		boolean isSaveSD = isSaveSDCard();
        // MediaStore is used on Q or later with an SD destination, or on R or later for any
        // destination. Otherwise the temp file is renamed into place.
        if ((isOverQ() && isSaveSD) || isOverR()) {
            String fileName;
            String saveDest = getSaveDestination();
            fileName = createFileName(fileNameFromVideo, null, fileFormat);
            File saveFile = new File(saveDest, fileName);
            if (saveFile.exists()) {
                String strSdcardPath = fileName;
                // Only these two fileFormat values get an alternate name on a clash; any other
                // value keeps the clashing name.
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
                    // Returning here leaves the temp file in place, because the delete below is
                    // skipped.
                    if (getSdCardFilesDirPathListForAndroid10() == null) {
                        return null;
                    }
                    contentUri = MediaStore.Video.Media
                            .getContentUri(getSDVolumeName(getTargetSDPath(getSaveDestination())).toLowerCase());
                } else {
                    contentUri = MediaStore.Video.Media.getContentUri("external");
                }
                ContentValues values = new ContentValues();
                if (fileFormat == 12301) {
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/quicktime");
                } else if (fileFormat == 47490) {
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                }

                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(RELATIVE_PATH, getRelativePath(isSaveSD));
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and
                // it is cleared below.
                values.put(IS_PENDING, 1);
                ContentResolver contentResolver = RemoteshooterApplication.getRemoteshooterApplicationContext().getContentResolver();
                Uri uri = contentResolver.insert(contentUri, values);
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
                }
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING,0);
                contentResolver.update(uri,values,null,null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The temp file is deleted whether or not the copy succeeded.
            m_tempOutFile.delete();
            return String.format("%s/%s", getSaveDestination(), fileName);
        }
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
		// A failed move leaves the temp file where it is and returns null.
		if (!m_tempOutFile.renameTo(saveFile)) {
			writeLog("ファイルリネーム失敗", m_tempOutFile.getAbsolutePath());
	        filePath = null;
		}

		return filePath;
	}

	private static String utfString(byte[] src) {
		return new String(src, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the temp file as nested boxes: ftyp, moov, udta, MVTG. Any mismatch returns null, and
	 * so does any exception.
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
			// Box headers are read big-endian (the ByteBuffer default), unlike the little-endian
			// MVTG entries further down.
			byteBuffer = ByteBuffer.wrap(b, 0, 4);
			// ファイルタイプボックスの長さ（サイズ、4バイト）
			int cabinetLength = byteBuffer.getInt();
			// ファイルタイプボックスタイプ（タグ、4バイト）
			String cabinetType = utfString(Arrays.copyOfRange(b, 4, 8));
			if(!"ftyp".equals(cabinetType)) {
				return null;
			}
			randomFile.seek(ligne);
			// The ftyp size includes its own 8-byte header. What remains is its body, whose first
			// 4 bytes are the brand checked below.
			cabinetLength -= ligne;
			if (cabinetLength <= 0) {
				return null;
			}
			b = new byte[cabinetLength];
			randomFile.read(b);
			ligne += cabinetLength;
			String fileMode = utfString(Arrays.copyOfRange(b, 0, 4));
			boolean isQuickTime = false;
			if("qt  ".equals(fileMode) || "mp42".equals(fileMode)) {
				isQuickTime = true;
			}
			if (!isQuickTime) {
				return null;
			}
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
			// Walks the children of moov. Each size includes its header, so adding it jumps to the
			// next sibling.
			while(cabinetLength > 0) {
				randomFile.seek(ligne);
				b = new byte[8];
				randomFile.read(b);
				byteBuffer = ByteBuffer.wrap(b, 0, 4);
				// ボックスの長さ（サイズ、4バイト）
				int boxLeng = byteBuffer.getInt();
				// A size of zero or less would never advance ligne, so the scan stops instead of
				// looping.
				if (boxLeng <= 0) {
					break;
				}
				// ユーザーデータボックスタイプ（タグ、4バイト）
				String boxType = utfString(Arrays.copyOfRange(b, 4, 8));
				if("udta".equals(boxType)) {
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
			randomFile.seek(bodyBase);
			b = new byte[2];
			randomFile.read(b);
			ligne = (int)(mvtgPos + 18);
			byteBuffer = ByteBuffer.wrap(b, 0, 2)
					.order(ByteOrder.LITTLE_ENDIAN);
			// エントリー数（バイナリ、2バイト）
			short entryCount = byteBuffer.getShort();
			// entryCount is a signed short, so counts above 0x7FFF read as negative and no entry
			// is examined.
			for (int i = 0; i < entryCount; i++) {
				randomFile.seek(ligne);
				b = new byte[12];
				randomFile.read(b);
				ligne += 12;
				byteBuffer = ByteBuffer.wrap(b, 0, 2)
						.order(ByteOrder.LITTLE_ENDIAN);
				// タグID（バイナリ、2バイト）
				short tagID = byteBuffer.getShort();
				// Each entry is 12 little-endian bytes: a 2-byte tag ID, a 4-byte data length at
				// offset 4 and a 4-byte body offset at offset 8. Only the first matching entry is
				// read.
				if (tagID == 0x0132) {
					byteBuffer = ByteBuffer.wrap(b, 4, 4)
							.order(ByteOrder.LITTLE_ENDIAN);
					// データ長（4バイト）
					int dataLen = byteBuffer.getInt();
					byteBuffer = ByteBuffer.wrap(b, 8, 4)
							.order(ByteOrder.LITTLE_ENDIAN);
					int bodyPos = byteBuffer.getInt();
					randomFile.seek(bodyBase + bodyPos);
					b = new byte[dataLen];
					randomFile.read(b);
					// The last byte of the value is dropped. A dataLen of 0 throws here, the catch
					// below swallows it, and the method returns null.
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
		// Closes the temp stream and deletes the temp file, for use when a transfer is abandoned.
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
}

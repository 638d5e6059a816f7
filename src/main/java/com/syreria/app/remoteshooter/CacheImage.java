/*
 * Keeps, for each slot, an in-memory map from list position to image information, and a database
 * that maps each image's key (built from its internal name and capture date/time) to a thumbnail
 * file path. setImage saves thumbnail bytes to a file, inserts or updates the key's row, and adds
 * the file size to a running total, then evicts the oldest rows and files while the total is above
 * 30 MB. getImage and getThumbnailFileName read the information stored for a position, look up the
 * path by key, and either decode the file scaled to the view width or return the path. changeSlot
 * and saveDrawStateMap decide which slot's map later calls read and write.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syreria.app.photo_receiver.ImageInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * サムネイルイメージをキャッシュするクラス
 */
public class CacheImage
{
	// インスタンス
	private static CacheImage m_Instance;
	
	// イメージ情報のキャッシュ
	private HashMap<Integer, ImageInformation> m_CacheInfo;
	// 全スロットのイメージ情報のキャッシュ
	private HashMap<Integer, HashMap<Integer, ImageInformation>> m_AllCacheInfo;
	
	// キャッシュのサイズの上限を30[MB]とする
	public static long CACHE_SIZE_LIMIT = 30 * 1024 * 1024;
	// キャッシュの現在のサイズ
	private static long m_CacheSize = -1;
	
	// Viewの幅
	public static int m_ViewWidth;
	
	public CacheImage()
	{
		m_CacheInfo = new HashMap<Integer, ImageInformation>();
		m_AllCacheInfo = new HashMap<Integer, HashMap<Integer, ImageInformation>>();
	}
	
	/**
	 * Creates the instance on first call, and every later call returns that same object, so all
	 * callers share its maps.
	 */
	public static CacheImage getInstance()
	{
		if (m_Instance == null) {
			m_Instance = new CacheImage();
		}
		return m_Instance;
	}
	
	/**
	 * イメージを取得する
	 * @param position	位置
	 * @return　取得したイメージを返す(取得失敗時はnull)
	 */
	public Bitmap getImage(Context context, int position)
	{
		ImageInformation info = null;
		
		// キャッシュ情報を取得する
		if (m_CacheInfo.containsKey(position)) {
			info = (ImageInformation) m_CacheInfo.get(position);
		}
		// A position with no stored information returns null before any database or file access.
		if (info == null) {
			return null;
		}
		// キーを作る
		String key = PhotoGateUtil.createKey(info.strInternalName, info.strCaptureDateTime);
		
		// DBに問い合わせる
		PhotoGateUtil.writeLog("CacheImage.getImage", "key = " + key);
		
		// The row's "name" column holds the path of the thumbnail file.
		Cursor c = CacheDataDB.getInstance(context).existsFile(key);
		String filename;
		
		try {
			if (c.moveToFirst()) {
				PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つかった");
				filename = c.getString(c.getColumnIndex("name"));
			} else {
				PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つからなかった");
				c.close();
				return null;
			}
		} finally {
			c.close();
		}
		PhotoGateUtil.writeLog("CacheImage.getImage", "filename = " + filename);
		
		// ファイルの存在をチェックする
		File thumbnailFile = new File(filename);
		// The result is only logged; a missing file still goes on to decoding, where decodeFile
		// returns null and the null check below returns null.
		if (thumbnailFile.exists() == true) {
			PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在する");
		} else {
			PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在しない");
		}
		
		// Bitmapのデコードに必要なサンプルサイズを取得する
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With this flag the decoder only fills outWidth and outHeight and allocates no pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opt);
		
		PhotoGateUtil.writeLog("CacheImage.getImage", "options.outWidth = " + opt.outWidth);
		PhotoGateUtil.writeLog("CacheImage.getImage", "options.outHeight = " + opt.outHeight);
		
		// Viewの幅を基準にサンプリングする
		// ※画像の横か縦のいずれかが、Viewのより大きければ、それに合わせる
		int sampleSize = 1;
		// The smaller ratio keeps the shorter side at least the view width; for example, 640x480
		// with a view width of 160 gives min(4, 3) = 3.
		sampleSize = Math.min(opt.outWidth / m_ViewWidth, opt.outHeight / m_ViewWidth);
		// An image smaller than the view gives a ratio of 0, so it is decoded at full size.
		if (sampleSize < 1) {
			sampleSize = 1;
		}
		
		// サンプルサイズを設定する
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		PhotoGateUtil.writeLog("CacheImage.getImage", "サムネイルを1/" + sampleSize + "で読み込み");
		// サムネイルを取得する
		Bitmap thumbnail = BitmapFactory.decodeFile(filename, opt);
		
		if (thumbnail == null) {
			PhotoGateUtil.writeLog("CacheImage.getImage", "Bitmap取得失敗");
			return null;
		}
		PhotoGateUtil.writeLog("CacheImage.getImage", "Viewの幅 = " + m_ViewWidth + ", 画像 横 = " + thumbnail.getWidth() + " 縦 = " + thumbnail.getHeight());
		
		// イメージをJPEGでバイト配列に変換する(変換結果は使わず、デコードしたBitmapを返す)
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		try {
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return thumbnail;
	}
	
	
	/**
	 * イメージ情報を保存する
	 * @param position	位置情報
	 * @param info		イメージ情報
	 */
	public void setImageInfo(int position, ImageInformation info)
	{
		// Writes to the active slot's map and replaces any information already stored at that
		// position.
		m_CacheInfo.put(position, info);
	}
	
	/**
	 * イメージ情報を取得する
	 * @param position	位置情報
	 * @return			取得したイメージ情報を返す
	 */
	public ImageInformation getImageInfo(int position)
	{
		if (m_CacheInfo.containsKey(position) == true) {
			return (ImageInformation) m_CacheInfo.get(position);
		}
		return null;
	}
	
	/**
	 * サムネイルを設定する
	 * @param position	設定位置
	 * @param info		設定するイメージ情報
	 * @param binary	サムネイルのデータ
	 * @param imageSize	サムネイルのデータサイズ
	 */
	public void setImage(Context context, int position, ImageInformation info, byte[] binary, int imageSize)
	{
		// キャッシュの現在のサイズを取得する
		try {
			// -1 means the size is unknown, so the cache directory is measured once and then
			// tracked by adding and subtracting file sizes; clear resets it to -1.
			if (m_CacheSize < 0) {
				m_CacheSize = PhotoGateUtil.DirectorySize(context.getCacheDir());
			}
		} catch (IOException e) {
			e.printStackTrace();
			PhotoGateUtil.writeLog("フォルダサイズ取得", e);
		}
		// The returned path is both measured for the running total and stored in the database row.
		String filename = PhotoGateUtil.saveThumbnailFile(binary, imageSize);
		// サムネイルのファイルからキャッシュのサイズを加える
		m_CacheSize += new File(filename).length();
		
		// キーを作る
		String key = PhotoGateUtil.createKey(info.strInternalName, info.strCaptureDateTime);
		
		PhotoGateUtil.writeLog("CacheImage.setImage", "key = " + key);
		
		// DBに問い合わせる
		CacheDataDB db = CacheDataDB.getInstance(context);
		Cursor c = db.exists(key);
		
		try {
			// An existing row for the key is updated with the new path rather than getting a
			// second row.
			if (c.moveToFirst()) {
				// 該当ファイルがあったので、データを上書き
				db.update(key, filename);
				PhotoGateUtil.writeLog("CacheImage.setImage", "更新 key = " + key);
			} else {
				// 該当ファイルがないので、データを追加
				db.insert(key, filename);
				PhotoGateUtil.writeLog("CacheImage.setImage", "追加 key = " + key);
			}
		} finally {
			c.close();
		}
		
		PhotoGateUtil.writeLog("フォルダサイズ取得", "フォルダサイズ " + m_CacheSize / 1024 + "[KB]");
		
		// Evicts the oldest rows until the total is at most 30 MB. The loop stops on an empty
		// table, a failed delete or a row that cannot be removed, so the total can stay above the limit.
		while (m_CacheSize > CACHE_SIZE_LIMIT) {
			// キャッシュのサイズが上限を超えたので、最も古いファイルから削除する
			Cursor c_oldest = db.existsOldest();
			try {
				if (c_oldest.moveToFirst()) {
					// 最も古いファイル一つ見つかった
					String filename_oldest = c_oldest.getString(c_oldest.getColumnIndex("name"));
					File file = new File(filename_oldest);
					
					// The file is already gone, so only its row is removed and the next oldest
					// row is queried. If the row cannot be removed, the loop stops.
					if (file.exists() == false) {
						PhotoGateUtil.writeLog("ファイルが存在しない", file.getAbsolutePath());
						if (db.deleteOldest(c_oldest.getString(c_oldest.getColumnIndex("key"))) > 0) {
							continue;
						}
						break;
					}
					
					// The size is read before the delete, because the running total needs the size
					// of the file once it is gone.
					long size = file.length();
					boolean delflg = file.delete();
					
					if (delflg == false) {
						PhotoGateUtil.writeLog("ファイル削除失敗", file.getAbsolutePath());
						break;
					}
					
					PhotoGateUtil.writeLog("ファイル削除成功", file.getAbsolutePath());
					
					String removeKey = c_oldest.getString(c_oldest.getColumnIndex("key"));
					
					int delCount = db.deleteOldest(removeKey);
					PhotoGateUtil.writeLog("削除したファイルDB情報", "削除件数 " + delCount + "件");
					
					// 削除件数が0件の場合は、キャッシュのサイズを減らさない。
					if (delCount > 0) {
						m_CacheSize -= size;
					}
					
				} else {
					PhotoGateUtil.writeLog("最古のファイル", "ファイルが存在しない");
					break;
				}
			} finally {
				c_oldest.close();
			}
			
			PhotoGateUtil.writeLog("ファイル削除", "フォルダサイズ " + m_CacheSize / 1024 + "[KB]");
		}
	}
	
	/**
	 * キャッシュしているイメージ数
	 * @return	キャッシュ数
	 */
	public int getCount()
	{
		// Counts only the active slot's map.
		return m_CacheInfo.size();
	}
	
	/**
	 * キャッシュを削除する
	 */
	public void clear()
	{
		// The active map object is emptied in place and is no longer registered under any slot
		// until saveDrawStateMap or changeSlot stores a map again.
		m_CacheInfo.clear();
		m_AllCacheInfo.clear();
		
		// 次回の保存時にキャッシュのサイズを取得し直す
		m_CacheSize = -1;
	}
	
	// 各スロットのMapは、
	// キー = position
	// バリュー = ImageInformation
	
	/**
	 * サムネイルのファイル名を取得する
	 * @param position	ポジション
	 * @return	サムネイルのファイル名を返す(存在しない場合は空文字)
	 */
	public String getThumbnailFileName(Context context, int position, ImageInformation imageInfo)
	{
		// Uses the information passed by the caller and falls back to the stored information for
		// the position only when that is null.
		if (imageInfo == null) {
			// キャッシュ情報を取得する
			if (m_CacheInfo.containsKey(position)) {
				imageInfo = (ImageInformation) m_CacheInfo.get(position);
			}
			if (imageInfo == null) {
				return "";
			}
		}
		// キーを作る
		String key = PhotoGateUtil.createKey(imageInfo.strInternalName, imageInfo.strCaptureDateTime);
		
		// DBに問い合わせる
		PhotoGateUtil.writeLog("CacheImage.getImage", "key = " + key);
		
		Cursor c = CacheDataDB.getInstance(context).existsFile(key);
		String filename;
		
		try {
			if (c.moveToFirst()) {
				PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つかった");
				filename = c.getString(c.getColumnIndex("name"));
			} else {
				PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つからなかった");
				c.close();
				return "";
			}
		} finally {
			c.close();
		}
		PhotoGateUtil.writeLog("CacheImage.getImage", "filename = " + filename);
		
		// ファイルの存在をチェックする
		File thumbnailFile = new File(filename);
		// Unlike getImage, a path whose file is missing gives the empty string.
		if (thumbnailFile.exists() == true) {
			PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在する");
			return filename;
		} else {
			PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在しない");
			return "";
		}
		
	}
	
	/**
	 * スロット分のイメージキャッシュ情報を保存する
	 * @param currentSlot
	 */
	public void saveDrawStateMap(int currentSlot)
	{
		// Stores a reference to the active map rather than a copy, so later setImageInfo calls
		// still change this slot's saved entries.
		m_AllCacheInfo.put(currentSlot, m_CacheInfo);
	}
	
	/**
	 * スロットを切り替える
	 * @param slot
	 */
	public void changeSlot(int slot)
	{
		// An unknown slot gets a new empty map that is registered at once, and a known slot reuses
		// its stored map. Edits to the previous map are not copied, but they persist if that map
		// object was already registered.
		if (m_AllCacheInfo.get(slot) == null) {
			m_CacheInfo = new HashMap<Integer, ImageInformation>();
			m_AllCacheInfo.put(slot, m_CacheInfo);
		} else {
			m_CacheInfo = m_AllCacheInfo.get(slot);
		}
	}
	
}

/*
 * Keeps a size-capped cache of image files on disk, indexed by a SQLite table that holds a key, a
 * file path, a byte size and a registration time for each file. setImage writes the file through
 * PhotoGateUtil, then inserts or refreshes its row. It adds the file's length to a process-wide
 * running byte total and deletes the oldest rows' files until the total is back within
 * CACHE_SIZE_LIMIT. The lookup methods turn an ImageInformation into a key with
 * PhotoGateUtil.createKey and return the cached path or an empty string. The total starts unknown
 * (-1), is measured from the app cache directory on the next setImage, and clear() makes it
 * unknown again.
 */
package com.syreria.app.remoteshooter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syreria.app.photo_receiver.ImageInformation;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CacheZoomImage extends SQLiteOpenHelper {

	/**
	 * Opened lazily by getDB and then reused by every query until close.
	 */
	private SQLiteDatabase m_DB;
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "photogate.db";
	private static final String DB_TBL_NAME = "CacheZoomImage";
	private static final String LOG_TAG = "CacheZoomImage";
	private static final String REGIST_DATE_OLDEST = "registDateOldest";

	/**
	 * Running byte total shared by all instances. -1 means not yet measured; setImage replaces it
	 * with the cache directory size before adding to it.
	 */
	private static long m_CacheSize = -1L;
	/**
	 * 30 × 1024 × 1024 = 31,457,280 bytes. Eviction in setImage runs while the total is strictly
	 * above this.
	 */
	public static long	CACHE_SIZE_LIMIT = 30 * 1024 * 1024;	//キャッシュできる限界サイズ

	public interface CacheColumn {
		public static final String KEY = "key";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String REGIST_DATE = "registDate";
	}

	public volatile static CacheZoomImage m_Instance;
	private static Context m_Context;

	private CacheZoomImage(Context con) {
		super(con, DB_NAME, null, DB_VERSION);
		// SQLiteOpenHelper calls onCreate only when it creates the database file. Calling it here
		// as well makes sure this table exists when the file already existed at version 1, and IF
		// NOT EXISTS makes the repeat harmless.
		onCreate(getDB());
	}

	/**
	 * Creates the single instance on the first call and keeps that first context, which
	 * getThumbnailFileName later passes on. Contexts given on later calls are ignored.
	 */
	public static CacheZoomImage getInstance(Context con) {

		if (m_Instance == null) {
			m_Instance = new CacheZoomImage(con);
			m_Context = con;
		}

		return m_Instance;
	}

	private SQLiteDatabase getDB() {
		if (m_DB == null) {
			m_DB = getWritableDatabase();
		}
		return m_DB;
	}

	public void close() {
		if (m_DB != null) {
			getDB().close();
		}
		super.close();
	}

	/**
	 * No column is declared unique, so one row per key depends on callers such as setImage
	 * checking exists before insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(DB_TBL_NAME).append(" (");
		sb.append(CacheColumn.KEY).append(" VARCHAR(100),");
		sb.append(CacheColumn.NAME).append(" VARCHAR(100),");
		sb.append(CacheColumn.SIZE).append(" INTEGER,");
		sb.append(CacheColumn.REGIST_DATE).append(" INTEGER");
		sb.append(")");

		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	protected void finalize() throws Throwable {
		if (m_DB != null) {
			m_DB.close();
		}
		close();
		super.finalize();
	}

	//////////////////////////////////
	//       データ登録・編集       //
	//////////////////////////////////
	/**
	 * 新しいキャッシュ情報の追加。
	 *
	 * @param key : 撮影日時とファイル名を連結したユニークキー
	 * @param name : 画像のフルパスファイル名
	 * @param size : ファイルサイズ
	 *
	 */
	public long insert(String key, String name, int size) {
		// Stamps the row with the current time in milliseconds, and existsOldest picks eviction
		// victims by the smallest stamp. Returns the new row ID, or -1 if SQLite rejects the
		// insert.
		ContentValues cv = new ContentValues();
		cv.put(CacheColumn.KEY, key);
		cv.put(CacheColumn.NAME, name);
		cv.put(CacheColumn.SIZE, size);
		cv.put(CacheColumn.REGIST_DATE, new Date().getTime());

		return getDB().insert(DB_TBL_NAME, null, cv);
	}

	/**
	 * キャッシュ情報の編集。
	 *
	 * @param key : 撮影日時とファイル名を連結したユニークキー
	 * @param name : 画像のフルパスファイル名
	 * @param size : ファイルサイズ
	 *
	 */
	public int update(String key, String name, int size) {
		ContentValues cv = new ContentValues();
		cv.put(CacheColumn.NAME, name);
		cv.put(CacheColumn.SIZE, size);
		// Restamping with the current time makes a re-saved image the newest, so it is evicted
		// last.
		cv.put(CacheColumn.REGIST_DATE, new Date().getTime());

        return getDB().update(DB_TBL_NAME, cv, CacheColumn.KEY + "=?", new String[]{key});
	}

	public int delete(String key) {
		return getDB().delete(DB_TBL_NAME, CacheColumn.KEY + "=?", new String[]{key});
	}

	// 検索(キー値による)。キー値が存在するかを確認
	public boolean exists(String key) {
		Cursor cursor = getDB().query(DB_TBL_NAME, null, CacheColumn.KEY + "=?", new String[]{key}, null, null, null);
		try {
			// Any matching row counts; no column is read.
			if (cursor.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cursor.close();
		}
	}

	// 検索(キー値による)。キー値に紐付いたファイル名を取得
	public String getFilename(String key) {
		Cursor cursor = getDB().query(DB_TBL_NAME, null, CacheColumn.KEY + "=?", new String[]{key}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				String filename = cursor.getString(cursor.getColumnIndex(CacheColumn.NAME));
				return filename;
			}
		} finally {
			cursor.close();
		}
		// A key with no row yields an empty string rather than null.
		return "";
	}

	// レコードをすべて削除する
	public int deleteAll() {

		// フォルダ内のファイルを削除する
		Cursor cursor = getDB().query(DB_TBL_NAME, null, null, new String[0], null, null, null);
		try {
	        // Files are deleted before the rows so that their paths can still be read from the
	        // table. A failed File.delete is not checked, and the row is dropped anyway.
	        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
		        String filename = cursor.getString(cursor.getColumnIndex(CacheColumn.NAME));
		        File file = new File(filename);
				file.delete();
	        }
        } finally {
        	cursor.close();
        }

		// すべて削除する
        return getDB().delete(DB_TBL_NAME, null, null);

	}

	// 存在する最も古い登録日時を取得する
	public Cursor existsOldest() {
		String registDateOldest = "";

		StringBuilder sqlSt = new StringBuilder();
		sqlSt.append("SELECT MIN(");
		sqlSt.append(CacheColumn.REGIST_DATE);
		sqlSt.append(") AS ");
		sqlSt.append(REGIST_DATE_OLDEST);
		sqlSt.append(" FROM ");
		sqlSt.append(DB_TBL_NAME);

		Cursor cursor = getDB().rawQuery(sqlSt.toString(), null);
		try {
			if (cursor.moveToFirst()) {
				registDateOldest = cursor.getString(cursor.getColumnIndex(REGIST_DATE_OLDEST));
			}
		} finally {
			cursor.close();
		}

		// 見つからない場合はダミーの登録日時を出す
		if (registDateOldest == null) {
			// MIN over an empty table yields null, so an empty string is bound instead to give the
			// second query a non-null argument.
			registDateOldest = "";
		}

		// Rows are matched on the exact oldest timestamp, so several images stamped in the same
		// millisecond all come back, and setImage uses only the first. The caller owns the
		// returned cursor and must close it.
		return getDB().query(DB_TBL_NAME, null, CacheColumn.REGIST_DATE + "=?", new String[]{registDateOldest}, null, null, null);
	}

	// キーから行を削除する(上のexistsOldestの結果から呼ぶ)
	public int deleteOldest(String key) {
		return getDB().delete(DB_TBL_NAME, CacheColumn.KEY + "=?", new String[]{key});
	}

	/*
	 * 画像をキャッシュディレクトリに保存し、キャッシュ情報をDBに登録する。
	 * キャッシュ容量が上限を超えた場合は最古のファイルから削除する。
	 */
	public void setImage(Context con, int i, ImageInformation information, byte[] jpegData, int jpegDataLength) {
		long size = 0;

		// キャッシュサイズのチェック
		try {
			// The directory is scanned only while the total is unknown. Later calls keep adding to
			// the running total instead of rescanning.
			if (m_CacheSize < 0) {
				m_CacheSize = PhotoGateUtil.DirectorySize(con.getCacheDir());
			}

		} catch (IOException e) {
			e.printStackTrace();
			PhotoGateUtil.writeLog("フォルダサイズ取得", e);
		}

		// サムネイル画像を保存する
		String filename = "";
		try {
			filename = PhotoGateUtil.saveThumbnailFile(jpegData, jpegDataLength);
			if (new File(filename).exists()) {
				PhotoGateUtil.writeLog(LOG_TAG, "キャッシュ保存 index="+String.valueOf(i)+" file="+filename);
			} else {
				PhotoGateUtil.writeLog(LOG_TAG, "キャッシュ保存失敗 index="+String.valueOf(i)+" file="+filename);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			PhotoGateUtil.writeLog(LOG_TAG, "キャッシュ保存 ArrayIndexOutOfBoundsException. index="+String.valueOf(i)+" file="+filename);
			// A partly written file is removed and nothing is recorded, so neither the total nor
			// the table changes.
			File fDel = new File(filename);
			if (fDel.exists()) {
				fDel.delete();
			}
			return;
		}

		// The size is read back from disk rather than taken from jpegDataLength, so it is the same
		// figure eviction will later subtract. A missing file reads as length 0.
		size = new File(filename).length();
		// 最新画像のサイズを加える
		m_CacheSize += size;
		// キャッシュ情報をDBに保存する
		String key = PhotoGateUtil.createKey(information.strInternalName, information.strCaptureDateTime);
		PhotoGateUtil.writeLog(LOG_TAG + ".setImage", "key = " + key);
		// Checking first keeps a single row per key, because the table has no unique constraint.
		if (exists(key)) {
			// 既にキーが存在するので情報の更新
			update(key, filename, (int)size);
			PhotoGateUtil.writeLog(LOG_TAG + ".setImage", "更新 key = " + key);
		} else {
			// キーがないので新規追加
			insert(key, filename, (int)size);
			PhotoGateUtil.writeLog(LOG_TAG + ".setImage", "追加 key = " + key);
		}
		PhotoGateUtil.writeLog("フォルダサイズ取得", "フォルダサイズ " + m_CacheSize/1024 + "[KB]");

		// キャッシュ容量をチェックする
		while (m_CacheSize > CACHE_SIZE_LIMIT) {
			// キャッシュ容量が超えてるので最古ファイルを削除
			Cursor c = existsOldest();

			// Example: the total reaches 31,600,000 after a 600,000-byte image is added, and
			// deleting a 400,000-byte oldest file brings it to 31,200,000, which is under the
			// limit, so the loop ends. The loop also stops when no row is left, when a file cannot
			// be deleted, or when the row of a missing file cannot be removed.
			try {
				if (c.moveToFirst()) {
					String deleteName = c.getString(c.getColumnIndex(CacheColumn.NAME));
					File delFile = new File(deleteName);
					if (delFile.exists()) {
						// The length is read before deleting, because a deleted file reports 0.
						long delLength = delFile.length();
						if (delFile.delete()) {
							PhotoGateUtil.writeLog("ファイル削除成功", delFile.getAbsolutePath());
							// DBから削除
							int deleteCnt = deleteOldest(c.getString(c.getColumnIndex(CacheColumn.KEY)));
							PhotoGateUtil.writeLog("削除したファイルDB情報", "削除件数 " + deleteCnt + "件");
							if (deleteCnt > 0) {
								// The size is subtracted only when the row is gone too. Otherwise
								// the next pass finds the same row with its file missing and
								// removes the row.
								m_CacheSize -= delLength;
							}
							PhotoGateUtil.writeLog("ファイル削除", "フォルダサイズ " + m_CacheSize/1024 + "[KB]");
						} else {
							PhotoGateUtil.writeLog("ファイル削除失敗", delFile.getAbsolutePath());
							break;
						}
					} else {
						PhotoGateUtil.writeLog("ファイルが存在しない", delFile.getAbsolutePath());
						// A row whose file is already gone is dropped without changing the total.
						// If no row is removed, the loop stops.
						if (deleteOldest(c.getString(c.getColumnIndex(CacheColumn.KEY))) == 0) {
							break;
						}
					}
				} else {
					PhotoGateUtil.writeLog("最古のファイル", "ファイルが存在しない");
					break;
				}
			} finally {
				c.close();
			}
		}

	}

	/*
	 * 画像のファイル情報のみを返す
	 */
	public String getImageFileName(int index, ImageInformation information) {
		// Returns an empty string for null information, an unknown key, a row whose file is
		// missing, or any exception during the lookup.
		if (information == null) {
			return "";
		}
		String filename = "";
		try {
			String key = PhotoGateUtil.createKey(information.strInternalName, information.strCaptureDateTime);
			PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "key = " + key);
			if (exists(key)) {
				PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "検索 見つかった index="+String.valueOf(index));
				String cacheName = getFilename(key);
				PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "filename = " + cacheName);
				File file = new File(cacheName);
				if (file.exists()) {
					filename = file.getPath();
					PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "ファイル存在する index="+String.valueOf(index));
				} else {
					PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "ファイル存在しない index="+String.valueOf(index));
				}
			} else {
				PhotoGateUtil.writeLog(LOG_TAG + ".getImage", "検索 見つからなかった index="+String.valueOf(index));
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog(LOG_TAG, "Exception発生 message:" + e.getMessage());
		}
		return filename;
	}

	/*
	 * キャッシュの存在有無のみを返す
	 */
	public boolean existsCache(final ImageInformation information) {
		if (information == null) {
			return false;
		}

		boolean ret = false;
		String key = PhotoGateUtil.createKey(information.strInternalName, information.strCaptureDateTime);
		boolean status = exists(key);
		if (status) {
			ret = true;
		}
		return ret;
	}

	public String getThumbnailFileName(int i, ImageInformation information) {
		// Looks the key up through CacheDataDB instead of this class's table, reading the column
		// named by CacheColumn.NAME. Returns an empty string when no row matches or the file is
		// gone.
		String key = PhotoGateUtil.createKey(information.strInternalName, information.strCaptureDateTime);
		PhotoGateUtil.writeLog("CacheImage" + ".getImage", "key = " + key);
		Cursor cursor = CacheDataDB.getInstance(m_Context).existsFile(key);
		try {
			if (cursor.moveToFirst()) {
				PhotoGateUtil.writeLog("CacheImage" + ".getImage", "検索 見つかった");
				String filename = cursor.getString(cursor.getColumnIndex(CacheColumn.NAME));
				PhotoGateUtil.writeLog("CacheImage" + ".getImage", "filename = " + filename);
				File file = new File(filename);
				if (file.exists()) {
					PhotoGateUtil.writeLog("CacheImage" + ".getImage", "ファイル存在する");
					return filename;
				} else {
					PhotoGateUtil.writeLog("CacheImage" + ".getImage", "ファイル存在しない");
					return "";
				}
			} else {
				PhotoGateUtil.writeLog("CacheImage" + ".getImage", "検索 見つからなかった");
			}
		} finally {
			cursor.close();
		}
		return "";
	}
	
	public void clear() {
		// Marks the running total as unknown, so the next setImage measures the cache directory
		// again.
		m_CacheSize = -1;
	}
}

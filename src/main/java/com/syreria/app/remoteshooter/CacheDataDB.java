/*
 * Records cache entries in SQLite, each as a key, a file name and a registration time. One shared
 * instance comes from getInstance; its constructor opens a writable database at once and runs
 * onCreate so the table exists before any query. Every operation goes through getDB, which opens
 * one connection lazily and reuses it. insert and update stamp the current time, and existsOldest
 * uses that stamp to find the earliest rows. Callers own the returned cursors and must close them.
 */
package com.syreria.app.remoteshooter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * キャッシュ管理データベースヘルパクラス
 */
public class CacheDataDB extends SQLiteOpenHelper {

    /** データベースのバージョン */
    private static final int DB_VERSION = 1;

    /** データベース名 */
    private static final String DB_NAME = "photogate.db";

    /**
     * KEY is not declared unique, so repeated inserts can leave several rows with one key, and
     * update and delete act on all of them.
     */
    public interface CacheColumn {
        /** キー */
        public static final String KEY = "key";

        /** ファイル名 */
        public static final String NAME = "name";

        /** 登録日 */
        public static final String REGIST_DATE = "registDate";
    }

    /** データベース情報テーブルのテーブル名 */
    private static final String DB_TBL_NAME = "CacheData";

    /** 登録日の最も古いレコードを含む一時的なカラム名 */
    private static final String REGIST_DATE_OLDEST = "registDateOldest";

    /** データベース操作オブジェクト(インスタンス) */
    public volatile static CacheDataDB m_Instance;

    /**
     * The single connection shared by all methods; getDB opens it and close releases it.
     */
    private SQLiteDatabase m_DB;

    /**
     * @param context コンテキスト
     */
    private CacheDataDB(Context context) {
        // Uses the default cursor factory and version 1, so onUpgrade never runs at this version.
        super(context, DB_NAME, null, DB_VERSION);

        // Creating the table here ensures it exists even when the file already existed; IF NOT
        // EXISTS makes this call harmless when SQLiteOpenHelper has also run onCreate for a new
        // file.
        onCreate(getDB());
    }

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static CacheDataDB getInstance(Context context) {
        if (m_Instance == null) {
            m_Instance = new CacheDataDB(context);
        }
        return m_Instance;
    }

    /**
     * Synchronizing on the instance means concurrent first calls open the database only once.
     */
    private synchronized SQLiteDatabase getDB() {
        if (m_DB == null) {
            m_DB = getWritableDatabase();
        }
        return m_DB;
    }

    @Override
    public void close() {
        if (m_DB != null) {
            // Because m_DB is non-null at this point, getDB just returns the open connection
            // instead of reopening it.
            getDB().close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブル作成
        String sql = "CREATE TABLE IF NOT EXISTS " + DB_TBL_NAME + " (" +
                CacheColumn.KEY + " VARCHAR(100)," +
                CacheColumn.NAME + " VARCHAR(100)," +
                CacheColumn.REGIST_DATE + " INTEGER" +
                ")";
        db.execSQL(sql);
    }

    /**
     * Raising DB_VERSION would route through here, and this method changes nothing in the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    protected void finalize() throws Throwable {
        if (m_DB != null) {
            m_DB.close();
        }
        close();
        super.finalize();
    }

    /**
     * 新規登録
     * @param key キー
     * @param fileName ファイル名
     * @return 登録された行のID
     */
    public long insert(String key, String fileName) {
        ContentValues values = new ContentValues();
        values.put(CacheColumn.KEY, key);
        values.put(CacheColumn.NAME, fileName);

        // 登録日の作成
        Date date = new Date();
        // The time is stored as milliseconds since the epoch; two inserts in the same millisecond
        // share a stamp, and existsOldest then returns both.
        values.put(CacheColumn.REGIST_DATE, date.getTime());

        // insertOrThrow throws SQLException on failure instead of returning -1.
        return getDB().insertOrThrow(DB_TBL_NAME, null, values);
    }

    /**
     * 既存データの更新
     * @param key キー
     * @param fileName ファイル名
     */
    public int update(String key, String fileName) {
        ContentValues values = new ContentValues();
        values.put(CacheColumn.NAME, fileName);

        // 登録日の作成
        Date date = new Date();
        values.put(CacheColumn.REGIST_DATE, date.getTime());

        // Returns the number of rows changed; 0 means the key is absent, and no row is created in
        // that case.
        return getDB().update(DB_TBL_NAME, values, CacheColumn.KEY + " = ?", new String[]{key});
    }

    /**
     * 既存データの削除
     * @param key キー
     */
    public int delete(String key) {
        return getDB().delete(DB_TBL_NAME, CacheColumn.KEY + " = ?", new String[] {key});
    }

    /**
     * 既存データの有無を取得
     * @param key キー
     * @return 指定キーの行
     */
    public Cursor exists(String key) {
        SQLiteDatabase db = getDB();

        // Returns all columns of every row with this key; callers test getCount or moveToFirst to
        // learn whether any row exists.
        return db.query(DB_TBL_NAME, null, CacheColumn.KEY + " = ?", new String[]{key}, null, null, null);
    }

    /**
     * ファイル名が登録済みの既存データの有無を取得
     * @param key キー
     * @return 指定キーでファイル名を持つ行
     */
    public Cursor existsFile(String key) {
        SQLiteDatabase db = getDB();

        // Like exists, but it skips rows whose file name is NULL.
        return db.query(DB_TBL_NAME, null, CacheColumn.KEY + " = ? AND " + CacheColumn.NAME + " IS NOT NULL", new String[]{key}, null, null, null);
    }

    /**
     * データベースを全部削除
     */
    public int deleteAll() {
        return getDB().delete(DB_TBL_NAME, null, null);
    }

    /**
     * REGIST_DATE が最も古い既存データの有無を取得
     * @return REGIST_DATE が最も古い行
     */
    public Cursor existsOldest() {
        SQLiteDatabase db = getDB();

        // 登録日の最も古いレコードの日付を取得
        String[] columns = new String[] {
                "MIN(" + CacheColumn.REGIST_DATE +
                        ") AS " + REGIST_DATE_OLDEST};
        // MIN over an empty table still returns one row holding NULL, which getString reads as
        // null.
        Cursor date = db.rawQuery("SELECT " + columns[0] + " FROM " + DB_TBL_NAME, null);
        String registDateOldest = null;

        try {
            if (date.moveToFirst()) {
                registDateOldest = date.getString(date.getColumnIndex(REGIST_DATE_OLDEST));
            }
        } finally {
            date.close();
        }

        // A null bind argument is replaced with "", which the integer column never equals, so an
        // empty table yields an empty cursor.
        if (registDateOldest == null) {
            registDateOldest = "";
        }

        // The stamp is bound as text, and the column's integer affinity converts it back for the
        // comparison; for example an oldest value of 1000 becomes "1000" and matches rows stored
        // as 1000.
        return db.query(DB_TBL_NAME, null, CacheColumn.REGIST_DATE + " = ?", new String[]{registDateOldest}, null, null, null);
    }

    /**
     * 指定キーのデータを登録日関係なく削除する
     * @param key 削除する対象
     * @return 影響を受けた行数
     */
    public int deleteOldest(String key) {
        // Issues the same statement as delete: every row with the key is removed whatever its
        // date, and the return value is the count removed.
        return getDB().delete(DB_TBL_NAME, CacheColumn.KEY + " = ?", new String[] { key });
    }
}

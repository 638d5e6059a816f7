/*
 * Keeps a capped history of keys, each with its registration time in milliseconds, in the
 * CopyHistory table of photogate.db, the same file ConnectHistoryDB uses. One lazily created
 * instance caches a writable database; close releases it and clears the cache, so the next call
 * reopens it. insert trims old rows before adding one, update refreshes a key's time, and exists
 * returns a raw cursor.
 */
package com.syreria.app.remoteshooter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

class CopyHistoryDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "photogate.db";
    private static final String DB_TBL_NAME = "CopyHistory";

    private static final int MAX_RECORD_NUM = 30000;
    private static final int DB_VERSION = 1;

    public static volatile CopyHistoryDB m_Instance = null;
    private SQLiteDatabase m_DB = null;

    public interface CacheColumn {
        String KEY = "key";
        String REGIST_DATE = "registDate";
    }

    public static CopyHistoryDB getInstance(Context context)
    {
        if( m_Instance == null )
        {
            m_Instance = new CopyHistoryDB(context);
        }
        return m_Instance;
    }

    private CopyHistoryDB(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        // Called directly because SQLiteOpenHelper runs onCreate only for a new file; CREATE TABLE
        // IF NOT EXISTS makes the call harmless when the table already exists.
        onCreate(getDB());
    }

    private synchronized SQLiteDatabase getDB()
    {
        if( m_DB == null )
        {
            m_DB = getWritableDatabase();
        }

        return m_DB;
    }

    @Override
    public void close() {
        // DBが生成されていればDBを閉じる
        if(m_DB != null) {
            SQLiteDatabase db = getDB();
            db.close();
            m_DB = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String CacheTableString =
                "CREATE TABLE IF NOT EXISTS " + DB_TBL_NAME + " (" +
                        CacheColumn.KEY + " VARCHAR(100)," +
                        CacheColumn.REGIST_DATE + " INTEGER)";
        db.execSQL(CacheTableString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    protected void finalize() throws Throwable {
        if (m_DB != null) {
            m_DB.close();
        }

        this.close();
        super.finalize();
    }

    public long insert(String key)
    {
        // 新しい順で上限件数を超えた古いレコードを削除する
        String orderLimit = String.format("%s %s", CacheColumn.REGIST_DATE, "desc");
        // SQLite reads LIMIT "30000,30000" as offset 30000 and count 30000. With rows sorted
        // newest first, this selects every row past the 30000 newest, up to 30000 of them.
        // Example: with 30005 rows, the 5 oldest are deleted and then one row is added, leaving
        // 30001.
        String recordRangeString = String.format("%d,%d", MAX_RECORD_NUM, MAX_RECORD_NUM);
        Cursor cursor = getDB().query(DB_TBL_NAME, new String[] { CacheColumn.KEY, CacheColumn.REGIST_DATE }, null, null, null, null, orderLimit, recordRangeString);
        if (cursor.moveToFirst() == true) {
            for (int i = 0; i < cursor.getCount(); i++) {
                String recordKey = cursor.getString(0);
                delete(recordKey);
                cursor.moveToNext();
            }
        }
        cursor.close();

        ContentValues cv = new ContentValues();
        cv.put(CacheColumn.KEY, key);
        // Registration time is the current wall-clock time in milliseconds, which is the value the
        // trim above sorts on.
        cv.put(CacheColumn.REGIST_DATE, new Date().getTime());
        SQLiteDatabase db = this.getDB();
        return db.insertOrThrow(DB_TBL_NAME, null, cv);
    }

    /**
     * Sets the registration time of every row with this key and returns the count; nothing is
     * added when the key is absent.
     */
    public int update(String key, Date date)
    {
        ContentValues cv = new ContentValues();
        cv.put(CacheColumn.REGIST_DATE, date.getTime());
        return getDB().update(DB_TBL_NAME, cv, CacheColumn.KEY + " = ?", new String[] {key});
    }

    /**
     * Returns an open cursor over all columns of the matching rows, and the caller must close it.
     * An empty cursor means the key is absent.
     */
    public Cursor exists(String key)
    {
        return getDB().query(DB_TBL_NAME, null, CacheColumn.KEY + " = ?", new String[] { key }, null, null, null);
    }

    private int delete(String key)
    {
        return getDB().delete(DB_TBL_NAME, CacheColumn.KEY + " = ?", new String[]{key});
    }

    public int deleteAll() {
        return getDB().delete(DB_TBL_NAME, null, null);
    }
}

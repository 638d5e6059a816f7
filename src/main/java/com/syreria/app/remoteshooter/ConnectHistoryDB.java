/*
 * Stores an integer function type for each device MAC address in the ConnectHistory table of
 * photogate.db. One lazily created instance caches a single writable database handle, and every
 * insert, update, delete and query reaches it through getDB. The table has no key or unique
 * constraint, so a second insert for the same address adds another row; exists lets a caller
 * choose between insert and update.
 */
package com.syreria.app.remoteshooter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConnectHistoryDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "photogate.db";
    private static final String DB_TBL_NAME = "ConnectHistory";

    private static final int DB_VERSION = 1;

    public static volatile ConnectHistoryDB m_Instance = null;
    private SQLiteDatabase m_DB = null;

    public static ConnectHistoryDB getInstance(Context context)
    {
        if( m_Instance == null )
        {
            m_Instance = new ConnectHistoryDB(context);
        }
        return m_Instance;
    }

    private ConnectHistoryDB(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        // SQLiteOpenHelper runs onCreate only when the database file is new. Calling it here with
        // CREATE TABLE IF NOT EXISTS also adds the table when photogate.db was already created by
        // another helper that shares the file, such as CopyHistoryDB.
        onCreate(getDB());
    }

    /**
     * Opens the writable database on first use and reuses it after that; synchronized so that
     * concurrent first calls open it only once per instance.
     */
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
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String CachedImageTableString =
                "CREATE TABLE IF NOT EXISTS " + DB_TBL_NAME + " (" +
                        Columns.MAC + " VARCHAR(21)," +
                        Columns.FUNC_TYPE + " INTEGER)";
        db.execSQL(CachedImageTableString);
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

    /**
     * Adds a new row even if the address is already stored, because the table has no unique key.
     * insertOrThrow throws SQLException on failure instead of returning -1; otherwise it returns
     * the new row ID.
     */
    public long insert(String macAddress, int functionType)
    {
        ContentValues cv = new ContentValues();
        cv.put(Columns.MAC, macAddress);
        cv.put(Columns.FUNC_TYPE, functionType);
        SQLiteDatabase db = this.getDB();
        return db.insertOrThrow(DB_TBL_NAME, null, cv);
    }

    /**
     * Rewrites every row whose macAddress equals the argument and returns how many rows changed. A
     * result of 0 means the address was not stored, and no row is added.
     */
    public int update(String macAddress, int functionType)
    {
        ContentValues cv = new ContentValues();
        cv.put(Columns.MAC, macAddress);
        cv.put(Columns.FUNC_TYPE, functionType);
        return getDB().update(DB_TBL_NAME, cv, Columns.MAC + " = ?", new String[] {macAddress});
    }

    public int delete(String macAddress)
    {
        return getDB().delete(DB_TBL_NAME, Columns.MAC + " = ?", new String[]{macAddress});
    }

    /**
     * Returns the stored function type, or 0 when the address is empty or not found, so a stored 0
     * looks the same as a missing entry. When one address has several rows, the first row the
     * query returns is used.
     */
    public int getFuncType(String macAddress)
    {
        boolean isNoAddress = "".equals(macAddress);
        if(isNoAddress)
        {
            return 0;
        }
        int funcType = 0;
        Cursor cursor = getDB().query(DB_TBL_NAME, new String[] { Columns.FUNC_TYPE }, Columns.MAC + " = ?", new String[] { macAddress }, null, null, null);
        if (cursor.moveToFirst() == true) {
            int funcTypeColumn = cursor.getColumnIndex(Columns.FUNC_TYPE);
            funcType = cursor.getInt(funcTypeColumn);
        }
        cursor.close();

        return funcType;
    }

    public boolean exists(String macAddress)
    {
        Cursor cursor = getDB().query(DB_TBL_NAME, new String[] { Columns.MAC }, Columns.MAC + " = ?", new String[] { macAddress }, null, null, null);
        // Any number of matching rows, duplicates included, counts as present.
        boolean isExist = cursor.getCount() > 0 ? true : false;
        cursor.close();
        return isExist;
    }

    /**
     * Clears the whole table and returns the number of rows removed.
     */
    public int deleteAll() {
        return getDB().delete(DB_TBL_NAME, null, null);
    }

    public interface Columns {
        String MAC = "macAddress";
        String FUNC_TYPE = "functionType";
    }
}

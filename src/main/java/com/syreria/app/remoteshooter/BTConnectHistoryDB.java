/*
 * Keeps a capped log of timed camera events in a local SQLite table, and turns one kind of entry
 * into display text. A single shared instance from getInstance opens the writable database once
 * through getDB and makes sure the table exists. insert and update add or extend rows. The two
 * read methods pick FUNC_RESERVED rows, format their end time and value, and return them newest
 * first. Each row carries start and end times as millisecond longs, a function type from the FUNC_
 * constants, and an integer value.
 */
package com.syreria.app.remoteshooter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BTConnectHistoryDB extends SQLiteOpenHelper
{
    /**
     * One display entry: date is the row's formatted end time, and reserved is the message filled
     * in with the row's value.
     */
    public static class BTConnectHistoryInfo
    {
        public String date;
        public String reserved;
    }

    public interface BTMainColumns
    {
        public static final String ID = "id";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";
        public static final String FUNC_TYPE = "functionType";
        public static final String VALUE = "value";
    }

    /**
     * Values stored in the functionType column, of which the read methods keep only FUNC_RESERVED
     * rows.
     */
    public static final int FUNC_CONNECT = 1;
    public static final int FUNC_RESERVED = 2;
    public static final int FUNC_DATE_SYNC = 3;
    public static final int FUNC_LOCATION_SYNC = 4;

    private static final String LOG_TAG = "BTConnectHistoryDB";
    private static final String DB_NAME = "photogate.db";
    private static final String DB_TBL_CONNECT_HISTORY = "BTConnectHistory";
    private static final int DB_VERSION = 1;
    /**
     * Upper bound on stored rows: once the table holds this many, insert removes the oldest row
     * before adding a new one.
     */
    private static final int MAX_RECORD_NUM = 50;

    public static volatile BTConnectHistoryDB m_Instance;
    private SQLiteDatabase m_DB;

    /**
     * Creates the instance with the first caller's context. Later calls return that same instance
     * and ignore their argument.
     */
    public static BTConnectHistoryDB getInstance(Context context)
    {
        if(m_Instance == null) {
            m_Instance = new BTConnectHistoryDB(context);
        }

        return m_Instance;
    }

    /**
     * Caches the writable database so all methods share one handle, and is synchronized so two
     * threads cannot both open it.
     */
    private synchronized SQLiteDatabase getDB()
    {
        if(m_DB == null) {
            m_DB = getWritableDatabase();
        }

        return m_DB;
    }

    @Override
    public void close() {
        if(m_DB != null) {
            getDB().close();
        }

        super.close();
    }

    /**
     * Calling onCreate here means the table exists even when the database file already exists at
     * version 1. CREATE TABLE IF NOT EXISTS makes the repeated call harmless.
     */
    private BTConnectHistoryDB(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        onCreate(getDB());
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TBL_CONNECT_HISTORY + " " +
                        "(" +
                        BTMainColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        BTMainColumns.START_DATE + " INTEGER," +
                        BTMainColumns.END_DATE + " INTEGER," +
                        BTMainColumns.FUNC_TYPE + " INTEGER," +
                        BTMainColumns.VALUE + " INTEGER" +
                        ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(long startDate, long endDate, int functionType, int value)
    {
        // AUTOINCREMENT ids only grow, so the smallest id is the oldest row. With ids 1 to 50
        // present, an insert deletes id 1 and adds id 51, and the count stays at 50.
        if (DatabaseUtils.queryNumEntries(getDB(), DB_TBL_CONNECT_HISTORY) >= MAX_RECORD_NUM)
        {
            getDB().execSQL("delete from " + DB_TBL_CONNECT_HISTORY + " where " +
                    BTMainColumns.ID + " = (select min(" + BTMainColumns.ID + ") from " + DB_TBL_CONNECT_HISTORY + ")");
        }

        ContentValues values = new ContentValues();
        values.put(BTMainColumns.START_DATE, startDate);
        values.put(BTMainColumns.END_DATE, endDate);
        values.put(BTMainColumns.FUNC_TYPE, functionType);
        values.put(BTMainColumns.VALUE, value);

        // Returns the new row id, and a failed insert throws SQLException instead of returning -1.
        return getDB().insertOrThrow(DB_TBL_CONNECT_HISTORY, null, values);
    }

    /**
     * Matches rows on start time plus function type. If a match exists, only its end time changes,
     * the value argument is ignored, and the result is the number of rows changed. Otherwise a new
     * row is inserted, which may trim the oldest, and the result is its row id.
     */
    public long update(long startDate, long endDate, int functionType, int value)
    {
        long ret = 0;
        Cursor c = getDB().query(DB_TBL_CONNECT_HISTORY, null, BTMainColumns.START_DATE + " = ? AND " + BTMainColumns.FUNC_TYPE + " = ?",
            new String[]{"" + startDate, "" + functionType}, null, null, null);
        boolean exists = c.moveToFirst();
        c.close();

        if(exists)
        {
            ContentValues values = new ContentValues();
            values.put(BTMainColumns.END_DATE, endDate);
            ret = getDB().update(DB_TBL_CONNECT_HISTORY, values, BTMainColumns.START_DATE + " = ? AND " + BTMainColumns.FUNC_TYPE + " = ?",
                new String[]{""+startDate, ""+functionType});
        }
        else
        {
            ret = insert(startDate, endDate, functionType, value);
        }

        return ret;
    }

    /**
     * Returns one line per FUNC_RESERVED row: the end time, then M_MSG_HELP_IMPORTIMAGE filled in
     * with the row's value. All other rows are only logged.
     */
    public ArrayList<String> query(Context context)
    {
        ArrayList<String> ret = new ArrayList<String>();

        Cursor c = getDB().query(DB_TBL_CONNECT_HISTORY, new String[]{"*"}, null, null, null, null, BTMainColumns.ID + " DESC");
        for(boolean isHead = c.moveToFirst(); isHead; isHead = c.moveToNext())
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd     HH:mm");
            java.util.Date startDate = new java.util.Date(c.getLong(c.getColumnIndex(BTMainColumns.START_DATE)));
            java.util.Date endDate= new java.util.Date(c.getLong(c.getColumnIndex(BTMainColumns.END_DATE)));
            int funcType = c.getInt(c.getColumnIndex(BTMainColumns.FUNC_TYPE));
            int value = c.getInt(c.getColumnIndex(BTMainColumns.VALUE));
            Log.d(LOG_TAG, sdf.format(startDate) + "/" + sdf.format(endDate) + "/" + funcType + value);

            if(funcType == FUNC_RESERVED)
            {
                String message = context.getString(R.string.M_MSG_HELP_IMPORTIMAGE);
                ret.add(String.format("%s     %s", sdf.format(endDate), String.format(message, value)));
            }
        }

        // Each line begins with a fixed-width yyyyMMdd HH:mm end time, so a string sort puts a
        // later day after an earlier one, with ties broken by the message text. Reversing the
        // sorted list puts the newest line first.
        Collections.sort(ret);
        Collections.reverse(ret);
        c.close();

        return ret;
    }

    /**
     * Selects the same rows as query but returns the date and message as separate fields. The date
     * uses the zero-padded yyyy/MM/dd HH:mm form in the default time zone.
     */
    public ArrayList<BTConnectHistoryInfo> getHistoryInfo(Context context)
    {
        ArrayList<BTConnectHistoryInfo> ret = new ArrayList<BTConnectHistoryInfo>();

        Cursor c = getDB().query(DB_TBL_CONNECT_HISTORY, new String[]{"*"}, null, null, null, null, BTMainColumns.ID + " DESC");
        for(boolean isHead = c.moveToFirst(); isHead; isHead = c.moveToNext())
        {
            BTConnectHistoryInfo btConnectHistoryInfo = new BTConnectHistoryInfo();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            java.util.Date startDate = new java.util.Date(c.getLong(c.getColumnIndex(BTMainColumns.START_DATE)));
            java.util.Date endDate= new java.util.Date(c.getLong(c.getColumnIndex(BTMainColumns.END_DATE)));
            int funcType = c.getInt(c.getColumnIndex(BTMainColumns.FUNC_TYPE));
            int value = c.getInt(c.getColumnIndex(BTMainColumns.VALUE));
            Log.d(LOG_TAG, sdf.format(startDate) + "/" + sdf.format(endDate) + "/" + funcType + value);

            if(funcType == FUNC_RESERVED)
            {
                String message = context.getString(R.string.M_MSG_HELP_IMPORTIMAGE);
                btConnectHistoryInfo.date = sdf.format(endDate);
                btConnectHistoryInfo.reserved = String.format(message, value);
                ret.add(btConnectHistoryInfo);
            }
        }

        // Zero-padded, fixed-width dates compare as strings in time order. Comparing rhs to lhs
        // reverses that order, so the newest entry comes first.
        Collections.sort(ret, new Comparator<BTConnectHistoryInfo>() {
            @Override
            public int compare(BTConnectHistoryInfo lhs, BTConnectHistoryInfo rhs) {
                return rhs.date.compareTo(lhs.date);
            }
        });

        c.close();

        return ret;
    }

    /**
     * Removes every row but leaves the AUTOINCREMENT counter as it was, so ids after a clear
     * continue from the last one used.
     */
    public void deleteAll()
    {
        getDB().delete(DB_TBL_CONNECT_HISTORY, null, null);
    }
}

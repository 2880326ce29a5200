/*
 * Keeps a small SQLite table that maps a media row id to a perceptual hash string, so hashes
 * survive between searches. A caller makes one instance, calls open() to get a writable database
 * from the inner helper, reads and writes through getHash and addHash, and calls close() when
 * done. While no open database is held, getHash returns null and addHash does nothing.
 */
package com.lannoto.duplicatephotoscleaner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * HashDataBase describe working with image hashes, using cache database.
 */
public class HashDataBase {

    public static final String TABLE_NAME = "hash";
    public static final String ID = "_id";
    public static final String HASH = "hash";
    /**
     * Column positions follow the CREATE TABLE order, _id first and hash second, which is the
     * order a query with a null projection returns.
     */
    public static final int HASH_INDEX = 1;
    public static final int ID_INDEX = 0;
    private static final String DATABASE_NAME = "hash.db";
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" + ID +
                    " INTEGER PRIMARY KEY NOT NULL, " + HASH + " TEXT);";
    private final Context mContext;
    private DataBaseHelper mDBHelper;
    private SQLiteDatabase mDB;

    // Constructor
    public HashDataBase(Context ctx) {
        mContext = ctx;
    }

    public void open() {
        mDBHelper = new DataBaseHelper(mContext);
        mDB = mDBHelper.getWritableDatabase();
    }

    public void close() {
        if (mDBHelper != null) mDBHelper.close();
    }

    public String getHash(int rowId) {
        String result = null;
        if (mDB != null && mDB.isOpen()) {
            try {
                // Reads the whole row for this id; no row, or a query that throws
                // IllegalStateException, leaves result null, which callers treat as "not cached".
                Cursor cursor = mDB.query(TABLE_NAME, null, ID + "=" + rowId, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) result = cursor.getString(HASH_INDEX);
                    } finally {
                        cursor.close();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void addHash(int rowId, String hash) {
        if (mDB != null && mDB.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put(ID, rowId);
            cv.put(HASH, hash);
            // REPLACE makes storing an id a second time overwrite the older hash instead of
            // failing on the primary key.
            mDB.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void deleteHash(long rowId) {
        // Unlike getHash and addHash there is no open check here, so open() must have run first.
        mDB.delete(TABLE_NAME, ID + "=" + rowId, null);
    }

    public int deleteHashes(String ids) {
        // ids is pasted straight after IN, so it must already be a parenthesized list such as
        // "(3,7)"; the result is how many rows were removed.
        return mDB.delete(TABLE_NAME, ID + " IN " + ids, null);
    }

    private class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards every cached hash; each one is recomputed when it is next
            // asked for.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}

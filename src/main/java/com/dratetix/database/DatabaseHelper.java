/*
 * Holds the notification list and the Bluetooth addresses chosen as remote triggers in one SQLite
 * file. Both tables are created when the file is first made. Each method gets the database from
 * the helper, which opens it on first use.
 */
package com.dratetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dratetix.model.NotificationModel;

import java.util.ArrayList;

/**
 * The app's database: the notification list and the Bluetooth devices chosen as remote triggers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sos.db";
    /**
     * onCreate runs only for a new database file, and onUpgrade is empty, so raising this version
     * alone changes no existing table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICATION = "notification";
    private static final String TABLE_BLUETOOTH = "bluetooth";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type TEXT, datetime INTEGER)");
        // address is the primary key, so each device is stored at most once.
        db.execSQL("CREATE TABLE " + TABLE_BLUETOOTH + " (address TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertNotification(String title, String type, long datetime) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("type", type);
        values.put("datetime", datetime);
        getWritableDatabase().insert(TABLE_NOTIFICATION, null, values);
    }

    /**
     * Newest first; rows of the same millisecond in the reverse order of their insert.
     */
    public ArrayList<NotificationModel> getNotificationList() {
        ArrayList<NotificationModel> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATION, new String[]{"title", "type", "datetime"},
                null, null, null, null, "datetime DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                // datetime comes back as its decimal text, so a stored 1700000000000 becomes
                // "1700000000000".
                list.add(new NotificationModel(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2))));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void insertBluetoothDevice(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        // CONFLICT_IGNORE turns a second insert of the same address into a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict(TABLE_BLUETOOTH, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean isContain(String address) {
        // The address is bound as an argument and compared exactly, so the same address in
        // different letter case counts as a different device.
        Cursor cursor = getReadableDatabase().query(TABLE_BLUETOOTH, new String[]{"address"}, "address = ?",
                new String[]{address}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}

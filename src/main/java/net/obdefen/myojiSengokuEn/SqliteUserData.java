/*
 * Opens omamori.db at version 1 through SQLiteOpenHelper and shares one helper through
 * getInstance. onCreate makes the single omamoriHistory table the first time the file is created.
 * insertOmamoriHistory adds one row per made charm, and getOmamoriHistory reads all rows back as
 * maps.
 */
package net.obdefen.myojiSengokuEn;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The history of the charms the player made, in omamori.db: when each was made (epoch seconds),
 * the name written on it and the file of its picture in the app's files directory.
 */
public class SqliteUserData extends SQLiteOpenHelper {
    /**
     * Built on the first getInstance call with the application context, so the helper holds no
     * activity.
     */
    private static SqliteUserData instance;

    private SqliteUserData(Context context) {
        super(context, "omamori.db", null, 1);
    }

    /**
     * Synchronized, so two threads calling it first cannot build two helpers.
     */
    public static synchronized SqliteUserData getInstance(Context context, AssetManager assetManager) {
        if (instance == null) {
            instance = new SqliteUserData(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE omamoriHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, createdDate INTEGER, "
                + "namae TEXT, imageName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Newest first; keys createdDate (epoch seconds as text), namae and imageName. */
    public List<Map<String, Object>> getOmamoriHistory() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT createdDate, namae, imageName FROM omamoriHistory ORDER BY createdDate DESC, id DESC", null);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                // getString returns the INTEGER column as text, so 1234 becomes "1234".
                row.put("createdDate", cursor.getString(0));
                row.put("namae", cursor.getString(1));
                row.put("imageName", cursor.getString(2));
                list.add(row);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    public void insertOmamoriHistory(long createdDateSeconds, String namae, String imageName) {
        ContentValues values = new ContentValues();
        // The value is stored with no conversion.
        values.put("createdDate", createdDateSeconds);
        values.put("namae", namae);
        values.put("imageName", imageName);
        getWritableDatabase().insert("omamoriHistory", null, values);
    }
}

/*
 * Stores rows in an SQLite table named infos, found by the text column v1. getEntry copies the
 * first matching row into a ContentValues, and putEntry updates every row with that v1 or inserts
 * one when none exists. Each call opens the database through the helper and closes it before
 * returning.
 */
package app.album;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class CacheDbHelper extends SQLiteOpenHelper {
    /**
     * These are the columns read back by queryByKey; the autoincrement id is left out, so returned
     * values never carry it.
     */
    public static final String[] COLUMNS = {"v1", "v2", "v3", "v4", "v5"};

    public CacheDbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The key is bound as a selection argument, so it is matched as a literal value and not
     * spliced into the SQL text.
     */
    private Cursor queryByKey(SQLiteDatabase db, String key) {
        return db.query("infos", COLUMNS, "v1=?",
                new String[]{key}, null, null, null);
    }

    public ContentValues getEntry(String key) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = null;
        Cursor cursor = queryByKey(db, key);
        // Only the first matching row is copied; with no match the method returns null.
        if (cursor.moveToNext()) {
            values = new ContentValues();
            values.put("v1", cursor.getString(cursor.getColumnIndex("v1")));
            values.put("v2", cursor.getString(cursor.getColumnIndex("v2")));
            values.put("v3", cursor.getInt(cursor.getColumnIndex("v3")));
            values.put("v4", cursor.getString(cursor.getColumnIndex("v4")));
            values.put("v5", cursor.getInt(cursor.getColumnIndex("v5")));
        }
        cursor.close();
        db.close();
        return values;
    }

    public void putEntry(ContentValues values) {
        String key = values.getAsString("v1");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = queryByKey(db, key);
        boolean exists = cursor.moveToNext();
        cursor.close();
        // values must hold v1. A duplicate key rewrites all rows that have it instead of adding
        // another row.
        if (exists) {
            db.update("infos", values, "v1=?", new String[]{key});
        } else {
            db.insert("infos", null, values);
        }
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table infos(id integer primary key autoincrement, v1 text, v2 text, v3 integer, v4 text, v5 integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

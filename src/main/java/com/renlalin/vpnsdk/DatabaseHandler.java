/*
 * Stores string values under unique names in one SQLite table, registry, in registry.db. Reads run
 * on the caller's thread and return at once. Each write runs on its own new thread. Both reads and
 * writes take this helper's lock and close the database when done.
 */
package com.renlalin.vpnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

    protected static final String DATABASE_NAME = "registry.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * name is the primary key, so there is at most one value per name.
     */
    private static final String CREATE_STATEMENT = "CREATE TABLE registry (name TEXT PRIMARY KEY, value TEXT)";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Returns null when the name is absent, when the stored value is null, or when reading the row
     * throws.
     */
    public synchronized String getRegistryValue(String name) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT value FROM registry WHERE name = ?", new String[]{name});
        String retVal = null;
        try {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
        } catch (Exception ex) {
            Log.d("VPNSDK", "Error while trying to get " + name + " from database");
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }
        // Closes the shared handle: reads and the background writes of setRegistryValue hold this
        // helper's lock, so none finds it closed under it.
        db.close();
        return retVal;
    }

    /**
     * Returns before the row is written, so a read made right after may still see the old value.
     * replace inserts the row or overwrites the one with the same name. Failures are only logged.
     */
    public void setRegistryValue(String name, String value) {
        new Thread () {
            @Override
            public void run() {
                // One read or write at a time: each closes the shared handle another may still use.
                synchronized (DatabaseHandler.this) { try {
                    final SQLiteDatabase writableDatabase = getWritableDatabase();
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("name", name);
                    contentValues.put("value", value);
                    writableDatabase.replace("registry", null, contentValues);
                    writableDatabase.close();
                } catch (Exception e) {
                    Log.d("VPNSDK", "Error while trying to write " + name + " to database");
                } }
            }
        }.start();
    }
}

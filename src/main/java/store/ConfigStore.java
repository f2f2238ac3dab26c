package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import common.Logger;
import model.RemoteConfigResponse;

/**
 * The fetched remote config records, in the SQLite table __cc: __ts (update time), __c (the
 * JSON array of items) and __a ("0" as fetched, "1" once activated). RemoteConfig writes rows
 * itself through open, database and close.
 */
public class ConfigStore extends SQLiteOpenHelper {
    private static ConfigStore instance;

    public SQLiteDatabase database;

    private ConfigStore(Context context) {
        super(context, "cconfig.db", null, 1);
    }

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS __cc (__ts TEXT, __c TEXT, __a TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        database = getWritableDatabase();
    }

    /**
     * Keeps the newest record and the newest active one; older records are dropped.
     */
    public synchronized void refresh() {
        try {
            open();
            database.delete("__cc", "rowid < (SELECT MAX(rowid) FROM __cc)"
                    + " AND rowid IS NOT (SELECT MAX(rowid) FROM __cc WHERE __a = ?)", new String[]{"1"});
        } finally {
            close();
        }
    }

    /**
     * The newest fetched record: code is its __a, data its __c.
     */
    public synchronized RemoteConfigResponse getConfig() {
        RemoteConfigResponse response = new RemoteConfigResponse();
        try {
            open();
            try (Cursor cursor = database.query("__cc", new String[]{"__a", "__c"}, null, null,
                    null, null, "rowid DESC", "1")) {
                if (cursor.moveToFirst()) {
                    response.code = cursor.getString(0);
                    response.data = cursor.getString(1);
                }
            }
        } finally {
            close();
        }
        return response;
    }

    /**
     * Whether data is a JSON array whose every element is a JSON object, as RemoteConfig reads it.
     */
    public boolean parseConfig(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                new JSONObject(jsonArray.getString(i));
            }
            return true;
        } catch (Exception e) {
            Logger.debug("YFRemoteConfig[DbManager] parse failed " + e.getMessage());
            return false;
        }
    }

    /**
     * Marks the records holding data as active.
     */
    public synchronized void saveConfig(String data) {
        try {
            open();
            ContentValues values = new ContentValues();
            values.put("__a", "1");
            database.update("__cc", values, "__c = ?", new String[]{data});
        } finally {
            close();
        }
    }

    /**
     * The newest active record; an empty response when there is none.
     */
    public synchronized RemoteConfigResponse queryLatest() {
        RemoteConfigResponse response = new RemoteConfigResponse();
        try {
            open();
            try (Cursor cursor = database.query("__cc", new String[]{"__c", "__a", "__ts"}, "__a = ?",
                    new String[]{"1"}, null, null, "rowid DESC", "1")) {
                if (cursor.moveToFirst()) {
                    response.content = cursor.getString(0);
                    response.active = cursor.getString(1);
                    response.timestamp = cursor.getString(2);
                }
            }
        } finally {
            close();
        }
        return response;
    }
}

/*
 * Takes all remaining rows from the V3 database in one batch, for resending in the V3 format. It
 * holds a single reader for the database file, fixed by the first context given. Reading a table
 * also deletes the rows it read, so each row is handed out at most once.
 */
package app.send;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpUtil;
import logging.Logger;

/**
 * Reads the V3 database (easpro_data, with the same user and event tables as EventCache's) for
 * DataSender's V3 resend.
 */
public class V3DbHelper {
    private static V3DbHelper instance;
    /**
     * Only the path is kept; the database is opened and closed again on each call.
     */
    private final File databaseFile;

    private V3DbHelper(Context context) {
        databaseFile = context.getDatabasePath("easpro_data");
    }

    public static synchronized V3DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new V3DbHelper(context);
        }
        return instance;
    }

    /**
     * All records as one batch, in buildPayload's form ({"u":[...],"e":[...]}, gzip and Base64).
     * The rows read are deleted, as in EventCache.loadRecords. Null when there are none.
     */
    public String getEventData() {
        // A missing file gives null at once, so no database is created.
        if (!databaseFile.exists()) {
            return null;
        }
        SQLiteDatabase database = null;
        try {
            // Opened read-write because the rows read are deleted.
            database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            JSONArray userRecords = takeRecords(database, "user");
            JSONArray eventRecords = takeRecords(database, "event");
            if (userRecords.length() == 0 && eventRecords.length() == 0) {
                return null;
            }
            JSONObject datas = new JSONObject();
            datas.put("u", userRecords);
            datas.put("e", eventRecords);
            return HttpUtil.gzipCompress(datas.toString());
        } catch (Exception e) {
            Logger.error("read v3 data error:" + e.getMessage());
            return null;
        } finally {
            // The database is closed on every path, including the early return and the error path.
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Reads rows in ascending __id order and keeps the last id seen. Rows whose JSON fails to
     * parse are logged and left out of the batch, but they still count for that id.
     */
    private JSONArray takeRecords(SQLiteDatabase database, String name) {
        JSONArray records = new JSONArray();
        String id = null;
        Cursor c = database.rawQuery("SELECT __id, __data FROM " + name + " ORDER BY __id ASC", null);
        try {
            while (c.moveToNext()) {
                id = c.getString(0);
                try {
                    records.put(new JSONObject(c.getString(1)));
                } catch (Exception e) {
                    Logger.error("parse v3 json error:" + e.getMessage());
                }
            }
        } finally {
            c.close();
        }
        // An empty table leaves id null, so nothing is deleted. Otherwise, rows with ids up to the
        // last one read are removed, including any that were skipped.
        if (id != null) {
            database.delete(name, "__id <= ?", new String[]{id});
        }
        return records;
    }
}

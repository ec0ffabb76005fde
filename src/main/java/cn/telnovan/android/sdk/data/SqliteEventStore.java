/*
 * Keeps EventEntry rows in the "events" table of the shared TrackDatabaseHelper and reads them
 * back. Each entry is stored with its identity and raw_data, plus a "time" column stamped at
 * insert. queryEntriesSince selects rows by that stamp, and deleteEntries removes rows by
 * identity. Writes run in transactions, and every method except getLatestTime is synchronized on
 * the store. SQLite errors are logged and turned into neutral results (-1, 0 or an empty list)
 * rather than thrown. The static JSON helpers give fixed defaults for missing or null keys.
 */
package cn.telnovan.android.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.telnovan.android.sdk.device.Logger;

public final class SqliteEventStore implements EventStorage {

    private TrackDatabaseHelper database;

    public SqliteEventStore(Context context) {
        database = TrackDatabaseHelper.getInstance(context);
    }

    @Override
    public synchronized long insert(EventEntry eventEntry) {
        // Stays -1 if insertOrThrow fails. The transaction then ends without
        // setTransactionSuccessful, so nothing is committed.
        long ret = -1;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = eventEntry.toContentValues();
            // The insert time is added here and is not taken from the entry, so queryEntriesSince
            // filters by when the row was saved.
            cv.put("time", System.currentTimeMillis());
            ret = db.insertOrThrow("events", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.error(e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    @Override
    public synchronized int update(EventEntry eventEntry) {
        // Returns the number of rows whose identity matches the entry id: 0 if none match or the
        // update fails. Unlike insert, no time value is added here.
        int ret = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] whereValue = {eventEntry.getId()};
            ret = db.update("events", eventEntry.toContentValues(), "identity=?", whereValue);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.error(e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    @Override
    public synchronized List<EventEntry> queryEntriesSince(long time) {

        SQLiteDatabase db = database.getReadableDatabase();

        Cursor c = null;
        // Rows come back with the largest identity first.
        String order = "identity DESC";
        final List<EventEntry> entries = new ArrayList<EventEntry>();
        try {
            String[] columns = {"identity", "raw_data"};
            // The bound value is inclusive: rows stamped at exactly time are returned.
            String[] selectionArgs = {String.valueOf(time)};
            c = db.query("events", columns, "time>=?", selectionArgs, null, null, order);
            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndex("identity"));
                    String rawData = c.getString(c.getColumnIndex("raw_data"));
                    entries.add(new EventEntry(id, rawData));
                }
            }
        } catch (SQLiteException e) {
            Logger.error(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Empty, not null, when nothing matches or the query throws.
        return entries;
    }

    @Override
    public synchronized void deleteEntries(List<String> ids) {
        // All deletes share one transaction: if any delete throws, none of them is committed. An
        // empty id list commits an empty transaction.
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            db.beginTransaction();
            for (String id : ids) {
                String[] whereValue = {id};
                db.delete("events", "identity=?", whereValue);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public long getLatestTime() {
        SQLiteDatabase db = database.getReadableDatabase();
        return DatabaseUtils.longForQuery(db, "SELECT MAX(time) FROM events", null);
    }

    @Override
    public synchronized int count() {
        SQLiteDatabase db = database.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            // The row count is narrowed to int.
            count = (int) DatabaseUtils.queryNumEntries(db, "events");
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.error(e);
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Leaves the database field null, so the storage methods need an instance built with a
     * Context.
     */
    public SqliteEventStore() {
    }

    /**
     * Missing and JSON-null keys both give null. Other values come back as strings through
     * getString.
     */
    public static String getStringOrNull(JSONObject data, String key) throws JSONException {
        if (!data.has(key) || data.isNull(key)) {
            return null;
        }
        return data.getString(key);
    }

    private static Boolean getBooleanOrFalse(JSONObject data, String key) throws JSONException {
        if (!data.has(key) || data.isNull(key)) {
            return false;
        }
        return data.getBoolean(key);
    }

    /**
     * Returns -1 for missing or null keys, which is the same result as a stored -1.
     */
    public static int getIntOrDefault(JSONObject data, String key) throws JSONException {
        if (!data.has(key) || data.isNull(key)) {
            return -1;
        }
        return data.getInt(key);
    }
}

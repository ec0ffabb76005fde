package cn.telnovan.android.sdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: one table "events", each row an EventEntry's identity and raw_data
 * and the time it was stored, in milliseconds.
 */
final class TrackDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "telnovan_events.db";
    private static final int DATABASE_VERSION = 1;

    private static TrackDatabaseHelper instance;

    static synchronized TrackDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TrackDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private TrackDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (identity TEXT, raw_data TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

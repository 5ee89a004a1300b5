/*
 * Opens the app's SQLite database file and creates both the reminder and time-limit tables on
 * first open. When the version changes, it hands the change to each table class in turn.
 */
package sk.quavebex.smartiptv.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "quavebex_tv.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and both tables
     * then drop their rows.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        ReminderTable.onCreate(database);
        TimeLimitTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        ReminderTable.onUpgrade(database, oldVersion, newVersion);
        TimeLimitTable.onUpgrade(database, oldVersion, newVersion);
    }
}

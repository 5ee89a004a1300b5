/*
 * Holds the column names and creation SQL for the time_limit table. Each row stores a channel id,
 * a date, an elapsed time and a promo value, and none of them may be null. DatabaseHelper creates
 * the table on first open and recreates it on version change.
 */
package sk.quavebex.smartiptv.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class TimeLimitTable {

    public static final String TABLE_TIME_LIMIT = "time_limit";

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_CHANNEL_ID = "channel_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_ELAPSED_TIME = "elapsed_time";
    public static final String COLUMN_PROMO = "promo";

    /**
     * Date, elapsed time and promo are integer columns, so callers must convert their values to
     * numbers before inserting.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_TIME_LIMIT
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CHANNEL_ID + " text not null, "
            + COLUMN_DATE + " integer not null,"
            + COLUMN_ELAPSED_TIME + " integer not null,"
            + COLUMN_PROMO + " integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops the table and builds it again empty, whatever the two version numbers are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(ReminderTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_LIMIT);
        onCreate(database);
    }
}

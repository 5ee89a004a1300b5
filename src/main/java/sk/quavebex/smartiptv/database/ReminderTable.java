/*
 * Holds the column names and creation SQL for the reminder table. Each row stores a channel id, a
 * channel, and an EPG title, description, duration, start, genres and image. DatabaseHelper calls
 * onCreate and onUpgrade from its own callbacks, and other code can use the public constants to
 * build queries.
 */
package sk.quavebex.smartiptv.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class ReminderTable {

    public static final String TABLE_REMINDER = "reminder";

    /**
     * Uses the standard _id column name from BaseColumns, as an integer key that SQLite
     * autoincrements.
     */
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_CHANNEL_ID = "channel_id";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_EPG_TITLE = "epg_title";
    public static final String COLUMN_EPG_DESCRIPTION = "epg_description";
    public static final String COLUMN_EPG_DURATION = "epg_duration";
    public static final String COLUMN_EPG_START = "epg_start";
    public static final String COLUMN_EPG_GENRES = "epg_genres";
    public static final String COLUMN_EPG_IMAGE = "epg_image";

    /**
     * Only the description and genres columns accept null; an insert that leaves any other column
     * empty fails the not-null constraint.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_REMINDER
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CHANNEL_ID + " text not null, "
            + COLUMN_CHANNEL + " text not null,"
            + COLUMN_EPG_TITLE + " text not null,"
            + COLUMN_EPG_DESCRIPTION + " text,"
            + COLUMN_EPG_DURATION + " integer not null,"
            + COLUMN_EPG_START + " integer not null,"
            + COLUMN_EPG_GENRES + " text,"
            + COLUMN_EPG_IMAGE + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table for any old and new version pair, so every stored row is lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(ReminderTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDER);
        onCreate(database);
    }
}

/*
 * On device boot, reads every stored reminder whose programme has not started yet and rebuilds a
 * ReminderList from them in start order. Each database row becomes a Reminder with a Programme
 * filled from the epg_ columns. The lead time from preferences is set on the list before any
 * reminder is added. loadDatabase is public, so it can also be called outside the broadcast.
 */
package sk.quavebex.smartiptv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;
import sk.quavebex.smartiptv.data.ReminderList;
import sk.quavebex.smartiptv.database.DatabaseHelper;

public class BootCompleteReceiver extends BroadcastReceiver {

    @SuppressWarnings("Convert2Diamond")
    @Override
    public void onReceive(Context context, Intent intent) {

        // Other broadcasts are ignored, and the null check covers intents sent without an action.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            loadDatabase(context);
        }
    }

    public void loadDatabase(final Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("reminder");


        String[] sqlSelect = { "_id", "channel_id",
                "channel", "epg_title",
                "epg_description", "epg_duration",
                "epg_start", "epg_genres",
                "epg_image" };


        // epg_start holds epoch milliseconds and is compared with the current time, so past
        // programmes are skipped; with now at 1000000, a row at 1060000 is kept and one at 999999
        // is dropped.
        String sqlWhere = "epg_start" + "> ?";

        long nowDate = Calendar.getInstance().getTimeInMillis();

        String[] selectionArgs = {String.valueOf(nowDate)};

        // Execute the query.
        String sqlOrderBy = "epg_start" + " ASC";
        Cursor cursor = builder.query(db, sqlSelect, sqlWhere, selectionArgs, null, null, sqlOrderBy);

        // Sized with the row count before any reminder is added.
        ReminderList reminderList = new ReminderList(context, cursor.getCount());

        SharedPreferences settings = context.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        // Defaults to 5 minutes when the setting was never saved, and it is applied before the
        // loop so it is in place for every add.
        int minutesBefore = settings.getInt("remindBefore", 5);
        reminderList.setMinutesBefore(minutesBefore);
        // On an empty cursor this leaves the position after the last row, so the loop body never
        // runs and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Reminder reminder = new Reminder();
            reminder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            reminder.channelId = cursor.getString(cursor.getColumnIndexOrThrow("channel_id"));
            reminder.channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
            Programme programme = new Programme();
            programme.title = cursor.getString(cursor.getColumnIndexOrThrow("epg_title"));
            programme.description = cursor.getString(cursor.getColumnIndexOrThrow("epg_description"));
            programme.duration = cursor.getInt(cursor.getColumnIndexOrThrow("epg_duration"));
            long start = cursor.getLong(cursor.getColumnIndexOrThrow("epg_start"));
            programme.start = new Date(start);
            String genresStrings = cursor.getString(cursor.getColumnIndexOrThrow("epg_genres"));
            try {
                // epg_genres is stored as a JSON array string; a malformed or missing value leaves
                // genres unset, but the row is still added.
                JSONArray genresArray = new JSONArray(genresStrings);
                ArrayList<String> list = new ArrayList<>(genresArray.length());
                for (int i = 0; i < genresArray.length(); i++) {
                    list.add(genresArray.optString(i));
                }
                programme.genres = list;
            } catch (JSONException | NullPointerException ignore) { }
            programme.image = cursor.getString(cursor.getColumnIndexOrThrow("epg_image"));
            reminder.programme = programme;
            reminderList.add(reminder);
            cursor.moveToNext();
        }
        // Closing the cursor and then the helper releases both the query and the database opened
        // above.
        cursor.close();
        databaseHelper.close();
    }
}

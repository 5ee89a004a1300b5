/*
 * Lists the user's reminders in a RecyclerView, showing channel, programme title, start time and
 * start date for each. Rows are read straight from the reminderList field of MainActivity as it
 * was at construction. A tap on a row calls that activity's showEpgDetail with the reminder.
 */
package sk.quavebex.smartiptv.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Reminder;
import sk.quavebex.smartiptv.data.ReminderList;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {
    private MainActivity activity;
    private ReminderList reminders;

    public ReminderAdapter(MainActivity activity) {
        this.activity = activity;
        // Only the reference is stored. Items added to or removed from that list object show up at
        // the next bind. If the activity later assigns a new list to reminderList, this adapter
        // keeps the old one.
        this.reminders = activity.reminderList;
    }

    @NonNull
    @Override
    public ReminderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reminder, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderAdapter.ViewHolder holder, int position) {
        // Final so the row's click listener, replaced on every bind, opens the reminder for this
        // position.
        final Reminder reminder = this.reminders.get(position);

        holder.channelTextView.setText(reminder.channel);
        holder.programmeTextView.setText(reminder.programme.title);
        holder.timeTextView.setText(reminder.programme.getStartTime());
        holder.dateTextView.setText(reminder.programme.getStartDate());

        // The whole row view, held as layout, is the click target.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReminderAdapter.this.activity.showEpgDetail(reminder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.reminders.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;

        private TextView channelTextView;
        private TextView programmeTextView;
        private TextView timeTextView;
        private TextView dateTextView;

        ViewHolder(View v) {
            super(v);

            this.layout = v;

            channelTextView = v.findViewById(R.id.channel_textView);
            programmeTextView = v.findViewById(R.id.programme_textView);
            timeTextView = v.findViewById(R.id.time_start_textView);
            dateTextView = v.findViewById(R.id.date_textView);
        }
    }
}

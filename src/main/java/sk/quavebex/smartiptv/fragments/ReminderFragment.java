/*
 * Shows the reminder settings: a field for the minutes before a reminder, and the list of
 * reminders held by the main activity. The field's hint holds the stored lead time, read from the
 * shared preferences with a default of 5. Saving writes the new value to the preferences, passes
 * it to the activity's reminder list and reloads that list.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ReminderAdapter;

public class ReminderFragment extends Fragment implements View.OnClickListener{

    private EditText minuteEditText;
    private ReminderAdapter reminderAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_reminder, container, false);

        if (getContext() != null) {

            // The stored value goes into the hint, not the text, so an empty field means the
            // current value is kept.
            int remindBefore = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).getInt("remindBefore", 5);

            final Button saveButton = root.findViewById(R.id.save_button);

            saveButton.setOnClickListener(this);

            minuteEditText = root.findViewById(R.id.minute_editText);

            minuteEditText.setHint(String.valueOf(remindBefore));

        }

        RecyclerView reminderListView = root.findViewById(R.id.reminder_recyclerView);
        reminderListView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (getActivity() != null) {

            reminderAdapter = new ReminderAdapter((MainActivity) getActivity());
            reminderListView.setAdapter(reminderAdapter);

            // The empty-list label is only made visible here, at creation, from the list size at
            // that moment.
            if (((MainActivity) getActivity()).reminderList.size() == 0) {

                root.findViewById(R.id.no_reminders_textView).setVisibility(View.VISIBLE);

            }

        }

        return root;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.save_button:

                String text = minuteEditText.getText().toString();

                // Empty input is ignored. Text that is not a whole number that fits an int is
                // cleared and not saved, so the hint still shows the value kept.
                if (!"".equals(text) && getActivity() != null && getContext() != null) {

                    int minutes;
                    try {
                        // "10" parses to 10; "5.5", or a value outside the int range, throws and
                        // is cleared.
                        minutes = Integer.valueOf(text);
                    } catch (NumberFormatException e) {
                        minuteEditText.setText("");
                        break;
                    }

                    getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit()
                            .putInt("remindBefore", minutes)
                            .apply();

                    // The field is emptied and the saved text becomes the hint, the same way
                    // onCreateView shows the stored value.
                    minuteEditText.setText("");
                    minuteEditText.setHint(text);

                    ((MainActivity) getActivity()).reminderList.setMinutesBefore(minutes);

                    ((MainActivity) getActivity()).reminderList.reloadReminders();

                }

                break;

        }

    }

    /**
     * Refreshes the list from outside the fragment. reminderAdapter is set in onCreateView only
     * when an activity was attached.
     */
    public void notifyDataSetChanged() {

        reminderAdapter.notifyDataSetChanged();

    }

}

/*
 * Renders the short programme rows inside a channel card of ProgrammeChannelArrayAdapter, showing
 * start time, title and duration in minutes.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Programme;

public class ProgrammeListArrayAdapter extends ArrayAdapter<Programme> {

    /**
     * Resource id 0 is passed because getView inflates item_small_programme itself.
     */
    ProgrammeListArrayAdapter(Context context, ArrayList<Programme> programmes) {
        super(context, 0, programmes);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_small_programme, parent, false);

        Programme programme = getItem(position);
        TextView startTimeTextView = convertView.findViewById(R.id.start_time_textView);
        TextView programmeNameTextView = convertView.findViewById(R.id.programme_name_textView);
        TextView durationTextView = convertView.findViewById(R.id.duration_textView);

        if (programme != null) {
            startTimeTextView.setText(programme.getStartTime());
            programmeNameTextView.setText(programme.title);
            // The duration is divided by 60 with integer division and followed by " min", so 2700
            // gives "45 min". The main programme list prints it without the space.
            durationTextView.setText(String.valueOf(programme.duration / 60) + " min");
        }

        return convertView;
    }
}

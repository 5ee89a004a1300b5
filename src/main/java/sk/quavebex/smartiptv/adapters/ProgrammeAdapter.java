/*
 * Renders an EPG list of programmes, one row each. A row has title, start time, duration in
 * minutes, an optional description, archive and reminder icons, and a selection marker. The public
 * selected field is set from outside and only read inside getView. The marker therefore moves only
 * when rows are redrawn after selected changes.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Programme;

public class ProgrammeAdapter extends ArrayAdapter<Programme> {
    /**
     * Position of the highlighted row. -1 matches no position, so no row is marked.
     */
    public int selected = -1;

    public ProgrammeAdapter(Context context, List<Programme> programmes) {
        super(context, R.layout.item_programme, programmes);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Programme programme = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_programme, parent, false);

        TextView programmeNameTextView = convertView.findViewById(R.id.programme_name_textView);
        TextView startTimeTextView = convertView.findViewById(R.id.start_time_textView);
        TextView programmeDescTextView = convertView.findViewById(R.id.programme_desc_textView);
        TextView durationTextView = convertView.findViewById(R.id.duration_textView);

        if (programme != null) {
            programmeNameTextView.setText(programme.title);
            startTimeTextView.setText(programme.getStartTime());
            // The duration is divided by 60 with integer division, so 5400 becomes "90min" and 119
            // becomes "1min".
            durationTextView.setText(String.valueOf(programme.duration / 60) + "min");

            // The description is hidden when it is the literal text "null", which is compared as a
            // string.
            if (!programme.description.equals("null")) {
                programmeDescTextView.setText(programme.description);
                programmeDescTextView.setVisibility(View.VISIBLE);
            } else {
                programmeDescTextView.setVisibility(View.GONE);
            }

            // The icons use GONE so rows without them do not keep the icons' space.
            ImageView archiveIcon = convertView.findViewById(R.id.archive_icon_imageView);
            if (programme.archived) {
                archiveIcon.setVisibility(View.VISIBLE);
            } else {
                archiveIcon.setVisibility(View.GONE);
            }

            ImageView reminderIcon = convertView.findViewById(R.id.reminder_imageView);
            if (programme.reminder) {
                reminderIcon.setVisibility(View.VISIBLE);
            } else {
                reminderIcon.setVisibility(View.GONE);
            }
        }

        // The marker is updated outside the null check, so a recycled row always gets its
        // selection state reset.
        if (selected == position) {
            convertView.findViewById(R.id.selectionView).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.selectionView).setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
